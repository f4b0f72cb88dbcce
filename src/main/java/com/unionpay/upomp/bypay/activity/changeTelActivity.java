/*
 * Screen for changing the logged-in user's bound mobile number: it shows the login name and the
 * old number, and collects the login password through a custom keyboard, the new number and an SMS
 * code. The code button starts GetMobileMacTask, which records the requested number in saveTel and
 * waits for the server's reply. The confirm button checks the inputs, requires the new number to
 * match saveTel, then runs changeTel; on success that task stores the new number in
 * GlobalInfo.loginTel and goes back to OnUserUserManageActivity. Both tasks share state through
 * GlobalInfo static fields (currentActivity, netResult, threadTag, over), and onCreate must set
 * currentActivity before any click reaches them.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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

public class changeTelActivity extends Activity implements View.OnClickListener {

	private RelativeLayout rlDialog;
	private TextView tvLoginName;
	private RelativeLayout rlPsw;
	private Button btnPsw;
	private TextView tvTelnum;
	/**
	 * Static so the static removeContent can reach it; it always refers to the view of the most
	 * recently initialised instance.
	 */
	private static EditText etTelnumNew;
	private static EditText etValidcode;
	private Button btnValidcode;
	private Button btnEnter;
	private Button btnReturn;
	private RelativeLayout rlNewTel;
	private RelativeLayout rlMac;

	/**
	 * Number for which the last SMS code was requested; confirm only proceeds when the new-number
	 * field still equals it, and while it is empty (no code requested yet) confirm shows the
	 * change_tel_mac dialog instead.
	 */
	private String saveTel = "";

	/*
	 * Activity入口，改变余接口标记，关联布局，与activity绑定上下文信息
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalInfo.activityFlag = 1;
		setContentView(Utils.getResourceId(Utils.packageName, "layout",
				"upomp_bypay_onuser_change_tel")); // 设置布局文件
		// onClick only requests a code while this flag is true, so setting it here lets the first
		// tap on this screen send a request.
		GlobalInfo.validataButtonTag = true;
		// The tasks, dialogs and navigation below reach this screen through these globals rather
		// than through the inner-class outer reference.
		GlobalInfo.currentContext = this; // 与应用程序绑定
		GlobalInfo.currentActivity = changeTelActivity.this; // 与应用程序绑定

		initView();

	}

	/*
	 * 初始化布局
	 */
	private void initView() {

		tvLoginName = (TextView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_name_content_old_change_tel"));
		tvLoginName.setText(GlobalInfo.loginName);
		/*
		 * 登录密码
		 */
		rlPsw = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_login_psw_content_change_tel"));
		btnPsw = (Button) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "btn_login_psw_content_change_tel"));
		// The password is never typed into an EditText: the button's text is filled by the
		// keyboard from Utils.PswKeyBoard, opened by a click here or by gaining focus.
		btnPsw.setOnClickListener(this);
		btnPsw.setFocusable(true);
		btnPsw.setFocusableInTouchMode(true);
		btnPsw.setOnFocusChangeListener(focusListener);

		rlDialog = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "main_dialog_change_tel"));
		rlDialog.addView(Utils.newDialog(this));

		tvTelnum = (TextView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_telnum_content_old_change_tel"));
		tvTelnum.setText(Utils.getNumMeans(GlobalInfo.loginTel, 3, 3));
		// 修改手机号 验证码
		etValidcode = (EditText) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "et_validcode_change_tel"));
		etValidcode.setFocusable(true);
		etValidcode.setFocusableInTouchMode(true);
		etValidcode.setOnFocusChangeListener(focusListener);

		// 手机号
		etTelnumNew = (EditText) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "et_telnum_new_change_tel"));
		etTelnumNew.setFocusable(true);
		etTelnumNew.setFocusableInTouchMode(true);
		etTelnumNew.setOnFocusChangeListener(focusListener);

		btnValidcode = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_validcode_change_tel"));
		btnValidcode.setOnClickListener(this);
		btnValidcode
				.setText(getResources()
						.getString(
								Utils.getResourceId(Utils.packageName,
										"string", "upomp_bypay_get")));
		// 确定按钮
		btnEnter = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_button_change_tel"));
		btnEnter.setOnClickListener(this);
		// 返回按钮
		btnReturn = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_return_change_tel"));
		btnReturn.setOnClickListener(this);

		// 新手机号码
		rlNewTel = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_telnum_new_change_tel"));

		// 动态密码
		rlMac = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_validcode_change_tel"));

	}

	/*
	 * 各按钮点击事件响应 1.发短信验证码 2.输入完成确定 3.返回用户管理页面 4.选择交易密码
	 */
	@Override
	public void onClick(View v) {
		// Wraps the whole handler, so a tap that Utils.isFastDoubleClick reports as too fast is
		// ignored for every button.
		if (!Utils.isFastDoubleClick()) {
			Intent i = new Intent();
			if (v == btnValidcode) {
				if (GlobalInfo.validataButtonTag) {
					String mobileNumberNew = etTelnumNew.getText().toString();

					// Only a number accepted by telJudge starts the countdown label "60",
					// registers the button with GlobalInfo.validateButton and sends the request.
					if (Utils.telJudge(mobileNumberNew)) {
						btnValidcode.setText("60");
						Utils.newBtnNum();
						GlobalInfo.validateButton.setButton(btnValidcode);
						new GetMobileMacTask().execute();
					}
					// 短信验证码
					etValidcode.setText(""); // 删除验证码
					etValidcode.requestFocus(); // 控件获取焦点
					InputMethodManager imm = (InputMethodManager) this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etValidcode,
							InputMethodManager.SHOW_FORCED);
				} else {
					InputMethodManager imm = (InputMethodManager) this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etValidcode,
							InputMethodManager.SHOW_FORCED);
					// While the countdown runs, the message is built as the "please" text, then
					// GlobalInfo.remainTime, then the "sendMac" text.
					Utils.toast(getResources().getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_please"))
							+ GlobalInfo.remainTime
							+ getResources()
									.getString(
											Utils.getResourceId(
													Utils.packageName,
													"string",
													"upomp_bypay_sendMac")));
				}
			} else if (v == btnEnter) {
				String password = btnPsw.getText().toString();
				String mobileNumberNew;
				String validcode;
				// Checks run in order and the first failure stops the chain: password, new-number
				// format, same as old number (nochange dialog), different from saveTel
				// (change_tel_mac dialog), then the code format. Example: a code requested for one
				// number and the field then edited to another leaves saveTel unequal, so no
				// request is sent.
				if (Utils.loginPasswordJudge(password)) {
					mobileNumberNew = etTelnumNew.getText().toString();
					if (Utils.newTelJudge(mobileNumberNew)) {
						if (mobileNumberNew.equals(GlobalInfo.loginTel)) {
							Utils.setDialogFlag(0, GlobalInfo.currentActivity
									.getResources()
									.getString(
											Utils.getResourceId(
													Utils.packageName,
													"string",
													"upomp_bypay_editinfoactivity_nochange")));// 原手机号，无需修改
							Utils.dialogIn();
						} else if (!saveTel.equals(mobileNumberNew)) {
							Utils.setDialogFlag(
									0,
									GlobalInfo.currentActivity
											.getResources()
											.getString(
													Utils.getResourceId(
															Utils.packageName,
															"string",
															"upomp_bypay_utils_change_tel_mac")));
							Utils.dialogIn();
						} else {
							validcode = etValidcode.getText().toString();
							if (Utils.mobileMacJudge(validcode)) {
								new changeTel().execute();
							}
						}
					}
				}
			} else if (v == btnReturn) {
				// Back navigation restarts the user-management screen and finishes this one;
				// onKeyDown does the same for the back key.
				i.setClass(GlobalInfo.currentContext,
						OnUserUserManageActivity.class);
				GlobalInfo.currentActivity.startActivity(i);
				GlobalInfo.currentActivity.finish(); // 结束当前activity
			} else if (v == btnPsw) {
				// Opens the password keyboard bound to btnPsw's id, limited to
				// GlobalInfo.pswLength characters.
				Utils.PswKeyBoard(
						GlobalInfo.currentContext,
						GlobalInfo.currentActivity.findViewById(Utils
								.getResourceId(Utils.packageName, "id",
										"btn_login_psw_content_change_tel")),
						Utils.getResourceId(Utils.packageName, "id",
								"btn_login_psw_content_change_tel"), GlobalInfo.pswLength, true,
						null, null,
						getResources().getString(
								Utils.getResourceId(Utils.packageName,
										"string", "upomp_bypay_utils_cardpsw_hint")));
			}
		}
	}

	/*
	 * 点击返回键退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the first back-key event, so a held key does not start the user-management
		// screen repeatedly.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			Intent i = new Intent();
			i.setClass(GlobalInfo.currentContext,
					OnUserUserManageActivity.class);
			GlobalInfo.currentActivity.startActivity(i);
			GlobalInfo.currentActivity.finish(); // 结束当前activity
		}
		// Every key is reported as not consumed, so the framework's default handling continues
		// after this.
		return false;
	}

	/*
	 * 焦点变化监听，切换输入框背景
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// A view gaining focus highlights its own row through changeBackGround; losing focus
			// changes nothing, so the last focused row stays highlighted.
			if (v == etTelnumNew) {
				if (v.isFocused()) {
					changeBackGround(0);
				}
			} else if (v == etValidcode) {
				if (v.isFocused()) {
					changeBackGround(1);
				}
			} else if (v == btnValidcode) {
				if (v.isFocused()) {
					changeBackGround(1);
				}

			} else if (v == btnPsw) {
				if (v.isFocused()) {
					// Gaining focus both highlights the password row and opens the keyboard, the
					// same keyboard a click opens.
					changeBackGround(2);
					Utils.PswKeyBoard(
							GlobalInfo.currentContext,
							GlobalInfo.currentActivity.findViewById(Utils
									.getResourceId(Utils.packageName, "id",
											"btn_login_psw_content_change_tel")),
							Utils.getResourceId(Utils.packageName, "id",
									"btn_login_psw_content_change_tel"), GlobalInfo.pswLength,
							true, null, null, getResources().getString(
									Utils.getResourceId(Utils.packageName,
											"string",
											"upomp_bypay_utils_cardpsw_hint")));
				}
			}
		}
	};

	/*
	 * 改变界面颜色
	 */
	private void changeBackGround(int num) {
		// Exactly one row ends up highlighted: 0 is the new-number row, 1 the code row, 2 the
		// password row; any other value resets all three. Example: num 1 gives rlNewTel normal,
		// rlMac highlighted, rlPsw normal.
		if (num == 0) {
			rlNewTel.setBackgroundResource(Utils
					.getResourceId(Utils.packageName, "drawable",
							"upomp_bypay_input_bg_on"));
		} else {
			rlNewTel.setBackgroundResource(Utils
					.getResourceId(Utils.packageName, "drawable",
							"upomp_bypay_input_bg"));
		}
		if (num == 1) {
			rlMac.setBackgroundResource(Utils
					.getResourceId(Utils.packageName, "drawable",
							"upomp_bypay_input_bg_on"));
		} else {
			rlMac.setBackgroundResource(Utils
					.getResourceId(Utils.packageName, "drawable",
							"upomp_bypay_input_bg"));
		}
		if (num == 2) {
			rlPsw.setBackgroundResource(Utils
					.getResourceId(Utils.packageName, "drawable",
							"upomp_bypay_input_bg_on"));
		} else {
			rlPsw.setBackgroundResource(Utils
					.getResourceId(Utils.packageName, "drawable",
							"upomp_bypay_input_bg"));
		}
	}

	/**
	 * 清空短信验证码
	 */
	public static void removeContent() {
		// Uses the static field, so it must not run before some instance's initView has assigned
		// etValidcode, or it throws NullPointerException.
		etValidcode.setText("");
	}

	/*
	 * 获取短信验证码线程，获取xml文件，发出http请求并且接收回应，经过解析由UI线程更新显示
	 */
	class GetMobileMacTask extends
			AsyncTask<Integer, Integer, SaxData.MobileValidData> {

		@Override
		/*
		 * 在doInBackground(Params...) 中被调用，用于完成产生Xml文件，发出http请求并且接收回应处理
		 */
		protected SaxData.MobileValidData doInBackground(Integer... params) {
			// Recorded at request time, so a later edit of the field makes confirm refuse until a
			// new code is requested for the new value.
			saveTel = etTelnumNew.getText().toString();
			String requestParameters = Utils.toGetMobileMacXML(saveTel, "0",
					"2"); // 获取xml文件
			// 加密
			try {
				// A failure is only logged; the request then goes out with requestParameters as it
				// was before the call.
				requestParameters = Utils.encode(requestParameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpTask httpTask = Utils
					.getHttpTask(
							GlobalInfo.RESQUEST_URL,
							requestParameters);
			// Published globally because the polling loop below treats a null currentHttpTask as a
			// reason to stop waiting.
			GlobalInfo.currentHttpTask = httpTask;

			GlobalInfo.taskExecutor = new TaskExecutor(
					GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);
			// Polls every 500 ms until the executor puts a reply in netResult or threadTag is
			// cleared. If tryTimes were 20, i passes the check at 0 through 20, giving 21 sleeps
			// (about 10.5 s), and at 21 the else branch ends the wait.
			int i = 0;

			while ((GlobalInfo.netResult == null) && GlobalInfo.threadTag) {
				if (GlobalInfo.currentHttpTask != null && i <= GlobalInfo.tryTimes) {
					i++;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// On timeout the task is dropped, netTimestamp is stamped as minutes, seconds
					// and milliseconds, and null makes onPostExecute show the link-error dialog.
					GlobalInfo.currentHttpTask = null;
					SimpleDateFormat formater = new SimpleDateFormat(
							"mmssSSS");
					GlobalInfo.netTimestamp = formater.format(new Date());
					return null;
				}
			}
			// A cleared threadTag means the wait was abandoned; onPostExecute checks the same flag
			// and then shows nothing.
			if (!GlobalInfo.threadTag) {
				return null;
			}

			/*
			 * 接口返回信息解析
			 */
			if (GlobalInfo.netResult != null) {
				// A reply that fails Utils.decode is discarded and handled like a lost connection.
				if (!Utils.decode(GlobalInfo.netResult)) {
					GlobalInfo.netResult = null;
					return null;
				}
			}
			// The parser tag is shared static state and must be set before parserByString runs.
			SaxParser.parserTag = "mobilevalid_tag";
			SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(
					GlobalInfo.netResult, new SaxHandler());

			SaxData.MobileValidData mobilevalidate = saxHandle
					.getMobileValidData();
			// Cleared so the next request's polling loop starts from null instead of immediately
			// seeing this reply.
			GlobalInfo.netResult = null;
			return mobilevalidate;
		}

		@Override
		/*
		 * 该方法在doInBackground(Params...)完成之后被UI线程调用，主要进行数据展示
		 */
		protected void onPostExecute(SaxData.MobileValidData mobilevalidate) {
			// When GlobalInfo.over is set, the result is dropped without any dialog.
			if (GlobalInfo.over) {
				return;
			}
			if (GlobalInfo.threadTag) {
				/*
				 * 接口返回信息解析
				 */
				if (GlobalInfo.currentActivity != null) {
					if (mobilevalidate == null) {
						Utils.setDialogFlag(
								0,
								GlobalInfo.currentActivity
										.getResources()
										.getString(
												Utils.getResourceId(
														Utils.packageName,
														"string",
														"upomp_bypay_linkerror")));
						Utils.dialogIn();
					} else {
						// Success needs no message; the countdown on the code button was already
						// started in onClick.
						if (mobilevalidate.getRespCode().equals("0000")) {

						} else if (mobilevalidate.getRespCode().equals("3022")) {
							Utils.sessionDialog(
									GlobalInfo.currentActivity
											.getResources()
											.getString(
													Utils.getResourceId(
															Utils.packageName,
															"string",
															"upomp_bypay_error")),
									GlobalInfo.currentActivity
											.getResources()
											.getString(
													Utils.getResourceId(
															Utils.packageName,
															"string",
															"upomp_bypay_sessionhint")));
						} else {
							// Other codes are shown as the server's description followed directly
							// by the code.
							Utils.toast(mobilevalidate.getRespDesc() + mobilevalidate.getRespCode());
						}
					}
				}
			}
		}
	}

	/*
	 * 修改手机号线程，输入完整信息后，利用输入信息生成用户修改手机号信息xml文件，发送http消息请求并且接收响应，解析凭以更改个人信息界面
	 */
	class changeTel extends
			AsyncTask<Integer, Integer, SaxData.EditInfoData> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			GlobalInfo.activityFlayName = "editinfo";
			// Shows the loading dialog; onPostExecute closes it with dialogOut unless
			// GlobalInfo.over makes it return first.
			Utils.setDialogFlag(
					2,
					GlobalInfo.currentActivity
							.getResources()
							.getString(
									Utils.getResourceId(Utils.packageName,
											"string",
											"upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}

		@Override
		protected SaxData.EditInfoData doInBackground(Integer... params) {

			// All inputs are read from the views at send time, so edits made after confirm was
			// pressed but before this runs are included.
			String password = btnPsw.getText().toString();
			// The password text from btnPsw is RSA-encoded before it goes into the request XML.
			password = Utils.RsaPswEncode(password);
			String oldTel = GlobalInfo.loginTel;
			String newTel = etTelnumNew.getText().toString();
			String editMac = etValidcode.getText().toString();
			String loginName = GlobalInfo.loginName;

			String requestParameters = Utils.toEditInfoXML(loginName,
					password, oldTel, newTel, editMac);
			// Sends the request and parses the reply under the editinfo tag; a null handler leaves
			// edit null, which onPostExecute reports as a link error.
			SaxHandler saxHandle = Utils
					.getSaxHandle("editinfo_tag", requestParameters);
			GlobalInfo.netResult = null;
			SaxData.EditInfoData edit = null;

			if (saxHandle != null) {
				edit = saxHandle.getEditInfoData();
			}

			return edit;
		}

		@Override
		protected void onPostExecute(SaxData.EditInfoData edit) {
			super.onPostExecute(edit);
			if (GlobalInfo.over) {
				return;
			}
			Utils.dialogOut();
			if (GlobalInfo.threadTag && GlobalInfo.currentActivity != null) {
				if (edit == null) {
					Utils.setDialogFlag(
							0,
							GlobalInfo.currentActivity
									.getResources()
									.getString(
											Utils.getResourceId(
													Utils.packageName,
													"string",
													"upomp_bypay_linkerror")));
					Utils.dialogIn();
				} else {
					Intent i = new Intent();
					// 修改成功
					if (edit.getRespCode().equals("0000")) {
						// The login name is taken from the reply before the new number is checked,
						// so it is replaced on both 0000 branches.
						GlobalInfo.loginName = edit.getLoginName();

						if (edit.getNewMobileNumber() == null) {
							removeContent();
							Utils.setDialogFlag(
									0,
									GlobalInfo.currentActivity
											.getResources()
											.getString(
													Utils.getResourceId(
															Utils.packageName,
															"string",
															"upomp_bypay_editinfoactivity_changetelfail"))
											+ "\n" + edit.getRespDesc());
							Utils.dialogIn();
						} else {
							Utils.toast(getResources().getString(
									Utils.getResourceId(Utils.packageName,
											"string",
											"upomp_bypay_editinfoactivity_changetelsucceed")));

							// The new number replaces GlobalInfo.loginTel before the
							// user-management screen is started, so that screen receives the
							// updated value.
							GlobalInfo.loginTel = edit.getNewMobileNumber();
							i.setClass(GlobalInfo.currentContext,
									OnUserUserManageActivity.class);
							GlobalInfo.currentActivity.startActivity(i);
							GlobalInfo.currentActivity.finish(); // 结束当前activity
						}
					} else if (edit.getRespCode().equals("5309")) {
						// Sets the three return and payment flags before clearing the code and
						// showing the server's description and code joined by "|".
						GlobalInfo.returnActivityTag = true;
						GlobalInfo.returnflag = 0;
						GlobalInfo.payItflag = 0;
						removeContent();
						Utils.setDialogFlag(0,
								edit.getRespDesc() + "|" + edit.getRespCode());
						Utils.dialogIn();
						// 会话超时
					} else if (edit.getRespCode().equals("3022")) {
						// Session reply code 3022 shows the session dialog and leaves the entered
						// code in place, unlike the other failure branches.
						Utils.sessionDialog(
								GlobalInfo.currentActivity
										.getResources()
										.getString(
												Utils.getResourceId(
														Utils.packageName,
														"string",
														"upomp_bypay_error")),
								GlobalInfo.currentActivity
										.getResources()
										.getString(
												Utils.getResourceId(
														Utils.packageName,
														"string",
														"upomp_bypay_sessionhint")));

					} else {
						// Any other code clears the entered SMS code and shows the description and
						// code joined by "|".
						removeContent();
						Utils.setDialogFlag(0,
								edit.getRespDesc() + "|" + edit.getRespCode());

						Utils.dialogIn();
					}

				}
			}
		}
	}
}
