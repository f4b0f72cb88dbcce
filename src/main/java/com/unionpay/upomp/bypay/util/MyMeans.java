/*
 * Reversibly turns a string into text and back. Each byte becomes two bytes, its high nibble plus
 * 'b' and its low nibble plus 'y', and the result is Base64 encoded. decodeStr and decodeByte undo
 * these steps.
 */
package com.unionpay.upomp.bypay.util;

import android.util.Base64;

/**
 * 我是自定义的简单加密方法
 * 
 */
public class MyMeans {

	/**
	 * 对字符串进行加密处理,转化为byte数组进行处理
	 */

	public String encode(String s) {
		byte[] result = s.getBytes();
		byte[] bResult = new byte[result.length * 2];
		for (int i = 0; i < result.length; i++) {
			byte temp1 = (byte) (result[i] >> 4 & 0xf);
			byte temp2 = (byte) (result[i] & 0xf);
			// For byte 0x41 the pair is 'f' ('b'+4) and 'z' ('y'+1).
			bResult[i * 2] = (byte) (temp1 + 'b');
			bResult[i * 2 + 1] = (byte) (temp2 + 'y');
		}
		return Base64.encodeToString(bResult, Base64.DEFAULT);
	}

	/**
	 * 
	 * 对加密后的字符串进行解密
	 * 
	 */

	public static String decodeStr(String s) {

		byte[] result = Base64.decode(s, Base64.DEFAULT);
		byte[] bResult = new byte[result.length / 2];

		for (int i = 0; i < bResult.length; i++) {
			byte temp1 = (byte) (result[i * 2] - 'b');
			// The subtraction wraps in byte arithmetic, so a pair byte above 127 still comes back
			// as a nibble from 0 to 15. An odd final byte is dropped.
			byte temp2 = (byte) (result[i * 2 + 1] - 'y');
			bResult[i] = (byte) (temp1 << 4 | temp2 & 0xf);
		}

		String temp = new String(bResult);

		return temp;
	}

	/**
	 * 
	 * 对加密后的字符串进行解密 ，并转化为byte[]供签名使用
	 * 
	 */

	public static byte[] decodeByte(String s) {

		byte[] result = Base64.decode(s, Base64.DEFAULT);
		byte[] bResult = new byte[result.length / 2];
		for (int i = 0; i < bResult.length; i++) {
			byte temp1 = (byte) (result[i * 2] - 'b');
			byte temp2 = (byte) (result[i * 2 + 1] - 'y');
			bResult[i] = (byte) (temp1 << 4 | temp2 & 0xf);
		}
		return bResult;
	}
}
