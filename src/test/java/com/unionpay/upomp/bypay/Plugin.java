package com.unionpay.upomp.bypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.unionpay.upomp.bypay.activity.SplashActivity;
import com.unionpay.upomp.bypay.sax.SaxHandler;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Pin;
import com.unionpay.upomp.bypay.util.Utils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.PayServer;

/**
 * The merchant's side and a person's hands for the tests: starts the stand-in server once per test class,
 * starts the plug-in, waits, clicks and reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Plugin {

	public static final String DEBIT = "6222020200112233446";
	public static final String CREDIT = "4000123412341234";
	public static final String DEBIT2 = "6227000011112222336";
	public static final String TEL = "13800138000";

	public static final String ORDER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp application=\"LanchPay.Req\">"
			+ "<merchantId>898000000000001</merchantId><merchantName>示例商户</merchantName>"
			+ "<merchantOrderId>20261217001</merchantOrderId><merchantOrderTime>20261217221300</merchantOrderTime>"
			+ "<merchantOrderAmt>12345</merchantOrderAmt><merchantOrderDesc>测试商品</merchantOrderDesc>"
			+ "<transTimeout>20261217231300</transTimeout><sign>00</sign></upomp>";

	protected static PayServer server;

	@Before
	public void startServer() throws Exception {
		// Robolectric's clock starts again for each test while Utils keeps the last click's time
		java.lang.reflect.Field lastClick = Utils.class.getDeclaredField("lastClickTime");
		lastClick.setAccessible(true);
		lastClick.setLong(null, -1000);
		if (server == null) {
			server = new PayServer(RuntimeEnvironment.getApplication().getString(id("string", "upomp_bypay_server_url")));
			server.start();
		}
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
		server = null;
	}

	public static int id(String type, String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type,
				RuntimeEnvironment.getApplication().getPackageName());
	}

	public static <T extends View> T view(Activity activity, String id) {
		T view = activity.findViewById(id("id", id));
		assertNotNull(id, view);
		return view;
	}

	/** Runs what the background work posted until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Launches the plug-in with an order as the merchant's app does; returns the start screen. */
	public static Activity launch(String order) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("xml", order);
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	/** Waits for the screen that this one starts, and creates it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		try {
			Class<T> type = (Class<T>) Class.forName(started[0].getComponent().getClassName());
			return Robolectric.buildActivity(type, started[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Refuses a control that a person cannot see or reach: hidden, or drawn 0 wide or high. */
	public static void reachable(View view) {
		ShadowLooper.idleMainLooper();
		assertTrue(view + " is not shown", view.isShown());
		assertTrue(view + " is " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
	}

	/** Clicks as a person does: not faster than a double click. */
	public static void click(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		reachable(view);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types into a field that a person can reach. */
	public static void type(View field, String text) {
		reachable(field);
		((TextView) field).setText(text);
	}

	/** Types on the password keyboard that the button opens. */
	public static void keyboard(View button, String text) {
		click(button);
		Dialog keyboard = ShadowDialog.getLatestDialog();
		TextView hint = keyboard.findViewById(id("id", "tv_hint_keyboard"));
		assertEquals(hint.getText() + " fits one line", 1, hint.getLineCount());
		type(keyboard.findViewById(id("id", "et_keyboard")), text);
		click(keyboard.findViewById(id("id", "btn_ok_keyboard")));
	}

	/** Picks an item of the context menu that the view opens, as a long press and a tap do. */
	public static void menu(View view, int itemId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
		reachable(view);
		view.createContextMenu(menu);
		menu.performIdentifierAction(itemId, 0);
		ShadowLooper.idleMainLooper();
	}

	/** Types a card number and phone on the pay screen's card panel and asks for the bank. */
	public static void card(Activity main, String pan, String tel) {
		type(view(main, "et_user_input_content_content_pay_main"), pan);
		type(view(main, "et_user_tel_content_pay_main"), tel);
		click(view(main, "btn_user_input_content_next_pay_man"));
	}

	/** Makes an account through the plug-in's own register request (the plug-in must have started). */
	public static void register(String phone, String password) {
		SaxHandler handler = Utils.getSaxHandle("register_tag",
				Utils.toRegisterXML(phone, Utils.RsaPswEncode(password), "Hi", "您的出生地是？", "上海"));
		GlobalInfo.netResult = null;
		assertEquals("0000", handler.getRegisterData().getRespCode());
	}

	/** Binds a debit card to the account through the plug-in's own request. */
	public static void bind(String loginName, String pan) throws Exception {
		SaxHandler handler = Utils.getSaxHandle("bindbankcard_tag", Utils.toAuthBindCardXML(
				Pin.encryptedPin("123456", pan, GlobalInfo.upoppubkey), loginName, pan, "01", "", ""));
		GlobalInfo.netResult = null;
		assertEquals("0000", handler.getBindBankCardData().getRespCode());
	}

	/** Changes the account's phone through the plug-in's own requests, as user management does. */
	public static void changePhone(String loginName, String password, String phone) {
		Utils.getSaxHandle("mobilevalid_tag", Utils.toGetMobileMacXML(phone, "0", "7"));
		GlobalInfo.netResult = null;
		SaxHandler handler = Utils.getSaxHandle("editinfo_tag",
				Utils.toEditInfoXML(loginName, Utils.RsaPswEncode(password), "", phone, server.smsCode(phone)));
		GlobalInfo.netResult = null;
		assertEquals("0000", handler.getEditInfoData().getRespCode());
	}

	/** Logs in on the pay screen's login panel. */
	public static void login(Activity main, String name, String password) {
		if (view(main, "rl_login_pay_main").getVisibility() != View.VISIBLE) {
			click(view(main, "btn_change_pay_man"));
		}
		type(view(main, "et_login_name_content_content_pay_main"), name);
		keyboard(view(main, "btn_login_psw_content_content_pay_main"), password);
		click(view(main, "btn_user_login_content_next_pay_man"));
	}

	/** The message of the screen's dialog while it shows, else null. */
	public static String dialog(Activity activity) {
		ShadowLooper.idleMainLooper();
		View box = activity.findViewById(id("id", "rl_dialog"));
		return box != null && box.getVisibility() == View.VISIBLE ? text(activity, "tv_content_activity_dialog") : null;
	}

	public static String text(Activity activity, String id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	/** The message of the newest alert (exit, session end, refused order). */
	public static String alert() {
		ShadowLooper.idleMainLooper();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	/** Confirms the newest alert. */
	public static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the plug-in is ready and returns its pay screen. */
	public static Activity payMain(String order) {
		Activity splash = launch(order);
		Activity main = next(splash);
		assertNotNull(GlobalInfo.sessionID);
		return main;
	}
}
