/*
 * Calls the plug-in's helpers directly, mostly without going through screens. Covered are the
 * amount, time and number formatters, the expiry and password-length checks, and the reply
 * decoding into GlobalInfo.netResult. Also covered are SAX parsing of a card list, the encrypted
 * PIN block, dropping a reply once a newer request has been made, and the link-error message when
 * no server listens. Tests that need a session call payMain first.
 */
package com.unionpay.upomp.bypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.unionpay.upomp.bypay.net.HttpTask;
import com.unionpay.upomp.bypay.sax.SaxData;
import com.unionpay.upomp.bypay.sax.SaxHandler;
import com.unionpay.upomp.bypay.sax.SaxParser;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Pin;
import com.unionpay.upomp.bypay.util.Utils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.Cipher;

import org.junit.Test;

/** The rules under the jobs: formats, checks, the message wrapping, parsing, the PIN block, failed requests. */
public class RulesTest extends Plugin {

	@Test
	public void formats() {
		payMain(ORDER);
		// Amounts are in fen: 5 becomes 0.05元, as 12345 becomes 123.45元 on the pay screen.
		assertEquals("0.05元", Utils.amtFormat("5"));
		assertEquals("2026-01-02 03:04:05", Utils.timeMeans("20260102030405"));
		// A string too short to be a timestamp comes back unchanged.
		assertEquals("1", Utils.timeMeans("1"));
		// The first 3 and last 3 digits are kept and the 5 between are starred. "1234" is shorter
		// than 3+3 and is returned as it is.
		assertEquals("138*****000", Utils.getNumMeans("13800138000", 3, 3));
		assertEquals("1234", Utils.getNumMeans("1234", 3, 3));
		assertEquals("信用卡", Utils.getCardType("01"));
		assertEquals("13800138000", Utils.decodeConfig(Utils.encodeConfig("13800138000")));
	}

	@Test
	public void expiryAndPasswordChecks() {
		Calendar month = Calendar.getInstance();
		// The expiry is MMyy. The current month passes, last month fails, and month 13 fails.
		assertTrue(Utils.panDataJudge(new SimpleDateFormat("MMyy").format(month.getTime())));
		month.add(Calendar.MONTH, -1);
		assertFalse(Utils.panDataJudge(new SimpleDateFormat("MMyy").format(month.getTime())));
		assertFalse(Utils.panDataJudge("1399"));
		// 6 characters pass; 5 and 13 fail.
		assertTrue(Utils.userPassLengthMeans("abcdef"));
		assertFalse(Utils.userPassLengthMeans("abcde"));
		assertFalse(Utils.userPassLengthMeans("abcdefghijklm"));
	}

	@Test
	public void unreadableReplyIsRefusedAndAReadableOneLeftForParsing() {
		GlobalInfo.netResult = null;
		// Text that is not Base64, and Base64 of text that is not an upomp message, both give
		// false and leave netResult null.
		assertFalse(Utils.decode("not base64 !"));
		assertFalse(Utils.decode(Utils.encode("plain text")));
		assertNull(GlobalInfo.netResult);
		assertTrue(Utils.decode(Utils.encode("<upomp><respCode>0000</respCode></upomp>")));
		assertEquals("<upomp><respCode>0000</respCode></upomp>", GlobalInfo.netResult);
		// GlobalInfo is static and shared by every test, so the stored reply is cleared.
		GlobalInfo.netResult = null;
	}

	@Test
	public void cardListIsParsedCardByCard() {
		// The static tag picks which data object the handler fills and must be set before parsing.
		SaxParser.parserTag = "getbindcardlist_tag";
		SaxHandler handler = (SaxHandler) SaxParser.parserByString("<upomp><respCode>0000</respCode><cardList>"
				+ "<card><bindId>1</bindId><pan>622</pan><isDefault>1</isDefault></card>"
				+ "<card><bindId>2</bindId><pan>400</pan></card></cardList></upomp>", new SaxHandler());
		SaxData.GetBindCardListData list = handler.getGetBindCardListData();
		assertEquals("0000", list.getRespCode());
		assertEquals(2, list.getCardList().size());
		assertEquals("622", list.getCardList().get(0).getPan());
		assertEquals("2", list.getCardList().get(1).getBindId());
		// The second card has no isDefault and gets "", so fields are not carried over from the
		// first card.
		assertEquals("", list.getCardList().get(1).getIsDefault());
	}

	@Test
	public void pinBlockIsThePinCrossedWithTheCardNumber() throws Exception {
		// A fresh key pair lets the test decrypt what Pin produced.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		String encrypted = Pin.encryptedPin("123456", DEBIT, Base64.encodeToString(keys.getPublic().getEncoded(), 0));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		byte[] block = cipher.doFinal(Base64.decode(encrypted, 0));
		StringBuilder hex = new StringBuilder();
		// For DEBIT this is "0000" followed by the 12 digits before the check digit:
		// "0000020011223344". XORing it back out gives 0, the PIN length 6, the digits, then F
		// padding.
		String panField = "0000" + DEBIT.substring(DEBIT.length() - 13, DEBIT.length() - 1);
		for (int i = 0; i < 8; i++) {
			hex.append(String.format("%02X", (block[i] ^ Integer.parseInt(panField.substring(i * 2, i * 2 + 2), 16)) & 0xff));
		}
		assertEquals("06123456FFFFFFFF", hex.toString());
	}

	@Test
	public void replyToAnOlderRequestIsDropped() {
		payMain(ORDER);
		HttpTask task = Utils.getHttpTask(GlobalInfo.RESQUEST_URL, Utils.encode(Utils.toSupportCardXML("1")));
		GlobalInfo.currentHttpTask = task;
		// Overwriting the timestamp marks a newer request as current. The task, run on this
		// thread, then stores no reply and clears currentHttpTask.
		GlobalInfo.netTimestamp = "newer";
		GlobalInfo.netResult = null;
		task.run();
		assertNull(GlobalInfo.netResult);
		assertNull(GlobalInfo.currentHttpTask);
	}

	@Test
	public void unreachableServerShowsTheLinkErrorAtOnce() {
		Activity main = payMain(ORDER);
		// stopServer leaves no listener, so the connection is refused. The next test's @Before
		// starts a new server because the field is now null. The 20-second bound shows the error
		// comes without waiting out a long timeout.
		stopServer();
		long start = System.currentTimeMillis();
		card(main, DEBIT, TEL);
		waitUntil(() -> "网络连接失败，请稍后重试".equals(dialog(main)));
		assertTrue(System.currentTimeMillis() - start < 20000);
	}
}
