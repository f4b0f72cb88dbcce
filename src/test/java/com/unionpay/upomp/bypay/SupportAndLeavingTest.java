/*
 * Covers the supported-card screen and its reuse of the first answer, and a forgotten password
 * after the phone was changed. It also covers leaving after or before paying, and what the
 * merchant gets back in each case. The last two tests are a session that a restarted server no
 * longer knows, and the about screen. banks reads the bank names from the first child of the card
 * list once that list has been filled.
 */
package com.unionpay.upomp.bypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unionpay.upomp.bypay.activity.AboutActivity;
import com.unionpay.upomp.bypay.activity.GetpassActivity;
import com.unionpay.upomp.bypay.activity.PayMainActivity;
import com.unionpay.upomp.bypay.activity.PayOnUserTelActivity;
import com.unionpay.upomp.bypay.activity.SupportActivity;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.UPOMP;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupportAndLeavingTest extends Plugin {

	/** The banks that the supported-card screen lists. */
	static String banks(Activity support) {
		// The list is filled after the server's reply, so this waits for the first row group.
		waitUntil(() -> ((ViewGroup) view(support, "ll_card_support_card")).getChildCount() > 0);
		ViewGroup list = (ViewGroup) ((ViewGroup) view(support, "ll_card_support_card")).getChildAt(0);
		StringBuilder banks = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			banks.append(((TextView) list.getChildAt(i).findViewById(id("id", "tv_card_item"))).getText()).append(' ');
		}
		return banks.toString().trim();
	}

	@Test
	public void supportedCardsComeFromTheServerThenFromTheWeeksCache() {
		Activity main = payMain(ORDER);
		click(view(main, "ib_info_pay_main"));
		Activity support = next(main);
		assertTrue(support instanceof SupportActivity);
		// The server lists each bank once, in the order it first appears in its card table.
		assertEquals("中国银行 招商银行 工商银行 建设银行 银联储值卡", banks(support));
		int asked = server.requests("SupportCard.Req");
		click(view(support, "btn_return_support_card"));
		assertTrue(support.isFinishing());
		click(view(main, "ib_info_pay_main"));
		assertEquals("中国银行 招商银行 工商银行 建设银行 银联储值卡", banks(next(main)));
		// The second opening sends no SupportCard request, so the list came from what the plug-in
		// kept.
		assertEquals(asked, server.requests("SupportCard.Req"));
	}

	@Test
	public void forgottenPasswordCodeGoesToTheNewPhoneThenLogsIn() {
		Activity main = payMain(ORDER);
		register("13400134000", "abc12345");
		// After this the login name and the phone differ. For a forgotten password the server
		// sends the code to the account's current phone.
		changePhone("13400134000", "abc12345", "13477778888");
		// Switches the pay screen to its login panel, where the forgotten-password button is.
		click(view(main, "btn_change_pay_man"));
		click(view(main, "btn_getpass_pay_main"));
		Activity getpass = next(main);
		assertTrue(getpass instanceof GetpassActivity);
		type(view(getpass, "et_name_getpass"), "13400134000");
		AccountManageTest.sms(getpass, "btn_validcode_getpass", "et_validcode_getpass", "13477778888");
		// The server records codes by phone, so none was ever sent to the login name.
		assertNull("no code to the old phone", server.smsCode("13400134000"));
		keyboard(view(getpass, "btn_userpass_new_getpass"), "new12345");
		keyboard(view(getpass, "btn_userpass_re_getpass"), "new12345");
		click(view(getpass, "btn_button_getpass"));
		Activity login = next(getpass);
		assertTrue(login instanceof PayMainActivity);
		// After the reset, the plug-in returns to the pay screen with the login name already
		// filled.
		assertEquals("13400134000", text(login, "et_login_name_content_content_pay_main"));
		assertEquals("new12345", server.account("13400134000").password);
		login(login, "13400134000", "new12345");
		assertTrue(next(login) instanceof PayOnUserTelActivity);
	}

	@Test
	public void leavingAfterAPaymentGivesTheMerchantTheResult() {
		Activity result = CardPaymentTest.payByDebit(TEL);
		result.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key asks for confirmation instead of leaving at once.
		assertEquals("确定要退出支付吗？", alert());
		confirm();
		assertTrue(result.isFinishing());
		assertTrue(GlobalInfo.over);
		// The merchant's result carries the payment's success code.
		assertTrue(UPOMP.getPayResult().contains("<respCode>0000</respCode>"));
	}

	@Test
	public void leavingBeforePayingGivesNull() {
		Activity main = payMain(ORDER);
		click(view(main, "btn_esc_pay_main"));
		confirm();
		assertTrue(main.isFinishing());
		assertNull(UPOMP.getPayResult());
	}

	@Test
	public void sessionThatTheServerNoLongerKnowsEndsTheFlow() throws Exception {
		Activity main = payMain(ORDER);
		stopServer();
		// The new server instance has no sessions. The plug-in's session ID is unknown to it, and
		// the server answers 3022, which the plug-in shows as the session-timeout alert.
		startServer();
		card(main, DEBIT, TEL);
		waitUntil(() -> "会话已超时，请重新发起支付".equals(alert()));
		confirm();
		assertTrue(main.isFinishing());
		assertTrue(GlobalInfo.over);
	}

	@Test
	public void aboutOpensAndCloses() {
		Activity main = payMain(ORDER);
		click(view(main, "btn_about"));
		Activity about = next(main);
		assertTrue(about instanceof AboutActivity);
		click(view(about, "btn_return_about"));
		assertTrue(about.isFinishing());
	}
}
