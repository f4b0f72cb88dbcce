/*
 * Shows the user agreement layout; the return button finishes it, which reveals whichever screen
 * started it.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.unionpay.upomp.bypay.util.Utils;

/**
 * 用户协议：显示协议正文，返回按钮回到注册界面。
 */
public class UserProtocalActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "upomp_bypay_user_protocal"));
		findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_return_user_protocal"))
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the return button is registered, so any click here means return.
		finish();
	}
}
