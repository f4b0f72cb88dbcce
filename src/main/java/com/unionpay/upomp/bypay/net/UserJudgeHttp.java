/*
 * Fetches `userUrl` with a plain URLConnection (a GET, with no request body) and stores the body
 * text in GlobalInfo.UserJudegeResult. get() always returns 0.
 */
package com.unionpay.upomp.bypay.net;

import com.unionpay.upomp.bypay.util.GlobalInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class UserJudgeHttp extends Task<Integer> {
	private String userUrl = "";

	public UserJudgeHttp(TaskListener listener, String url) {
		super(listener);
		userUrl = url;
	}

	@Override
	public Integer get() {
		StringBuffer strBuffer = new StringBuffer();
		try {
			URL url = new URL(userUrl);
			URLConnection conn = url.openConnection();
			InputStream inputStream = conn.getInputStream();
			InputStreamReader input = new InputStreamReader(inputStream);
			BufferedReader reader = new BufferedReader(input);
			String line;
			while ((line = reader.readLine()) != null) {
				strBuffer.append(line);
			}
			// Encodes with the platform charset and decodes as UTF-8; when the default charset is
			// UTF-8 the text is unchanged.
			GlobalInfo.UserJudegeResult = new String(strBuffer.toString()
					.getBytes(), "utf-8");
		} catch (Exception e) {
		}

		return 0;
	}
}
