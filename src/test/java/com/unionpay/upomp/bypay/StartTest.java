/*
 * Checks the start of the plug-in. A valid order reaches PayMainActivity, which shows the
 * merchant, amount, order number and time taken from the order. An order the server refuses shows
 * the server's message, starts no screen, and ends with a null pay result once confirmed.
 */
package com.unionpay.upomp.bypay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unionpay.upomp.bypay.activity.PayMainActivity;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.UPOMP;

import org.junit.Test;

public class StartTest extends Plugin {

	@Test
	public void orderOpensThePayScreenWithItsDetails() {
		Activity main = payMain(ORDER);
		assertTrue(main instanceof PayMainActivity);
		assertEquals("示例商户", text(main, "tv_ordername_content_pay_main"));
		// merchantOrderAmt 12345 is in fen and shows as 123.45元. The order time 20261217221300 is
		// shown as a date and time.
		assertEquals("123.45元", text(main, "tv_ordermoney_content_pay_main"));
		assertEquals("20261217001", text(main, "tv_ordernum_content_pay_main"));
		assertEquals("2026-12-17 22:13:00", text(main, "tv_date_content_pay_main"));
	}

	@Test
	public void refusedOrderShowsTheServersMessageAndReturns() {
		// Without an order ID the server's init replies 1001 with this message.
		Activity splash = launch(ORDER.replace("<merchantOrderId>20261217001</merchantOrderId>", ""));
		waitUntil(() -> alert() != null);
		assertEquals("订单缺少订单号", alert());
		assertNull(shadowOf(splash).getNextStartedActivity());
		confirm();
		assertTrue(splash.isFinishing());
		assertTrue(GlobalInfo.over);
		assertNull(UPOMP.getPayResult());
	}
}
