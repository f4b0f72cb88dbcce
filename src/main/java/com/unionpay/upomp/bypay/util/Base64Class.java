package com.unionpay.upomp.bypay.util;

import android.util.Base64;

/**
 * Base64编解码，flags与android.util.Base64相同（0为默认）。
 */
public class Base64Class {

	public static byte[] encode(byte[] input, int flags) {
		return Base64.encode(input, flags);
	}

	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}

	/** 不是Base64的内容抛出IllegalArgumentException */
	public static byte[] decode(String str, int flags) {
		return Base64.decode(str, flags);
	}
}
