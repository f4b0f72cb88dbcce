/*
 * Runs the card payment screen for a bound bank card. It shows the card, phone and safety details,
 * and collects an SMS code, a payment password and, when GlobalInfo.payCreditError is set, an
 * image captcha. Two AsyncTasks do the network work in the same way: each builds request XML,
 * encodes it, hands an HttpTask to a new TaskExecutor, then polls GlobalInfo.netResult every 500
 * ms before decoding and parsing the reply with SaxParser. All state is shared through GlobalInfo
 * statics. onCreate must publish this activity as the current context and activity before any
 * handler or task runs, because they reach views and resources through those fields.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.upomp.bypay.net.HttpTask;
import com.unionpay.upomp.bypay.net.TaskExecutor;
import com.unionpay.upomp.bypay.sax.SaxData;
import com.unionpay.upomp.bypay.sax.SaxHandler;
import com.unionpay.upomp.bypay.sax.SaxParser;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Pin;
import com.unionpay.upomp.bypay.util.UPOMP;
import com.unionpay.upomp.bypay.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * 用户信息、快捷银行卡支付UI
 * 
 */
public class PayUserDebitActivity extends Activity implements View.OnClickListener {

	/**
	 * The captcha image and its progress bar are passed together to Utils.getImageValidateCode.
	 * Every caller first hides the image and shows the bar, so the bar is visible while the image
	 * loads.
	 */
	private static ImageView ivUserWebValidCodeContentDebit;
	private static ProgressBar pUserWebValidCodeContentDebit;

	private TextView tvCardInfo; // 银行卡信息
	private TextView tvTel; // 手机号信息
	private TextView tvSafety; // 安全信息
	private Button btnMobilevalidcode; // 手机验证码
	private Button btnNext; // 支付按钮
	private Button btnPin; // 支付密码
	private Button btnReturn; // 返回按钮

	private EditText etMobilevalidcode; // 手机验证码内容框
	private EditText etUserWebValidCodeContentDebit; // 用户图形验证框

	private RelativeLayout rlMobilevalidcode; // 手机验证码输入框
	private RelativeLayout rlPin; // 支付密码输入框
	private RelativeLayout rlWebValidCode; // 图形验证码输入框
	private RelativeLayout rlDialog; // 对话框

