/*
 * Runs the credit-card step of a payment: the user enters an SMS code, picks the expiry month and
 * year from context menus, enters CVN2 through the Utils password keyboard and, after a failed
 * attempt, an image code. Pressing Next checks these inputs and starts PayTask. PayTask builds an
 * XML request, hands it to a TaskExecutor and polls the shared GlobalInfo.netResult until a reply
 * arrives, then parses the reply with SaxHandler and opens the success or failure screen. Almost
 * all state, including inputs, the network reply and flags such as payCreditError, lives in static
 * GlobalInfo fields that are shared with Utils and the other screens. The month and year menus
 * must set MMType and YYDataStr before panDate can be built.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.unionpay.upomp.bypay.util.UPOMP;
import com.unionpay.upomp.bypay.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PayUserCreditActivity extends Activity implements
		View.OnClickListener {
	private TextView tvCardInfo;
	private TextView tvTel;
	private TextView tvSafety;
	private Button btnMobilevalidcode;// 获取手机验证码按钮
	private Button btnMM;// 月按钮
	private Button btnYY;// 年按钮
	private Button btnNext;// 下一步按钮
	private EditText etMobilevalidcode;// 手机动态验证码
	private Button btnCvn2;// cvn2按钮
	private Button btnReturn;// 返回按钮
	private ImageButton ibCvn2;
	private ImageButton ibCvn21;
	private RelativeLayout rlMobilevalidcode;
	private RelativeLayout rlValidity;
	private RelativeLayout rlCVN2;
	private RelativeLayout rlWebvalidcode;
	private RelativeLayout rlDialog;
	private PayTask payTask;
	private static ProgressBar pUserWebValidCodeContentCredit;
	private static ImageView ivUserWebValidCodeContentCredit;
	private EditText etUserWebValidCodeContentCredit;
	/**
	 * True while the CVN2 sample image overlay is shown, so that Return or Back hides the overlay
	 * first instead of leaving the screen.
	 */
	private boolean imageTag = false;

	@Override
	public void onClick(View v) {
		// Every branch is skipped when Utils reports a fast repeat click, so a double tap cannot
		// send two requests.
		if (!Utils.isFastDoubleClick()) {
			if (v == btnMM) {
				changeBackGround(0);
				v.showContextMenu();
			} else if (v == btnYY) {
				changeBackGround(0);
				v.showContextMenu();
			} else if (v == btnCvn2) {
				Utils.PswKeyBoard(
						GlobalInfo.currentContext,
						GlobalInfo.currentActivity.findViewById(Utils.getResourceId(
								Utils.packageName, "id",
								"btn_cvn2_content_credit")), Utils.getResourceId(
								Utils.packageName, "id",
								"btn_cvn2_content_credit"), GlobalInfo.cvn2Length,
						true, null, null, getResources().getString(Utils.getResourceId(
								Utils.packageName, "string",
								"upomp_bypay_utils_cvn2_hint")));
			} else if (v == btnNext) {
				GlobalInfo.mobileMac = etMobilevalidcode.getText().toString();
				// If any of the Judge checks fails, the click ends with no request sent.
				if (!Utils.mobileMacJudge(GlobalInfo.mobileMac)) {
					return;
				} else {
					String mm = btnMM.getText().toString();
					String yy = btnYY.getText().toString();
					// The month and year item listeners set the button text to "**", so this check
					// passes only after both menus have set their text.
					if (mm == null || mm.equals("") || yy == null
							|| yy.equals("")) {
						Utils.setDialogFlag(
								0,
								GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
										Utils.packageName, "string","upomp_bypay_selectdate")));
						Utils.dialogIn();
					} else {
						// The expiry is the chosen month entry followed by the last two digits of
						// the year; for example, an entry "07" with YYDataStr "2033" gives "0733".
						// PayTask rebuilds the same value before sending.
						GlobalInfo.panDate = GlobalInfo.MMData[GlobalInfo.MMType]
								+ GlobalInfo.YYDataStr.substring(2);
						GlobalInfo.cvn2 = btnCvn2.getText().toString();
						if (!Utils.cvn2Judge(GlobalInfo.cvn2)) {
							return;
						} else {
							// The image-code field is required only after a failure has set
							// payCreditError. Without that flag, validateCode is left untouched
							// here and PayTask blanks it.
							if (GlobalInfo.payCreditError) {
								String webValidCode = etUserWebValidCodeContentCredit
										.getText().toString();
								if (!Utils.webValidateCodeJudge(webValidCode)) {
									return;
								}
								GlobalInfo.validateCode = etUserWebValidCodeContentCredit
										.getText().toString();
							}
							payTask = new PayTask();
							payTask.execute();
						}
					}
				}
			} else if (v == btnReturn) {
				// The first Return only closes the CVN2 overlay. A later Return leaves this screen
				// for PayMainActivity.
				if (imageTag) {
					imageTag = false;
					Utils.imageCvn2Gone();
				} else {
					if (payTask != null) {
						// Clearing payThread makes PayTask's wait loop stop and makes its
						// onPostExecute ignore any late reply once the screen is gone.
						payTask.setThread(false);
					}
					Intent intent = new Intent(GlobalInfo.currentContext,
							PayMainActivity.class);
					GlobalInfo.currentActivity.startActivity(intent);
					GlobalInfo.currentActivity.finish();
				}
			} else if (v == ivUserWebValidCodeContentCredit) {
				// The progress bar takes the image's place while Utils.getImageValidateCode loads
				// a new image code into the view.
				ivUserWebValidCodeContentCredit.setVisibility(View.GONE);
				pUserWebValidCodeContentCredit.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(ivUserWebValidCodeContentCredit,
						pUserWebValidCodeContentCredit);
			} else if (v == btnMobilevalidcode) {
				// validataButtonTag blocks a resend until it is set true again. It is cleared
				// before the phone check and set back when the number fails it.
				if (GlobalInfo.validataButtonTag) {
					GlobalInfo.validataButtonTag = false;
					if (Utils.telJudge(GlobalInfo.payTel)) {
						// The button starts at "60" and is bound to GlobalInfo.validateButton
						// before the request is sent. The tag stays false until something outside
						// this method sets it true, so further taps land in the else branch.
						btnMobilevalidcode.setText("60");
						Utils.newBtnNum();
						GlobalInfo.validateButton.setButton(btnMobilevalidcode);
						new getUserMoblieValidCode().execute();
					} else {
						GlobalInfo.validataButtonTag = true;
					}
					// The SMS code field is cleared and focused on every accepted tap, even when
					// the phone check fails.
					etMobilevalidcode.setText("");
					etMobilevalidcode.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etMobilevalidcode,
							InputMethodManager.SHOW_FORCED);
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etMobilevalidcode,
							InputMethodManager.SHOW_FORCED);
					// While a resend is blocked, a toast is built from two string resources with
					// GlobalInfo.remainTime between them.
					Utils.toast(getResources().getString(Utils.getResourceId(
							Utils.packageName, "string",
							"upomp_bypay_please"))
							+ GlobalInfo.remainTime
							+ getResources().getString(Utils.getResourceId(
									Utils.packageName, "string",
									"upomp_bypay_sendMac")));
				}
			} else if (v == ibCvn2) {
				imageTag = true;
				// Each tap adds a newly built overlay view to rlDialog and marks it shown through
				// imageTag.
				rlDialog.addView(Utils.newImageCvn2(this));
				Utils.imageCvn2Visible();
			} else if (v == ibCvn21) {
				imageTag = true;
				rlDialog.addView(Utils.newImageCvn2(this));
				Utils.imageCvn2Visible();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResourceId(Utils.packageName, "layout",
				"upomp_bypay_user_credit"));
		// These must be set before initView, because Utils dialogs and the CVN2 keyboard call
		// reach this screen through GlobalInfo.currentActivity.
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		initView();
	}

	/** 初始化界面 */
	private void initView() {
		rlDialog = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "main_dialog_credit"));
		// The view from Utils.newDialog is placed in main_dialog_credit. The CVN2 overlays are
		// later added to the same container.
		rlDialog.addView(Utils.newDialog(this));
		btnReturn = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_return_credit"));
		btnReturn.setOnClickListener(this);
		ibCvn2 = (ImageButton) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "ib_image_cvn2"));
		ibCvn2.setOnClickListener(this);
		ibCvn2.setFocusable(true);
		ibCvn2.setFocusableInTouchMode(true);
		ibCvn2.setOnFocusChangeListener(focusListener);
		ibCvn21 = (ImageButton) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "ib_image_cvn21"));
		ibCvn21.setOnClickListener(this);
		ibCvn21.setFocusable(true);
		ibCvn21.setFocusableInTouchMode(true);
		ibCvn21.setOnFocusChangeListener(focusListener);
		tvCardInfo = (TextView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_card_info_content_credit"));
		// Shows bank, card type and the last four characters of pan, so pan must hold at least
		// four characters here.
		tvCardInfo.setText(GlobalInfo.panBank + "-" + GlobalInfo.panType + "-"
				+ GlobalInfo.pan.substring(GlobalInfo.pan.length() - 4));
		tvTel = (TextView) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "tv_telnum_content_credit"));
		tvTel.setText(Utils.getNumMeans(GlobalInfo.payTel, 3, 3));
		tvSafety = (TextView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_safety_content_credit"));
		tvSafety.setText(GlobalInfo.userSafety);
		rlMobilevalidcode = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_mobilevalidcode_credit"));
		etMobilevalidcode = (EditText) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "et_mobilevalidcode_content_credit"));
		// editText可获得焦点
		etMobilevalidcode.setFocusable(true);
		etMobilevalidcode.setFocusableInTouchMode(true);
		etMobilevalidcode.setOnFocusChangeListener(focusListener);
		btnMobilevalidcode = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_mobilevalidcode_content_credit"));
		btnMobilevalidcode.setOnClickListener(this);
		// Binds the SMS button to GlobalInfo.validateButton at load. A send rebinds it to the same
		// button.
		GlobalInfo.validateButton.setButton(btnMobilevalidcode);
		btnMM = (Button) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "btn_mm_credit"));
		btnMM.setOnFocusChangeListener(focusListener);
		btnMM.setOnClickListener(this);
		// Both date buttons build their menus through these listeners each time showContextMenu is
		// called, from a click or from focus.
		btnMM.setOnCreateContextMenuListener(cxtMenuListenerMM);
		btnYY = (Button) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "btn_yy_credit"));
		btnYY.setOnFocusChangeListener(focusListener);
		btnYY.setOnClickListener(this);
		btnYY.setOnCreateContextMenuListener(cxtMenuListenerYY);
		btnCvn2 = (Button) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "btn_cvn2_content_credit"));
		btnCvn2.setOnClickListener(this);
		btnCvn2.setFocusable(true);
		btnCvn2.setFocusableInTouchMode(true);
		btnCvn2.setOnFocusChangeListener(focusListener);
		btnNext = (Button) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "btn_next_credit"));
		btnNext.setOnClickListener(this);
		// 图片和编辑框
		etUserWebValidCodeContentCredit = (EditText) findViewById(Utils.getResourceId(
						Utils.packageName, "id",
						"et_user_webvalidcode_content_credit"));
		etUserWebValidCodeContentCredit.setFocusable(true);
		etUserWebValidCodeContentCredit.setFocusableInTouchMode(true);
		etUserWebValidCodeContentCredit
				.setOnFocusChangeListener(focusListener);
		ivUserWebValidCodeContentCredit = (ImageView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "iv_user_webvalidcode_content_credit"));
		ivUserWebValidCodeContentCredit.setFocusable(true);
		ivUserWebValidCodeContentCredit.setFocusableInTouchMode(true);
		ivUserWebValidCodeContentCredit
				.setOnFocusChangeListener(focusListener);
		ivUserWebValidCodeContentCredit.setOnClickListener(this);
		pUserWebValidCodeContentCredit = (ProgressBar) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "p_user_webvalidcode_content_credit"));
		// An image code is fetched at load even when its row is hidden, so an image is already in
		// place if a failure reveals the row.
		ivUserWebValidCodeContentCredit.setVisibility(View.GONE);
		pUserWebValidCodeContentCredit.setVisibility(View.VISIBLE);
		Utils.getImageValidateCode(ivUserWebValidCodeContentCredit,
				pUserWebValidCodeContentCredit);
		rlValidity = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_validity_credit"));
		rlValidity.setFocusable(true);
        rlValidity.setFocusableInTouchMode(true);
        rlValidity.setOnFocusChangeListener(focusListener);
        
        rlCVN2 = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_cvn2_credit"));
        
        rlWebvalidcode = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_user_webvalidcode_credit"));
		// payCreditError persists in GlobalInfo, so a new instance of this screen shows the
		// image-code row if an earlier attempt failed.
		if (GlobalInfo.payCreditError) {
			rlWebvalidcode.setVisibility(View.VISIBLE);
		} else {
			rlWebvalidcode.setVisibility(View.GONE);
		}

	}

	/**
	 * 支付异步处理
	 * */
	class PayTask extends AsyncTask<Integer, Integer, SaxData.PayByNormalData> {
		/**
		 * Cleared only through setThread(false), from the Return click. Both doInBackground and
		 * onPostExecute check it.
		 */
		private boolean payThread = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			GlobalInfo.activityFlayName = "payit";
			// Dialog flag 2 with the loading text is shown before the background work starts.
			// onPostExecute removes it with dialogOut.
			Utils.setDialogFlag(2,
					GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
							Utils.packageName, "string", "upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}

		@Override
		protected SaxData.PayByNormalData doInBackground(Integer... arg0) {
			GlobalInfo.pin = "";
			// panDate is rebuilt from the GlobalInfo selections and checked with panDataJudge. A
			// failed check returns null, so it surfaces as the link-error dialog and also turns on
			// the image code.
			GlobalInfo.panDate = GlobalInfo.MMData[GlobalInfo.MMType]
					+ GlobalInfo.YYDataStr.substring(2);
			if (!Utils.panDataJudge(GlobalInfo.panDate)) {
				return null;
			}
			// Without the image-code row, a value left from an earlier attempt must not be sent,
			// so it is blanked.
			if (!GlobalInfo.payCreditError) {
				GlobalInfo.validateCode = "";
			}
			String xmlCode = Utils.toPayByNormalXML(
					"1", GlobalInfo.payTel, GlobalInfo.mobileMac,
					GlobalInfo.validateCode, GlobalInfo.pan, "",
					GlobalInfo.panDate, GlobalInfo.cvn2,
					GlobalInfo.merchantName, GlobalInfo.merchantId,
					GlobalInfo.merchantOrderId,
					GlobalInfo.merchantOrderTime,
					GlobalInfo.merchantOrderAmt,
					GlobalInfo.merchantOrderDesc,
					GlobalInfo.transTimeout, GlobalInfo.sign,
					GlobalInfo.msgExt, GlobalInfo.misc, "", "");
			try {
				// 网络访问
				HttpTask httpTask = Utils.getHttpTask(GlobalInfo.RESQUEST_URL,
						Utils.encode(xmlCode));
				// currentHttpTask is stored so the wait loop below can see it become null and stop
				// waiting early.
				GlobalInfo.currentHttpTask = httpTask;
				GlobalInfo.taskExecutor = new TaskExecutor(
						GlobalInfo.currentContext);
				GlobalInfo.taskExecutor.execute(httpTask);
				int i = 0;
				// Polls every 500 ms. The loop also ends when GlobalInfo.threadTag or payThread
				// turns false, which the checks after the loop catch.
				while (GlobalInfo.netResult == null && GlobalInfo.threadTag
						&& payThread == true) {
					// i > GlobalInfo.tryTimes means about 241 sleeps of 500 ms, roughly 120 seconds, before giving
					// up. currentHttpTask turning null ends the wait early.
					if (GlobalInfo.currentHttpTask == null || i > GlobalInfo.tryTimes) {
						GlobalInfo.currentHttpTask = null;
						SimpleDateFormat dateFormater = new SimpleDateFormat(
								"mmssSSS");
						// On timeout, the time is recorded as minutes, seconds and milliseconds;
						// for example, 10:05:09.042 gives "0509042".
						GlobalInfo.netTimestamp = dateFormater.format(new Date());
						return null;
					}
					i++;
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
			// The loop may have ended because of a cancel flag rather than a reply, so these
			// checks come before netResult is used.
			if (payThread == false) {
				return null;
			}
			if (GlobalInfo.threadTag == false) {
				return null;
			}
			if (GlobalInfo.netResult != null) {
				// If Utils.decode returns false, the reply is dropped and cleared. Parsing below
				// reads GlobalInfo.netResult again.
				if (!Utils.decode(GlobalInfo.netResult)) {
					GlobalInfo.netResult = null;
					return null;
				}
			}
			// parserTag is a static setting on the shared SaxParser and must be set before each
			// parse. The SMS-code task sets a different tag.
			SaxParser.parserTag = "paybynormaldata_tag";
			SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(
					GlobalInfo.netResult, new SaxHandler());
			SaxData.PayByNormalData paybynormaldata = saxHandle.getPayByNormalData();
			// The reply is cleared so the next request's wait loop does not see this stale reply.
			GlobalInfo.netResult = null;
			return paybynormaldata;
		}

		private void setThread(boolean tag) {
			payThread = tag;
		}

		@Override
		protected void onPostExecute(SaxData.PayByNormalData paybynormaldata) {
			super.onPostExecute(paybynormaldata);
			// When GlobalInfo.over is set, nothing is done, and the loading dialog is not closed
			// either.
			if (GlobalInfo.over == true) {
				return;
			}
			// The loading dialog is closed before the cancel checks, so a canceled task still
			// removes it.
			Utils.dialogOut();
			if (payThread == false) {
				return;
			}
			if (GlobalInfo.threadTag == false) {
				return;
			}
			if (GlobalInfo.currentActivity == null) {
				return;
			}
			// Null covers timeouts, exceptions, decode failure and a rejected expiry. Each of
			// these sets payCreditError, shows the image-code row and loads a fresh image, so the
			// next Next requires that code.
			if (paybynormaldata == null) {
				GlobalInfo.payCreditError = true;
				rlWebvalidcode.setVisibility(View.VISIBLE);
				Utils.setDialogFlag(
						0,
						GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
								Utils.packageName, "string", "upomp_bypay_linkerror")));
				Utils.dialogIn();
				ivUserWebValidCodeContentCredit.setVisibility(View.GONE);
				pUserWebValidCodeContentCredit.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(ivUserWebValidCodeContentCredit,
						pUserWebValidCodeContentCredit);
				return;
			}
			// Each parsed reply, whatever its code, is first passed to setHttpResult as 19
			// pipe-joined fields (loginName appears twice), before the branches below.
			Utils.setHttpResult(
					0,
					GlobalInfo.merchantId + "|" + GlobalInfo.merchantOrderId
							+ "|" + GlobalInfo.merchantOrderTime + "|"
							+ GlobalInfo.merchantOrderAmt + "|"
							+ GlobalInfo.merchantOrderDesc + "|"
							+ GlobalInfo.isPreAuth + "|"
							+ paybynormaldata.getPayType() + "|"
							+ paybynormaldata.getRespCode() + "|"
							+ paybynormaldata.getCupsQid() + "|"
							+ paybynormaldata.getCupsTraceNum() + "|"
							+ paybynormaldata.getCupsTraceTime() + "|"
							+ GlobalInfo.pan + "|" + GlobalInfo.loginName + "|"
							+ GlobalInfo.loginName + "|"
							+ GlobalInfo.terminalModel + "|"
							+ GlobalInfo.terminalOs + "|"
							+ GlobalInfo.terminalPhysicalNo + "|"
							+ GlobalInfo.pluginSerialNo + "|"
							+ GlobalInfo.version);
			// "0000" is success: payCreditError is cleared, the trace fields are kept, a success
			// XML with respCode 0000 is built and PayResultActivity replaces this screen.
			if (paybynormaldata.getRespCode().equals("0000")) {
				GlobalInfo.payCreditError = false;
				GlobalInfo.cupsTraceNum = paybynormaldata.getCupsTraceNum();
				GlobalInfo.cupsQid = paybynormaldata.getCupsQid();

				UPOMP.payResult = true;
				GlobalInfo.payResultXML = "";
				GlobalInfo.payResultXML += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
				GlobalInfo.payResultXML += ("<upomp "
						+ "application=\"LanchPay.Rsp\" " + "pluginVersion=\""
						+ GlobalInfo.pluginVersion + "\">");
				GlobalInfo.payResultXML += ("<merchantId>"
						+ GlobalInfo.merchantId + "</merchantId>");
				GlobalInfo.payResultXML += ("<merchantOrderId>"
						+ GlobalInfo.merchantOrderId + "</merchantOrderId>");
				GlobalInfo.payResultXML += ("<merchantOrderTime>"
						+ GlobalInfo.merchantOrderTime + "</merchantOrderTime>");
				GlobalInfo.payResultXML += ("<respCode>0000</respCode>");
				GlobalInfo.payResultXML += "<respDesc>"
						+ getResources().getString(Utils.getResourceId(
								Utils.packageName, "string",
								"upomp_bypay_pay_result_paysucceed"))
						+ "</respDesc>";
				GlobalInfo.payResultXML += "</upomp>";
				GlobalInfo.PayResult = true;
				Intent intent = new Intent();
				intent.setClass(GlobalInfo.currentContext,
						PayResultActivity.class);

				GlobalInfo.currentActivity.startActivity(intent);

				GlobalInfo.currentActivity.finish();

			} else if (paybynormaldata.getRespCode().equals("5309")
					&& GlobalInfo.transType.equals("2")) {
				GlobalInfo.payCreditError = true;
				rlWebvalidcode.setVisibility(View.VISIBLE);
				Utils.setDialogFlag(0, paybynormaldata.getRespDesc() + "|"
						+ paybynormaldata.getRespCode());
				Utils.dialogIn();
				ivUserWebValidCodeContentCredit.setVisibility(View.GONE);
				pUserWebValidCodeContentCredit.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(ivUserWebValidCodeContentCredit,
						pUserWebValidCodeContentCredit);
			} else if (paybynormaldata.getRespCode().equals("3022")) { // 会话过期
				// Session expiry ("3022") shows the session dialog and leaves this screen open.
				Utils.sessionDialog(
						GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
								Utils.packageName, "string", "upomp_bypay_error")),
						GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
								Utils.packageName, "string",
								"upomp_bypay_sessionhint")));
			} else {
				// Any other code builds a failure XML that always carries respCode 0002. The
				// server's own description and code go to PayResultStr, and PayResultLoseActivity
				// replaces this screen.
				GlobalInfo.payResultXML = "";
				GlobalInfo.payResultXML += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
				GlobalInfo.payResultXML += ("<upomp "
						+ "application=\"LanchPay.Rsp\" " + "pluginVersion=\""
						+ GlobalInfo.pluginVersion + "\">");
				GlobalInfo.payResultXML += ("<merchantId>"
						+ GlobalInfo.merchantId + "</merchantId>");
				GlobalInfo.payResultXML += ("<merchantOrderId>"
						+ GlobalInfo.merchantOrderId + "</merchantOrderId>");
				GlobalInfo.payResultXML += ("<merchantOrderTime>"
						+ GlobalInfo.merchantOrderTime + "</merchantOrderTime>");
				GlobalInfo.payResultXML += ("<respCode>0002</respCode>");
				GlobalInfo.payResultXML += "<respDesc>"
						+ getResources().getString(Utils.getResourceId(
								Utils.packageName, "string",
								"upomp_bypay_payfail")) + "</respDesc>";
				GlobalInfo.payResultXML += "</upomp>";
				GlobalInfo.PayResult = false;
				GlobalInfo.PayResultStr = paybynormaldata.getRespDesc() + "|"
						+ paybynormaldata.getRespCode();
				// payCreditError is set here too, so the image code is required if this card
				// screen is opened again.
				GlobalInfo.payCreditError = true;
				rlWebvalidcode.setVisibility(View.VISIBLE);
				Intent intent = new Intent();
				intent.setClass(GlobalInfo.currentContext,
						PayResultLoseActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
				GlobalInfo.currentActivity.finish();
			}
		}
	}

	/**
	 * 获取手机验证码请求
	 * 
	 */
	class getUserMoblieValidCode extends
			AsyncTask<Integer, Integer, SaxData.MobileValidData> {
		@Override
		protected SaxData.MobileValidData doInBackground(Integer... arg0) {
			// 数据处理 , 网络访问等待
			String xmlCode = Utils.toGetMobileMacXML(GlobalInfo.payTel, "1","3");
			try {
				// If encoding throws, the unencoded XML is still sent.
				xmlCode = Utils.encode(xmlCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpTask httpTask = Utils.getHttpTask(GlobalInfo.RESQUEST_URL,
					xmlCode);
			GlobalInfo.currentHttpTask = httpTask;
			GlobalInfo.taskExecutor = new TaskExecutor(
					GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);
			int i = 0;
			while (GlobalInfo.netResult == null) {
				if (GlobalInfo.currentHttpTask == null || i > GlobalInfo.tryTimes) {
					GlobalInfo.currentHttpTask = null;
					SimpleDateFormat dateFormater = new SimpleDateFormat(
							"mmssSSS");
					GlobalInfo.netTimestamp = dateFormater.format(new Date());
					return null;
				}
				i++;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
			if (GlobalInfo.netResult != null) {
				if (!Utils.decode(GlobalInfo.netResult)) {
					GlobalInfo.netResult = null;
					return null;
				}
			}
			// Sets the SMS-code tag so that getMobileValidData reads this parse.
			SaxParser.parserTag = "mobilevalid_tag";
			SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(
					GlobalInfo.netResult, new SaxHandler());
			SaxData.MobileValidData mobileValid = saxHandle.getMobileValidData();
			GlobalInfo.netResult = null;
			return mobileValid;
		}

		@Override
		protected void onPostExecute(SaxData.MobileValidData mobilevalidate) {
			// When GlobalInfo.over is set or no activity is current, the reply is ignored with no
			// dialog.
			if (GlobalInfo.over == true) {
				return;
			}
			if (GlobalInfo.currentActivity == null) {
				return;
			}
			if (mobilevalidate == null) {
				Utils.setDialogFlag(
						0,
						GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
								Utils.packageName, "string", "upomp_bypay_linkerror")));
				Utils.dialogIn();
			} else if (mobilevalidate.getRespCode().equals("0000")) {
				// On success, the returned secure info replaces userSafety and the text on screen.
				GlobalInfo.userSafety = mobilevalidate.getSecureInfo();
				tvSafety.setText(GlobalInfo.userSafety);
			} else if (mobilevalidate.getRespCode().equals("3022")) { // 会话过期
				Utils.sessionDialog(
						GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
								Utils.packageName, "string", "upomp_bypay_error")),
						GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
								Utils.packageName, "string",
								"upomp_bypay_sessionhint")));
			} else {
				// Any other code shows only the server's description.
				Utils.setDialogFlag(0, mobilevalidate.getRespDesc());
				Utils.dialogIn();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 当按下的是返回
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Back acts only on the first key event, not on repeats. It closes the CVN2 overlay if
			// shown, otherwise it opens the Utils exit prompt.
			if (imageTag == true) {
				imageTag = false;
				Utils.imageCvn2Gone();
			} else {
				Utils.alertExit();
			}
		}
		return false;
	}

	/**
	 * Highlights one input row by number: 0 is expiry, 1 is CVN2, 2 is image code and 3 is SMS
	 * code. All other rows get the plain background; for example, 1 lights only rlCVN2, and a
	 * value outside 0 to 3 resets all rows.
	 */
	private void changeBackGround(int num) {
		if (num == 3) {
			rlMobilevalidcode.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlMobilevalidcode.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}

		if (num == 0) {
			rlValidity.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlValidity.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}
		if (num == 1) {
			rlCVN2.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlCVN2.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}
		if (num == 2) {
			rlWebvalidcode.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlWebvalidcode.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}
	}

	View.OnCreateContextMenuListener cxtMenuListenerMM = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			int i;
			// One item per MMData entry, with item id and order both equal to the array index,
			// which the item listener stores as MMType.
			for (i = 0; i < GlobalInfo.MMData.length; i++) {
				menu.setHeaderTitle(getResources().getString(
						Utils.getResourceId(Utils.packageName, "string",
								"upomp_bypay_pay_it_selectmm")));
				menu.add(Menu.NONE, i, i, GlobalInfo.MMData[i])
						.setOnMenuItemClickListener(MMItemClickListener);
			}
		}
	};
	final MenuItem.OnMenuItemClickListener MMItemClickListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The id is the MMData index. The button shows "**" instead of the chosen month.
			GlobalInfo.MMType = item.getItemId();
			btnMM.setText("**");
			return false;
		}
	};

	View.OnCreateContextMenuListener cxtMenuListenerYY = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			int i;
			// 从今年起的20个年份
			int year = new Date().getYear() + 1900;
			for (i = 0; i < 20; i++) {
				menu.setHeaderTitle(getResources()
						.getString(
								Utils.getResourceId(Utils.packageName, "string",
										"upomp_bypay_pay_it_selectyy")));
				menu.add(Menu.NONE, i, i, (year + i) + "").setOnMenuItemClickListener(
						YYItemClickListener);
			}
		}
	};
	final MenuItem.OnMenuItemClickListener YYItemClickListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			GlobalInfo.YYType = item.getItemId();
			// Rebuilds the year as the current year plus the chosen id; for example, id 3 in 2030
			// gives "2033", and PayTask keeps "33".
			for (int i = 0; i < 20; i++) {
				if (i == GlobalInfo.YYType) {
					GlobalInfo.YYDataStr = (new Date().getYear() + 1900 + i)
							+ "";
				}

			}
			// 设置成**
			btnYY.setText("**");
			return false;
		}
	};

	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			// Focus on a date button opens its menu the same way a click does, so keyboard focus
			// also opens the picker.
			if (v == btnMM && v.isFocused()) {
				changeBackGround(0);
				v.showContextMenu();
			} else if (v == btnYY && v.isFocused()) {
				changeBackGround(0);
				v.showContextMenu();
			}
			// A separate chain from the date check above. The date buttons match none of its
			// branches.
			if (v == rlValidity && v.isFocused()) {
				changeBackGround(0);
			} else if (v == btnCvn2 && v.isFocused()) {
				changeBackGround(1);
				Utils.PswKeyBoard(
						GlobalInfo.currentContext,
						GlobalInfo.currentActivity.findViewById(Utils.getResourceId(
								Utils.packageName, "id",
								"btn_cvn2_content_credit")), Utils.getResourceId(
								Utils.packageName, "id",
								"btn_cvn2_content_credit"), GlobalInfo.cvn2Length,
						true, null, null, getResources().getString(Utils.getResourceId(
								Utils.packageName, "string",
								"upomp_bypay_utils_cvn2_hint")));
			} else if (v == etUserWebValidCodeContentCredit && v.isFocused()) {
				changeBackGround(2);
			} else if (v == ivUserWebValidCodeContentCredit
					&& v.isFocused()) {
				// Focusing the image code view also loads a new image, just as a click does.
				changeBackGround(2);
				ivUserWebValidCodeContentCredit.setVisibility(View.GONE);
				pUserWebValidCodeContentCredit.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(ivUserWebValidCodeContentCredit,
						pUserWebValidCodeContentCredit);
			} else if (v == etMobilevalidcode && v.isFocused()) {
				changeBackGround(3);
			} else if (v == btnMobilevalidcode && v.isFocused()) {
				changeBackGround(3);
			} else if (v == ibCvn2 && v.isFocused()) {
				// Focus on either CVN2 help button adds the overlay too, just as a click does, and
				// sets imageTag.
				imageTag = true;
				changeBackGround(0);
				rlDialog.addView(Utils.newImageCvn2(PayUserCreditActivity.this));
				Utils.imageCvn2Visible();
			} else if (v == ibCvn21 && v.isFocused()) {
				imageTag = true;
				changeBackGround(1);
				rlDialog.addView(Utils.newImageCvn2(PayUserCreditActivity.this));
				Utils.imageCvn2Visible();
			}
		}
	};

}
