/*
 * Sends `content` as a UTF-8 XML POST to `url` and returns the HTTP status code. On a mobile
 * network it first looks at the APN name, and the listed WAP names are routed through a fixed HTTP
 * proxy. A 2xx body is joined into one string and stored in GlobalInfo.netResult, but only when
 * this task's timestamp still equals GlobalInfo.netTimestamp. GlobalInfo.currentContext must be
 * set before get() runs. Failures set GlobalInfo.netStatus to 0 instead of throwing.
 */
package com.unionpay.upomp.bypay.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;

/**
 * A single-shot task: the constructor captures the request and get() performs it. The Integer
 * result is the HTTP status, -2 when no status was read, or -1 when the task was cancelled.
 */
public class HttpTask extends Task<Integer>{
	
	private String url ="";
	private String content ="";
	/**
	 * Compared with GlobalInfo.netTimestamp after the body is read; a mismatch marks this response
	 * as belonging to an older request.
	 */
	private String timestamp ="";

	public HttpTask(TaskListener listener, String url, String content, String timestamp) {
		super(listener);
		this.url = url;
		this.content = content;
		this.timestamp = timestamp;
		// cancelConnect is inherited and reset here so a new task starts uncancelled; get() checks
		// it only after the response code arrives.
		cancelConnect = false;

	}

	@Override
	public Integer get() {

		URL u = null;
		HttpURLConnection connectiong = null;
		// -2 survives when getResponseCode throws, so callers can tell "no response" apart from
		// any HTTP status and from the -1 cancel value.
		int code = -2;
		
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		
        // Stays "wifi" for non-mobile networks and for mobile ones without an APN name, so it
        // matches none of the proxy names below and a direct connection is opened.
        String netType = "wifi";
        try{
            u = new URL(url.trim());
        }catch(MalformedURLException ex){
        	GlobalInfo.netStatus = 0;
        	ex.printStackTrace();
        }

        // Reads GlobalInfo.currentContext, which must be set before any task runs.
        ConnectivityManager connectivityManager = (ConnectivityManager) GlobalInfo.currentContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager!=null){
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                // Only mobile connections are checked for APN names; wifi and other types fall to
                // the direct-connection branch.
                if(info.getType()==ConnectivityManager.TYPE_MOBILE){
                        // The APN name may be missing; then no WAP proxy is used
                        if (info.getExtraInfo() != null) {
                                netType = info.getExtraInfo().toLowerCase();
                        }
                        Log.d("type", "ni.getType() =" + netType);
                                // WAP APNs need to go through the carrier's gateway proxy
                                if (netType.equals("cmwap") || netType.equals("uniwap") || netType.equals("3gwap")) {
                                        String proxyHost = "10.0.0.172";
                                        int proxyPort   = 80;
                                        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                                        try {
											connectiong = (HttpURLConnection) u.openConnection(proxy);
										} catch (IOException e) {
											e.printStackTrace();
										}
                                } else if (netType.equals("ctwap")){
                                        String proxyHost = "10.0.0.200";
                                        int proxyPort   = 80;
                                        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                                        try {
											connectiong = (HttpURLConnection) u.openConnection(proxy);
										} catch (IOException e) {
											e.printStackTrace();
										}
                                } else {
                                        try {
											connectiong = (HttpURLConnection) u.openConnection();
										} catch (IOException e) {
											GlobalInfo.netStatus = 0;
											e.printStackTrace();
										}
                                }

                }
                   else{
                           try {
							connectiong = (HttpURLConnection) u.openConnection();
						} catch (IOException e) {
							GlobalInfo.netStatus = 0;
							e.printStackTrace();
						}
                   }
           }else{
                   try {
                	connectiong = (HttpURLConnection) u.openConnection();
					} catch (IOException e) {
						GlobalInfo.netStatus = 0;
						e.printStackTrace();
					}
           }
        }else{
                try {
                    connectiong = (HttpURLConnection) u.openConnection();
				} catch (IOException e) {
					GlobalInfo.netStatus = 0;
					e.printStackTrace();
				}
        }

        // Only the connect timeout is set; reading the response has no timeout set here.
        connectiong.setConnectTimeout(GlobalInfo.netTimeOut);
        connectiong.setRequestProperty("Authorization","Basic");
        connectiong.setRequestProperty("User-Agent", "Mozilla/5.0");
        Utils.log("sessionID = " + GlobalInfo.sessionID);
        // The header is sent only when a session ID exists, so a request made while sessionID is
        // "" goes out without it.
        if(!GlobalInfo.sessionID.equals("")){
        	connectiong.setRequestProperty ("sessionID", GlobalInfo.sessionID);
        }
        connectiong.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
        connectiong.setDoInput(true);
        connectiong.setDoOutput(true);

        try {
			connectiong.setRequestMethod("POST");
		} catch (ProtocolException e) {
			GlobalInfo.netStatus = 0;
			e.printStackTrace();
		}
        try {
			// The body is trimmed before encoding, so whitespace around the XML is never sent;
			// getOutputStream also opens the connection.
			connectiong.getOutputStream().write(content.trim().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			GlobalInfo.netStatus = 0;
			e1.printStackTrace();
		} catch (IOException e1) {
			GlobalInfo.netStatus = 0;
			e1.printStackTrace();
		}

		try {
			code = connectiong.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();

		}

		// Cancellation is checked after the response code, so a cancelled request still completes
		// on the wire but reports -1 and its body is not read.
		if (cancelConnect == true) {
			code = -1;
		} else if (code >= 200 && code <= 299) {
			// The body is read only when no result is pending; a result left from an earlier
			// request must be cleared first, or this response is skipped.
			if (GlobalInfo.netResult == null ) {
				try {
					is = connectiong.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);

				StringBuffer strBuffer = new StringBuffer();
				String inputLine;
				try {
					// readLine drops line breaks, so a body of "<a>\n<b/>" is stored as "<a><b/>".
					while ((inputLine = br.readLine()) != null) {

						strBuffer.append(inputLine);
					}
				} catch (IOException e) {

					e.printStackTrace();
				}

				// Only keep the response if it belongs to the latest request
				if(timestamp.equals(GlobalInfo.netTimestamp)){
					GlobalInfo.netResult = strBuffer.toString();
				}else{
					GlobalInfo.netResult = null;
				}

			}
		}

		// Each stream is null-checked because a skipped or failed read leaves it unset.
		if (isr != null) {
			try {
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (connectiong != null) {
			connectiong.disconnect();

		}
		
		return code;
	}
}