	/**
	 * Holds the latest payment task so the return button can stop its polling loop through
	 * setThread(false).
	 */
	private PayTask payTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "upomp_bypay_user_debit"));

		// Set before initView because the button handlers and the password keyboard find views
		// through GlobalInfo.currentActivity, not through this.
		GlobalInfo.currentContext = PayUserDebitActivity.this;
		GlobalInfo.currentActivity = PayUserDebitActivity.this;

		initView();
	}

	/**
	 * 初始化UI组件
	 */
	private void initView() {
		// 对话框
		rlDialog = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id",
				"main_dialog_debit"));
		rlDialog.addView(Utils.newDialog(PayUserDebitActivity.this));

		// 卡号、手机号、安全信息
		tvCardInfo = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id",
				"tv_card_info_debit"));
		// Shows bank, card type and the last four characters of the card number; a 16-digit pan
		// gives substring(12, 16). A pan shorter than four characters would throw here.
		tvCardInfo.setText(GlobalInfo.panBank + "-" + GlobalInfo.panType + "-"
				+ GlobalInfo.pan.substring(GlobalInfo.pan.length() - 4, GlobalInfo.pan.length()));

		tvTel = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id",
				"tv_telnum_content_debit"));
		tvTel.setText(Utils.getNumMeans(GlobalInfo.payTel, 3, 3));

		tvSafety = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id",
				"tv_safety_content_debit"));
		tvSafety.setText(GlobalInfo.userSafety);

		// 手机验证码输入框
		rlMobilevalidcode = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "rl_mobilevalidcode_debit"));
		etMobilevalidcode = (EditText) findViewById(Utils.getResourceId(Utils.packageName, "id",
				"et_mobilevalidcode_content_debit"));
		// Made focusable in touch mode so that focusListener can highlight the matching input row
		// when the field gains focus.
		etMobilevalidcode.setFocusable(true);
		etMobilevalidcode.setFocusableInTouchMode(true);
		etMobilevalidcode.setOnFocusChangeListener(focusListener);
		btnMobilevalidcode = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id",
				"btn_mobilevalidcode_content_debit"));
		btnMobilevalidcode.setOnClickListener(this);
		// Registers the SMS-code button with the shared validateButton holder; the click handler
		// registers it again after starting a new request.
		GlobalInfo.validateButton.setButton(btnMobilevalidcode);

		// 支付密码输入框
		btnPin = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id",
				"btn_pin_content_debit"));
		btnPin.setOnClickListener(this);
		// Because the button is focusable in touch mode, a tap that gives it focus is handled by
		// focusListener, which also opens the password keyboard. Taps while it already has focus
		// reach onClick, so both paths call PswKeyBoard with the same arguments.
		btnPin.setFocusable(true);
		btnPin.setFocusableInTouchMode(true);
		btnPin.setOnFocusChangeListener(focusListener);

		// 支付按钮
		btnNext = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_next_debit"));
		btnNext.setOnClickListener(this);

		// 返回按钮
		btnReturn = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_return_debit"));
		btnReturn.setOnClickListener(this);

		// 用户图形验证框
		etUserWebValidCodeContentDebit = (EditText) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "et_user_webvalidcode_content_debit"));
		etUserWebValidCodeContentDebit.setFocusable(true);
		etUserWebValidCodeContentDebit.setFocusableInTouchMode(true);
		etUserWebValidCodeContentDebit.setOnFocusChangeListener(focusListener);

		ivUserWebValidCodeContentDebit = (ImageView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "iv_user_webvalidcode_content_debit"));
		ivUserWebValidCodeContentDebit.setFocusable(true);
		ivUserWebValidCodeContentDebit.setFocusableInTouchMode(true);
		ivUserWebValidCodeContentDebit.setOnFocusChangeListener(focusListener);
		ivUserWebValidCodeContentDebit.setOnClickListener(this);

		pUserWebValidCodeContentDebit = (ProgressBar) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "p_user_webvalidcode_content_debit"));
		// The first captcha image is requested even when its row is hidden, so it is ready if a
		// failed payment later reveals the row.
		ivUserWebValidCodeContentDebit.setVisibility(View.GONE);
		pUserWebValidCodeContentDebit.setVisibility(View.VISIBLE);
		Utils.getImageValidateCode(ivUserWebValidCodeContentDebit,
				pUserWebValidCodeContentDebit);

		rlPin = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id",
				"rl_pin_debit"));
		rlWebValidCode = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "rl_user_webvalidcode_debit"));

		// 是否隐藏图形验证码
		if (GlobalInfo.payCreditError) {
			rlWebValidCode.setVisibility(View.VISIBLE);
		} else {
			rlWebValidCode.setVisibility(View.GONE);
		}

	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		// The empty branch drops a rapid repeat click, so no other branch runs for it.
		if (Utils.isFastDoubleClick()) {
		} else if (v == btnPin) {
			Utils.PswKeyBoard(
					GlobalInfo.currentContext,
					GlobalInfo.currentActivity.findViewById(Utils.getResourceId(Utils.packageName,
							"id", "btn_pin_content_debit")),
					Utils.getResourceId(Utils.packageName, "id", "btn_pin_content_debit"), GlobalInfo.pswLengthCard,
					true, null, null, getResources().getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_utils_inputpsw_hint")));
		} else if (v == btnNext) {
			// The checks run in a fixed order: SMS code, then password, then captcha only when its
			// row is shown. PayTask starts only if every applicable check passes. The SMS code is
			// stored globally before validation.
			GlobalInfo.mobileMac = etMobilevalidcode.getText().toString();
			if (Utils.mobileMacJudge(GlobalInfo.mobileMac)) {
				String pin = btnPin.getText().toString();
				if (Utils.valuecardPinJudge(pin)) {
					if (GlobalInfo.payCreditError) {
						String webValidcode = etUserWebValidCodeContentDebit
								.getText().toString();
						if (!Utils.webValidateCodeJudge(webValidcode)) {
							return;
						}
					}
					// A new task is created on each valid press because an AsyncTask instance can
					// execute only once; the field keeps the newest one.
					payTask = new PayTask();
					payTask.execute();
				}
			}
		} else if (v == btnReturn) {
			// Stops the running payment's poll loop; its onPostExecute then returns early on the
			// cleared payThread and does nothing.
			if (payTask != null) {
				payTask.setThread(false);
			}
			Intent intent = new Intent(GlobalInfo.currentContext,
					PayMainActivity.class);
			GlobalInfo.currentActivity.startActivity(intent);
			GlobalInfo.currentActivity.finish();
		} else if (v == ivUserWebValidCodeContentDebit) {
			ivUserWebValidCodeContentDebit.setVisibility(View.GONE);
			pUserWebValidCodeContentDebit.setVisibility(View.VISIBLE);
			Utils.getImageValidateCode(ivUserWebValidCodeContentDebit,
					pUserWebValidCodeContentDebit);
		} else if (v == btnMobilevalidcode) {
			// validataButtonTag blocks a new SMS request while one is pending. It is cleared here
			// and set back right away only when the phone number fails validation.
			if (GlobalInfo.validataButtonTag) {
				GlobalInfo.validataButtonTag = false;
				if (Utils.telJudge(GlobalInfo.payTel)) {
					// The label is set to "60" and the button is registered again before the
					// request task starts.
					btnMobilevalidcode.setText("60");
					Utils.newBtnNum();
					GlobalInfo.validateButton.setButton(btnMobilevalidcode);
					new getUserMoblieValidCode().execute();
				} else {
					// Restores the flag because no request was sent, so the button stays usable.
					GlobalInfo.validataButtonTag = true;
				}
				// Whatever happens with the request, the code field is cleared, focused and given
				// the soft keyboard so a fresh code can be typed.
				etMobilevalidcode.setText("");
				etMobilevalidcode.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etMobilevalidcode,
						InputMethodManager.SHOW_FORCED);

			} else {
				// While a request is pending, the user is only told how long to wait: the toast
				// joins two strings around GlobalInfo.remainTime.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etMobilevalidcode,
						InputMethodManager.SHOW_FORCED);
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

	/**
	 * 按返回键时的提示
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event runs the exit prompt; repeats from a held key are ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Utils.alertExit();
		}
		// Returns false for every key, and the superclass method is never called.
		return false;
	}

	/**
	 * Highlights one input row and resets the other two: 0 is the password row, 1 the captcha row
	 * and 2 the SMS-code row. For example, num 1 gives only rlWebValidCode the "on" background,
	 * and any other value resets all three.
	 */
	private void changeBackGround(int num) {
		if (num == 0) {
			rlPin.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlPin.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}
		if (num == 1) {
			rlWebValidCode.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlWebValidCode.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}
		if (num == 2) {
			rlMobilevalidcode.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlMobilevalidcode.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}
	}

	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
					// Each branch also checks isFocused, so losing focus changes nothing; only a
					// view that has just gained focus changes the highlight.
					if (v == btnPin && v.isFocused()) {
						changeBackGround(0);
						Utils.PswKeyBoard(GlobalInfo.currentContext, GlobalInfo.currentActivity.findViewById(Utils.getResourceId(Utils.packageName,
								"id", "btn_pin_content_debit")), Utils.getResourceId(Utils.packageName, "id", "btn_pin_content_debit"), GlobalInfo.pswLengthCard,
								true, null, null,
								getResources().getString(Utils.getResourceId(Utils.packageName,
												"string", "upomp_bypay_utils_inputpsw_hint")));
					} else if (v == etUserWebValidCodeContentDebit && v.isFocused()) {
						changeBackGround(1);
					} else if (v == ivUserWebValidCodeContentDebit && v.isFocused()) {
						// Focusing the captcha image also fetches a new image, the same as
						// clicking it.
						changeBackGround(1);
						ivUserWebValidCodeContentDebit.setVisibility(View.GONE);
						pUserWebValidCodeContentDebit.setVisibility(View.VISIBLE);
						Utils.getImageValidateCode(ivUserWebValidCodeContentDebit, pUserWebValidCodeContentDebit);
					} else if (v == etMobilevalidcode && v.isFocused()) {
						changeBackGround(2);
					} else if (v == btnMobilevalidcode && v.isFocused()) {
						changeBackGround(2);
					}
		}
	};

	/**
	 * 手机动态验证码
	 */
	class getUserMoblieValidCode extends
			AsyncTask<Integer, Integer, SaxData.MobileValidData> {
		/**
		 * Requests a new SMS code for GlobalInfo.payTel and returns the parsed reply, or null on
		 * timeout or a failed decode. If encoding throws, the plain XML is still sent.
		 */
		@Override
		protected SaxData.MobileValidData doInBackground(Integer... params) {
			String xmlCode = Utils.toGetMobileMacXML(GlobalInfo.payTel,
					"1", "3");
			try {
				xmlCode = Utils.encode(xmlCode);
			} catch (Exception e) {
				e.printStackTrace();
			}

			final HttpTask httpTask = Utils.getHttpTask(
					GlobalInfo.RESQUEST_URL,
					xmlCode);
			// The poll below watches this field as well; if it turns null before a result arrives,
			// the wait ends at once with null.
			GlobalInfo.currentHttpTask = httpTask;
			GlobalInfo.taskExecutor = new TaskExecutor(
					GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);
			// index counts sleeps. A sleep happens for each index from 0 to tryTimes, so with
			// tryTimes 10 there are 11 sleeps of 500 ms, 5.5 seconds, before giving up with null.
			int index = 0;
			while (true) {
				if (GlobalInfo.netResult != null) {
					break;
				}
				if (GlobalInfo.currentHttpTask == null || index > GlobalInfo.tryTimes) {
					GlobalInfo.currentHttpTask = null;
					SimpleDateFormat dateFormater = new SimpleDateFormat(
							"mmssSSS");
					// Records minutes, seconds and milliseconds; a time of 12:34.567 gives
					// "1234567".
					GlobalInfo.netTimestamp = dateFormater.format(new Date());
					return null;
				}
				index++;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Always true here, since the loop breaks only on a non-null result; a failed decode
			// discards the result so that the next request starts from null.
			if (GlobalInfo.netResult != null) {
				if (!Utils.decode(GlobalInfo.netResult)) {
					GlobalInfo.netResult = null;
					return null;
				}
			}
			// The static tag is set just before parsing and differs by reply type:
			// "paybynormaldata_tag" is used for the payment reply.
			SaxParser.parserTag = "mobilevalid_tag";
			SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(
					GlobalInfo.netResult, new SaxHandler());
			SaxData.MobileValidData mobilevalidate = saxHandle.getMobileValidData();
			// Cleared after parsing so the next poll waits for its own reply instead of reading
			// this one.
			GlobalInfo.netResult = null;
			return mobilevalidate;
		}

		@Override
		protected void onPostExecute(
				SaxData.MobileValidData mobilevalidate) {
			// Results are dropped once GlobalInfo.over is set or no current activity remains.
			if (GlobalInfo.over) {
				return;
			}
			if (GlobalInfo.currentActivity == null) {
				return;
			}
			// A null result covers timeout and decode failure, and both show the same
			// connection-error dialog.
			if (mobilevalidate == null) {
				Utils.setDialogFlag(0, GlobalInfo.currentActivity
						.getResources()
						.getString(
								Utils.getResourceId(Utils.packageName, "string", 
										"upomp_bypay_linkerror")));
				Utils.dialogIn();
			} else if (mobilevalidate.getRespCode().equals("0000")) {
				GlobalInfo.userSafety = mobilevalidate.getSecureInfo();
				tvSafety.setText(GlobalInfo.userSafety);
			} else if (mobilevalidate.getRespCode().equals("3022")) {
				Utils.sessionDialog(
						GlobalInfo.currentActivity
						.getResources()
						.getString(
								Utils.getResourceId(Utils.packageName, "string", 
										"upomp_bypay_error")),
								GlobalInfo.currentActivity
								.getResources()
								.getString(
										Utils.getResourceId(Utils.packageName, "string", 
												"upomp_bypay_sessionhint")));
			} else {
				Utils.setDialogFlag(0,
						mobilevalidate.getRespDesc());
				Utils.dialogIn();
			}
		}

	}

	/**
	 * 支付异步处理
	 */
	class PayTask extends
			AsyncTask<Integer, Integer, SaxData.PayByNormalData> {
		/**
		 * Cleared by the return button. The poll loop and both post-poll checks test it, so a
		 * stopped task returns null and its result is ignored.
		 */
		private boolean payThread = true;

		private void setThread(boolean tag) {
			payThread = tag;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The loading dialog is shown before the background work starts, and onPostExecute
			// closes it before any other check.
			GlobalInfo.activityFlayName = "payit";
			Utils.setDialogFlag(2, GlobalInfo.currentActivity
					.getResources()
					.getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}

		@Override
		protected SaxData.PayByNormalData doInBackground(Integer... params) {
			// The captcha text is sent only when its row is required; otherwise an empty code goes
			// in the request.
			GlobalInfo.validateCode = etUserWebValidCodeContentDebit.getText()
					.toString();
			if (!GlobalInfo.payCreditError) {
				GlobalInfo.validateCode = "";
			}
			String plainPin = btnPin.getText().toString();
			try {
				// The typed password is encrypted with the card number and GlobalInfo.upoppubkey.
				// If encryption fails, the stored pin is cleared and null is returned, which
				// onPostExecute shows as a connection error and reloads the captcha.
				GlobalInfo.pin = Pin.encryptedPin(plainPin,
						GlobalInfo.pan, GlobalInfo.upoppubkey);
			} catch (Exception e) {
				e.printStackTrace();
				GlobalInfo.pin = "";
				return null;
			}

			// 拼装交易请求报文
			String xmlCode;
			// valueCardTag selects the request form. The first form leaves the phone, SMS code,
			// card date and cvn2 empty; the second fills them from GlobalInfo.
			if (GlobalInfo.valueCardTag) {
				xmlCode = Utils.toPayByNormalXML(
						"3", "", "",
						GlobalInfo.validateCode, GlobalInfo.pan, GlobalInfo.pin, "", "",
						GlobalInfo.merchantName, GlobalInfo.merchantId,
						GlobalInfo.merchantOrderId,
						GlobalInfo.merchantOrderTime,
						GlobalInfo.merchantOrderAmt,
						GlobalInfo.merchantOrderDesc,
						GlobalInfo.transTimeout, GlobalInfo.sign,
						GlobalInfo.msgExt, GlobalInfo.misc, "", "");
			} else {
				xmlCode = Utils.toPayByNormalXML(
						"1", GlobalInfo.payTel,
						GlobalInfo.mobileMac, GlobalInfo.validateCode,
						GlobalInfo.pan, GlobalInfo.pin, GlobalInfo.panDate,
						GlobalInfo.cvn2, GlobalInfo.merchantName,
						GlobalInfo.merchantId, GlobalInfo.merchantOrderId,
						GlobalInfo.merchantOrderTime,
						GlobalInfo.merchantOrderAmt,
						GlobalInfo.merchantOrderDesc,
						GlobalInfo.transTimeout, GlobalInfo.sign,
						GlobalInfo.msgExt, GlobalInfo.misc, "", "");
			}
			try {
				// 对交易请求报文加密
				xmlCode = Utils.encode(xmlCode);
				final HttpTask httpTask = Utils.getHttpTask(
						GlobalInfo.RESQUEST_URL,
						xmlCode);
				GlobalInfo.currentHttpTask = httpTask;
				GlobalInfo.taskExecutor = new TaskExecutor(
						GlobalInfo.currentContext);
				GlobalInfo.taskExecutor.execute(httpTask);
				int index = 0;
				// Same wait as the SMS task: up to tryTimes + 1 sleeps of 500 ms. It also ends
				// when payThread or GlobalInfo.threadTag turns false, leaving netResult unread.
				while (payThread && GlobalInfo.threadTag) {
					if (GlobalInfo.netResult == null) {
						if (GlobalInfo.currentHttpTask != null && index <= GlobalInfo.tryTimes) {
							index++;
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							GlobalInfo.currentHttpTask = null;
							SimpleDateFormat dateFormater = new SimpleDateFormat(
									"mmssSSS");
							GlobalInfo.netTimestamp = dateFormater
									.format(new Date());
							return null;
						}
					} else {
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			// 需对报文进行验签
			if (!payThread) {
				return null;
			} else if (!GlobalInfo.threadTag) {
				return null;
			} else if (GlobalInfo.netResult != null
					&& !Utils.decode(GlobalInfo.netResult)) {
				GlobalInfo.netResult = null;
				return null;
			}
			// Parsed with the payment tag; netResult is then cleared for the next request.
			SaxParser.parserTag = "paybynormaldata_tag";
			SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(
					GlobalInfo.netResult, new SaxHandler());
			SaxData.PayByNormalData payByNormalData = saxHandle.getPayByNormalData();
			GlobalInfo.netResult = null;
			return payByNormalData;
		}

		@Override
		protected void onPostExecute(SaxData.PayByNormalData payByNormalData) {
			super.onPostExecute(payByNormalData);
			if (GlobalInfo.over) {
				return;
			}

			// The loading dialog is closed before the cancellation checks, so it also closes when
			// the task was stopped.
			Utils.dialogOut();

			if (!payThread) {
				return;
			} else if (!GlobalInfo.threadTag) {
				return;
			}
			if (GlobalInfo.currentActivity == null) {
				return;
			}

			// A null result marks the card for captcha entry, shows a connection error and loads a
			// fresh captcha.
			if (payByNormalData == null) {
				GlobalInfo.payCreditError = true;
				rlWebValidCode.setVisibility(View.VISIBLE);
				Utils.setDialogFlag(0, GlobalInfo.currentActivity
						.getResources()
						.getString(
								Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_linkerror")));
				Utils.dialogIn();// 弹出联网错误的提示框
				ivUserWebValidCodeContentDebit.setVisibility(View.GONE);
				pUserWebValidCodeContentDebit
						.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(
						ivUserWebValidCodeContentDebit,
						pUserWebValidCodeContentDebit);
			} else {
				// 记录返回结果
				Utils.setHttpResult(0, GlobalInfo.merchantId + "|"
						+ GlobalInfo.merchantOrderId + "|"
						+ GlobalInfo.merchantOrderTime + "|"
						+ GlobalInfo.merchantOrderAmt + "|"
						+ GlobalInfo.merchantOrderDesc + "|"
						+ GlobalInfo.isPreAuth + "|"
						+ payByNormalData.getPayType() + "|"
						+ payByNormalData.getRespCode() + "|"
						+ payByNormalData.getCupsQid() + "|"
						+ payByNormalData.getCupsTraceNum() + "|"
						+ payByNormalData.getCupsTraceTime() + "|"
						+ GlobalInfo.pan + "|" + GlobalInfo.loginName + "|"
						+ GlobalInfo.loginName + "|"
						+ GlobalInfo.terminalModel + "|"
						+ GlobalInfo.terminalOs + "|"
						+ GlobalInfo.terminalPhysicalNo + "|"
						+ GlobalInfo.pluginSerialNo + "|"
						+ GlobalInfo.version);
								// Before this check, the pipe-joined order, reply and terminal
								// fields are saved through Utils.setHttpResult for every non-null
								// reply. The response code then picks one of four outcomes.
								if (payByNormalData.getRespCode().equals("0000")) {
									// On success the captcha requirement is cleared and the trace
									// number and qid are saved, then the result XML is built and
									// the result screen opens.
									GlobalInfo.payCreditError = false;
									rlWebValidCode.setVisibility(View.GONE);
									GlobalInfo.cupsTraceNum = payByNormalData
											.getCupsTraceNum();
									GlobalInfo.cupsQid = payByNormalData.getCupsQid();
									UPOMP.payResult = true;

									// 返回支付信息
									GlobalInfo.payResultXML = "";

									// The result XML is built by string concatenation with no
									// escaping. A success reply yields, for example, <upomp
									// application="LanchPay.Rsp"
									// pluginVersion="..."><merchantId>...</merchantId>...<respCode>0000</respCode>...</upomp>.
									GlobalInfo.payResultXML += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

									GlobalInfo.payResultXML += "<upomp application=\"LanchPay.Rsp\" pluginVersion=\""
											+ GlobalInfo.pluginVersion
											+ "\">";

									GlobalInfo.payResultXML += "<merchantId>"
											+ GlobalInfo.merchantId
											+ "</merchantId>";

									GlobalInfo.payResultXML += "<merchantOrderId>"
											+ GlobalInfo.merchantOrderId
											+ "</merchantOrderId>";

									GlobalInfo.payResultXML += "<merchantOrderTime>"
											+ GlobalInfo.merchantOrderTime
											+ "</merchantOrderTime>";

									GlobalInfo.payResultXML += "<respCode>0000</respCode>";

									GlobalInfo.payResultXML += "<respDesc>"
											+ getResources()
											.getString(
													Utils.getResourceId(
															Utils.packageName,
															"string",
															"upomp_bypay_pay_result_paysucceed"))
															+ "</respDesc>";

									GlobalInfo.payResultXML += "</upomp>";

									GlobalInfo.PayResult = true;
									Intent intent = new Intent();
									intent.setClass(GlobalInfo.currentContext,
											PayResultActivity.class);
									GlobalInfo.currentActivity.startActivity(intent);
									GlobalInfo.currentActivity.finish();
								} else if (payByNormalData.getRespCode().equals("5309")
										&& GlobalInfo.transType.equals("2")) {
									// Only when transType is "2" does this code keep the user on
									// this screen: the captcha row is shown, a new image is loaded
									// and the dialog shows the reply's description and code.
									GlobalInfo.payCreditError = true;
									rlWebValidCode.setVisibility(View.VISIBLE);
									Utils.setDialogFlag(
											0,
											payByNormalData.getRespDesc() + "|"
													+ payByNormalData.getRespCode());
									Utils.dialogIn();
									ivUserWebValidCodeContentDebit
									.setVisibility(View.GONE);
									pUserWebValidCodeContentDebit
									.setVisibility(View.VISIBLE);
									Utils.getImageValidateCode(
											ivUserWebValidCodeContentDebit,
											pUserWebValidCodeContentDebit);
								} else if (payByNormalData.getRespCode().equals("3022")) {
									// 会话ID超时
									Utils.sessionDialog(
											GlobalInfo.currentActivity
											.getResources()
											.getString(
													Utils.getResourceId(Utils.packageName, "string", 
															"upomp_bypay_error")),
															GlobalInfo.currentActivity
															.getResources()
															.getString(
																	Utils.getResourceId(Utils.packageName, "string",
																			"upomp_bypay_sessionhint")));
								} else {
									// Every other code counts as a failure: the captcha becomes
									// required, result XML is written and the failure screen
									// opens.
									GlobalInfo.payCreditError = true;
									rlWebValidCode.setVisibility(View.VISIBLE);
									// 返回支付信息
									GlobalInfo.payResultXML = "";

									GlobalInfo.payResultXML += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

									GlobalInfo.payResultXML += "<upomp application=\"LanchPay.Rsp\" pluginVersion=\""
											+ GlobalInfo.pluginVersion
											+ "\">";

									GlobalInfo.payResultXML += "<merchantId>"
											+ GlobalInfo.merchantId
											+ "</merchantId>";

									GlobalInfo.payResultXML += "<merchantOrderId>"
											+ GlobalInfo.merchantOrderId
											+ "</merchantOrderId>";

									GlobalInfo.payResultXML += "<merchantOrderTime>"
											+ GlobalInfo.merchantOrderTime
											+ "</merchantOrderTime>";

									// The result XML always carries the fixed code "0002" here;
									// the server's own description and code go only into
									// PayResultStr.
									GlobalInfo.payResultXML += "<respCode>0002</respCode>";

									GlobalInfo.payResultXML += "<respDesc>"
											+ getResources()
											.getString(
													Utils.getResourceId(
															Utils.packageName,
															"string",
															"upomp_bypay_payfail"))
															+ "</respDesc>";

									GlobalInfo.payResultXML += "</upomp>";

									GlobalInfo.PayResult = false;
									GlobalInfo.PayResultStr = payByNormalData.getRespDesc() + "|" + payByNormalData.getRespCode();
									Intent intent = new Intent();
									intent.setClass(GlobalInfo.currentContext,
											PayResultLoseActivity.class);
									GlobalInfo.currentActivity.startActivity(intent);
									GlobalInfo.currentActivity.finish();
								}
			}
		}

	}
}
