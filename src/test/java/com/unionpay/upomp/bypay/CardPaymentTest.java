/*
 * Robolectric tests for paying by typing a card number and phone on the pay screen, against the
 * test server inherited from Plugin. debitScreen reaches the debit screen with the SMS code and
 * PIN entered, and payByDebit completes the payment from there. The tests cover debit, credit and
 * stored-value cards, a wrong SMS code, local checks on card and phone, the picture code asked for
 * after a failed lookup, and the SMS button countdown.
 */
package com.unionpay.upomp.bypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.unionpay.upomp.bypay.activity.PayMainActivity;
import com.unionpay.upomp.bypay.activity.PayResultActivity;
import com.unionpay.upomp.bypay.activity.PayResultLoseActivity;
import com.unionpay.upomp.bypay.activity.PayUserCreditActivity;
import com.unionpay.upomp.bypay.activity.PayUserDebitActivity;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.UPOMP;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardPaymentTest extends Plugin {

	/** From the pay screen to the debit card screen with the SMS code typed. */
	static Activity debitScreen(String tel) {
		Activity main = payMain(ORDER);
		card(main, DEBIT, tel);
		Activity debit = next(main);
		assertTrue(debit instanceof PayUserDebitActivity);
		// The code is read from the server without pressing the SMS button. The countdown test
		// shows that a click right after this screen opens is refused, so entering the screen
		// already asked for a code.
		type(view(debit, "et_mobilevalidcode_content_debit"), server.smsCode(tel));
		keyboard(view(debit, "btn_pin_content_debit"), "123456");
		return debit;
	}

	/** Pays the order with the debit card; returns the result screen. */
	static Activity payByDebit(String tel) {
		Activity debit = debitScreen(tel);
		assertEquals("工商银行-借记卡-3446", text(debit, "tv_card_info_debit"));
		click(view(debit, "btn_next_debit"));
		Activity result = next(debit);
		assertTrue(result instanceof PayResultActivity);
		return result;
	}

	@Test
	public void debitCardPays() {
		payByDebit(TEL);
		// The merchant result repeats the order's ID and time with respCode 0000.
		assertTrue(UPOMP.getPayResult().contains("<merchantOrderId>20261217001</merchantOrderId><merchantOrderTime>20261217221300</merchantOrderTime><respCode>0000</respCode>"));
	}

	@Test
	public void creditCardPays() {
		Activity main = payMain(ORDER);
		card(main, CREDIT, TEL);
		Activity credit = next(main);
		assertTrue(credit instanceof PayUserCreditActivity);
		type(view(credit, "et_mobilevalidcode_content_credit"), server.smsCode(TEL));
		// The expiry month and year are chosen by position in their pickers.
		menu(view(credit, "btn_mm_credit"), 11);
		menu(view(credit, "btn_yy_credit"), 2);
		keyboard(view(credit, "btn_cvn2_content_credit"), "123");
		click(view(credit, "btn_next_credit"));
		assertTrue(next(credit) instanceof PayResultActivity);
		assertTrue(UPOMP.getPayResult().contains("<respCode>0000</respCode>"));
	}

	@Test
	public void storedValueCardPaysWithItsPinAlone() {
		Activity main = payMain(ORDER);
		card(main, "9000111122223338", TEL);
		Activity debit = next(main);
		assertEquals("银联储值卡-储值卡-3338", text(debit, "tv_card_info_debit"));
		// This code always differs from the server's, 111111 if the real one is 000000 and 000000
		// otherwise, yet this card, numbered from 9000, still pays with its PIN.
		type(view(debit, "et_mobilevalidcode_content_debit"), "000000".equals(server.smsCode(TEL)) ? "111111" : "000000");
		keyboard(view(debit, "btn_pin_content_debit"), "123456");
		click(view(debit, "btn_next_debit"));
		assertTrue(next(debit) instanceof PayResultActivity);
	}

	@Test
	public void wrongSmsCodeFailsAndANewPaymentStartsOver() {
		Activity debit = debitScreen(TEL);
		// A code sure to be wrong replaces the right one typed in debitScreen. The failure screen
		// shows "message|2003", and the merchant result carries respCode 0002.
		type(view(debit, "et_mobilevalidcode_content_debit"), "000000".equals(server.smsCode(TEL)) ? "111111" : "000000");
		click(view(debit, "btn_next_debit"));
		Activity lose = next(debit);
		assertTrue(lose instanceof PayResultLoseActivity);
		assertEquals("短信验证码错误|2003", text(lose, "tv_orderinfo_content_info_pay_result_lose"));
		assertTrue(UPOMP.getPayResult().contains("<respCode>0002</respCode><respDesc>支付失败</respDesc>"));
		click(view(lose, "btn_new_pay_result_lose"));
		assertTrue(next(lose) instanceof PayMainActivity);
	}

	@Test
	public void badCardNumberOrPhoneSendsNothing() {
		Activity main = payMain(ORDER);
		// The unchanged GetBankInfo.Req count shows that the 8-digit card and the 7-digit phone
		// are both rejected on the device, with no request sent.
		int asked = server.requests("GetBankInfo.Req");
		card(main, "62220202", TEL);
		assertEquals("请输入13至19位的银行卡号", dialog(main));
		card(main, DEBIT, "1380013");
		assertEquals("请输入11位的手机号码", dialog(main));
		assertEquals(asked, server.requests("GetBankInfo.Req"));
	}

	@Test
	public void failedLookupAsksForThePictureCodeThatTheServerChecks() {
		Activity main = payMain(ORDER);
		// This 19-digit number passes the length check, but the server lookup fails, which brings
		// up the picture code row.
		card(main, "6222020200112233440", TEL);
		waitUntil(() -> "无效的银行卡号".equals(dialog(main)));
		View row = view(main, "rl_user_webvalidcode_pay_normal");
		assertEquals(View.VISIBLE, row.getVisibility());
		// Switching the pay mode away and back must keep the picture code row visible.
		click(view(main, "btn_change_pay_man"));
		click(view(main, "btn_change_pay_man"));
		assertEquals(View.VISIBLE, row.getVisibility());
		waitUntil(() -> view(main, "iv_user_webvalidcode_content_pay_normal").getVisibility() == View.VISIBLE);
		// A code sure to be wrong (BBBB if the real one is AAAA, otherwise AAAA) makes the server
		// reject the next lookup. The real code for the current GlobalInfo.sessionID then lets it
		// through.
		type(view(main, "et_user_webvalidcode_content_pay_normal"), "AAAA".equals(server.imageCode(GlobalInfo.sessionID)) ? "BBBB" : "AAAA");
		card(main, DEBIT, TEL);
		waitUntil(() -> "图形验证码错误".equals(dialog(main)));
		type(view(main, "et_user_webvalidcode_content_pay_normal"), server.imageCode(GlobalInfo.sessionID));
		card(main, DEBIT, TEL);
		assertTrue(next(main) instanceof PayUserDebitActivity);
	}

	@Test
	public void smsButtonRefusesASecondAskWhileItCountsDown() {
		Activity debit = debitScreen(TEL);
		int asked = server.requests("GetMobileMac.Req");
		View button = view(debit, "btn_mobilevalidcode_content_debit");
		// The countdown started when the screen opened is still running, so the click only shows a
		// toast and sends no request.
		click(button);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请在"));
		assertEquals(asked, server.requests("GetMobileMac.Req"));
		// Sixty idle seconds on the main looper run all 60 ticks, taking remainTime from 60 to 0,
		// which restores the label and lets the next click send exactly one request.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取验证码", text(debit, "btn_mobilevalidcode_content_debit"));
		click(button);
		waitUntil(() -> server.requests("GetMobileMac.Req") == asked + 1);
	}
}
