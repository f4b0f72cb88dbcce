/*
 * Posts the image-code request, which is the Base64 of Utils.toValidateImageXML(), to url. It
 * returns the HTTP status, or -2 when any exception occurs; because get returns normally in both
 * cases, the listener sees both as completion.
 */
package com.unionpay.upomp.bypay.net;

import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 向服务器请求图形验证码。应答正文（Base64编码的图片）只有在timestamp仍等于
 * GlobalInfo.netTimestampForImg，即这是最近一次请求时才放入GlobalInfo.netResultForImg。
 */
public class ImgHttpTask extends Task<Integer> {

	private String url = "";
	private String timestamp = "";

	public ImgHttpTask(TaskListener listener, String url, String timestamp) {
		super(listener);
		this.url = url;
		this.timestamp = timestamp;
	}

	@Override
	public Integer get() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(GlobalInfo.netTimeOut);
			connection.setReadTimeout(GlobalInfo.netTimeOut);
			// The header is left out until init has supplied a session ID; sessionID must not be
			// null here.
			if (!GlobalInfo.sessionID.equals("")) {
				connection.setRequestProperty("sessionID", GlobalInfo.sessionID);
			}
			connection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.getOutputStream().write(Utils.encode(Utils.toValidateImageXML()).getBytes("UTF-8"));
			int code = connection.getResponseCode();
			// Outside 2xx the body is not read and the stored image stays untouched; the status is
			// still returned.
			if (code >= 200 && code <= 299) {
				InputStream is = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = is.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				is.close();
				// The body is dropped if the task was cancelled or if a newer call of
				// Utils.getImageValidateCode has changed netTimestampForImg.
				if (!cancelConnect && timestamp.equals(GlobalInfo.netTimestampForImg)) {
					GlobalInfo.netResultForImg = body.toString("UTF-8");
				}
			}
			return code;
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
