/*
 * Shows the logged-in user's account page, filling its text views from GlobalInfo login fields.
 * Its buttons change the phone number, change the password, manage cards or go back. Each button
 * opens another screen through GlobalInfo.currentContext and currentActivity and then finishes
 * this one, so only the new screen remains; the back key instead calls Utils.alertExit. onCreate
 * must store this activity in GlobalInfo before any click, since the navigation code goes through
 * those shared fields.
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

public class OnUserUserManageActivity extends Activity implements
		View.OnClickListener {

	private TextView tvName;
	private TextView tvTel;
	private TextView tvWelcome;
	private TextView tvBindCardCount;
	private Button btnChangeTel;
	private Button btnChangePsw;
	private Button btnCardManage;
	private Button btnReturn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(Utils.getResourceId(Utils.packageName, "layout",
				"upomp_bypay_onuser_usermanage"));
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	private void initView() {
		tvName = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", 
				"tv_name_content_onuser_usermanage"));
		tvName.setText(GlobalInfo.loginName);
		tvTel = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", 
				"tv_tel_content_onuser_usermanage"));
		// The phone number goes through Utils.getNumMeans with 3 and 3, the same arguments the
		// bind-card result screen uses for its phone field.
		tvTel.setText(Utils.getNumMeans(GlobalInfo.loginTel, 3, 3));
		tvWelcome = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", 
				"tv_welcome_content_onuser_usermanage"));
		tvWelcome.setText(GlobalInfo.welcome);
		tvBindCardCount = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", 
				"tv_card_content_onuser_usermanage"));
		// The count is joined to a localized suffix by plain string concatenation, so a
		// bindCardLength of 2 shows as 2 followed by the upomp_bypay_bindcardlength text.
		tvBindCardCount.setText(GlobalInfo.bindCardLength+this.getResources().getString(Utils.getResourceId(
				Utils.packageName, "string", "upomp_bypay_bindcardlength")));
		btnChangeTel=(Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", 
				"btn_change_tel_onuser_usermanage"));
		btnChangeTel.setOnClickListener(this);
		btnChangePsw=(Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", 
				"btn_change_psw_onuser_usermanage"));
		btnChangePsw.setOnClickListener(this);
		btnCardManage=(Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", 
				"btn_cardmanage_onuser_usermanage"));
		btnCardManage.setOnClickListener(this);
		btnReturn=(Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", 
				"btn_return_onuser_usermanage"));
		btnReturn.setOnClickListener(this);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (Utils.isFastDoubleClick()) {
			return;
		}
		// At most one branch matches, because v is compared by identity against the four buttons;
		// a click from any other view leaves intent null and does nothing.
		Intent intent=null;
		if (v==btnChangeTel){
			 intent=new Intent(GlobalInfo.currentContext,
					changeTelActivity.class);
			GlobalInfo.currentActivity.startActivity(intent);
			GlobalInfo.currentActivity.finish();
		}else if (v==btnChangePsw){
			intent=new Intent(GlobalInfo.currentContext,
					changePswActivity.class);
			GlobalInfo.currentActivity.startActivity(intent);
			GlobalInfo.currentActivity.finish();
		}else if (v==btnCardManage){
			intent=new Intent(GlobalInfo.currentContext,
					OnUserCardManageActivity.class);
			GlobalInfo.currentActivity.startActivity(intent);
			GlobalInfo.currentActivity.finish();
		}else if (v==btnReturn){
			 // The return button starts PayOnUserTelActivity as a new screen rather than going
			 // back in the stack, since this screen is finished once the new one starts.
			 intent=new Intent(GlobalInfo.currentContext,
					PayOnUserTelActivity.class);
			GlobalInfo.currentActivity.startActivity(intent);
			GlobalInfo.currentActivity.finish();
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
			Utils.alertExit();
		}
		// Returns false for every key, so the event is reported as not consumed even after
		// alertExit has run for the back key.
		return false;
	}

}
