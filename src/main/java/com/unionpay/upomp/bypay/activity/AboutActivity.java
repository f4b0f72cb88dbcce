/*
 * Shows an about screen whose only control is a return button. The layout and the button are
 * looked up by resource name through Utils, and both the button and the Back key close the screen.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.unionpay.upomp.bypay.util.Utils;

public class AboutActivity extends Activity implements View.OnClickListener {

	private Button btnReturn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Utils.getResourceId(Utils.packageName,
				"layout", "upomp_bypay_about"));

		
		initView();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}



	private void initView() {

		btnReturn = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_return_about"));
		btnReturn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// Clicks that Utils reports as too close to the previous one are dropped, so a double tap
		// cannot run finish twice.
		if (!Utils.isFastDoubleClick()) {
			if (v == btnReturn) {
				this.finish();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event finishes the screen; repeats from holding the key are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		 this.finish();
		}
		return false;
	}

}
