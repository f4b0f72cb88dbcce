/*
 * Robolectric tests for the logged-in account management screens, run against the test payment
 * server inherited from Plugin. Each test logs in a new account with its own phone number through
 * AccountPaymentTest.loggedIn and opens user management. It then changes the phone or password,
 * sets a default card, deletes a card or adds one. Each test checks both the screen and the
 * account the server stores. The static helpers chain one step to the next, each returning the
 * screen reached.
 */
package com.unionpay.upomp.bypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.unionpay.upomp.bypay.activity.OnUserBindCardCreditActivity;
import com.unionpay.upomp.bypay.activity.OnUserBindCardDebitActivity;
import com.unionpay.upomp.bypay.activity.OnUserBindCardResultActivity;
import com.unionpay.upomp.bypay.activity.OnUserCardManageActivity;
import com.unionpay.upomp.bypay.activity.OnUserUserManageActivity;
import com.unionpay.upomp.bypay.activity.PayOnUserTelActivity;
import com.unionpay.upomp.bypay.activity.changePswActivity;
import com.unionpay.upomp.bypay.activity.changeTelActivity;
import com.unionpay.upomp.bypay.util.GlobalInfo;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import standin.PayServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountManageTest extends Plugin {

	/** Logs in with a new account and opens user management. */
	static Activity userManage(String phone, String... cards) throws Exception {
		// The account is registered with the given cards bound before login, so the user
		// management screen starts with them.
		Activity tel = AccountPaymentTest.loggedIn(phone, cards);
		click(view(tel, "btn_user_manage_onuser_tel"));
		Activity manage = next(tel);
		assertTrue(manage instanceof OnUserUserManageActivity);
		return manage;
	}

	static Activity open(Activity manage, String button) {
		click(view(manage, button));
		return next(manage);
	}

	/** Asks for an SMS code to this phone and types it. */
	static void sms(Activity screen, String button, String field, String phone) {
		// The request count is taken before the click so the wait passes only on a new request
		// from this click: if 2 were sent before, it waits for 3, and only then reads the code the
		// server issued for this phone.
		int asked = server.requests("GetMobileMac.Req");
		click(view(screen, button));
		waitUntil(() -> server.requests("GetMobileMac.Req") > asked);
		type(view(screen, field), server.smsCode(phone));
	}

	/** Row i of the card list once the list has loaded. */
	static View row(Activity cards, int i) {
		// The card list fills in asynchronously. Rows sit inside the container's first child, so
		// row i is child i of that child.
		waitUntil(() -> ((ViewGroup) view(cards, "rl_onuser_cardmanage")).getChildCount() > 0);
		return ((ViewGroup) ((ViewGroup) view(cards, "rl_onuser_cardmanage")).getChildAt(0)).getChildAt(i);
	}

	/** Opens a card's row and one of its buttons, and confirms. */
	static void cardAction(Activity cards, int i, String button) {
		View row = row(cards, i);
		// The row title is clicked before the action button named by the caller, and confirm()
		// then answers the confirmation that follows.
		click(row.findViewById(id("id", "rl_card_info_content_list_title")));
		click(row.findViewById(id("id", button)));
		confirm();
	}

	static void changePassword(Activity psw, String phone, String old, String password) {
		// The three password fields are set with keyboard, not type, and the new password is
		// entered twice, as new and repeat.
		keyboard(view(psw, "btn_userpass_old_change_psw"), old);
		keyboard(view(psw, "btn_userpass_new_change_psw"), password);
		keyboard(view(psw, "btn_userpass_re_change_psw"), password);
		// The SMS code is asked for last, after all password fields are filled.
		sms(psw, "btn_validcode_change_psw", "et_validcode_change_psw", phone);
		click(view(psw, "btn_button_change_psw"));
	}

	@Test
	public void changePhone() throws Exception {
		Activity tel = open(userManage("13500135000", DEBIT), "btn_change_tel_onuser_usermanage");
		assertTrue(tel instanceof changeTelActivity);
		type(view(tel, "et_telnum_new_change_tel"), "13511112222");
		sms(tel, "btn_validcode_change_tel", "et_validcode_change_tel", "13511112222");
		keyboard(view(tel, "btn_login_psw_content_change_tel"), "abc12345");
		click(view(tel, "btn_button_change_tel"));
		Activity manage = next(tel);
		assertTrue(manage instanceof OnUserUserManageActivity);
		// The new number is shown masked, keeping the first 3 and last 3 digits: 13511112222
		// becomes 135*****222.
		assertEquals("135*****222", text(manage, "tv_tel_content_onuser_usermanage"));
		// The server still finds the account by its original phone 13500135000, but its
		// mobileNumber is now the new one.
		assertEquals("13511112222", server.account("13500135000").mobileNumber);
	}

	@Test
	public void changePasswordThenLogInWithTheNewOne() throws Exception {
		Activity psw = open(userManage("13500135001", DEBIT), "btn_change_psw_onuser_usermanage");
		assertTrue(psw instanceof changePswActivity);
		changePassword(psw, "13500135001", "abc12345", "new12345");
		assertTrue(next(psw) instanceof OnUserUserManageActivity);
		Activity main = payMain(ORDER);
		// Logging in with the old password must fail with 4001, after which the picture code field
		// appears. It is filled from the server's code for the current GlobalInfo.sessionID before
		// retrying with the new password.
		login(main, "13500135001", "abc12345");
		waitUntil(() -> "4001 : 用户名或密码错误".equals(dialog(main)));
		waitUntil(() -> view(main, "iv_login_webvalidcode_content_pay_normal").getVisibility() == View.VISIBLE);
		type(view(main, "et_login_webvalidcode_content_pay_normal"), server.imageCode(GlobalInfo.sessionID));
		login(main, "13500135001", "new12345");
		assertTrue(next(main) instanceof PayOnUserTelActivity);
	}

	@Test
	public void wrongOldPasswordOrSamePhoneStops() throws Exception {
		Activity manage = userManage("13500135002", DEBIT);
		Activity psw = open(manage, "btn_change_psw_onuser_usermanage");
		changePassword(psw, "13500135002", "abc99999", "new12345");
		// The error dialog joins the message and its code with a bar.
		waitUntil(() -> "原密码错误|4001".equals(dialog(psw)));
		click(view(psw, "btn_return_change_psw"));
		// Return goes back to user management, which next(psw) gives, and the phone change starts
		// from there.
		Activity tel = open(next(psw), "btn_change_tel_onuser_usermanage");
		// This is the account's current number. The screen refuses it with a dialog that is
		// checked at once, without waiting and without any SMS step.
		type(view(tel, "et_telnum_new_change_tel"), "13500135002");
		keyboard(view(tel, "btn_login_psw_content_change_tel"), "abc12345");
		click(view(tel, "btn_button_change_tel"));
		assertEquals("新手机号与原手机号相同，无需修改", dialog(tel));
		// The failed password change left the old password on the server.
		assertEquals("abc12345", server.account("13500135002").password);
	}

	@Test
	public void setDefaultCard() throws Exception {
		// Cards are bound DEBIT2 then DEBIT, so row 1 is DEBIT, and making it the default must
		// show up as cards.get(1).isDefault on the server.
		Activity cards = open(userManage("13500135003", DEBIT2, DEBIT), "btn_cardmanage_onuser_usermanage");
		assertTrue(cards instanceof OnUserCardManageActivity);
		cardAction(cards, 1, "rl_default_card_content_list_title");
		PayServer.Account account = server.account("13500135003");
		waitUntil(() -> account.cards.get(1).isDefault);
		assertEquals(DEBIT, account.cards.get(1).pan);
	}

	@Test
	public void deleteCard() throws Exception {
		Activity cards = open(userManage("13500135004", DEBIT2, DEBIT), "btn_cardmanage_onuser_usermanage");
		// Row 0 is DEBIT2, the first bound card. After it is deleted only DEBIT remains, at index
		// 0, and it must be the default.
		cardAction(cards, 0, "rl_del_card_content_list_title");
		PayServer.Account account = server.account("13500135004");
		waitUntil(() -> account.cards.size() == 1);
		assertEquals(DEBIT, account.cards.get(0).pan);
		assertTrue(account.cards.get(0).isDefault);
	}

	/** From the card list to the next step of adding this card. */
	static Activity addCard(Activity cards, String pan, String phone) {
		click(view(cards, "btn_addcard_onuser_cardmanage"));
		Activity add = next(cards);
		type(view(add, "et_user_input_content_content_bindcard_pan"), pan);
		type(view(add, "et_user_tel_content_bindcard_pan"), phone);
		// The screen after this depends on the card number: a debit number leads to the debit bind
		// screen and a credit number to the credit bind screen.
		click(view(add, "btn_user_login_content_next_bindcard_pan"));
		return next(add);
	}

	@Test
	public void addDebitCard() throws Exception {
		Activity cards = open(userManage("13500135005"), "btn_cardmanage_onuser_usermanage");
		// The card's phone differs from the login phone, and the server stores it on the card as
		// mobileNumber.
		Activity debit = addCard(cards, DEBIT, "13500135555");
		assertTrue(debit instanceof OnUserBindCardDebitActivity);
		// The SMS code is read from the server for the card's phone without pressing any SMS
		// button.
		type(view(debit, "et_mobilevalidcode_content_bindcard_debit"), server.smsCode("13500135555"));
		keyboard(view(debit, "btn_pin_content_bindcard_debit"), "123456");
		click(view(debit, "btn_next_bindcard_debit"));
		Activity result = next(debit);
		assertTrue(result instanceof OnUserBindCardResultActivity);
		click(view(result, "btn_return_bindcard_result"));
		assertTrue(next(result) instanceof OnUserCardManageActivity);
		PayServer.Account account = server.account("13500135005");
		assertEquals(DEBIT, account.cards.get(0).pan);
		assertEquals("13500135555", account.cards.get(0).mobileNumber);
	}

	@Test
	public void addCreditCard() throws Exception {
		Activity cards = open(userManage("13500135006", DEBIT), "btn_cardmanage_onuser_usermanage");
		Activity credit = addCard(cards, CREDIT, "13500135006");
		assertTrue(credit instanceof OnUserBindCardCreditActivity);
		type(view(credit, "et_mobilevalidcode_content_bindcard_credit"), server.smsCode("13500135006"));
		// The expiry month and year are chosen by position in their pickers.
		menu(view(credit, "btn_mm_bindcard_credit"), 5);
		menu(view(credit, "btn_yy_bindcard_credit"), 3);
		keyboard(view(credit, "btn_cvn2_content_bindcard_credit"), "321");
		click(view(credit, "btn_next_bindcard_credit"));
		assertTrue(next(credit) instanceof OnUserBindCardResultActivity);
		PayServer.Account account = server.account("13500135006");
		// The account already had DEBIT, so the credit card is the second card, and the server
		// records its panType as "01".
		assertEquals(2, account.cards.size());
		assertEquals("01", account.cards.get(1).panType);
	}
}
