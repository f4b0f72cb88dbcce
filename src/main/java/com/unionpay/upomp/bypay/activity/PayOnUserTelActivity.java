/*
 * Runs the pay screen for a logged-in user. It shows the account, the selected bound card and its
 * phone number, lets the user switch or add a card from a context menu, request a mobile
 * verification code, and submit the payment. Most state lives in static GlobalInfo fields shared
 * with other screens, so a card picked here changes GlobalInfo.pan and payTel, which both
 * background tasks read. Each task sends XML through a TaskExecutor and polls GlobalInfo.netResult
 * every 500 ms until a reply, a timeout or a stop flag. It then parses the reply with SaxParser
 * and routes on respCode on the UI thread.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.unionpay.upomp.bypay.util.UPOMP;
import com.unionpay.upomp.bypay.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds only view references and the current payment task; every result and selection is kept in
 * GlobalInfo, so a new instance rebuilds its display from those fields in initView.
 */
public class PayOnUserTelActivity extends Activity implements View.OnClickListener {
	private TextView tvName;
	private TextView tvWelcome;
	private TextView tvCard;
	private Button btnCard;
	private TextView tvTel;
	private EditText etMoblieValid;
	private Button btnMoblieValid;
	private Button btnUserManage;
	private Button btnReturn;
	private Button btnNext;
	private RelativeLayout rlHint;
	private RelativeLayout rlMobilevalidcode;
	private RelativeLayout rlDialog;
	/**
	 * Kept so that Return can clear this run's payThread flag; each Next press replaces it with a
	 * new task.
	 */
	private PayitByNormalAsync payTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResourceId(Utils.packageName, "layout",
				"upomp_bypay_onuser_tel"));
		// Set before any click can happen, because the handlers and tasks read resources and start
		// or finish screens through these shared fields rather than through this.
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		initView();
	}

	private void initView() {
		rlDialog = (RelativeLayout) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "main_dialog_onuser_tel"));
		rlDialog.addView(Utils.newDialog(this));
		rlHint = (RelativeLayout) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_hint_onuser_tel"));
		tvName = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_name_content_onuser_tel"));
		tvName.setText(GlobalInfo.loginName);
		tvWelcome = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_welcome_content_onuser_tel"));
		tvWelcome.setText(GlobalInfo.welcome);
		tvCard = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_card_content_onuser_tel"));
		// With no bound card, the card row and the phone row both show the same no-bind-card hint
		// text instead of card data.
		if (GlobalInfo.NoBindCard)
			tvCard.setText(this
					.getResources()
					.getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_no_bindcard_hint")));
		else
			tvCard.setText(GlobalInfo.onUserDefultCard);
		btnCard = (Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_change_card_onuser_tel"));
		btnCard.setOnClickListener(this);
		// The Change card button opens this menu itself through showContextMenu in onClick, so the
		// menu listener must be attached here.
		btnCard.setOnCreateContextMenuListener(cxtMenuListenerCardList);
		tvTel = (TextView) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_tel_content_onuser_tel"));
		if (GlobalInfo.NoBindCard)
			tvTel.setText(this
					.getResources()
					.getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_no_bindcard_hint")));
		else
			tvTel.setText(Utils.getNumMeans(GlobalInfo.payTel, 3, 3));
		btnUserManage = (Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_user_manage_onuser_tel"));
		btnUserManage.setOnClickListener(this);
		etMoblieValid = (EditText) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "et_mobilevalidcode_content_onuser_tel"));
		etMoblieValid.setFocusable(true);
		etMoblieValid.setFocusableInTouchMode(true);
		// Gaining focus highlights the code row; see focusListener.
		etMoblieValid.setOnFocusChangeListener(focusListener);
		btnMoblieValid = (Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_mobilevalidcode_content_onuser_tel"));
		btnMoblieValid.setOnClickListener(this);
		btnNext = (Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_next_onuser_tel"));
		btnNext.setOnClickListener(this);
		btnReturn = (Button) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_return_onuser_tel"));
		btnReturn.setOnClickListener(this);
		rlMobilevalidcode = (RelativeLayout) this.findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_mobilevalidcode_onuser_tel"));
		// Starts the roughly ten-second timer that hides the hint row.
		new hintThread().execute();
	}

	public void onClick(View v) {
		// A click that Utils.isFastDoubleClick reports as too close to the previous one is
		// dropped, so one tap cannot start two requests or two screens.
		if (Utils.isFastDoubleClick())
			return;
		if (v == btnUserManage) {
			Intent intent = new Intent(GlobalInfo.currentContext,
					OnUserUserManageActivity.class);
			GlobalInfo.currentActivity.startActivity(intent);
			// finish follows startActivity so this screen leaves the back stack; every navigation
			// in this file does the same.
			GlobalInfo.currentActivity.finish();
		} else if (v == btnCard) {
			btnCard.showContextMenu();
		} else if (v == btnMoblieValid) {// 点击后获取手机验证码
			// A non-empty panHead limits payment to cards whose number starts with it: for panHead
			// "12" and pan "1345…", substring(0, 2) gives "13", the compare fails, and the dialog
			// shows before anything is sent.
			if (!GlobalInfo.panHead.equals("")
					&& !GlobalInfo.panHead.equals(GlobalInfo.pan.substring(0,
							GlobalInfo.panHead.length()))) {
				Utils.setDialogFlag(0, "请用" + GlobalInfo.panHead
						+ "开头的银行卡进行支付!");
				Utils.dialogIn();
				return;
			}
			if (GlobalInfo.NoBindCard) {
				Utils.setDialogFlag(0,
						GlobalInfo.currentActivity
								.getResources()
								.getString(
										Utils.getResourceId(Utils.packageName,
												"string",
												"upomp_bypay_no_bindcard_hint")));
				Utils.dialogIn();
				return;
			}
			// validataButtonTag works as a send permit. It is cleared before the request, so
			// repeat taps fall to the toast branch that shows GlobalInfo.remainTime. It is
			// restored at once if Utils.telJudge rejects payTel, so the user can try again.
			if (GlobalInfo.validataButtonTag) {
				GlobalInfo.validataButtonTag = false;
				if (Utils.telJudge(GlobalInfo.payTel)) {
					// The button is labelled 60 and handed to GlobalInfo.validateButton after
					// Utils.newBtnNum; later updates work on that shared reference.
					btnMoblieValid.setText("60");
					Utils.newBtnNum();
					GlobalInfo.validateButton.setButton(btnMoblieValid);
					new moblieValid().execute();
				} else {
					GlobalInfo.validataButtonTag = true;
				}
				// The code field is cleared and focused whether or not a request was started.
				etMoblieValid.setText("");
				etMoblieValid.requestFocus();
			} else {
				Utils.toast(getResources()
						.getString(
								Utils.getResourceId(Utils.packageName,
										"string", "upomp_bypay_please"))
						+ GlobalInfo.remainTime
						+ getResources()
								.getString(
										Utils.getResourceId(Utils.packageName,
												"string",
												"upomp_bypay_sendMac")));
			}

		} else if (v == btnNext) {
			// Checks run in order: bound card, then the code format via Utils.mobileMacJudge, then
			// the prefix rule. A failure in any of them returns without starting a task.
			if (GlobalInfo.NoBindCard) {
				Utils.setDialogFlag(0,
						GlobalInfo.currentActivity
								.getResources()
								.getString(
										Utils.getResourceId(Utils.packageName,
												"string",
												"upomp_bypay_no_bindcard_hint")));
				Utils.dialogIn();
				return;
			}
			GlobalInfo.mobileMac = etMoblieValid.getText().toString();
			if (!Utils.mobileMacJudge(GlobalInfo.mobileMac)) {
				return;
			}
			if (!GlobalInfo.panHead.equals("")
					&& !GlobalInfo.panHead.equals(GlobalInfo.pan.substring(0,
							GlobalInfo.panHead.length()))) {
				Utils.setDialogFlag(0, "请用" + GlobalInfo.panHead
						+ "开头的银行卡进行支付!");
				Utils.dialogIn();
				return;
			}
			// A new AsyncTask is built on every press, because an AsyncTask instance can be
			// executed only once.
			payTask = new PayitByNormalAsync();
			payTask.execute();

		} else if (v == btnReturn) {
			// payTask is null until Next has started a payment.
			if (payTask != null)
				payTask.setThread(false);
			// Return goes back to PayMainActivity whether or not a payment is in flight.
			Intent intent = new Intent(GlobalInfo.currentContext,
					PayMainActivity.class);
			GlobalInfo.currentActivity.startActivity(intent);
			GlobalInfo.currentActivity.finish();
		}
	}

	/**
	 * Only the first Back press, with repeat count 0, reaches Utils.alertExit, so a held key does
	 * not stack prompts; false is returned for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Utils.alertExit();
		}
		return false;
	}

	/**
	 * 0 selects the highlighted input background; any other value selects the normal one.
	 */
	private void changeBackGround(int num) {
		if (num == 0)
			rlMobilevalidcode.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		else
			rlMobilevalidcode.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
	}

	/**
	 * Only gaining focus is acted on, for either the code field or the code button; both call
	 * changeBackGround with 0 on the same code row.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == etMoblieValid) {
				if (v.isFocused()) {
					changeBackGround(0);
					return;
				}
			} else if (v == btnMoblieValid) {
				if (v.isFocused()) {
					changeBackGround(0);
					return;
				}
			}
		}
	};

	/**
	 * Returns the last num characters: for "1234567890123456" and 4 this is "3456". src must be at
	 * least num characters long, or substring throws.
	 */
	private String getCardLastNumbers(String src, int num) {
		return src.substring(src.length() - num);
	}

	// 创建右键菜单
	View.OnCreateContextMenuListener cxtMenuListenerCardList = new View.OnCreateContextMenuListener() {
		// Item id 0 is Add card, and bound card i gets id and order i + 1, so the click listener
		// recovers the index as id - 1. Each label uses Utils.getNumMeans(pan, 6, 4) and gets the
		// default-card text when strsIsDefault is "1".
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(getResources().getString(
					Utils.getResourceId(Utils.packageName, "string",
							"upomp_bypay_pay_it_selectcard")));
			menu.add(Menu.NONE, 0, 0, getResources().getString(
					Utils.getResourceId(Utils.packageName, "string",
							"upomp_bypay_addcard"))).setOnMenuItemClickListener(
					mOnMenuItemClickListener);
			// The loop runs to inBindBankCardNum, so strsPanBank, strsPan and strsIsDefault must
			// each hold at least that many entries.
			for (int i = 0; i < GlobalInfo.inBindBankCardNum; i++) {
				menu.add(Menu.NONE, i + 1, i + 1,
						GlobalInfo.strsPanBank[i] + "  "
								+ Utils.getNumMeans(GlobalInfo.strsPan[i], 6, 4)
								+ "  "
								+ ((GlobalInfo.strsIsDefault[i].equals("1") ? getResources()
										.getString(Utils.getResourceId(
												Utils.packageName, "string",
												"upomp_bypay_pay_it_defultcard"))
										: ""))).setOnMenuItemClickListener(
						mOnMenuItemClickListener);
			}
		}
	};
	final MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			Intent intent = new Intent();
			// These flags are set before startActivity, so they are in place when the bind-card
			// screen starts.
			if (item.getItemId() == 0) {// 添加新卡
				GlobalInfo.bankcardBindingTransform = 1;
				GlobalInfo.addCardFromAuthTag = 1;
				GlobalInfo.AddCardFromAuth = true;
				intent.setClass(GlobalInfo.currentContext,
						OnUserBindCardPanActivity.class);

				GlobalInfo.currentActivity.startActivity(intent);
				GlobalInfo.currentActivity.finish();
			}

			if (item.getItemId() > 0) {// 卡列表

				// Id i + 1 maps back to index i of the strs arrays; the index is stored globally
				// so the dialog callbacks below read the same card.
				GlobalInfo.inBindBankCardTag = item.getItemId() - 1;
				new AlertDialog.Builder(GlobalInfo.currentActivity)
						.setTitle(
								getResources()
										.getString(
												Utils.getResourceId(
														Utils.packageName,
														"string",
														"upomp_bypay_pay_it_changecard")))
						.setMessage(
								getResources().getString(
										Utils.getResourceId(Utils.packageName,
												"string",
												"upomp_bypay_pay_it_yesornopay"))
										+ GlobalInfo.strsPanBank[GlobalInfo.inBindBankCardTag]
										+ " "
										+ Utils.getNumMeans(
												GlobalInfo.strsPan[GlobalInfo.inBindBankCardTag],
												6, 4) + "]")
						.setPositiveButton(
								getResources().getString(
										Utils.getResourceId(Utils.packageName,
												"string", "upomp_bypay_affirm")),
								new DialogInterface.OnClickListener() {
									// Type code "00" shows the debit label, "01" the credit label,
									// and anything else the unknown label; the card row becomes
									// bank-type-last four digits.
									public void onClick(DialogInterface dialog,
											int which) {
										String cardtype = "";
										if (GlobalInfo.strsPanType[GlobalInfo.inBindBankCardTag]
												.equals("00")) {
											cardtype = getResources().getString(
													Utils.getResourceId(
															Utils.packageName,
															"string",
															"upomp_bypay_debitcard"));
										} else if (GlobalInfo.strsPanType[GlobalInfo.inBindBankCardTag]
												.equals("01")) {
											cardtype = getResources().getString(
													Utils.getResourceId(
															Utils.packageName,
															"string",
															"upomp_bypay_creditcard"));
										} else {
											cardtype = getResources().getString(
													Utils.getResourceId(
															Utils.packageName,
															"string",
															"upomp_bypay_cardunknown"));
										}
										tvCard.setText(GlobalInfo.strsPanBank[GlobalInfo.inBindBankCardTag]
												+ "-"
												+ cardtype
												+ "-"
												+ getCardLastNumbers(
														GlobalInfo.strsPan[GlobalInfo.inBindBankCardTag],
														4));
										tvTel.setText(Utils
												.getNumMeans(
														GlobalInfo.strsMobileNumber[GlobalInfo.inBindBankCardTag],
														3, 3));
										// 保存修改之后的pan
										GlobalInfo.pan = GlobalInfo.strsPan[GlobalInfo.inBindBankCardTag];
										// payTel and mobileNumber_Pay both take the chosen card's
										// phone, so the next code request and the next payment use
										// the new card and its number.
										GlobalInfo.payTel = GlobalInfo.mobileNumber_Pay = GlobalInfo.strsMobileNumber[GlobalInfo.inBindBankCardTag];
									}
								})
						.setNegativeButton(
								getResources().getString(
										Utils.getResourceId(Utils.packageName,
												"string", "upomp_bypay_cancel")),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
			// Returning false leaves the menu's default handling to run after this listener.
			return false;
		}
	};

	/**
	 * Requests a mobile verification code for GlobalInfo.payTel in the background and handles the
	 * reply on the UI thread; it changes no views in this screen.
	 */
	class moblieValid extends AsyncTask<Integer, Integer, SaxData.MobileValidData> {
		@Override
		protected SaxData.MobileValidData doInBackground(Integer... arg0) {
			// The state is 1 for the code request. The payment task sends 2.
			String xmlCode = Utils.toGetMobileMacXML(GlobalInfo.payTel, "1", "4");
			try {
				// If encoding throws, xmlCode keeps the plain XML and is sent that way.
				xmlCode = Utils.encode(xmlCode);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The task is published in GlobalInfo.currentHttpTask; the loop below treats that
			// field turning null as a signal to stop.
			HttpTask httpTask = Utils.getHttpTask(GlobalInfo.RESQUEST_URL, xmlCode);
			GlobalInfo.currentHttpTask = httpTask;
			GlobalInfo.taskExecutor = new TaskExecutor(GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);
			int count = 0;
			// With tryTimes = 20, the test count <= tryTimes passes for counts 0 to 20. The wait
			// therefore gives up after 21 sleeps, about 10.5 s, clears currentHttpTask and returns
			// null.
			while (GlobalInfo.netResult == null && GlobalInfo.threadTag) {
				if (GlobalInfo.currentHttpTask != null && count <= GlobalInfo.tryTimes) {
					count++;
				} else {
					GlobalInfo.currentHttpTask = null;
					// 最后一次请求时间
					SimpleDateFormat formatter = new SimpleDateFormat("mmssSSS");
					// The pattern mmssSSS keeps minutes, seconds and milliseconds, so 12:34:56.789
					// formats as "3456789".
					GlobalInfo.netTimestamp = formatter.format(new Date());
					return null;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A cleared threadTag means the wait was abandoned; returning null here, and checking
			// the flag again in onPostExecute, keeps a late reply from being shown.
			if (!GlobalInfo.threadTag) {
				return null;
			}

			// If Utils.decode rejects the reply, netResult is discarded and null is returned,
			// which leads to the link-error dialog.
			if (null != GlobalInfo.netResult && !Utils.decode(GlobalInfo.netResult)) {
				GlobalInfo.netResult = null;
				return null;
			}

			// parserTag is a static field that the payment task also sets, so it is set right
			// before each parse.
			SaxParser.parserTag = "mobilevalid_tag";
			SaxHandler saxHandle = (SaxHandler) SaxParser
					.parserByString(GlobalInfo.netResult,
							new SaxHandler());
			SaxData.MobileValidData mobilevalidate = saxHandle.getMobileValidData();
			// netResult must be reset after use, because the next polling loop waits only while it
			// is null; a stale reply would end that loop at once.
			GlobalInfo.netResult = null;
			return mobilevalidate;
		}

		@Override
		protected void onPostExecute(SaxData.MobileValidData mobilevalidate) {
			// Nothing is shown if GlobalInfo.over is set, threadTag was cleared, or no activity is
			// current.
			if (!GlobalInfo.over && GlobalInfo.threadTag
					&& GlobalInfo.currentActivity != null) {
				if (mobilevalidate == null) {
					Utils.setDialogFlag(
							0,
							GlobalInfo.currentActivity.getResources().getString(
									Utils.getResourceId(Utils.packageName,
											"string", "upomp_bypay_linkerror")));
					Utils.dialogIn();
					return;
				}
				// 0000 stores the returned secure info in userSafety, 3022 opens
				// Utils.sessionDialog, and any other code is shown as a toast of description
				// followed by code.
				if (mobilevalidate.getRespCode().equals("0000")) {
					GlobalInfo.userSafety = mobilevalidate.getSecureInfo();
				} else if (mobilevalidate.getRespCode().equals("3022")) {
					Utils.sessionDialog(GlobalInfo.currentActivity.getResources()
							.getString(
									Utils.getResourceId(Utils.packageName,
											"string", "upomp_bypay_error")),
							GlobalInfo.currentActivity.getResources().getString(
									Utils.getResourceId(Utils.packageName,
											"string", "upomp_bypay_sessionhint")));
				} else {
					Utils.toast(mobilevalidate.getRespDesc()
							+ mobilevalidate.getRespCode());
				}
			}
		}
	}

	/**
	 * Submits the payment with the entered code and the current card, then opens the result or
	 * failure screen; payThread lets Return stop the wait for this run only.
	 */
	class PayitByNormalAsync extends AsyncTask<Integer, Integer, SaxData.PayByNormalData> {
		private boolean payThread = true;

		private void setThread(boolean flag) {
			payThread = flag;
		}

		@Override
		protected SaxData.PayByNormalData doInBackground(Integer... params) {

			// The code is read again from the field, so the text present when the task runs is
			// what gets sent.
			GlobalInfo.mobileMac = etMoblieValid.getText().toString();
			// The login password passes through Utils.RsaPswEncode before it goes into the XML.
			String loginpwd = Utils.RsaPswEncode(GlobalInfo.loginPsw);
			String xmlCode = Utils.toPayByNormalXML("2", GlobalInfo.payTel,
					GlobalInfo.mobileMac, GlobalInfo.validateCode,
					GlobalInfo.pan, GlobalInfo.pin, GlobalInfo.panDate,
					GlobalInfo.cvn2, GlobalInfo.merchantName,
					GlobalInfo.merchantId, GlobalInfo.merchantOrderId,
					GlobalInfo.merchantOrderTime, GlobalInfo.merchantOrderAmt,
					GlobalInfo.merchantOrderDesc, GlobalInfo.transTimeout,
					GlobalInfo.sign, GlobalInfo.msgExt, GlobalInfo.misc,
					GlobalInfo.loginName, loginpwd);

			try {

				// Utils.encode runs inside the try here, so an encoding failure ends the task with
				// null and shows the link-error dialog.
				HttpTask httpTask = Utils.getHttpTask(GlobalInfo.RESQUEST_URL, Utils.encode(xmlCode));
				GlobalInfo.currentHttpTask = httpTask;
				GlobalInfo.taskExecutor = new TaskExecutor(
						GlobalInfo.currentContext);
				GlobalInfo.taskExecutor.execute(httpTask);
				int count = 0;
				// Polls the same way as the code request, with payThread as a third stop
				// condition.
				while (GlobalInfo.netResult == null && GlobalInfo.threadTag
						&& payThread) {
					if (GlobalInfo.currentHttpTask != null && count <= GlobalInfo.tryTimes) {
						count++;
					} else {
						GlobalInfo.currentHttpTask = null;
						// 最后一次请求时间
						SimpleDateFormat formatter = new SimpleDateFormat(
								"mmssSSS");
						GlobalInfo.netTimestamp = formatter.format(new Date());
						return null;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			// If either payThread or threadTag is false, any reply that arrived is dropped.
			if (!payThread) {
				return null;
			}
			if (!GlobalInfo.threadTag) {
				return null;
			}

			if (null != GlobalInfo.netResult && !Utils.decode(GlobalInfo.netResult)) {
				GlobalInfo.netResult = null;
				return null;
			}

			SaxParser.parserTag = "paybynormaldata_tag";
			SaxHandler saxHandle = (SaxHandler) SaxParser
					.parserByString(GlobalInfo.netResult,
							new SaxHandler());
			SaxData.PayByNormalData paybynormalData = saxHandle.getPayByNormalData();
			GlobalInfo.netResult = null;
			
			return paybynormalData;
		}

		@Override
		protected void onPostExecute(SaxData.PayByNormalData paybynormalData) {
			super.onPostExecute(paybynormalData);
			if (!GlobalInfo.over) {
				// The loading dialog from onPreExecute is dismissed before the stop and state
				// checks, so it closes even when the result is then ignored.
				Utils.dialogOut();
				if (!payThread) {
					return;
				}
				if (!GlobalInfo.threadTag) {
					return;
				}
				if (GlobalInfo.currentActivity == null) {
					return;
				}
				if (paybynormalData == null) {
					Utils.setDialogFlag(
							0,
							GlobalInfo.currentActivity.getResources().getString(
									Utils.getResourceId(Utils.packageName,
											"string", "upomp_bypay_linkerror")));
					Utils.dialogIn();
					return;
				}

				// Utils.setHttpResult receives a pipe-joined line of order fields, response
				// fields, card, login name and terminal data before respCode is examined, so
				// success and failure are both recorded.
				Utils.setHttpResult(0, GlobalInfo.merchantId + "|"
						+ GlobalInfo.merchantOrderId + "|"
						+ GlobalInfo.merchantOrderTime + "|"
						+ GlobalInfo.merchantOrderAmt + "|"
						+ GlobalInfo.merchantOrderDesc + "|"
						+ GlobalInfo.isPreAuth + "|"
						+ paybynormalData.getPayType() + "|"
						+ paybynormalData.getRespCode() + "|"
						+ paybynormalData.getCupsQid() + "|"
						+ paybynormalData.getCupsTraceNum() + "|"
						+ paybynormalData.getCupsTraceTime() + "|"
						+ GlobalInfo.pan + "|" + GlobalInfo.loginName + "|"
						+ GlobalInfo.loginName + "|" + GlobalInfo.terminalModel
						+ "|" + GlobalInfo.terminalOs + "|"
						+ GlobalInfo.terminalPhysicalNo + "|"
						+ GlobalInfo.pluginSerialNo + "|"
						+ GlobalInfo.version);
				// 0000 builds a success reply XML with the server's description, sets
				// UPOMP.payResult and GlobalInfo.PayResult, and opens PayResultActivity.
				if (paybynormalData.getRespCode().equals("0000")) {

					GlobalInfo.cupsTraceNum = paybynormalData.getCupsTraceNum();
					GlobalInfo.cupsQid = paybynormalData.getCupsQid();

					UPOMP.payResult = true;
					GlobalInfo.payResultXML = "";
					GlobalInfo.payResultXML += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
					GlobalInfo.payResultXML += "<upomp application=\"LanchPay.Rsp\" pluginVersion=\""
							+ GlobalInfo.pluginVersion + "\">";
					GlobalInfo.payResultXML += "<merchantId>"
							+ GlobalInfo.merchantId + "</merchantId>";
					GlobalInfo.payResultXML += "<merchantOrderId>"
							+ GlobalInfo.merchantOrderId
							+ "</merchantOrderId>";
					GlobalInfo.payResultXML += "<merchantOrderTime>"
							+ GlobalInfo.merchantOrderTime
							+ "</merchantOrderTime>";
					GlobalInfo.payResultXML += "<respCode>0000</respCode>";
					GlobalInfo.payResultXML += "<respDesc>"
							+ paybynormalData.getRespDesc() + "</respDesc>";
					GlobalInfo.payResultXML += "</upomp>";

					GlobalInfo.PayResult = true;
					Intent intent = new Intent();
					intent.setClass(GlobalInfo.currentContext,
							PayResultActivity.class);
					GlobalInfo.currentActivity.startActivity(intent);
					GlobalInfo.currentActivity.finish();
				} else {
					// 5309 and 3022 keep the user on this screen: 5309 shows description|code in
					// the dialog, and 3022 shows the session dialog. Every other code counts as a
					// failure.
					if (paybynormalData.getRespCode().equals("5309")) {
						Utils.setDialogFlag(0,paybynormalData.getRespDesc()+"|"+paybynormalData.getRespCode());
						Utils.dialogIn();

					} else if (paybynormalData.getRespCode().equals("3022")) {
						Utils.sessionDialog(
								GlobalInfo.currentActivity.getResources()
										.getString(
												Utils.getResourceId(
														Utils.packageName,
														"string",
														"upomp_bypay_error")),
								GlobalInfo.currentActivity.getResources()
								.getString(
										Utils.getResourceId(
												Utils.packageName,
												"string",
												"upomp_bypay_sessionhint")));
					} else {
						// The failure reply always carries respCode 0002 and the local payfail
						// text. The server's description and code go into PayResultStr before
						// PayResultLoseActivity opens.
						GlobalInfo.payResultXML = "";
						GlobalInfo.payResultXML += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
						GlobalInfo.payResultXML += "<upomp application=\"LanchPay.Rsp\" pluginVersion=\""
								+ GlobalInfo.pluginVersion + "\">";
						GlobalInfo.payResultXML += "<merchantId>"
								+ GlobalInfo.merchantId + "</merchantId>";
						GlobalInfo.payResultXML += "<merchantOrderId>"
								+ GlobalInfo.merchantOrderId
								+ "</merchantOrderId>";
						GlobalInfo.payResultXML += "<merchantOrderTime>"
								+ GlobalInfo.merchantOrderTime
								+ "</merchantOrderTime>";
						GlobalInfo.payResultXML += "<respCode>0002</respCode>";
						GlobalInfo.payResultXML += "<respDesc>"
								+ PayOnUserTelActivity.this
										.getResources()
										.getString(
												Utils.getResourceId(
														Utils.packageName,
														"string",
														"upomp_bypay_payfail"))
								+ "</respDesc>";
						GlobalInfo.payResultXML += "</upomp>";

						GlobalInfo.PayResult = false;

						GlobalInfo.PayResultStr = paybynormalData.getRespDesc()
								+ "|" + paybynormalData.getRespCode();
						Intent intent = new Intent();
						intent.setClass(GlobalInfo.currentContext,
								PayResultLoseActivity.class);
						GlobalInfo.currentActivity.startActivity(intent);
						GlobalInfo.currentActivity.finish();
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Flag 2 with the loading text brings up the progress dialog, which dialogOut in
			// onPostExecute dismisses.
			Utils.setDialogFlag(2,
					GlobalInfo.currentActivity.getResources().getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}

	}

	/**
	 * Waits about ten seconds in the background, as ten one-second sleeps, then hides the hint row
	 * unless GlobalInfo.over is set; the returned string is not read.
	 */
	class hintThread extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... arg0) {
			for (int i = 0; i < 10; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String str) {
			if (!GlobalInfo.over) {
				rlHint.setVisibility(View.GONE);
			}
		}
	}
}
