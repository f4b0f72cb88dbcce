/*
 * Runs the payment entry screen, which shows the merchant order held in GlobalInfo and lets the
 * payer either look up a bank card by number and phone or log in to an account. Both panels share
 * one layout: changeFlag selects the visible panel, and updatePayWay redraws it. UserCardInfoError
 * and OnUserLoginError add an image code row after a failed attempt. The card path runs
 * GetBankInfoNormalTask, then getUserMoblieValidCode, then opens the credit or debit pay screen;
 * the login path runs LoginAsync, then GetBindCardListAsync, then opens PayOnUserTelActivity. Each
 * network task hands its request to a new TaskExecutor and polls the static GlobalInfo.netResult
 * slot, which it reads and then clears.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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
import com.unionpay.upomp.bypay.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 支付界面
 * 
 */
public class PayMainActivity extends Activity implements View.OnClickListener {

	/**
	 * Views are found in initView by resource name through Utils.getResourceId rather than by
	 * generated ids, and onClick and focusListener tell them apart by reference comparison.
	 */
	private Button btnOtherInfo1, btnOtherInfo2, btnChangePay, btnUserNext,
			btnOnUserNext, btnEsc, btnOnUserPsw, btnGetPass;

	private EditText etUserPan, etUserWebValidCodeContentPayMain, etUserTel,
			etOnUserName, etOnUserWebValidCodeContentPayNormal;

	/**
	 * rlUserPay and rlOnUserPay are the two panels that updatePayWay swaps; the other row layouts
	 * get their highlighted or plain background from changeBackGround.
	 */
	private RelativeLayout rlOtherInfo, rlUserPay, rlOnUserPay,
			rlUserWebvalidCode, rlOnUserWebValidCode, rlUserPan, rlUserTel,
			rlOnUserName, rlOnUserPsw, rlDialog;

	/**
	 * Static fields, so they belong to the class rather than to one screen instance; every refresh
	 * of an image code hides the image, shows this bar, then calls Utils.getImageValidateCode with
	 * both views.
	 */
	private static ProgressBar pUserWebValidCodeContentPayMain,
			pOnUserWebValidCodeContentPayNormal;

	private static ImageView ivUserWebValidCodeContentPayMain,
			ivOnUserWebValidCodeContentPayNormal;

	/**
	 * Filled once in initView from the merchant order fields in GlobalInfo and not changed
	 * afterwards.
	 */
	private TextView tvMerchantName, tvOrderMoney, tvOrderNum, tvOrderTime,
			tvinfo;

	/**
	 * Opens SupportActivity with SupportCardFlag "1", both on click and on gaining focus.
	 */
	private ImageButton ibInfo;

	/**
	 * True while the extra order info row is expanded; btnOtherInfo1 sets it and btnOtherInfo2
	 * clears it.
	 */
	private boolean otherInfoTag = false;

	// 标示位，标识未绑定用户 卡信息是否正确，当正确时，此项为false，即默认不显示，不要求用户填写 图形验证码
	private boolean UserCardInfoError = false;

	/**
	 * Set true after a login that failed or got no reply, and false after a successful one; while
	 * true, the login image code row shows, its code must pass Utils.webValidateCodeJudge, and
	 * LoginAsync sends it.
	 */
	private boolean OnUserLoginError = false;

	// 支付方式切换标示位 0 未绑定用户 1 已绑定用户
	private int changeFlag = 0;
	
	private int oldChangeFlag = 0;

