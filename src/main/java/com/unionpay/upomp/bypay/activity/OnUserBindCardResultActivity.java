/*
 * Shows the outcome of binding a card, filling each text view once from the bindCard fields of the
 * shared GlobalInfo state when the screen is created. GlobalInfo.authBindCardResult drives two
 * things that must stay in step: the button label chosen in initView, and the action taken by both
 * the return button and the back key. When the flag is true, those paths call Utils.alertExit.
 * Otherwise they open OnUserCardManageActivity and finish this screen.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Utils;

public class OnUserBindCardResultActivity extends Activity implements
		View.OnClickListener {

	private TextView tvResult;
	private TextView tvIssuercard;
	private TextView tvCardType;
	private TextView tvPan;
	private TextView tvTel;
	private Button btnReturn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(Utils.getResourceId(Utils.packageName, "layout",
				"upomp_bypay_bindcard_result"));
		// Registers this screen in GlobalInfo before initView and before any click, because
		// onClick and onKeyDown start the next screen through GlobalInfo.currentContext and
		// currentActivity rather than through this.
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	private void initView() {
		tvResult = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id",
				"tv_result_content_bindcard_result"));
		tvResult.setText(GlobalInfo.bindCardResult);
		tvIssuercard = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id",
				"tv_issuercard_content_bindcard_result"));
		tvIssuercard.setText(GlobalInfo.bindCardPanBank);
		tvCardType = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id",
				"tv_card_type_content_bindcard_result"));
		tvCardType.setText(GlobalInfo.bindCardPanType);
		tvPan = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_pan_content_bindcard_result"));
		// Values are read from GlobalInfo only here, so a later change to those fields is not
		// shown until the screen is created again.
		tvPan.setText(Utils.getNumMeans(GlobalInfo.bindCardPan, 6, 3));
		tvTel = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_telnum_content_bindcard_result"));
		tvTel.setText(Utils.getNumMeans(GlobalInfo.bindCardTel, 3, 3));
		btnReturn = (Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_return_bindcard_result"));
		btnReturn.setOnClickListener(this);
		// For example, with authBindCardResult true the button reads the return-to-merchant string
		// and a click exits; with it false the button reads the plain return string and a click
		// goes back to card management.
		if (GlobalInfo.authBindCardResult){
			btnReturn.setText(this.getResources().getString(Utils.getResourceId(Utils.packageName,"string","upomp_bypay_pay_result_returnmerchant")));
		}else{
			btnReturn.setText(this.getResources().getString(Utils.getResourceId(Utils.packageName,"string","upomp_bypay_return")));
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// When Utils.isFastDoubleClick returns true the click is ignored and nothing below runs.
		if (Utils.isFastDoubleClick()) {
			return;
		}
		if (v == btnReturn) {
			if (GlobalInfo.authBindCardResult){
				Utils.alertExit();
			}else{
				Intent intent = new Intent();
				intent.setClass(GlobalInfo.currentContext,
						OnUserCardManageActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
				GlobalInfo.currentActivity.finish();
			}
		}
	}

	/* 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK // 如果是返回键
				&& event.getRepeatCount() == 0) // 且长时间点击是一次性事件
		{
			if (GlobalInfo.authBindCardResult){
				Utils.alertExit();
			}else{
				Intent intent = new Intent();
				intent.setClass(GlobalInfo.currentContext,
						OnUserCardManageActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
				GlobalInfo.currentActivity.finish();
			}
		}
		// Returns false for every key, including the back key after it has been handled above, so
		// the event is reported as not consumed.
		return false;
	}

}
