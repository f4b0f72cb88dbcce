/*
 * Shows a failed payment with the message held in GlobalInfo.PayResultStr, using the
 * pre-authorization failure title when GlobalInfo.isPreAuth is 1. The return button and the back
 * key both call Utils.alertExit, while the new-payment button opens PayMainActivity and finishes
 * this screen.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Utils;

public class PayResultLoseActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private TextView tvResult;
	private TextView tvResultContent;
	private Button btnRetrun;
	private Button btnNewPay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets GlobalInfo.activityFlag and registers this screen in GlobalInfo before initView,
		// since onClick starts PayMainActivity through GlobalInfo.currentContext and
		// currentActivity.
		GlobalInfo.activityFlag = 0;
		this.setContentView(Utils.getResourceId(Utils.packageName, "layout",
				"upomp_bypay_pay_result_lose"));
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		GlobalInfo.validataButtonTag = true; // 设置Button可以点击
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		tvResult = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_result_content_pay_result_lose"));
		// Only the value 1 changes the title; for any other value the layout's own text stays.
		if (GlobalInfo.isPreAuth.equals("1")) {
			tvResult.setText(this.getResources().getString(
					Utils.getResourceId(Utils.packageName, "string",
							"upomp_bypay_ispreauth_lose")));
		}
		tvResultContent = (TextView) this
				.findViewById(Utils
						.getResourceId(Utils.packageName, "id",
								"tv_orderinfo_content_info_pay_result_lose"));
		tvResultContent.setText(GlobalInfo.PayResultStr);
		btnRetrun = (Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_esc_result_lose"));
		btnRetrun.setOnClickListener(this);
		btnNewPay = (Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_new_pay_result_lose"));
		btnNewPay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		if (v == btnRetrun) {
			Utils.alertExit();
		} else if (v == btnNewPay) {
			// This screen is finished after PayMainActivity starts, so going back from the new
			// payment does not return to this failure page.
			Intent intent = new Intent();
			intent.setClass(GlobalInfo.currentContext, PayMainActivity.class);
			GlobalInfo.currentActivity.startActivity(intent);
			GlobalInfo.currentActivity.finish();

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK // 如果是返回键
				&& event.getRepeatCount() == 0) // 且长时间点击是一次性事件
		{
			Utils.alertExit();
		}
		// Returns false for every key, reporting the event as not consumed.
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

}
