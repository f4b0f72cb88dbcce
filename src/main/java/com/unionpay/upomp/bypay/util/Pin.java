/*
 * encryptedPin XORs a PIN field with a PAN field, two hex digits at a time, into an 8-byte block,
 * then encrypts the block with rsaEncrypt; the output is Base64 without line breaks.
 * Utils.RsaPswEncode reuses rsaEncrypt for login passwords.
 */
package com.unionpay.upomp.bypay.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 银行卡密码的加密：按ISO 9564格式0把密码与卡号组成8字节的PIN块，再用服务器的RSA公钥加密。
 */
public class Pin {

	/**
	 * @param pin 明文密码
	 * @param pan 卡号
	 * @param publicKey 服务器的RSA公钥（X.509，Base64）
	 * @return Base64编码的密文
	 */
	public static String encryptedPin(String pin, String pan, String publicKey) throws Exception {
		// For "123456" this is "06123456" followed by Fs; only the first 16 hex digits are read
		// below.
		String pinField = "0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF";
		// 卡号去掉校验位后的最右12位
		String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		// For the PAN "4000123456789010" the PAN field is "0000012345678901"; a PAN shorter than
		// 13 digits throws StringIndexOutOfBoundsException.
		byte[] block = new byte[8];
		for (int i = 0; i < 8; i++) {
			// For the examples above, the first byte is 0x06 XOR 0x00 = 0x06.
			block[i] = (byte) (Integer.parseInt(pinField.substring(i * 2, i * 2 + 2), 16)
					^ Integer.parseInt(panField.substring(i * 2, i * 2 + 2), 16));
		}
		return Base64.encodeToString(rsaEncrypt(block, publicKey), Base64.NO_WRAP);
	}

	/** RSA/ECB/PKCS1Padding加密 */
	static byte[] rsaEncrypt(byte[] data, String publicKey) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
