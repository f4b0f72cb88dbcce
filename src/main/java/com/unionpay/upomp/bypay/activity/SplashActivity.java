/*
 * Starts a payment. onCreate resets the globals with UPOMP.init, records the package name and the
 * current screen, and hands the merchant's order XML to InitTask. InitTask first parses the order
 * locally into the GlobalInfo merchant fields, then builds the plug-in init request from those
 * fields and sends it through Utils.getSaxHandle. A "0000" response stores the session values and
 * opens PayMainActivity; anything else ends in a session dialog whose confirm button finishes this
 * screen.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.unionpay.upomp.bypay.sax.SaxData;
import com.unionpay.upomp.bypay.sax.SaxHandler;
import com.unionpay.upomp.bypay.sax.SaxParser;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.UPOMP;
import com.unionpay.upomp.bypay.util.Utils;

import java.util.Arrays;

/**
 * 插件的入口：商户应用以订单XML（Intent的"xml"）启动本界面。重置全局变量，向服务器发送插件
 * 初始化请求，成功后打开支付界面；订单被拒绝时显示服务器的说明并返回商户应用。
 * 支付结果由商户通过UPOMP.getPayResult()取得。
 */
public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UPOMP.init();
		// Both values must be set before setContentView, because every Utils.getResourceId call
		// resolves names in packageName through GlobalInfo.currentContext.
		Utils.packageName = getPackageName();
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "upomp_bypay_splash"));
		RelativeLayout rlDialog = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "main_dialog_splash"));
		rlDialog.addView(Utils.newDialog(this));
		GlobalInfo.QuestionData = Arrays.asList(getResources().getStringArray(
				Utils.getResourceId(Utils.packageName, "array", "upomp_bypay_question")));
		new InitTask().execute(getIntent().getStringExtra("xml"));
	}

	class InitTask extends AsyncTask<String, Integer, SaxData.Data> {

		@Override
		protected void onPreExecute() {
			Utils.setDialogFlag(2, getResources().getString(Utils.getResourceId(
					Utils.packageName, "string", "upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}

		@Override
		protected SaxData.Data doInBackground(String... order) {
			// SaxHandler reads parserTag in its constructor; init_tag matches no typed case, so
			// the order is parsed into a plain Data, with no network involved.
			SaxParser.parserTag = "init_tag";
			SaxData.Data data = ((SaxHandler) SaxParser.parserByString(order[0],
					new SaxHandler())).getData();
			// Elements missing from the order are stored as "" because Data.get never returns
			// null.
			GlobalInfo.merchantId = data.get("merchantId");
			GlobalInfo.merchantName = data.get("merchantName");
			GlobalInfo.merchantOrderId = data.get("merchantOrderId");
			GlobalInfo.merchantOrderTime = data.get("merchantOrderTime");
			GlobalInfo.merchantOrderAmt = data.get("merchantOrderAmt");
			GlobalInfo.merchantOrderDesc = data.get("merchantOrderDesc");
			GlobalInfo.transTimeout = data.get("transTimeout");
			GlobalInfo.sign = data.get("sign");
			GlobalInfo.msgExt = data.get("msgExt");
			GlobalInfo.misc = data.get("misc");

			// The request is built from the fields just set, so the assignments above must come
			// first; getSaxHandle sets parserTag again before parsing the reply.
			SaxHandler saxHandler = Utils.getSaxHandle("init_tag", Utils.toPluginInitXML());
			GlobalInfo.netResult = null;
			return saxHandler == null ? null : saxHandler.getData();
		}

		@Override
		protected void onPostExecute(SaxData.Data data) {
			Utils.dialogOut();
			// A null result means a timeout or an unreadable reply and is shown with the
			// link-error text; any other code shows the server's respDesc.
			if (data != null && data.getRespCode().equals("0000")) {
				GlobalInfo.sessionID = data.get("sessionID");
				GlobalInfo.upoppubkey = data.get("upoppubkey");
				GlobalInfo.pluginSerialNo = data.get("pluginSerialNo");
				GlobalInfo.activityId = data.get("activityId");
				GlobalInfo.isPreAuth = data.get("isPreAuth");
				GlobalInfo.transType = data.get("transType");
				GlobalInfo.bindcardamount = data.get("bindcardamount");
				GlobalInfo.panHead = data.get("panHead");
				GlobalInfo.panTag = data.get("panTag");
				GlobalInfo.initTag = true;
				startActivity(new Intent(SplashActivity.this, PayMainActivity.class));
				// Finishing keeps this screen out of the back stack behind the pay screen.
				finish();
			} else {
				Utils.sessionDialog(getResources().getString(Utils.getResourceId(
						Utils.packageName, "string", "upomp_bypay_error")),
						data == null ? getResources().getString(Utils.getResourceId(
								Utils.packageName, "string", "upomp_bypay_linkerror"))
								: data.getRespDesc());
			}
		}
	}
}
