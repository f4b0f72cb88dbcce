/*
 * Runs a once-a-second countdown on the main thread, shared through GlobalInfo, that blocks a new
 * SMS code request until it ends. start() must be called to begin it; setButton may be called
 * before or after, since each tick checks for a missing button. At zero the countdown sets
 * GlobalInfo.validataButtonTag back to true and puts the normal label from the string resource
 * back on the button.
 */
package com.unionpay.upomp.bypay.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

/**
 * 获取短信验证码按钮的倒计时：GlobalInfo.remainTime每秒减一并显示在按钮上，
 * 到0时GlobalInfo.validataButtonTag恢复为true，按钮可再次获取验证码。
 */
public class ValidateButton {

	private Button button;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable() {
		public void run() {
			// The count drops before the check, so from 60 the button shows 59 down to 1, and the
			// 60th tick, at 0, ends the countdown after 60 seconds.
			GlobalInfo.remainTime--;
			if (GlobalInfo.remainTime > 0) {
				if (button != null) {
					button.setText(String.valueOf(GlobalInfo.remainTime));
				}
				handler.postDelayed(this, 1000);
			} else {
				GlobalInfo.validataButtonTag = true;
				if (button != null) {
					button.setText(button.getResources().getString(Utils.getResourceId(
							Utils.packageName, "string", "upomp_bypay_get")));
				}
			}
		}
	};

	/** 倒计时显示在这个按钮上 */
	public void setButton(Button button) {
		this.button = button;
	}

	/** 从60秒重新开始倒计时 */
	void start() {
		// Dropping a pending tick first keeps a restart from running two chains, which would count
		// down twice per second.
		handler.removeCallbacks(tick);
		GlobalInfo.remainTime = 60;
		GlobalInfo.validataButtonTag = false;
		handler.postDelayed(tick, 1000);
	}
}
