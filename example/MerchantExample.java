import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.unionpay.upomp.bypay.activity.PayMainActivity;
import com.unionpay.upomp.bypay.activity.SplashActivity;
import com.unionpay.upomp.bypay.util.UPOMP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.PayServer;

/**
 * The merchant's app, as an example: starts the stand-in server, launches the plug-in with an order
 * under Robolectric and prints what the pay screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantExample {

	static final String ORDER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp application=\"LanchPay.Req\">"
			+ "<merchantId>898000000000001</merchantId><merchantName>示例商户</merchantName>"
			+ "<merchantOrderId>20261217001</merchantOrderId><merchantOrderTime>20261217221300</merchantOrderTime>"
			+ "<merchantOrderAmt>12345</merchantOrderAmt><merchantOrderDesc>测试商品</merchantOrderDesc></upomp>";

	@Test
	public void payWithThePlugin() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		PayServer server = new PayServer(app.getString(
				app.getResources().getIdentifier("upomp_bypay_server_url", "string", app.getPackageName())));
		server.start();
		try {
			// the merchant starts the plug-in with its order
			Intent order = new Intent(app, SplashActivity.class).putExtra("xml", ORDER);
			Activity splash = Robolectric.buildActivity(SplashActivity.class, order).setup().get();
			Intent next;
			while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
			Activity pay = Robolectric.buildActivity(PayMainActivity.class, next).setup().get();
			for (String[] row : new String[][] { { "商户", "tv_ordername_content_pay_main" },
					{ "金额", "tv_ordermoney_content_pay_main" }, { "订单号", "tv_ordernum_content_pay_main" },
					{ "时间", "tv_date_content_pay_main" } }) {
				int id = app.getResources().getIdentifier(row[1], "id", app.getPackageName());
				System.out.println(row[0] + ": " + ((TextView) pay.findViewById(id)).getText());
			}
			// after the buyer leaves the plug-in, the merchant reads the result (null: nothing paid)
			System.out.println("支付结果: " + UPOMP.getPayResult());
		} finally {
			server.stop();
		}
	}
}
