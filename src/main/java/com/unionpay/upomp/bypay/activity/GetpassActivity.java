/*
 * Resets a login password with an SMS code. The user enters the registered phone number and
 * requests a code, then types the new password twice on the password keyboard and submits an
 * edit-password request with an empty old password. Each request runs through GetpassTask, which
 * shows the progress dialog, calls Utils.getSaxHandle on a background thread and branches on the
 * response code. This activity registers itself as GlobalInfo's current context and activity so
 * that Utils resolves resources and shows dialogs on it.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.unionpay.upomp.bypay.sax.SaxData;
import com.unionpay.upomp.bypay.sax.SaxHandler;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Utils;

/**
 * 找回密码：用户名（注册手机号）收到短信验证码后设置新密码，成功后回到支付界面的登录栏。
 */
public class GetpassActivity extends Activity implements View.OnClickListener {

	private EditText etName; // 用户名
	private EditText etMac; // 短信验证码
	private Button btnMac; // 获取短信验证码
	/**
	 * The new passwords live in the text of these buttons, where Utils.PswKeyBoard writes them;
	 * there are no EditText fields for them.
	 */
	private Button btnNewPsw; // 新密码
	private Button btnRePsw; // 再次输入新密码
	private Button btnEnter; // 确定
	private Button btnReturn; // 返回

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "upomp_bypay_getpass"));
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		RelativeLayout rlDialog = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "main_dialog_getpass"));
		// Utils.newDialog appends this dialog to its list and makes it the newest live one, so
		// setDialogFlag, dialogIn and dialogOut act on this screen.
		rlDialog.addView(Utils.newDialog(this));
		etName = (EditText) findViewById(Utils.getResourceId(Utils.packageName, "id", "et_name_getpass"));
		etMac = (EditText) findViewById(Utils.getResourceId(Utils.packageName, "id", "et_validcode_getpass"));
		btnMac = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_validcode_getpass"));
		btnNewPsw = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_userpass_new_getpass"));
		btnRePsw = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_userpass_re_getpass"));
		btnEnter = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_button_getpass"));
		btnReturn = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_return_getpass"));
		btnMac.setOnClickListener(this);
		btnNewPsw.setOnClickListener(this);
		btnRePsw.setOnClickListener(this);
		btnEnter.setOnClickListener(this);
		btnReturn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The check is shared by all five buttons: a tap within half a second of the last accepted
		// tap does nothing.
		if (Utils.isFastDoubleClick()) {
			return;
		}
		String name = etName.getText().toString();
		if (v == btnMac) {
			// The flag is false while the countdown of an earlier SMS request runs; the toast
			// shows the seconds still left instead of sending again.
			if (!GlobalInfo.validataButtonTag) {
				Utils.toast(getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_please"))
						+ GlobalInfo.remainTime
						+ getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_sendMac")));
			} else if (Utils.telJudge(name)) {
				// The countdown restarts and is bound to this button, whose text shows 60 at once.
				// The reply is parsed with mobilevalid_tag; a success reply only closes the
				// progress dialog.
				Utils.newBtnNum();
				GlobalInfo.validateButton.setButton(btnMac);
				btnMac.setText("60");
				new GetpassTask().execute(Utils.toGetMobileMacXML(name, "0", "6"), "mobilevalid_tag");
			}
		} else if (v == btnNewPsw) {
			// Input is capped at GlobalInfo.pswLength and shown masked; focus then moves to the
			// repeat button.
			Utils.PswKeyBoard(this, btnNewPsw, btnNewPsw.getId(), GlobalInfo.pswLength, true, null, btnRePsw,
					getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_utils_inputnewpsw_hint")));
		} else if (v == btnRePsw) {
			// After the repeat entry, focus moves on to the SMS code field.
			Utils.PswKeyBoard(this, btnRePsw, btnRePsw.getId(), GlobalInfo.pswLength, true, etMac, null,
					getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_utils_inputenternewpsw_hint")));
		} else if (v == btnEnter) {
			String newPassword = btnNewPsw.getText().toString();
			String mac = etMac.getText().toString();
			// The judges run left to right and && stops at the first failure, so only one error
			// dialog appears; for example, a 4-digit password fails newPasswordJudge, and the
			// match and code checks never run.
			if (Utils.telJudge(name) && Utils.newPasswordJudge(newPassword)
					&& Utils.newPassword2Judge(newPassword, btnRePsw.getText().toString())
					&& Utils.mobileMacJudge(mac)) {
				// 不带原密码的修改密码请求：服务器按短信验证码重置密码
				new GetpassTask().execute(Utils.toEditPassXML(name, "",
						Utils.RsaPswEncode(newPassword), name, mac), "editpass_tag");
			}
		} else if (v == btnReturn) {
			toPayMain();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held Back key returns to the pay screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			toPayMain();
		}
		return false;
	}

	/**
	 * The pay screen is started again rather than only finishing this one, and finishing keeps
	 * this activity out of the back stack.
	 */
	private void toPayMain() {
		startActivity(new Intent(GlobalInfo.currentContext, PayMainActivity.class));
		finish();
	}

	/** 参数为请求报文和解析标签；结果为null表示网络错误 */
	class GetpassTask extends AsyncTask<String, Integer, SaxData.Data> {
		/**
		 * Set on the background thread and read in onPostExecute, which AsyncTask runs afterwards.
		 */
		private String tag;

		@Override
		protected void onPreExecute() {
			// Flag 2 is the progress dialog without buttons, so nothing can be tapped while the
			// request runs.
			Utils.setDialogFlag(2, getResources().getString(Utils.getResourceId(
					Utils.packageName, "string", "upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}

		@Override
		protected SaxData.Data doInBackground(String... params) {
			tag = params[1];
			SaxHandler saxHandler = Utils.getSaxHandle(tag, params[0]);
			// Cleared after parsing so that the next getSaxHandle call starts waiting with no old
			// response.
			GlobalInfo.netResult = null;
			return saxHandler == null ? null : saxHandler.getData();
		}

		@Override
		protected void onPostExecute(SaxData.Data data) {
			// GlobalInfo.over is set once the user has confirmed leaving the plug-in; the activity
			// is then finishing, so no dialog is shown.
			if (GlobalInfo.over) {
				return;
			}
			Utils.dialogOut();
			if (data == null) {
				Utils.setDialogFlag(0, getResources().getString(Utils.getResourceId(
						Utils.packageName, "string", "upomp_bypay_linkerror")));
				Utils.dialogIn();
			} else if (data.getRespCode().equals("3022")) {
				Utils.sessionDialog(getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_error")),
						getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_sessionhint")));
			} else if (!data.getRespCode().equals("0000")) {
				// Any other failure is shown as the description and the code joined by "|".
				Utils.setDialogFlag(0, data.getRespDesc() + "|" + data.getRespCode());
				Utils.dialogIn();
			} else if (tag.equals("editpass_tag")) {
				// 下次进入支付界面时显示登录栏并填好用户名
				String name = etName.getText().toString();
				Utils.saveLocalInfo(GlobalInfo.MAIN_USER_ONUSER, "user", "false");
				Utils.saveLocalInfo(GlobalInfo.MAIN_USER_ONUSER, "loginName", Utils.encodeConfig(name));
				Utils.toast(getResources().getString(Utils.getResourceId(
						Utils.packageName, "string", "upomp_bypay_getpass_succeed")));
				toPayMain();
			}
		}
	}
}
