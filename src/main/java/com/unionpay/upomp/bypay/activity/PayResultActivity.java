/*
 * Shows a successful payment. initView fills the order details from GlobalInfo and picks the next
 * button's label. When GlobalInfo.payUserOrOnUser is false, a background lookup then asks whether
 * the paying phone number already exists. The lookup's answer, kept in returnMerchant, decides
 * together with payUserOrOnUser whether the button exits through Utils.alertExit or opens
 * RegisterActivity. initView may set payUserOrOnUser to true, and onCreate tests the flag only
 * after initView, so for a value card or a pre-authorization the lookup never starts.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.upomp.bypay.sax.SaxData;
import com.unionpay.upomp.bypay.sax.SaxHandler;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Utils;

public class PayResultActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private RelativeLayout rlDialog;
	private TextView tvResult;
	private TextView tvMerchantName;
	private TextView tvOrderNum;
	private TextView tvMoney;
	private TextView tvDate;
	private TextView tvOrderInfo;
	private Button btnNext;
	/**
	 * Set only by UserExistAsync.onPostExecute; while payUserOrOnUser is false, it turns the next
	 * button from opening RegisterActivity into exiting.
	 */
	private boolean returnMerchant = false; // 返回商户(退出)

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets GlobalInfo.activityFlag and registers this screen in GlobalInfo before initView
		// and the lookup, because UserExistAsync.onPostExecute reads GlobalInfo.currentActivity to
		// relabel the button.
		GlobalInfo.activityFlag = 0;
		this.setContentView(Utils.getResourceId(Utils.packageName, "layout",
				"upomp_bypay_pay_result"));
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;

		initView();
		// The check follows initView, which can set payUserOrOnUser to true and so skip the
		// lookup.
		if (GlobalInfo.payUserOrOnUser == false) {
			new UserExistAsync().execute();
		}
	}

	private void initView() {
		rlDialog = (RelativeLayout) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "main_dialog_pay_result"));
		rlDialog.addView(Utils.newDialog(this));
		tvResult = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_result_content_pay_result"));

		if (GlobalInfo.isPreAuth.equals("1")) {
			tvResult.setText(this.getResources().getString(
					Utils.getResourceId(Utils.packageName, "string",
							"upomp_bypay_ispreauth_win")));
		}

		tvMerchantName = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id",
				"tv_merchantname_content_info_pay_result"));
		tvMerchantName.setText(GlobalInfo.merchantName);
		tvMoney = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_money_content_info_pay_result"));

		tvMoney.setText(Utils.amtFormat(GlobalInfo.merchantOrderAmt));
		tvOrderNum = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_ordernum_content_info_pay_result"));
		tvOrderNum.setText(GlobalInfo.merchantOrderId);
		tvDate = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_date_content_info_pay_result"));
		tvDate.setText(Utils.timeMeans(GlobalInfo.merchantOrderTime));
		tvOrderInfo = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id",
				"tv_orderinfo_content_info_pay_result"));
		tvOrderInfo.setText(GlobalInfo.merchantOrderDesc);
		btnNext = (Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_exit_pay_result"));
		btnNext.setOnClickListener(this);
		// The next label set here is a default; the branches below either keep it or replace it
		// with the return-to-merchant string.
		btnNext.setText(this.getResources().getString(
				Utils.getResourceId(Utils.packageName, "string",
						"upomp_bypay_next")));

		if (GlobalInfo.payUserOrOnUser != false) {
			btnNext.setText(getResources().getString(
					Utils.getResourceId(Utils.packageName, "string",
							"upomp_bypay_pay_result_returnmerchant")));

		} else {
			// For example, with payUserOrOnUser false and valueCardTag true, the flag is set to
			// true here and the button reads return-to-merchant. onClick will then call alertExit
			// whatever returnMerchant holds.
			if (GlobalInfo.valueCardTag || GlobalInfo.isPreAuth.equals("1")) {
				GlobalInfo.payUserOrOnUser = true;
				btnNext.setText(getResources().getString(
						Utils.getResourceId(Utils.packageName, "string",
								"upomp_bypay_pay_result_returnmerchant")));
			} else {
				btnNext.setText(this.getResources().getString(
						Utils.getResourceId(Utils.packageName, "string",
								"upomp_bypay_next")));

			}
		}
	}

	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		// Traced cases: payUserOrOnUser true exits; false with returnMerchant true exits; false
		// with returnMerchant false opens RegisterActivity and finishes this screen.
		if (v == btnNext) {
			if (GlobalInfo.payUserOrOnUser == false) {
				if (returnMerchant == true) {
					Utils.alertExit();
				} else {
					Intent intent = new Intent(GlobalInfo.currentContext,
							RegisterActivity.class);
					GlobalInfo.currentActivity.startActivity(intent);
					GlobalInfo.currentActivity.finish();
				}
			} else {
				Utils.alertExit();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK // 如果是返回键
				&& event.getRepeatCount() == 0) // 且长时间点击是一次性事件
		{
			Utils.alertExit();
		}
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	class UserExistAsync extends
			AsyncTask<Integer, Integer, SaxData.UserExistData> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected SaxData.UserExistData doInBackground(Integer... params) {
			String xmlCode = Utils.toUserExistXML(GlobalInfo.payTel);
			SaxHandler saxHandler = Utils.getSaxHandle("userExit_tag", xmlCode);
			SaxData.UserExistData userExitData = null;
			// Clears GlobalInfo.netResult before returning. When getSaxHandle returns null, the
			// task passes null on to onPostExecute, which then changes nothing.
			GlobalInfo.netResult = null;
			if (saxHandler != null) {
				userExitData = saxHandler.getUserExistData();
			}

			return userExitData;
		}

		@Override
		protected void onPostExecute(SaxData.UserExistData userExistData) {
			super.onPostExecute(userExistData);
			// Acts only while GlobalInfo.over is false, GlobalInfo.threadTag is true and an
			// activity is registered, and only when the response code is 0000 and isExist is 1.
			// Every other result leaves returnMerchant false and the next label unchanged.
			if ((!GlobalInfo.over) && (GlobalInfo.threadTag)) {
				if (GlobalInfo.currentActivity != null) {
					if (userExistData != null) {
						if (userExistData.getRespCode().equals("0000")) {
							// 手机号已注册时改为返回商户
							if ((userExistData.getIsExist() != null)
									&& userExistData.getIsExist()
											.equals("1")) {

								returnMerchant = true;

								btnNext.setText(GlobalInfo.currentActivity
										.getResources()
										.getString(
												Utils.getResourceId(
														Utils.packageName,
														"string",
														"upomp_bypay_pay_result_returnmerchant")));

							}
						} else if (userExistData.getRespCode().equals("3022")) {
						}
					}
				}
			}
		}

	}
}
