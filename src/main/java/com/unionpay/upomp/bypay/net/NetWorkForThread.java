/*
 * Performs a direct POST of `para` with no proxy choice and no sessionID header, then returns the
 * status code. A 2xx body is stored in GlobalInfo.netResult with no timestamp check.
 * GlobalInfo.isCancelThread lets one pending cancel suppress the next result.
 */
package com.unionpay.upomp.bypay.net;

import com.unionpay.upomp.bypay.util.GlobalInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetWorkForThread {
	public static int netRequest(String validateUrl, String para) throws Exception{
		URL url = null;
		// Returned unchanged when an exception occurs before the status is read.
		int responseCode = -2;
		HttpURLConnection connention = null;
		InputStream inputStream = null;
		InputStreamReader inputReader = null;
		BufferedReader reader = null;

		try {
			url = new URL(validateUrl.trim());
			connention = (HttpURLConnection) url.openConnection();

			connention.setRequestProperty("Authorization", "Basic");
			connention.setRequestProperty("User-Agent", "Mozilla/5.0");
			connention.setRequestProperty("Content-type",
					"text/xml; charset=UTF-8");
			connention.setConnectTimeout(GlobalInfo.netTimeOut);
			connention.setDoInput(true);
			connention.setDoOutput(true);
			connention.setRequestMethod("POST");
			connention.getOutputStream().write(
					para.trim().getBytes("UTF-8"));

			responseCode = connention.getResponseCode();

			// The cancel flag is consumed here: it is reset to false and the body is skipped, so
			// one cancel affects only the next request that reaches this check.
			if (GlobalInfo.isCancelThread == true) {
				GlobalInfo.isCancelThread = false;
			} else if (responseCode >= 200 && responseCode <= 299) {
				inputStream = connention.getInputStream();
				inputReader = new InputStreamReader(inputStream);
				reader = new BufferedReader(inputReader);

				StringBuffer strBuffer = new StringBuffer();
				String inputLine;
				// Lines are joined without separators, so line breaks in the response are lost.
				while ((inputLine = reader.readLine()) != null) {
					strBuffer.append(inputLine);
				}

				GlobalInfo.netResult = strBuffer.toString();
			}

			if (inputReader != null) {
				inputReader.close();
			}
			if (reader != null) {
				reader.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (connention != null) {
				connention.disconnect();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
     
		return responseCode;
	}
}