	// 0 未绑定用户 1 已绑定用户
	public int userTag = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResourceId(Utils.packageName, "layout",
				"upomp_bypay_pay_main"));
		// GlobalInfo.currentContext and currentActivity are set before the views are built,
		// because the tasks and navigation in this class start activities and read resources
		// through them.
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		// Reset on every open of this screen; GetBankInfoNormalTask sets it true only when the
		// card type comes back as "02".
		GlobalInfo.valueCardTag = false;
		initView();
		// Must follow initView, since loadInit calls updatePayWay, which uses the views initView
		// looks up.
		loadInit();
	}

	/**
	 * Restores the last pay mode from local storage. "true" is written after a successful card
	 * lookup and selects the card panel (userTag 0). "false" is written after a successful login
	 * and selects the login panel (userTag 1), unless the merchant's panTag fixes the card mode. A
	 * missing, empty or other value leaves userTag at -1 and keeps what initView chose.
	 */
	private void loadInit() {

		// readLocalInfo may yield null or an empty string here; both leave userTag at -1.
		String savedPayMode = Utils.readLocalInfo(GlobalInfo.MAIN_USER_ONUSER,
				"user");

		if (savedPayMode != null && !savedPayMode.equals("")) {

			if (savedPayMode.equals("true")) {

				userTag = 0;
				changeFlag = 0;
				updatePayWay(changeFlag);

			} else if (savedPayMode.equals("false") && GlobalInfo.panTag.equals("")) {

				userTag = 1;
				changeFlag = 1;
				updatePayWay(changeFlag);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume; LoginAsync sets it true after a successful login.
		GlobalInfo.payUserOrOnUser = false;
	}

	private void initView() {
		// The container receives the view from Utils.newDialog(this); the loading and message
		// dialogs below are driven through Utils.setDialogFlag and Utils.dialogIn.
		rlDialog = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "main_dialog_pay_main"));
		rlDialog.addView(Utils.newDialog(this));
		tvMerchantName = (TextView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_ordername_content_pay_main"));
		tvMerchantName.setText(GlobalInfo.merchantName);
		tvOrderMoney = (TextView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_ordermoney_content_pay_main"));
		// The amount goes through Utils.amtFormat and the order time through Utils.timeMeans
		// before display; the id, name and description are shown as given.
		tvOrderMoney.setText(Utils.amtFormat(GlobalInfo.merchantOrderAmt));
		tvOrderNum = (TextView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_ordernum_content_pay_main"));
		tvOrderNum.setText(GlobalInfo.merchantOrderId);
		tvOrderTime = (TextView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_date_content_pay_main"));
		tvOrderTime.setText(Utils.timeMeans(GlobalInfo.merchantOrderTime));
		tvinfo = (TextView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_info_content_pay_main"));
		tvinfo.setText(GlobalInfo.merchantOrderDesc);
		rlOtherInfo = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_orderinfo_other_pay_main"));
		// Extra order info starts collapsed, with only the expand button visible; onClick keeps
		// exactly one of the two buttons visible.
		rlOtherInfo.setVisibility(View.GONE);
		btnOtherInfo1 = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_orderinfo1_pay_main"));
		btnOtherInfo1.setOnClickListener(this);
		btnOtherInfo2 = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_orderinfo2_pay_main"));
		btnOtherInfo2.setOnClickListener(this);
		btnOtherInfo1.setVisibility(View.VISIBLE);
		btnOtherInfo2.setVisibility(View.GONE);
		btnChangePay = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_change_pay_man"));
		btnChangePay.setOnClickListener(this);
		rlUserPay = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_user_pay_main"));
		rlUserTel = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_user_tel_pay_main"));
		etUserTel = (EditText) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "et_user_tel_content_pay_main"));
		// Each input is made focusable in touch mode and given focusListener, so changeBackGround
		// highlights its row as soon as it takes focus.
		etUserTel.setFocusable(true);
		etUserTel.setFocusableInTouchMode(true);
		etUserTel.setOnFocusChangeListener(focusListener);
		etUserPan = (EditText) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "et_user_input_content_content_pay_main"));
		etUserPan.setFocusable(true);
		etUserPan.setFocusableInTouchMode(true);
		etUserPan.setOnFocusChangeListener(focusListener);

		// 卡号每四位插入一个空格，并调整光标位置
		etUserPan.addTextChangedListener(new TextWatcher() {
			/** 改变之前的字符串长度 */
			private int beforeLength = 0;

			// Length of the text as of the last afterTextChanged, including the nested pass caused
			// by setText; -1 until the first change.
			private int onLengthOld = -1;

			// Length reported by the most recent onTextChanged, which is the raw length before
			// grouping.
			private int onLength = 0;

			// False from the moment a formatting pass is scheduled until the cursor has been
			// placed, which blocks a second pass from starting inside the nested setText.
			private boolean formatDone = true;

			/** 是否调用格式化方法 */
			private boolean formatPending = false;

			// Raw text captured in onTextChanged; afterTextChanged groups this copy rather than
			// the Editable.
			private String typedText = "";

			@Override
			public void afterTextChanged(Editable s) {
				if (formatPending) {
					// True when this edit made the text longer than it was just before the edit,
					// e.g. typing a fifth digit into "6222".
					boolean grew = onLength > beforeLength;
					// formatPending is cleared before the setText below because setText runs this
					// watcher again. With formatDone still false, onTextChanged will not set
					// formatPending again, so the nested pass does no formatting and the loop ends
					// after one round.
					formatPending = false;

					/** 要显示的字符串 */
					String grouped = "";

					/** 筛选掉空格的字符串 */
					String digits = "";

					// Drops every space so grouping always starts from bare digits, e.g. "6222 02"
					// becomes "622202".
					for (int i = 0; i < typedText.length(); i++) {
						if (typedText.charAt(i) != ' ') {
							digits += typedText.charAt(i);
						}
					}

					boolean pastGroupEnd = false;
					// Adds a space after the 4th, 8th, 12th and 16th digit unless that digit is
					// the last one, so no trailing space appears: nine digits "622202123" become
					// "6222 0212 3", while eight digits "62220212" become "6222 0212".
					for (int i = 0; i < digits.length(); i++) {
						grouped = grouped + digits.charAt(i);
						if ((i == 3 || i == 7 || i == 11 || i == 15)
								&& (i != digits.length() - 1)) {
							grouped = grouped + " ";
						}
					}

					// The cursor is read before setText, because setText replaces the content and
					// moves the selection.
					int cursor = etUserPan.getSelectionEnd();
					// Positions 5, 10, 15 and 20 are where a digit typed at the end of a full
					// group now sits after a new space; e.g. typing the fifth digit gives "62220"
					// with the cursor at 5, which is shown as "6222 0", so the cursor moves to 6.
					pastGroupEnd = (cursor == 5 || cursor == 10 || cursor == 15 || cursor == 20);
					etUserPan.setText(grouped);

					// Cursor at the end of the text: a longer or equal length moves it past any
					// inserted space, and a shorter one moves it back one position, clamped at 0.
					if (cursor == s.length()) {

						if (onLength > beforeLength) {
							etUserPan.setSelection(cursor + (pastGroupEnd ? 1 : 0));
						} else if (onLength < beforeLength) {
							etUserPan.setSelection((cursor - 1 >= 0) ? cursor - 1
									: 0);
						} else if (onLength == beforeLength) {
							etUserPan.setSelection(cursor + (pastGroupEnd ? 1 : 0));
						}
					} else if (cursor == 5 || cursor == 10 || cursor == 15 || cursor == 20) {
						if (grew) {
							etUserPan.setSelection(cursor + 1);
						} else {
							etUserPan.setSelection(cursor - 1);
						}
					} else {
						// Any other position compares onLength with onLengthOld; equal lengths
						// leave the cursor where it was.
						if (onLength > onLengthOld) {
							etUserPan.setSelection(cursor + (pastGroupEnd ? 1 : 0));
						} else if (onLength < onLengthOld) {
							etUserPan.setSelection((cursor - 1 >= 0) ? cursor - 1
									: 0);
						} else if (onLength == onLengthOld) {
							etUserPan.setSelection(cursor);
						}
					}

					// formatDone goes back to true only after the cursor is placed, so the next
					// user edit can trigger formatting again.
					formatDone = true;
				}
				// Recorded after every pass, including the nested one, so the next edit is
				// compared with the formatted length that is shown, e.g. 6 for "6222 0".
				onLengthOld = s.toString().length();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Length before the edit, compared with onLength in afterTextChanged to tell
				// growth from deletion.
				beforeLength = s.length();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The numeric input type is set again on every change, so the keyboard stays
				// numeric.
				etUserPan.setInputType(InputType.TYPE_CLASS_NUMBER);
				typedText = s.toString();
				// 当文字长度改变且该改变不是当格式化时出现 设置为格式化
				onLength = s.length();
				// Formatting starts only on a real length change past 3 characters, since shorter
				// input has no group to split. The formatPending and formatDone guards keep the
				// nested setText from starting it again.
				if (onLength != onLengthOld && onLength > 3 && !formatPending && formatDone) {
					// Formatting is scheduled only for a real length change past 3 characters and
					// when no pass is running; afterTextChanged does the work.
					onLengthOld = onLength;
					formatPending = true;
					formatDone = false;
				}
			}
		});
		// Set after the watcher is attached, so a preset card number longer than 3 characters is
		// grouped the same way as typed input.
		etUserPan.setText(GlobalInfo.pan);
		ibInfo = (ImageButton) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "ib_info_pay_main"));
		ibInfo.setOnClickListener(this);
		ibInfo.setFocusable(true);
		ibInfo.setFocusableInTouchMode(true);
		ibInfo.setOnFocusChangeListener(focusListener);
		etUserWebValidCodeContentPayMain = (EditText) findViewById(Utils
				.getResourceId(Utils.packageName, "id",
						"et_user_webvalidcode_content_pay_normal"));
		etUserWebValidCodeContentPayMain.setFocusable(true);
		etUserWebValidCodeContentPayMain.setFocusableInTouchMode(true);
		etUserWebValidCodeContentPayMain
				.setOnFocusChangeListener(focusListener);
		ivUserWebValidCodeContentPayMain = (ImageView) findViewById(Utils
				.getResourceId(Utils.packageName, "id",
						"iv_user_webvalidcode_content_pay_normal"));
		ivUserWebValidCodeContentPayMain.setOnClickListener(this);
		ivUserWebValidCodeContentPayMain.setFocusable(true);
		ivUserWebValidCodeContentPayMain.setFocusableInTouchMode(true);
		ivUserWebValidCodeContentPayMain.setOnFocusChangeListener(focusListener);
		pUserWebValidCodeContentPayMain = (ProgressBar) findViewById(Utils
				.getResourceId(Utils.packageName, "id",
						"p_user_webvalidcode_content_pay_normal"));
		// Starts the card path in onClick: validation, then card lookup or SMS request.
		btnUserNext = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_user_input_content_next_pay_man"));
		btnUserNext.setOnClickListener(this);
		rlOnUserPay = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_login_pay_main"));
		etOnUserName = (EditText) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "et_login_name_content_content_pay_main"));
		etOnUserName.setFocusable(true);
		etOnUserName.setFocusableInTouchMode(true);
		etOnUserName.setOnFocusChangeListener(focusListener);
		btnOnUserPsw = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_login_psw_content_content_pay_main"));
		btnOnUserPsw.setFocusable(true);
		btnOnUserPsw.setFocusableInTouchMode(true);
		btnOnUserPsw.setOnFocusChangeListener(focusListener);
		btnOnUserPsw.setOnClickListener(this);
		btnGetPass = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_getpass_pay_main"));
		btnGetPass.setFocusable(true);
		btnGetPass.setFocusableInTouchMode(true);
		btnGetPass.setOnFocusChangeListener(focusListener);
		btnGetPass.setOnClickListener(this);
		etOnUserWebValidCodeContentPayNormal = (EditText) findViewById(Utils
				.getResourceId(Utils.packageName, "id",
						"et_login_webvalidcode_content_pay_normal"));
		etOnUserWebValidCodeContentPayNormal.setFocusable(true);
		etOnUserWebValidCodeContentPayNormal.setFocusableInTouchMode(true);
		etOnUserWebValidCodeContentPayNormal
				.setOnFocusChangeListener(focusListener);
		ivOnUserWebValidCodeContentPayNormal = (ImageView) findViewById(Utils
				.getResourceId(Utils.packageName, "id",
						"iv_login_webvalidcode_content_pay_normal"));
		ivOnUserWebValidCodeContentPayNormal.setFocusable(true);
		ivOnUserWebValidCodeContentPayNormal.setFocusableInTouchMode(true);
		ivOnUserWebValidCodeContentPayNormal
				.setOnFocusChangeListener(focusListener);
		ivOnUserWebValidCodeContentPayNormal.setOnClickListener(this);
		pOnUserWebValidCodeContentPayNormal = (ProgressBar) findViewById(Utils
				.getResourceId(Utils.packageName, "id",
						"p_login_webvalidcode_content_pay_normal"));
		// Starts the login path in onClick: name, password and optional image code checks, then
		// LoginAsync.
		btnOnUserNext = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id",
				"btn_user_login_content_next_pay_man"));
		btnOnUserNext.setOnClickListener(this);
		btnEsc = (Button) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "btn_esc_pay_main"));
		btnEsc.setOnClickListener(this);
		rlUserPan = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_user_input_content_pay_main"));
		rlUserWebvalidCode = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_user_webvalidcode_pay_normal"));
		rlOnUserName = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_login_name_content_pay_main"));
		rlOnUserPsw = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_login_psw_content_pay_main"));
		rlOnUserWebValidCode = (RelativeLayout) findViewById(Utils
				.getResourceId(Utils.packageName, "id",
						"rl_login_webvalidcode_pay_normal"));

		// panTag "" allows switching and shows the panel for changeFlag; "0" fixes the card panel
		// with an editable number; "1" fixes it with the preset number locked. In both fixed cases
		// the switch button is hidden.
		if (GlobalInfo.panTag.equals("")) {
			updatePayWay(changeFlag);
		} else if (GlobalInfo.panTag.equals("0")) {
			updatePayWay(0);
			etUserPan.setEnabled(true);
			btnChangePay.setVisibility(View.GONE);
		} else if (GlobalInfo.panTag.equals("1")) {
			updatePayWay(0);
			etUserPan.setEnabled(false);
			btnChangePay.setVisibility(View.GONE);
		}

	}

	/**
	 * Shows the card panel for 0 or the login panel for 1 and refreshes that panel's image code.
	 * Any other flag only sets the image code rows. Each row shows while a failed lookup or login
	 * still requires its code.
	 */
	private void updatePayWay(int flag) {
		switch (flag) {
		case 0:
			rlUserPay.setVisibility(View.VISIBLE);
			rlOnUserPay.setVisibility(View.GONE);
			// A fresh image code is requested each time the card panel is shown, and the bar
			// stands in for it until it loads.
			ivUserWebValidCodeContentPayMain.setVisibility(View.GONE);
			pUserWebValidCodeContentPayMain.setVisibility(View.VISIBLE);
			Utils.getImageValidateCode(ivUserWebValidCodeContentPayMain,
					pUserWebValidCodeContentPayMain);
			// The switch button label shows the hint for leaving the current mode, hint1 on the
			// card panel and hint2 on the login panel.
			btnChangePay.setText(getResources().getString(
					Utils.getResourceId(Utils.packageName, "string",
							"upomp_bypay_pay_btn_hint1")));
			// Only when the restored mode is card (userTag 0) are the remembered card number and
			// phone shown as hints through Utils.getNumMeans, with spaces removed from the card
			// hint; empty or null values fall back to the plain resource hints.
			if (userTag == 0) {

				if (GlobalInfo.userPan == null || GlobalInfo.userPan.equals("")) {
					etUserPan.setHint(getResources().getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_pan")));
				} else {
					etUserPan.setHint(Utils.getNumMeans(GlobalInfo.userPan, 6,
							4).replace(" ", ""));
				}
				if (GlobalInfo.userTel == null || GlobalInfo.userTel.equals("")) {
					etUserTel.setHint(getResources().getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_tel")));
				} else {
					etUserTel.setHint(Utils.getNumMeans(GlobalInfo.userTel, 3,
							3));
				}
			}
			break;
		case 1:
			rlUserPay.setVisibility(View.GONE);
			rlOnUserPay.setVisibility(View.VISIBLE);
			ivOnUserWebValidCodeContentPayNormal.setVisibility(View.GONE);
			pOnUserWebValidCodeContentPayNormal.setVisibility(View.VISIBLE);
			Utils.getImageValidateCode(ivOnUserWebValidCodeContentPayNormal,
					pOnUserWebValidCodeContentPayNormal);
			btnChangePay.setText(getResources().getString(
					Utils.getResourceId(Utils.packageName, "string",
							"upomp_bypay_pay_btn_hint2")));
			// The saved name is read back through Utils.decodeConfig; LoginAsync writes it with
			// Utils.encodeConfig after a successful login.
			if (userTag == 1) {
				GlobalInfo.loginName = Utils.decodeConfig(Utils.readLocalInfo(
						GlobalInfo.MAIN_USER_ONUSER, "loginName"));
				etOnUserName.setText(GlobalInfo.loginName);
			}
			break;
		}
		// Runs for every flag, so an image code row stays visible while its error flag is set,
		// even across panel switches.
		rlUserWebvalidCode.setVisibility(UserCardInfoError ? View.VISIBLE : View.GONE);
		rlOnUserWebValidCode.setVisibility(OnUserLoginError ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Clicks that Utils.isFastDoubleClick reports are dropped entirely.
		if (!Utils.isFastDoubleClick()) {
			if (v == btnOtherInfo1) {
				otherInfoTag = true;
				rlOtherInfo.setVisibility(View.VISIBLE);
				btnOtherInfo1.setVisibility(View.GONE);
				btnOtherInfo2.setVisibility(View.VISIBLE);
			}
			// This if is not chained to the one above, but btnOtherInfo1 matches none of the later
			// branches, so each click runs at most one branch.
			if (v == btnOtherInfo2) {
				otherInfoTag = false;
				rlOtherInfo.setVisibility(View.GONE);
				btnOtherInfo1.setVisibility(View.VISIBLE);
				btnOtherInfo2.setVisibility(View.GONE);
			} else if (v == btnChangePay) {
				// Toggles 0 to 1 and 1 back to 0; clearing userPan and userTel stops remembered
				// values from filling empty fields or matching the skip check below.
				changeFlag++;
				if (changeFlag > 1) {
					changeFlag = 0;
				}
				// 用户变换支付方式，清空已记录的卡号和手机号
				GlobalInfo.userPan = "";
				GlobalInfo.userTel = "";
				updatePayWay(changeFlag);
			} else if (v == btnUserNext) {
				// An empty card field falls back to GlobalInfo.userPan, which is shown only as a
				// hint; the spaces added by the watcher are removed before any check.
				String pan = etUserPan.getText().toString();
				String tel = etUserTel.getText().toString();
				if (pan.equals("")) {
					pan = GlobalInfo.userPan;
				}
				pan = pan.replace(" ", "");
				// Each validator decides whether to continue; when Utils.cardBandPanJudge or
				// Utils.telJudge rejects its input, this click goes no further.
				if (Utils.cardBandPanJudge(pan)) {
					if (tel.equals("")) {
						tel = GlobalInfo.userTel;
					}
					if (Utils.telJudge(tel)) {
						// 判断卡前缀

						if (!GlobalInfo.panHead.equals("")
								&& !GlobalInfo.panHead.equals(pan.substring(0,
										GlobalInfo.panHead.length()))) {
							// When the merchant sets a card prefix, the card number must start
							// with it, e.g. panHead "6222" requires the first four digits to be
							// "6222"; otherwise a message dialog shows the required prefix.
							Utils.setDialogFlag(0, "请用" + GlobalInfo.panHead
									+ "开头的银行卡进行支付!");
							Utils.dialogIn();
						} else {
							// The image code is checked only after a failed lookup has made it
							// required; a rejected code ends the click.
							if (UserCardInfoError) {
								String webValidCode = etUserWebValidCodeContentPayMain
										.getText().toString();
								if (Utils.webValidateCodeJudge(webValidCode)) {
								} else {
									return;
								}
							}
							// 已经输入过卡号并且验证通过，并且卡、手机号没有变化
							if (pan.equals(GlobalInfo.userPan)
									&& tel.equals(GlobalInfo.userTel)) {

								// Same card and phone as the last successful lookup skip the bank
								// query: when validataButtonTag is false, the pay screen opens
								// directly by panType; otherwise Utils.newBtnNum runs and a new
								// SMS code is requested.
								if (!GlobalInfo.validataButtonTag) {
									// 跳转支付界面
									if (GlobalInfo.panType.equals("信用卡")) {
										Intent intent = new Intent(
												GlobalInfo.currentContext,
												PayUserCreditActivity.class);
										GlobalInfo.currentActivity
												.startActivity(intent);
										GlobalInfo.currentActivity.finish();
									} else {
										Intent intent = new Intent(
												GlobalInfo.currentContext,
												PayUserDebitActivity.class);
										GlobalInfo.currentActivity
												.startActivity(intent);
										GlobalInfo.currentActivity.finish();
									}
								} else {
									Utils.newBtnNum();
									// 获取短信验证码
									new getUserMoblieValidCode().execute();
								}
							} else {
								// A new or changed card or phone always goes through the bank
								// lookup first.
								new GetBankInfoNormalTask().execute();
							}

						}
					}
				}
			} else if (v == ivUserWebValidCodeContentPayMain) {
				ivUserWebValidCodeContentPayMain.setVisibility(View.GONE);
				pUserWebValidCodeContentPayMain.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(ivUserWebValidCodeContentPayMain,
						pUserWebValidCodeContentPayMain);
			} else if (v == btnOnUserPsw) {
				// Opens the password keypad for btnOnUserPsw with length GlobalInfo.pswLength;
				// LoginAsync later reads the password from this button's text.
				Utils.PswKeyBoard(
						GlobalInfo.currentContext,
						GlobalInfo.currentActivity.findViewById(Utils.getResourceId(
								Utils.packageName, "id",
								"btn_login_psw_content_content_pay_main")),
						Utils.getResourceId(Utils.packageName, "id",
								"btn_login_psw_content_content_pay_main"), GlobalInfo.pswLength, true,
						null, null, getResources().getString(
								Utils.getResourceId(Utils.packageName, "string",
										"upomp_bypay_utils_cardpsw_hint")));
			} else if (v == ivOnUserWebValidCodeContentPayNormal) {
				ivOnUserWebValidCodeContentPayNormal.setVisibility(View.GONE);
				pOnUserWebValidCodeContentPayNormal.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(
						ivOnUserWebValidCodeContentPayNormal,
						pOnUserWebValidCodeContentPayNormal);
			} else if (v == btnOnUserNext) {
				// An empty name is accepted only when the restored mode is login (userTag 1), in
				// which case LoginAsync falls back to GlobalInfo.loginName; any other name must
				// pass Utils.loginUsernameJudge.
				String loginName = etOnUserName.getText().toString();
				if ((userTag == 1 && loginName.equals(""))
						|| Utils.loginUsernameJudge(loginName)) {
					String password = btnOnUserPsw.getText().toString();
					if (Utils.loginPasswordJudge(password)) {
						if (OnUserLoginError) {
							String validateCode = etOnUserWebValidCodeContentPayNormal
									.getText().toString();
							if (Utils.webValidateCodeJudge(validateCode)) {
							} else {
								return;
							}
						}
						new LoginAsync().execute();
					}
				}
			} else if (v == btnEsc) {
				// Leaving goes through Utils.alertExit, the same as the back key.
				Utils.alertExit();
			} else if (v == ibInfo) {
				GlobalInfo.SupportCardFlag = "1";
				Intent intent = new Intent(GlobalInfo.currentContext,
						SupportActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
			} else if (v == btnGetPass) {
				// Opens the password recovery screen and finishes this one.
				Intent intent = new Intent(GlobalInfo.currentContext,
						GetpassActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
				// 关闭当前界面
				GlobalInfo.currentActivity.finish();
			}
		}
	}

	/**
	 * Highlights the row of whichever view gains focus; ibInfo, btnOnUserPsw, btnGetPass and both
	 * image code views also run their click action on gaining focus, so reaching them by focus has
	 * the same effect as tapping.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == etUserPan && v.isFocused()) {
				changeBackGround(0);
			} else if (v == ibInfo && v.isFocused()) {
				changeBackGround(0);
				GlobalInfo.SupportCardFlag = "1";
				Intent intent = new Intent(GlobalInfo.currentContext,
						SupportActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
			} else if (v == etUserWebValidCodeContentPayMain && v.isFocused()) {
				changeBackGround(1);
			} else if (v == ivUserWebValidCodeContentPayMain && v.isFocused()) {
				ivUserWebValidCodeContentPayMain.setVisibility(View.GONE);
				pUserWebValidCodeContentPayMain.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(ivUserWebValidCodeContentPayMain,
						pUserWebValidCodeContentPayMain);
				changeBackGround(1);
			} else if (v == etOnUserName && v.isFocused()) {
				changeBackGround(2);
			} else if (v == btnOnUserPsw && v.isFocused()) {
				changeBackGround(3);
				Utils.PswKeyBoard(
						GlobalInfo.currentContext,
						GlobalInfo.currentActivity.findViewById(Utils.getResourceId(
								Utils.packageName, "id",
								"btn_login_psw_content_content_pay_main")),
						Utils.getResourceId(Utils.packageName, "id",
								"btn_login_psw_content_content_pay_main"), GlobalInfo.pswLength, true,
						null, null, getResources().getString(
								Utils.getResourceId(Utils.packageName, "string",
										"upomp_bypay_utils_cardpsw_hint")));
			} else if (v == etOnUserWebValidCodeContentPayNormal
					&& v.isFocused()) {
				changeBackGround(4);
			} else if (v == ivOnUserWebValidCodeContentPayNormal
					&& v.isFocused()) {
				ivOnUserWebValidCodeContentPayNormal.setVisibility(View.GONE);
				pOnUserWebValidCodeContentPayNormal.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(
						ivOnUserWebValidCodeContentPayNormal,
						pOnUserWebValidCodeContentPayNormal);
				changeBackGround(4);
			} else if (v == etUserTel && v.isFocused()) {
				changeBackGround(5);
			} else if (v == btnGetPass && v.isFocused()) {
				changeBackGround(3);
				Intent intent = new Intent(GlobalInfo.currentContext,
						GetpassActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
				// 关闭当前界面
				GlobalInfo.currentActivity.finish();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of the back key, with repeat count 0, shows the exit prompt, so
		// holding the key does not stack prompts.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Utils.alertExit();
		}
		return false;

	}

	/**
	 * Six independent switches, one per row: 0 card number, 1 card image code, 2 login name, 3
	 * password, 4 login image code, 5 phone. The matching row gets the "_on" drawable and every
	 * other row is reset, so at most one row is highlighted; any other number clears them all.
	 */
	private void changeBackGround(int num) {
		switch (num) {
		case 0:
			rlUserPan
					.setBackgroundResource(Utils.getResourceId(
							Utils.packageName, "drawable",
							"upomp_bypay_input_bg_on"));
			break;
		default:
			rlUserPan.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
			break;
		}
		switch (num) {
		case 1:
			rlUserWebvalidCode
					.setBackgroundResource(Utils.getResourceId(
							Utils.packageName, "drawable",
							"upomp_bypay_input_bg_on"));
			break;
		default:
			rlUserWebvalidCode.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
			break;
		}
		switch (num) {
		case 2:
			rlOnUserName.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
			break;
		default:
			rlOnUserName.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
			break;
		}
		switch (num) {
		case 3:
			rlOnUserPsw.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
			break;
		default:
			rlOnUserPsw.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
			break;
		}
		switch (num) {
		case 4:
			rlOnUserWebValidCode
					.setBackgroundResource(Utils.getResourceId(
							Utils.packageName, "drawable",
							"upomp_bypay_input_bg_on"));
			break;
		default:
			rlOnUserWebValidCode.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
			break;
		}
		switch (num) {
		case 5:
			rlUserTel.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
			break;
		default:
			rlUserTel.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
			break;
		}
	}

	// 获取卡号后几位
	private String getCardLastNumbers(String src, int length) {
		// Returns the last length characters, e.g. "6222021234567890" with 4 gives "7890".
		return src.substring(src.length() - length);
	}

	/**
	 * 获取银行卡信息
	 */
	class GetBankInfoNormalTask extends
			AsyncTask<Integer, Integer, SaxData.BankInfoData> {

		@Override
		protected SaxData.BankInfoData doInBackground(Integer... params) {
			// An empty field falls back to GlobalInfo.userPan; a typed number is stored in both
			// pan and userPan, which lets a later btnUserNext with the same card skip this lookup.
			String pan = etUserPan.getText().toString();
			if (pan.equals("")) {
				pan = GlobalInfo.userPan.replace(" ", "");
			} else {
				pan = pan.replace(" ", "");
				GlobalInfo.pan = pan;
				GlobalInfo.userPan = pan;
			}
			String webValidCode = etUserWebValidCodeContentPayMain.getText().toString();
			// The image code is sent only while UserCardInfoError requires it; otherwise an empty
			// code goes in the XML.
			if (!UserCardInfoError) {
				webValidCode = "";
			}

			String xmlCode = Utils.toCardBankXml(pan, webValidCode, GlobalInfo.activityId);

			try {

				// If encoding throws, the error is only printed and the XML is sent as built.
				xmlCode = Utils.encode(xmlCode);

			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpTask httpTask = Utils.getHttpTask(
					GlobalInfo.RESQUEST_URL,
					xmlCode);

			// currentHttpTask is published so that the poll below sees it become null.
			GlobalInfo.currentHttpTask = httpTask;
			GlobalInfo.taskExecutor = new TaskExecutor(
					GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);

			int index = 0;

			// Polls every 500 ms until a reply lands in netResult or threadTag is cleared, and
			// gives up with null when currentHttpTask is cleared or after tryTimes+1 waits; e.g.
			// tryTimes 20 waits up to 21 times, about 10.5 s.
			while (GlobalInfo.netResult == null && GlobalInfo.threadTag) {

				if (GlobalInfo.currentHttpTask == null || index > GlobalInfo.tryTimes) {
					GlobalInfo.currentHttpTask = null;
					SimpleDateFormat dateFormater = new SimpleDateFormat(
							"mmssSSS");
					// On timeout the current minute, second and millisecond are stored as
					// "mmssSSS", e.g. 12:34:56.789 gives "3456789".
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

			SaxHandler saxHandle;
			// When Utils.decode returns false, the reply is dropped and null returned; netResult
			// is cleared on both branches so the next request starts with an empty slot.
			if (GlobalInfo.netResult == null
					|| Utils.decode(GlobalInfo.netResult)) {
				SaxParser.parserTag = "bankinfo_tag";
				saxHandle = (SaxHandler) SaxParser.parserByString(
						GlobalInfo.netResult, new SaxHandler());
				GlobalInfo.netResult = null;
			} else {
				GlobalInfo.netResult = null;
				return null;
			}

			return saxHandle.getBankInfoData();
		}

		@Override
		protected void onPostExecute(SaxData.BankInfoData bankInfoData) {
			// Results are ignored once the session is over, threads are stopped or no activity is
			// current.
			if (GlobalInfo.over || !GlobalInfo.threadTag
					|| GlobalInfo.currentActivity == null)
				return;
			// No result shows the link error dialog and reloads the image code.
			if (bankInfoData == null) {
				Utils.setDialogFlag(
						0,
						GlobalInfo.currentActivity
								.getResources()
								.getString(
										Utils.getResourceId(
												Utils.packageName, "string",
												"upomp_bypay_linkerror")));
				Utils.dialogIn();

				ivUserWebValidCodeContentPayMain.setVisibility(View.GONE);
				pUserWebValidCodeContentPayMain.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(ivUserWebValidCodeContentPayMain,
						pUserWebValidCodeContentPayMain);

			} else if (bankInfoData.getRespCode().equals("0000")) {
				// Response "0000" stores the card number and bank, maps type "00" to credit (信用卡),
				// "01" to debit (借记卡) and "02" to stored-value (储值卡, with valueCardTag true), and
				// maps anything else to unknown.
				GlobalInfo.pan = bankInfoData.getPan();
				GlobalInfo.panBank = bankInfoData.getPanBank();
				if (bankInfoData.getPanType().equals("00")) {
					GlobalInfo.panType = "信用卡";
				} else if (bankInfoData.getPanType().equals("01")) {
					GlobalInfo.panType = "借记卡";
					GlobalInfo.valueCardTag = false;
				} else if (bankInfoData.getPanType().equals("02")) {
					GlobalInfo.panType = "储值卡";
					GlobalInfo.valueCardTag = true;
				} else {
					GlobalInfo.panType = "未知卡";
				}

				// Saving "true" makes loadInit reopen this screen on the card panel next time.
				Utils.saveLocalInfo(GlobalInfo.MAIN_USER_ONUSER, "user",
						"true");

				etUserTel.getText().toString();

				// Success goes straight on to requesting the SMS code, whose task opens the pay
				// screen.
				Utils.newBtnNum();

				new getUserMoblieValidCode().execute();

			} else if (bankInfoData.getRespCode().equals("3022")) {
				// Response "3022" is routed to Utils.sessionDialog with the error title and
				// session hint strings.
				Utils.sessionDialog(
						GlobalInfo.currentActivity
								.getResources()
								.getString(
										Utils.getResourceId(
												Utils.packageName, "string",
												"upomp_bypay_error")),
						GlobalInfo.currentActivity.getResources().getString(
								Utils.getResourceId(Utils.packageName,
										"string", "upomp_bypay_sessionhint")));
			} else {
				// Any other code reloads the image code, makes it required for the next lookup and
				// shows the server's description.
				ivUserWebValidCodeContentPayMain.setVisibility(View.GONE);
				pUserWebValidCodeContentPayMain.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(ivUserWebValidCodeContentPayMain,
						pUserWebValidCodeContentPayMain);
				UserCardInfoError = true;
				rlUserWebvalidCode.setVisibility(View.VISIBLE);
				Utils.setDialogFlag(0, bankInfoData.getRespDesc());
				Utils.dialogIn();
			}
		}

		@Override
		protected void onPreExecute() {
			// The loading dialog, flag 2, is shown before the background work starts.
			Utils.setDialogFlag(2, GlobalInfo.currentActivity
					.getResources().getString(Utils.getResourceId(
							Utils.packageName, "string",
							"upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}
	};

	/**
	 * 获取用户已保存银行卡列表Async 已绑卡登录，登陆成功后执行此方法
	 */
	class GetBindCardListAsync extends
			AsyncTask<Integer, Integer, SaxData.GetBindCardListData> {

		/**
		 * Built when the task object is created, from GlobalInfo.loginName at that moment;
		 * LoginAsync sets loginName before creating this task.
		 */
		String content = Utils.toGetBindBankCardList(GlobalInfo.loginName);

		@Override
		protected SaxData.GetBindCardListData doInBackground(Integer... params) {

			try {

				content = Utils.encode(content);

			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpTask httpTask = Utils.getHttpTask(
					GlobalInfo.RESQUEST_URL,
					content);
			GlobalInfo.currentHttpTask = httpTask;
			GlobalInfo.taskExecutor = new TaskExecutor(
					GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);
			int index = 0;
			while (GlobalInfo.netResult == null && GlobalInfo.threadTag) {
				if (GlobalInfo.currentHttpTask == null || index > GlobalInfo.tryTimes) {
					GlobalInfo.currentHttpTask = null;
					SimpleDateFormat dateFormater = new SimpleDateFormat(
							"mmssSSS");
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
			// A stop signalled during polling ends the task with null before any parsing.
			if (!GlobalInfo.threadTag)
				return null;
			SaxHandler saxHandle;
			if (GlobalInfo.netResult == null
					|| Utils.decode(GlobalInfo.netResult)) {
				SaxParser.parserTag = "getbindcardlist_tag";
				saxHandle = (SaxHandler) SaxParser.parserByString(
						GlobalInfo.netResult, new SaxHandler());
				GlobalInfo.netResult = null;
			} else {
				GlobalInfo.netResult = null;
				return null;
			}
			return saxHandle.getGetBindCardListData();
		}

		@Override
		protected void onPostExecute(SaxData.GetBindCardListData bindCardList) {

			// Once the session is over nothing is touched; otherwise the loading dialog left open
			// by LoginAsync is closed before the other guards.
			if (GlobalInfo.over)
				return;
			Utils.dialogOut();
			if (!GlobalInfo.threadTag || GlobalInfo.currentActivity == null)
				return;

			if (bindCardList == null) {
				Utils.dialogOut();
				Utils.setDialogFlag(
						0,
						GlobalInfo.currentActivity
								.getResources()
								.getString(
										Utils.getResourceId(
												Utils.packageName, "string",
												"upomp_bypay_linkerror")));
				Utils.dialogIn();
			} else {
				// Response "0000" records the list size; a non-empty list fills the card arrays
				// and opens the phone screen, while an empty one opens the same screen with
				// NoBindCard true.
				if (bindCardList.getRespCode().equals("0000")) {
					int listSize = bindCardList.getCardList().size();
					GlobalInfo.bindCardLength = listSize;
					if (listSize != 0) {
						if (bindCardList.getRespCode().equals("5309")) {
							Utils.dialogOut();
							Utils.setDialogFlag(
									0,
									bindCardList.getRespDesc() + "|"
											+ bindCardList.getRespCode());
							Utils.dialogIn();
						}
						GlobalInfo.NoBindCard = false;
						int defaultCardIndex = 0;
						// The default card is the first entry whose isDefault is "1", or index 0
						// if none is; e.g. flags "0","1","1" select index 1.
						for (int i = 0; i < listSize; i++) {
							if (bindCardList.getCardList()
									.get(i).getIsDefault().equals("1")) {
								defaultCardIndex = i;
								break;
							}
						}

						// Parallel arrays, all filled in list order, so index i in each array
						// describes the same card.
						GlobalInfo.inBindBankCardNum = listSize;
						GlobalInfo.strsPanBankId = new String[listSize];
						GlobalInfo.strsPanBank = new String[listSize];
						GlobalInfo.strsPanType = new String[listSize];
						GlobalInfo.strsBindId = new String[listSize];
						GlobalInfo.strsPan = new String[listSize];
						GlobalInfo.strsMobileNumber = new String[listSize];
						GlobalInfo.strsIsDefault = new String[listSize];
						for (int i = 0; i < listSize; i++) {
							GlobalInfo.strsPanBankId[i] = bindCardList
									.getCardList().get(i).getPanBankId();
							GlobalInfo.strsPanBank[i] = bindCardList
									.getCardList().get(i).getPanBank();
							GlobalInfo.strsPanType[i] = bindCardList
									.getCardList().get(i).getPanType();
							GlobalInfo.strsBindId[i] = bindCardList
									.getCardList().get(i).getBindId();
							GlobalInfo.strsPan[i] = bindCardList
									.getCardList().get(i).getPan();
							GlobalInfo.strsMobileNumber[i] = bindCardList
									.getCardList().get(i).getMobileNumber();
							GlobalInfo.strsIsDefault[i] = bindCardList
									.getCardList().get(i).getIsDefault();
						}
						String cardtype;
						ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
						for (int i = 0; i < listSize; i++) {
							if (GlobalInfo.strsPanType[i].equals("00")) {
								cardtype = PayMainActivity.this.getResources()
										.getString(
												Utils.getResourceId(
														Utils.packageName,
														"string",
														"upomp_bypay_debitcard"));
							} else if (GlobalInfo.strsPanType[i].equals("01")) {
								cardtype = PayMainActivity.this.getResources()
										.getString(
												Utils.getResourceId(
														Utils.packageName,
														"string",
														"upomp_bypay_creditcard"));
							} else {
								cardtype = PayMainActivity.this.getResources()
										.getString(
												Utils.getResourceId(
														Utils.packageName,
														"string",
														"upomp_bypay_cardunknown"));
							}
							HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
							tempHashMap.put(
									"icon",
									Utils.getResourceId(Utils.packageName,
											"drawable", "upomp_bypay_icon"));
							tempHashMap.put("cardname",
									GlobalInfo.strsPanBank[i] + " - "
											+ cardtype);
							tempHashMap.put("cardid", GlobalInfo.strsPan[i]);
							tempHashMap.put(
									"status",
									Utils.getResourceId(Utils.packageName,
											"drawable", "upomp_bypay_icon"));
							arrayList.add(tempHashMap);
						}

						GlobalInfo.payTel = bindCardList
								.getCardList().get(defaultCardIndex)
								.getMobileNumber();
						if (GlobalInfo.strsPanType[defaultCardIndex]
								.equals("00")) {
							cardtype = PayMainActivity.this.getResources()
									.getString(
											Utils.getResourceId(
													Utils.packageName,
													"string",
													"upomp_bypay_debitcard"));
						} else if (GlobalInfo.strsPanType[defaultCardIndex]
								.equals("01")) {
							cardtype = PayMainActivity.this.getResources()
									.getString(
											Utils.getResourceId(
													Utils.packageName,
													"string",
													"upomp_bypay_creditcard"));
						} else {
							cardtype = PayMainActivity.this.getResources()
									.getString(
											Utils.getResourceId(
													Utils.packageName,
													"string",
													"upomp_bypay_cardunknown"));
						}
						// The default card summary joins bank, type label and the last four digits
						// with "-", e.g. "<bank>-<type>-7890".
						GlobalInfo.onUserDefultCard = GlobalInfo.strsPanBank[defaultCardIndex]
								+ "-"
								+ cardtype
								+ "-"
								+ getCardLastNumbers(
										GlobalInfo.strsPan[defaultCardIndex], 4);
						GlobalInfo.payTel = GlobalInfo.strsMobileNumber[defaultCardIndex];
						GlobalInfo.pan = GlobalInfo.strsPan[defaultCardIndex];

						// The phone screen is opened and this screen finished whether or not cards
						// exist; NoBindCard tells that screen which case applies.
						Intent intent = new Intent(GlobalInfo.currentContext,
								PayOnUserTelActivity.class);
						GlobalInfo.currentActivity.startActivity(intent);
						GlobalInfo.currentActivity.finish();

					} else {

						// 列表中没绑定卡
						Utils.dialogOut();
						GlobalInfo.NoBindCard = true;
						Intent intent = new Intent(GlobalInfo.currentContext,
								PayOnUserTelActivity.class);
						GlobalInfo.currentActivity.startActivity(intent);
						GlobalInfo.currentActivity.finish();
					}
				} else if (bindCardList.getRespCode().equals("3022")) {
					// Response "3022" shows the session dialog, as in the other tasks.
					Utils.sessionDialog(
							GlobalInfo.currentActivity.getResources().getString(
									Utils.getResourceId(Utils.packageName,
											"string", "upomp_bypay_error")),
							GlobalInfo.currentActivity.getResources().getString(
									Utils.getResourceId(Utils.packageName,
											"string",
											"upomp_bypay_sessionhint")));
				} else {

					// Other codes show "description|code" in a message dialog.
					Utils.dialogOut();
					Utils.setDialogFlag(
							0,
							bindCardList.getRespDesc() + "|"
									+ bindCardList.getRespCode());
					Utils.dialogIn();

				}

			}

		}

		/**
		 * No dialog is shown here; the loading dialog from LoginAsync stays open until
		 * onPostExecute closes it.
		 */
		@Override
		protected void onPreExecute() {
		}
	};

	/**
	 * 发送登录请求
	 */
	class LoginAsync extends AsyncTask<Integer, Integer, SaxData.LoginData> {

		@Override
		protected SaxData.LoginData doInBackground(Integer... params) {
			// An empty name field falls back to GlobalInfo.loginName; the password from
			// btnOnUserPsw is kept in GlobalInfo.loginPsw and passed through Utils.RsaPswEncode
			// before it goes into the XML.
			String loginName = etOnUserName.getText().toString();
			if (loginName.equals("")) {
				loginName = GlobalInfo.loginName;
			}
			GlobalInfo.loginPsw = btnOnUserPsw.getText().toString();
			String password = Utils.RsaPswEncode(GlobalInfo.loginPsw);
			String validateCode = etOnUserWebValidCodeContentPayNormal
					.getText().toString();
			if (!OnUserLoginError) {
				validateCode = "";
			}
			String xmlCode = Utils.toLoginXML(loginName, password, validateCode);
			// Unlike the other tasks, sending and parsing both happen inside Utils.getSaxHandle
			// with tag "login_tag"; netResult is cleared afterwards so the next task's poll does
			// not pick up this reply.
			SaxHandler saxHandler = Utils.getSaxHandle("login_tag", xmlCode);
			GlobalInfo.netResult = null;

			SaxData.LoginData loginData = null;
			if (saxHandler != null) {
				loginData = saxHandler.getLoginData();
			}

			return loginData;
		}

		@Override
		protected void onPostExecute(SaxData.LoginData loginData) {
			super.onPostExecute(loginData);
			if (GlobalInfo.over || !GlobalInfo.threadTag
					|| GlobalInfo.currentActivity == null)
				return;
			if (GlobalInfo.currentActivity == null)
				return;
			// No reply counts as a failed login: the image code becomes required for the next try
			// and a fresh code is loaded.
			if (loginData == null) {
				Utils.dialogOut();
				OnUserLoginError = true;
				rlOnUserWebValidCode.setVisibility(View.VISIBLE);
				Utils.setDialogFlag(0, GlobalInfo.currentActivity
						.getResources().getString(Utils.getResourceId(
								Utils.packageName, "string",
								"upomp_bypay_linkerror")));
				Utils.dialogIn();

				ivOnUserWebValidCodeContentPayNormal.setVisibility(View.GONE);
				pOnUserWebValidCodeContentPayNormal.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(
						ivOnUserWebValidCodeContentPayNormal,
						pOnUserWebValidCodeContentPayNormal);

			} else {
				// Response "0000" clears the image code requirement, stores the account name,
				// welcome text and phone, fetches the bound cards, and saves "user"="false" with
				// the encoded name so loadInit and updatePayWay restore the login panel next time.
				if (loginData.getRespCode().equals("0000")) {
					OnUserLoginError = false;
					rlOnUserWebValidCode.setVisibility(View.GONE);
					GlobalInfo.loginName = loginData.getLoginName();
					GlobalInfo.welcome = loginData.getWelcome();
					GlobalInfo.loginTel = loginData.getMobileNumber();
					// 获取已绑定银行卡列表
					new GetBindCardListAsync().execute();
					GlobalInfo.payUserOrOnUser = true;
					Utils.saveLocalInfo(GlobalInfo.MAIN_USER_ONUSER, "user", "false");
					Utils.saveLocalInfo(GlobalInfo.MAIN_USER_ONUSER,
							"loginName",Utils.encodeConfig(GlobalInfo.loginName));
				} else if (loginData.getRespCode().equals("3022")) {
					Utils.sessionDialog(GlobalInfo.currentActivity
							.getResources().getString(Utils.getResourceId(
									Utils.packageName, "string",
									"upomp_bypay_error")),
							GlobalInfo.currentActivity.getResources()
									.getString(Utils.getResourceId(
											Utils.packageName, "string",
											"upomp_bypay_sessionhint")));
				} else {
					Utils.dialogOut();
					ivOnUserWebValidCodeContentPayNormal
							.setVisibility(View.GONE);
					pOnUserWebValidCodeContentPayNormal
							.setVisibility(View.VISIBLE);
					Utils.getImageValidateCode(
							ivOnUserWebValidCodeContentPayNormal,
							pOnUserWebValidCodeContentPayNormal);
					// Other codes reload and require the image code and show "code : description".
					OnUserLoginError = true;
					rlOnUserWebValidCode.setVisibility(View.VISIBLE);
					Utils.setDialogFlag(
							0,
							loginData.getRespCode() + " : "
									+ loginData.getRespDesc());
					Utils.dialogIn();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// activityFlayName is set to "loginauth" before the loading dialog appears.
			GlobalInfo.activityFlayName = "loginauth";
			Utils.setDialogFlag(2, GlobalInfo.currentActivity
					.getResources().getString(Utils.getResourceId(
							Utils.packageName, "string",
							"upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}
	}

	/**
	 * 获取用户短信验证码 ASYNC
	 */
	class getUserMoblieValidCode extends
			AsyncTask<Integer, Integer, SaxData.MobileValidData> {
		@Override
		protected SaxData.MobileValidData doInBackground(Integer... params) {
			// A typed phone is stored in both payTel and userTel, so a later btnUserNext with the
			// same phone can skip the lookup; an empty field reuses userTel.
			String mobileNumber = etUserTel.getText().toString();
			if (!mobileNumber.equals("")) {
				GlobalInfo.payTel = mobileNumber;
				GlobalInfo.userTel = mobileNumber;
			} else {
				mobileNumber = GlobalInfo.userTel;
			}
			// macTag is "3" by default and "8" when GlobalInfo.isPreAuth is "1"; it is passed with
			// "1" to Utils.toGetMobileMacXML.
			String macTag = "3";

			if (GlobalInfo.isPreAuth.equals("1")) {
				macTag = "8";
			}

			String xmlCode = Utils.toGetMobileMacXML(mobileNumber, "1", macTag);

			try {

				xmlCode = Utils.encode(xmlCode);

			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpTask httpTask = Utils.getHttpTask(
					GlobalInfo.RESQUEST_URL,
					xmlCode);
			GlobalInfo.currentHttpTask = httpTask;
			GlobalInfo.taskExecutor = new TaskExecutor(
					GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);
			int index = 0;
			// Unlike the other poll loops, this one does not test GlobalInfo.threadTag; it ends
			// only on a reply, a cleared currentHttpTask or the retry limit.
			while (GlobalInfo.netResult == null) {
				if (GlobalInfo.currentHttpTask == null || index > GlobalInfo.tryTimes) {
					GlobalInfo.currentHttpTask = null;
					SimpleDateFormat dateFormater = new SimpleDateFormat(
							"mmssSSS");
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
			SaxHandler saxHandle;
			if (GlobalInfo.netResult == null
					|| Utils.decode(GlobalInfo.netResult)) {
				SaxParser.parserTag = "mobilevalid_tag";
				saxHandle = (SaxHandler) SaxParser.parserByString(
						GlobalInfo.netResult, new SaxHandler());
				GlobalInfo.netResult = null;
			} else {
				GlobalInfo.netResult = null;
				return null;
			}
			return saxHandle.getMobileValidData();
		}

		@Override
		protected void onPostExecute(SaxData.MobileValidData mobilevalidate) {
			// Results are dropped once the session is over or no activity is current; threadTag is
			// not checked here.
			if (GlobalInfo.over || GlobalInfo.currentActivity == null)
				return;
			if (mobilevalidate == null) {
				Utils.setDialogFlag(0, GlobalInfo.currentActivity
						.getResources().getString(Utils.getResourceId(
								Utils.packageName, "string",
								"upomp_bypay_linkerror")));
				Utils.dialogIn();
			} else {
				if (mobilevalidate.getRespCode().equals("0000")) {
					// Response "0000" stores the secure info in userSafety; only the credit type
					// (信用卡) opens PayUserCreditActivity, and debit, stored-value and unknown cards
					// all open PayUserDebitActivity.
					GlobalInfo.userSafety = mobilevalidate.getSecureInfo();
					if (GlobalInfo.panType.equals("信用卡")) {
						// 进入信用卡支付界面
						Intent intent = new Intent(GlobalInfo.currentContext,
								PayUserCreditActivity.class);
						GlobalInfo.currentActivity.startActivity(intent);
						// 打开信用卡支付界面后，关闭本界面
						GlobalInfo.currentActivity.finish();
					} else {
						// 进入借记卡支付界面
						Intent intent = new Intent(GlobalInfo.currentContext,
								PayUserDebitActivity.class);
						GlobalInfo.currentActivity.startActivity(intent);
						GlobalInfo.currentActivity.finish();
					}
				} else if (mobilevalidate.getRespCode().equals("3022")) {
					Utils.sessionDialog(GlobalInfo.currentActivity
							.getResources().getString(Utils.getResourceId(
									Utils.packageName, "string",
									"upomp_bypay_error")),
							GlobalInfo.currentActivity.getResources()
									.getString(Utils.getResourceId(
											Utils.packageName, "string",
											"upomp_bypay_sessionhint")));
				} else {
					// Other codes show only the server's description, without the code.
					Utils.setDialogFlag(0, mobilevalidate.getRespDesc());
					Utils.dialogIn();
				}
			}
		}
	};

}
