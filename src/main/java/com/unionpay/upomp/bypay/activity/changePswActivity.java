/*
 * Runs the screen where a logged-in user changes the payment password. Three password buttons open
 * a keypad through Utils.PswKeyBoard. The Mac field is filled after GetMobileMacTask sends a
 * request for GlobalInfo.loginTel. The submit button checks all four inputs before EditpassAsync
 * sends them. The activity and both tasks share static GlobalInfo state (currentActivity,
 * netResult, threadTag, over), so onCreate must register this activity before any task runs;
 * results come back as Utils dialogs or toasts, and a successful change or the back paths open
 * OnUserUserManageActivity and finish this screen.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.upomp.bypay.net.HttpTask;
import com.unionpay.upomp.bypay.net.TaskExecutor;
import com.unionpay.upomp.bypay.sax.SaxData;
import com.unionpay.upomp.bypay.sax.SaxHandler;
import com.unionpay.upomp.bypay.sax.SaxParser;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 修改密码的页面
 */
public class changePswActivity extends Activity implements OnClickListener {
	private RelativeLayout rlDialog;// 存放对话框
	/**
	 * These buttons are static so the static removeContent can clear them from the tasks; each
	 * onCreate points them at the newest instance's views.
	 */
	private static Button btnUserpassOld;// 旧支付密码
	private static Button btnUserpassNew;// 新支付密码
	private static Button btnUserpassRe;
	private Button btnReturn;// 返回按钮
	private Button btnSubmit;// 提交修改密码按钮
	private TextView tvTel;// 电话
	/**
	 * The submit handler fills these, and it replaces oldPassword and newPassword with their
	 * RSA-encoded forms before EditpassAsync reads them on its worker thread.
	 */
	private String rePassword = "";
	private String oldPassword = "";
	private String newPassword = "";
	private RelativeLayout rlOldPsw, rlNewPsw, rlNewPswRe, rlMac;
	/**
	 * Holds the etMac text taken at submit time and goes into the password request XML with the
	 * encoded passwords.
	 */
	private String Mac = "";
	private static EditText etMac;
	private Button btnMac;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置当前的activity为修改密码
		int id = Utils.getResourceId(Utils.packageName, "layout",
				"upomp_bypay_onuser_change_psw");
		
