/*
 * Tests registering after a card payment. registerScreen pays by debit and waits for the server to
 * see a UserExist request. It then takes the result screen's exit button to RegisterActivity and
 * types both passwords on the keyboard dialog. The tests then check what the server stored for the
 * new account, binding the paid card, refusals that send nothing, and the case where the phone
 * already has an account. Each test uses its own phone number because the server keeps its
 * accounts for the whole test class.
 */
package com.unionpay.upomp.bypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.unionpay.upomp.bypay.activity.AuthBindCardActivity;
import com.unionpay.upomp.bypay.activity.OnUserBindCardResultActivity;
import com.unionpay.upomp.bypay.activity.RegisterActivity;
import com.unionpay.upomp.bypay.activity.RegisterResultActivity;
import com.unionpay.upomp.bypay.activity.UserProtocalActivity;
import com.unionpay.upomp.bypay.util.GlobalInfo;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import standin.PayServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest extends Plugin {

	/** From a paid order to the register screen with both passwords typed. */
	static Activity registerScreen(String tel, String password, String again) {
		Activity result = CardPaymentTest.payByDebit(tel);
		// The request count is kept for the whole class, so this only shows that at least one
		// UserExist request has arrived by now.
		waitUntil(() -> server.requests("UserExist.Req") > 0);
		click(view(result, "btn_exit_pay_result"));
		Activity register = next(result);
		assertTrue(register instanceof RegisterActivity);
		keyboard(view(register, "btn_userpass_register"), password);
		keyboard(view(register, "btn_userpass_re_register"), again);
		return register;
	}

	@Test
	public void registerAfterPayingAndBindTheCard() {
		Activity register = registerScreen("13700137000", "abc12345", "abc12345");
		assertEquals("13700137000", text(register, "tv_username_content_register"));
		// The first press opens the question form instead of sending. Its welcome field is filled
		// with "Hi " and the phone.
		click(view(register, "btn_button_register"));
		View form = view(register, "register_dialog_register");
		assertEquals("Hi 13700137000", text(register, "et_welcome_register"));
		// With the answer left empty, the form refuses on the spot with the answer-length message.
		click(form.findViewById(id("id", "btn_button_register")));
		assertEquals("请输入20字以内的问题答案", dialog(register));
		type(form.findViewById(id("id", "et_result_register")), "上海");
		click(form.findViewById(id("id", "btn_button_register")));
		Activity registered = next(register);
		assertTrue(registered instanceof RegisterResultActivity);
		assertEquals("13700137000", text(registered, "tv_name_content_register_result"));
		PayServer.Account account = server.account("13700137000");
		// The server stores the RSA-decrypted password, so the plain text matching shows it was
		// encrypted with the session's key.
		assertEquals("abc12345", account.password);
		assertEquals("您的出生地是？", account.question);
		assertEquals("上海", account.answer);

		click(view(registered, "btn_exit_register_result"));
		Activity bind = next(registered);
		assertTrue(bind instanceof AuthBindCardActivity);
		keyboard(view(bind, "btn_pin_content_auth_bind_card"), "654321");
		// Blanking the session key makes the bind attempt end on the link-error message, and the
		// server counts no AuthBindCard request. The key is restored before retrying.
		String key = GlobalInfo.upoppubkey;
		GlobalInfo.upoppubkey = "";
		click(view(bind, "btn_next_auth_bind_card"));
		waitUntil(() -> "网络连接失败，请稍后重试".equals(dialog(bind)));
		assertEquals(0, server.requests("AuthBindCard.Req"));
		GlobalInfo.upoppubkey = key;
		click(view(bind, "btn_next_auth_bind_card"));
		Activity bound = next(bind);
		assertTrue(bound instanceof OnUserBindCardResultActivity);
		assertEquals("返回商户", text(bound, "btn_return_bindcard_result"));
		// For AuthBindCard the server binds the card under the account's own phone, which here is
		// the phone the account was registered with.
		assertEquals(1, account.cards.size());
		assertEquals(DEBIT, account.cards.get(0).pan);
		assertEquals("13700137000", account.cards.get(0).mobileNumber);
	}

	@Test
	public void differentPasswordsOrNoAgreementSendNothing() {
		Activity register = registerScreen("13700137001", "abc12345", "abc12346");
		// Taken before both refused attempts, so the equality below shows neither attempt reached
		// the server.
		int asked = server.requests("UserRegister.Req");
		click(view(register, "btn_button_register"));
		assertEquals("两次输入的密码不一致", dialog(register));
		keyboard(view(register, "btn_userpass_re_register"), "abc12345");
		// The click toggles the agreement box, so the next attempt is refused for the agreement
		// and not for the passwords.
		click(view(register, "cb_agreement_register"));
		click(view(register, "btn_button_register"));
		assertEquals("请阅读并同意用户协议", dialog(register));
		assertEquals(asked, server.requests("UserRegister.Req"));
		click(view(register, "btn_see_agreement_register"));
		// The agreement screen is started for a result.
		assertEquals(UserProtocalActivity.class.getName(),
				shadowOf(register).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void phoneWithAnAccountReturnsToTheMerchant() {
		// register sends through the plug-in's own request code, so the plug-in must be started
		// first.
		payMain(ORDER);
		register("13700137002", "abc12345");
		Activity result = CardPaymentTest.payByDebit("13700137002");
		// The label changes only after the UserExist reply, so it is polled instead of read once.
		waitUntil(() -> "返回商户".equals(text(result, "btn_exit_pay_result")));
	}
}
