/*
 * Robolectric tests for paying through a registered account instead of typing a card on each
 * payment. loggedIn registers an account on the test server, binds the given cards, logs in from
 * the pay screen and returns the account's pay screen; pay then asks for the SMS code and
 * completes the payment. The tests check the card shown, switching cards, the no-card hint, a
 * wrong password, the remembered login name, and the server's fixed-card mode through
 * server.panTag.
 */
package com.unionpay.upomp.bypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.unionpay.upomp.bypay.activity.PayOnUserTelActivity;
import com.unionpay.upomp.bypay.activity.PayResultActivity;
import com.unionpay.upomp.bypay.activity.PayUserDebitActivity;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.UPOMP;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountPaymentTest extends Plugin {

	/** Logs in with a new account that has these cards; returns the account's pay screen. */
	static Activity loggedIn(String phone, String... cards) throws Exception {
		Activity main = payMain(ORDER);
		// The account and its cards exist before login, so the pay screen shows them right away.
		register(phone, "abc12345");
		for (String card : cards) {
			bind(phone, card);
		}
		login(main, phone, "abc12345");
		Activity tel = next(main);
		assertTrue(tel instanceof PayOnUserTelActivity);
		return tel;
	}

	/** Asks for the SMS code and pays; returns the result screen. */
	static Activity pay(Activity tel, String phone) {
		// Counting GetMobileMac.Req before the click makes the wait pass only on the request this
		// click sends, so the code read next is the fresh one.
		int asked = server.requests("GetMobileMac.Req");
		click(view(tel, "btn_mobilevalidcode_content_onuser_tel"));
		waitUntil(() -> server.requests("GetMobileMac.Req") > asked);
		type(view(tel, "et_mobilevalidcode_content_onuser_tel"), server.smsCode(phone));
		click(view(tel, "btn_next_onuser_tel"));
		return next(tel);
	}

	@Test
	public void logInAndPayWithTheDefaultCard() throws Exception {
		Activity tel = loggedIn("13600136000", DEBIT2, DEBIT);
		// With DEBIT2 then DEBIT bound, the card shown is DEBIT2, ending 2336.
		assertEquals("建设银行-借记卡-2336", text(tel, "tv_card_content_onuser_tel"));
		Activity result = pay(tel, "13600136000");
		assertTrue(result instanceof PayResultActivity);
		assertEquals("返回商户", text(result, "btn_exit_pay_result"));
		assertTrue(UPOMP.getPayResult().contains("<respCode>0000</respCode>"));
	}

	@Test
	public void payWithAnotherBoundCard() throws Exception {
		Activity tel = loggedIn("13600136001", DEBIT2, DEBIT);
		// After another card is picked in the menu and confirmed, both the label and
		// GlobalInfo.pan switch to DEBIT.
		menu(view(tel, "btn_change_card_onuser_tel"), 2);
		confirm();
		assertEquals("工商银行-借记卡-3446", text(tel, "tv_card_content_onuser_tel"));
		assertEquals(DEBIT, GlobalInfo.pan);
		assertTrue(pay(tel, "13600136001") instanceof PayResultActivity);
	}

	@Test
	public void accountWithoutCardsGetsTheHint() throws Exception {
		Activity tel = loggedIn("13600136002");
		assertEquals("您尚未绑定银行卡，请先添加银行卡", text(tel, "tv_card_content_onuser_tel"));
	}

	@Test
	public void wrongPasswordShowsTheMessageThenAsksForThePictureCode() {
		Activity main = payMain(ORDER);
		register("13600136003", "abc12345");
		login(main, "13600136003", "abc99999");
		waitUntil(() -> "4001 : 用户名或密码错误".equals(dialog(main)));
		// After a wrong password the picture code row becomes visible for the next try.
		assertEquals(View.VISIBLE, view(main, "rl_login_webvalidcode_pay_normal").getVisibility());
	}

	@Test
	public void nextStartRemembersTheLoginName() throws Exception {
		// The earlier login is remembered, so a new pay screen opens on the login row with the
		// name filled in.
		loggedIn("13600136004", DEBIT);
		Activity main = payMain(ORDER);
		assertEquals(View.VISIBLE, view(main, "rl_login_pay_main").getVisibility());
		assertEquals("13600136004", text(main, "et_login_name_content_content_pay_main"));
	}

	@Test
	public void merchantsFixedCardModeWinsOverTheRememberedLogin() throws Exception {
		loggedIn("13600136005", DEBIT);
		// The finally block puts panTag back to "" so later tests get the normal mode even if an
		// assert fails.
		server.panTag = "0";
		try {
			Activity main = payMain(ORDER);
			// With panTag "0" the mode toggle and the login row are hidden, and entering a card
			// leads straight to the debit screen.
			assertEquals(View.GONE, view(main, "btn_change_pay_man").getVisibility());
			assertEquals(View.GONE, view(main, "rl_login_pay_main").getVisibility());
			card(main, DEBIT, TEL);
			assertTrue(next(main) instanceof PayUserDebitActivity);
		} finally {
			server.panTag = "";
		}
	}
}