		GlobalInfo.activityFlag = 1;
		setContentView(id);
		// 设置全局变量的context和activity
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		// initView has to run after setContentView, because every findViewById in it looks up
		// views in the layout set here.
		initView();
	}

	private void initView() {
		// 获取id
		int id = Utils.getResourceId(Utils.packageName, "id",
				"main_dialog_change_psw");
		rlDialog = (RelativeLayout) findViewById(id);
		// rlDialog hosts the view that Utils.newDialog builds for this activity.
		rlDialog.addView(Utils.newDialog(changePswActivity.this));

		id = Utils
				.getResourceId(Utils.packageName, "id", "btn_userpass_old_change_psw");
		btnUserpassOld = (Button) findViewById(id);
		// Focusable-in-touch-mode lets a tap give the button focus, so focusListener highlights
		// the row and opens the keypad as well as onClick.
		btnUserpassOld.setFocusable(true);
		btnUserpassOld.setFocusableInTouchMode(true);
		btnUserpassOld.setOnFocusChangeListener(focusListener);
		btnUserpassOld.setOnClickListener(this);

		id = Utils
				.getResourceId(Utils.packageName, "id", "btn_userpass_new_change_psw");
		btnUserpassNew = (Button) findViewById(id);
		btnUserpassNew.setFocusable(true);
		btnUserpassNew.setFocusableInTouchMode(true);
		btnUserpassNew.setOnFocusChangeListener(focusListener);
		btnUserpassNew.setOnClickListener(this);

		id = Utils
				.getResourceId(Utils.packageName, "id", "btn_userpass_re_change_psw");
		btnUserpassRe = (Button) findViewById(id);
		btnUserpassRe.setFocusable(true);
		btnUserpassRe.setFocusableInTouchMode(true);
		btnUserpassRe.setOnFocusChangeListener(focusListener);
		btnUserpassRe.setOnClickListener(this);

		id = Utils.getResourceId(Utils.packageName, "id",
				"tv_telnum_content_old_change_psw");
		tvTel = (TextView) findViewById(id);
		// The login phone number is shown as returned by getNumMeans with the arguments 3 and 3.
		tvTel.setText(Utils.getNumMeans(GlobalInfo.loginTel, 3, 3));
		id = Utils.getResourceId(Utils.packageName, "id",
				"et_validcode_change_psw");
		etMac = (EditText) findViewById(id);
		etMac.setFocusable(true);
		etMac.setFocusableInTouchMode(true);
		etMac.setOnFocusChangeListener(focusListener);
		id = Utils
				.getResourceId(Utils.packageName, "id", "btn_validcode_change_psw");
		btnMac = (Button) findViewById(id);
		btnMac.setOnClickListener(this);

		id = Utils
				.getResourceId(Utils.packageName, "id", "btn_button_change_psw");
		btnSubmit = (Button) findViewById(id);
		btnSubmit.setOnClickListener(this);

		id = Utils.getResourceId(Utils.packageName, "id",
				"btn_return_change_psw");
		btnReturn = (Button) findViewById(id);
		btnReturn.setOnClickListener(this);

		id = Utils.getResourceId(Utils.packageName, "id",
				"rl_userpass_old_change_psw");
		rlOldPsw = (RelativeLayout) findViewById(id);
		id = Utils.getResourceId(Utils.packageName, "id",
				"rl_userpass_new_change_psw");
		rlNewPsw = (RelativeLayout) findViewById(id);
		id = Utils.getResourceId(Utils.packageName, "id",
				"rl_userpass_re_change_psw");
		rlNewPswRe = (RelativeLayout) findViewById(id);
		id = Utils
				.getResourceId(Utils.packageName, "id", "rl_validcode_change_psw");
		rlMac = (RelativeLayout) findViewById(id);
	}

	/**
	 * 用户点击时触发的事件
	 */
	public void onClick(View v) {
		// The whole handler is skipped when Utils.isFastDoubleClick reports a rapid repeat, so one
		// tap cannot start two requests.
		if(!Utils.isFastDoubleClick()){
		Intent intent = new Intent();
		if (v == btnSubmit) {
			// The password is read from the button's text, which is where the keypad writes its
			// input.
			oldPassword = btnUserpassOld.getText().toString();
			// 旧密码的判断
			if (Utils.passwordJudge(oldPassword) == false) {
				Utils.setDialogFlag(
						0,
						GlobalInfo.currentActivity.getResources().getString(
								Utils.getResourceId(Utils.packageName,
										"string", "upomp_bypay_editpassactivity_inputoldpsw")));
				Utils.dialogIn();
				return;
			} else if (Utils.userPassLengthMeans(oldPassword) == false) {
				Utils.setDialogFlag(
						0,
						GlobalInfo.currentActivity.getResources().getString(
								Utils.getResourceId(Utils.packageName,
										"string", "upomp_bypay_utils_inputpswfail")));
				Utils.dialogIn();
				return;
			}
			newPassword = btnUserpassNew.getText().toString();
			// Each helper returns false on failure and the submit stops there, so the new,
			// repeated and Mac inputs are checked in that fixed order.
			if (Utils.newPasswordJudge(newPassword) == false)
				return;
			// 重复新支付密码的判断
			rePassword = btnUserpassRe.getText().toString();
			if (Utils.newPassword2Judge(newPassword, rePassword) == false)
				return;
			Mac =  etMac.getText().toString();
			if (Utils.mobileMacJudge(Mac) == false)
				return;
			// Encoding comes after every check passes, so the checks judge the plain text;
			// rePassword stays plain and is only tested for emptiness in the task.
			oldPassword = Utils.RsaPswEncode(oldPassword);
			newPassword = Utils.RsaPswEncode(newPassword);
			//进行网络访问修改支付密码
			new EditpassAsync().execute();
		} else if (v == btnReturn) {
			// 返回用户管理画面
			intent.setClass(GlobalInfo.currentContext,
					OnUserUserManageActivity.class);
			// The return button and the back key both open the user-management screen and finish
			// this one.
			GlobalInfo.currentActivity.startActivity(intent);
			GlobalInfo.currentActivity.finish();
		}else if(v==btnUserpassOld){
			//旧密码的键盘
			Utils.PswKeyBoard(this, this.findViewById(Utils.getResourceId(Utils.packageName,
					"id", "btn_userpass_old_change_psw")), Utils
					.getResourceId(Utils.packageName, "id",
							"btn_userpass_old_change_psw"), GlobalInfo.pswLength, true,
					null, btnUserpassNew,
					getResources().getString(Utils.getResourceId(
							Utils.packageName, "string",
							"upomp_bypay_editpassactivity_inputoldpsw_hint")));
		}else if(v==btnUserpassNew){
			//新密码的键盘
			Utils.PswKeyBoard(this, this.findViewById(Utils.getResourceId(Utils.packageName,
					"id", "btn_userpass_new_change_psw")), Utils.getResourceId(
					Utils.packageName, "id", "btn_userpass_new_change_psw"), GlobalInfo.pswLength,
					true, null, btnUserpassRe, getResources().getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_utils_inputnewpsw_hint")));
		}else if(v==btnUserpassRe){
			//确认密码的键盘
			Utils.PswKeyBoard(this, this.findViewById(Utils.getResourceId(Utils.packageName,
					"id", "btn_userpass_re_change_psw")), Utils.getResourceId(
					Utils.packageName, "id", "btn_userpass_re_change_psw"), GlobalInfo.pswLength,
					true, etMac,null
					, getResources().getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_utils_inputenternewpsw_hint")));
		}
		else if (v == btnMac) {
			// 获取验证码按钮
			if (GlobalInfo.validataButtonTag) {
				// The tag is cleared before the phone check so a second tap falls into the else
				// branch; it is set back only when telJudge rejects GlobalInfo.loginTel.
				GlobalInfo.validataButtonTag = false;
				if(Utils.telJudge(GlobalInfo.loginTel)){
					// The button starts showing "60" and is handed to GlobalInfo.validateButton, which takes
					// it over from here.
					btnMac.setText("60");
					Utils.newBtnNum();
					GlobalInfo.validateButton.setButton(btnMac);
					new GetMobileMacTask().execute();
				}else{
					GlobalInfo.validataButtonTag = true;
				}
				// The Mac field is emptied and focused and the soft keyboard is forced open,
				// whether or not a request was sent.
				etMac.setText("");
				etMac.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etMac,InputMethodManager.SHOW_FORCED);
			}else{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etMac,InputMethodManager.SHOW_FORCED);
				// The toast is built from the "please" string, then GlobalInfo.remainTime, then
				// the "sendMac" string.
				Utils.toast(getResources().getString(
						Utils.getResourceId(Utils.packageName, "string",
								"upomp_bypay_please"))
						+ GlobalInfo.remainTime
						+ getResources().getString(
								Utils.getResourceId(Utils.packageName,
										"string", "upomp_bypay_sendMac")));
			}	
		}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 点击返回键的处理
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Intent intent = new Intent();
			intent.setClass(GlobalInfo.currentContext,
					OnUserUserManageActivity.class);
			GlobalInfo.currentActivity.startActivity(intent);
			GlobalInfo.currentActivity.finish();
		}
		// Returns false for every key, including the back key it handled.
		return false;
	}

	/**
	 * 控件获得焦点时背景色改变
	 */
	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		// Each password button, on gaining focus, lights its own row and opens the keypad with the
		// next field to move to: old leads to new, new leads to repeat, and repeat leads to etMac.
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == btnUserpassOld && v.isFocused()) {
				changeBackGround(0);
				Utils.PswKeyBoard(changePswActivity.this, changePswActivity.this
						.findViewById(Utils.getResourceId(Utils.packageName,
								"id", "btn_userpass_old_change_psw")), Utils
						.getResourceId(Utils.packageName, "id",
								"btn_userpass_old_change_psw"), GlobalInfo.pswLength, true,
						null, btnUserpassNew,
						getResources().getString(Utils.getResourceId(
								Utils.packageName, "string",
								"upomp_bypay_editpassactivity_inputoldpsw_hint")));
			} else if (v == btnUserpassNew && v.isFocused()) {
				changeBackGround(1);
				Utils.PswKeyBoard(changePswActivity.this, changePswActivity.this
						.findViewById(Utils.getResourceId(Utils.packageName,
								"id", "btn_userpass_new_change_psw")), Utils
						.getResourceId(Utils.packageName, "id",
								"btn_userpass_new_change_psw"), GlobalInfo.pswLength, true,
						null, btnUserpassRe, getResources().getString(
								Utils.getResourceId(Utils.packageName, "string",
										"upomp_bypay_utils_inputnewpsw_hint")));
			} else if (v == btnUserpassRe && v.isFocused()) {
				changeBackGround(2);
				Utils.PswKeyBoard(changePswActivity.this, changePswActivity.this
						.findViewById(Utils.getResourceId(Utils.packageName,
								"id", "btn_userpass_re_change_psw")), Utils
						.getResourceId(Utils.packageName, "id",
								"btn_userpass_re_change_psw"), GlobalInfo.pswLength, true,
								etMac,null, getResources().getString(
										Utils.getResourceId(Utils.packageName, "string",
												"upomp_bypay_utils_inputenternewpsw_hint")));
			}  else if (v == etMac && v.isFocused()) {
				changeBackGround(3);
			}else if (v == btnMac && v.isFocused()) {
				changeBackGround(3);
			}
		}
	};

	/**
	 * 控件获得焦点时背景色方法
	 */
	private void changeBackGround(int num) {
		// Each row gets the "_on" drawable only when num matches its index (0 old, 1 new, 2
		// repeat, 3 Mac), and every other row gets the plain one; a num outside 0 to 3 resets all
		// four rows.
		if (num == 0) {
			rlOldPsw.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlOldPsw.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}
		if (num == 1) {
			rlNewPsw.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlNewPsw.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}
		if (num == 2) {
			rlNewPswRe.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlNewPswRe.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}
		if (num == 3) {
			rlMac.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlMac.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}
	}
	/**
	 * 清空输入框
	 */
	public static void removeContent() {
		// Called after failed responses so the user must re-enter every field, including the Mac.
		btnUserpassOld.setText("");
		btnUserpassNew.setText("");
		btnUserpassRe.setText("");
		etMac.setText("");

	}
	/**
	 * 修改密码
	 * */
	class EditpassAsync extends AsyncTask<Integer, Integer, SaxData.EditPassData> {

		@Override
		protected SaxData.EditPassData doInBackground(Integer... params) {

			SaxData.EditPassData editPassData = null;
			// With any field empty, the task returns null without a request, and onPostExecute
			// shows the link-error dialog.
			if( oldPassword.equals("")|| newPassword.equals("")||rePassword.equals("")){
				return editPassData;
			}else{
				String xmlCode = Utils.toEditPassXML(GlobalInfo.loginName,
							oldPassword,newPassword,GlobalInfo.loginTel,Mac);
			// A null handler leaves editPassData null, which onPostExecute treats as a link error;
			// netResult is cleared so the next request's result is not mixed with this one.
			SaxHandler saxPassHandler = Utils.getSaxHandle("editpass_tag", xmlCode);
			GlobalInfo.netResult = null;
			if (saxPassHandler != null) {
				editPassData = saxPassHandler.getEditPassData();
			}
			return editPassData;}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Sets the activity flag name to "editpass" and shows the loading dialog with flag 2
			// before the worker thread starts.
			GlobalInfo.activityFlayName = "editpass";
			Utils.setDialogFlag(
					2,
					GlobalInfo.currentActivity.getResources().getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}

		protected void onPostExecute(SaxData.EditPassData editPassData) {
			super.onPostExecute(editPassData);
			// When GlobalInfo.over is set, the task returns without dismissing the dialog or
			// showing any result.
			if (GlobalInfo.over) {
				return;
			}
			Utils.dialogOut();
			//判断线程是否正常结束
			if (GlobalInfo.threadTag && GlobalInfo.currentActivity!=null) {
				// A null result means no request was sent or the response could not be parsed; the
				// inputs are cleared and a link-error dialog is shown.
				if (editPassData == null) {
					removeContent();
					Utils.setDialogFlag(
							0,
							GlobalInfo.currentActivity.getResources().getString(
									Utils.getResourceId(Utils.packageName,
											"string", "upomp_bypay_linkerror")));
					Utils.dialogIn();
				} else if (editPassData.getRespCode().equals("0000")) {
					Utils.toast(getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_changepswsucceed")));
					Intent intent = new Intent();
					intent.setClass(GlobalInfo.currentContext,
							OnUserUserManageActivity.class);
					GlobalInfo.currentActivity.startActivity(intent);
					GlobalInfo.currentActivity.finish();
				} else if(editPassData
						.getRespCode().equals("5309")){//返回键使用标记
					GlobalInfo.returnActivityTag=true;
					GlobalInfo.returnflag=0;
					GlobalInfo.payItflag = 0;
					changePswActivity.removeContent();
					Utils.setDialogFlag(
							0,
								editPassData.getRespDesc() +"|"+ editPassData
								.getRespCode());
					Utils.dialogIn();
				} else if (editPassData
						.getRespCode().equals("3022")){
					// Code 3022 shows the session dialog and leaves the inputs filled.
					Utils.sessionDialog(
							GlobalInfo.currentActivity.getResources().getString(
									Utils.getResourceId(Utils.packageName,
											"string", "upomp_bypay_error")),
							GlobalInfo.currentActivity.getResources().getString(
									Utils.getResourceId(Utils.packageName,
											"string",
											"upomp_bypay_sessionhint")));
				}
				else{
					changePswActivity.removeContent();
					// Any other code clears the inputs and shows the description and code joined
					// by "|"; for example, description "X" with code "1234" shows "X|1234".
					Utils.setDialogFlag(
							0,
								editPassData.getRespDesc() +"|"+ editPassData
								.getRespCode());
					Utils.dialogIn();
				}
			}
		}
	}
	/**
	 * 获取验证码的任务
	 */
	class GetMobileMacTask extends AsyncTask<Integer, Integer, SaxData.MobileValidData> {

		protected SaxData.MobileValidData doInBackground(Integer... params) {
			// The request XML carries the login phone with the fixed arguments "0" and "7"; if
			// Utils.encode throws, the stack trace is printed and the plain XML is sent.
			String xmlCode = Utils.toGetMobileMacXML(GlobalInfo.loginTel,"0","7");
			try {
				xmlCode = Utils.encode(xmlCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpTask httpTask = Utils.getHttpTask(GlobalInfo.RESQUEST_URL, xmlCode);
			// 加入网络任务列表
			GlobalInfo.currentHttpTask = httpTask;
			GlobalInfo.taskExecutor = new TaskExecutor(
					GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);
			int k = 0;
			// 网络请求的线程等待
			while (GlobalInfo.netResult == null && GlobalInfo.threadTag == true) {
				if (GlobalInfo.currentHttpTask != null && k <= GlobalInfo.tryTimes) {
					k++;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
				} else {
					GlobalInfo.currentHttpTask = null;
					SimpleDateFormat formater = new SimpleDateFormat(
							"mmssSSS");
					// On timeout the timestamp uses minutes, seconds and milliseconds;
					// 12:34:56.789 gives "3456789".
					GlobalInfo.netTimestamp = formater.format(new Date());
					return null;
				}
			}
			//线程被终止时直接返回空
			if (GlobalInfo.threadTag == false) {
				return null;
			}
			// 解包请求结果
			if (GlobalInfo.netResult != null) {
				// A response that Utils.decode rejects is dropped and netResult cleared, so
				// onPostExecute reports a link error.
				if (!Utils.decode(GlobalInfo.netResult)) {
					GlobalInfo.netResult = null;
					return null;
				}
			}

			// parserTag is static and must be set before parserByString, since it chooses how the
			// handler reads the XML.
			SaxParser.parserTag = "mobilevalid_tag";
			SaxHandler mobilevalidHandler = (SaxHandler) SaxParser
					.parserByString(GlobalInfo.netResult, new SaxHandler());
			SaxData.MobileValidData mobilevalidDate = mobilevalidHandler.getMobileValidData();
			// netResult is cleared after parsing so the next polling loop waits for a fresh
			// response.
			GlobalInfo.netResult = null;
			return mobilevalidDate;
		}

		protected void onPostExecute(SaxData.MobileValidData mobilevalidate) {
			// No loading dialog is shown for this task, so none is dismissed; code 0000 shows
			// nothing, and the button countdown set up in onClick carries on.
			if (GlobalInfo.over) {
				return;
			}
			if (GlobalInfo.threadTag && GlobalInfo.currentActivity!=null) {

				if (mobilevalidate == null) {
					Utils.setDialogFlag(
							0,
							GlobalInfo.currentActivity.getResources().getString(
									Utils.getResourceId(Utils.packageName,
											"string", "upomp_bypay_linkerror")));
					Utils.dialogIn();

				} else if (!mobilevalidate.getRespCode().equals("0000")) {
					if (mobilevalidate.getRespCode().equals("3022")) {
						Utils.sessionDialog(GlobalInfo.currentActivity
								.getResources().getString(
										Utils.getResourceId(
												Utils.packageName, "string",
												"upomp_bypay_error")),
								GlobalInfo.currentActivity.getResources().getString(
										Utils.getResourceId(
												Utils.packageName, "string",
												"upomp_bypay_sessionhint")));
					} else {
						// The description and code are joined with no separator, unlike the "|"
						// used in EditpassAsync.
						Utils.toast(mobilevalidate.getRespDesc()
								+ mobilevalidate.getRespCode());
					}
				}
			}
		}
	}
}
