/*
 * Collects the card credentials needed to bind a card and sends them in a background task.
 * GlobalInfo.panType picks the inputs: credit cards get expiry month, year and CVN2, and any other
 * type gets a PIN box. Taps and focus changes open the month and year context menus, the masked
 * keyboard from Utils.PswKeyBoard, or a CVN2 help image. Next checks the input and starts
 * authBindCard. State is shared through GlobalInfo statics, which onCreate points at this activity
 * so that the keyboard calls and the task's callbacks reach it.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.upomp.bypay.sax.SaxData;
import com.unionpay.upomp.bypay.sax.SaxHandler;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Pin;
import com.unionpay.upomp.bypay.util.Utils;

import java.util.Date;

public class AuthBindCardActivity extends Activity implements View.OnClickListener {

	private RelativeLayout rlCredit;
	private RelativeLayout rlDebit;
	private RelativeLayout rlPin;
	private RelativeLayout rlValidity;
	private RelativeLayout rlCVN2;
	private RelativeLayout rlDialog;

	private Button btnCvn2;
	private Button btnPin;
	private Button btnEsc;
	private Button btnNext;
	private Button btnMM;
	private Button btnYY;
	private TextView tvCardInfo;
	private TextView tvTel;

	private ImageButton ibCvn2;
	private ImageButton ibCvn21;

	/**
	 * Set when the CVN2 help image is added to rlDialog. While it is set, Back hides the image and
	 * clears the flag instead of offering exit.
	 */
	private boolean imageTag = false;

	/**
	 * Builds the month menu with one item per GlobalInfo.MMData entry. Each item id is its index
	 * into MMData, which the click listener stores.
	 */
	View.OnCreateContextMenuListener cxtMenuListenerMM = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			for (int i = 0; i < GlobalInfo.MMData.length; i++) {
				menu.setHeaderTitle(AuthBindCardActivity.this
						.getResources()
						.getString(
								Utils.getResourceId(Utils.packageName,
										"string", "upomp_bypay_pay_it_selectmm")));
				menu.add(Menu.NONE, i, i, GlobalInfo.MMData[i])
						.setOnMenuItemClickListener(MMItemClickListener);
			}
		}
	};

	final MenuItem.OnMenuItemClickListener MMItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Only the index is kept and the button shows a mask, not the month. Next later reads
			// MMData[MMType] to build the expiry.
			GlobalInfo.MMType = item.getItemId();
			btnMM.setText("**");
			return false;
		}
	};

	/**
	 * Offers 20 years. Date.getYear counts from 1900, so item i stands for the current year plus
	 * i, and its id is i.
	 */
	View.OnCreateContextMenuListener cxtMenuListenerYY = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			Date date = new Date();
			int yearnow = date.getYear() + 1900;
			for (int i = 0; i < 20; i++) {
				menu.setHeaderTitle(AuthBindCardActivity.this
						.getResources()
						.getString(
								Utils.getResourceId(Utils.packageName,
										"string", "upomp_bypay_pay_it_selectyy")));
				menu.add(Menu.NONE, i, i, yearnow + i + "")
						.setOnMenuItemClickListener(YYItemClickListener);
			}
		}
	};

	final MenuItem.OnMenuItemClickListener YYItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The loop rebuilds the year text for the chosen index, as current year plus index,
			// and keeps it in GlobalInfo.YYDataStr. Next uses the last two digits of that text.
			GlobalInfo.YYType = item.getItemId();

			for (int i = 0; i < 20; i++) {
				if (i == GlobalInfo.YYType) {
					GlobalInfo.YYDataStr = (new Date().getYear() + 1900 + i)
							+ "";
					break;
				}
			}
			btnYY.setText("**");
			return false;
		}
	};

	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Focusing a month or year button opens its menu at once, just as a tap does in
			// onClick.
			if (v == btnMM && v.isFocused()) {
				changeBackGround(0);
				v.showContextMenu();
			} else if (v == btnYY && v.isFocused()) {
				changeBackGround(0);
				v.showContextMenu();
			}

			// changeBackGround highlights one row: 0 is the validity row, 1 the CVN2 row and 2 the
			// PIN row. ibCvn2 highlights validity and ibCvn21 highlights CVN2.
			if (v == rlValidity && v.isFocused()) {
				changeBackGround(0);
			} else if (v == btnCvn2 && v.isFocused()) {
				changeBackGround(1);
				// Opens the masked keyboard tied to the CVN2 button, limited to
				// GlobalInfo.cvn2Length characters, with the CVN2 hint text.
				Utils.PswKeyBoard(
						GlobalInfo.currentContext,
						GlobalInfo.currentActivity.findViewById(Utils
								.getResourceId(Utils.packageName, "id",
										"btn_cvn2_content_auth_bind_card")),
						Utils.getResourceId(Utils.packageName, "id",
								"btn_cvn2_content_auth_bind_card"), GlobalInfo.cvn2Length,
						true,
						null,
						null,
						getResources().getString(
								Utils.getResourceId(Utils.packageName, "string",
										"upomp_bypay_utils_cvn2_hint")));
			} else if (v == btnPin && v.isFocused()) {
				changeBackGround(2);
				Utils.PswKeyBoard(
						GlobalInfo.currentContext,
						GlobalInfo.currentActivity.findViewById(Utils
								.getResourceId(Utils.packageName, "id",
										"btn_pin_content_auth_bind_card")),
						Utils.getResourceId(Utils.packageName, "id",
								"btn_pin_content_auth_bind_card"), GlobalInfo.pswLengthCard,
						true,
						null,
						null,
						getResources().getString(
								Utils.getResourceId(Utils.packageName, "string",
										"upomp_bypay_utils_inputpsw_hint")));
			} else if (v == ibCvn2 && v.isFocused()) {
				imageTag = true;
				changeBackGround(0);
				// A new help image view is added to rlDialog each time it opens; Back hides it
				// through Utils.imageCvn2Gone.
				rlDialog.addView(Utils.newImageCvn2(AuthBindCardActivity.this));
				Utils.imageCvn2Visible();
			} else if (v == ibCvn21 && v.isFocused()) {
				imageTag = true;
				changeBackGround(1);
				rlDialog.addView(Utils.newImageCvn2(AuthBindCardActivity.this));
				Utils.imageCvn2Visible();
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Double taps reported by Utils are ignored, so Next cannot start two bind requests from
		// one double tap.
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
						GlobalInfo.currentActivity.findViewById(Utils
								.getResourceId(Utils.packageName, "id",
										"btn_cvn2_content_auth_bind_card")),
						Utils.getResourceId(Utils.packageName, "id",
								"btn_cvn2_content_auth_bind_card"), GlobalInfo.cvn2Length,
						true,
						null,
						null,
						getResources().getString(
								Utils.getResourceId(Utils.packageName, "string",
										"upomp_bypay_utils_cvn2_hint")));
			} else if (v == btnNext) {
				// For a credit card both expiry parts must be chosen. An empty month or year
				// button text shows the select-date message and stops here.
				if (GlobalInfo.panType.equals("信用卡")) {
					String mm = btnMM.getText().toString();
					String yy = btnYY.getText().toString();
					if (mm == null || mm.equals("") || yy == null
							|| yy.equals("")) {
						Utils.setDialogFlag(
								0,
								GlobalInfo.currentActivity
										.getResources()
										.getString(
												Utils.getResourceId(
														Utils.packageName,
														"string",
														"upomp_bypay_selectdate")));
						Utils.dialogIn();
						return;
					}
					// The expiry is the month entry plus the last two characters of the year text.
					// substring(2) drops the first two digits of a four-digit year, so year text
					// ending in 31 adds "31" after the month. The CVN2 must then pass
					// Utils.cvn2Judge or nothing is sent.
					GlobalInfo.panDate = GlobalInfo.MMData[GlobalInfo.MMType]
							+ GlobalInfo.YYDataStr.substring(2);
					GlobalInfo.cvn2 = btnCvn2.getText().toString();
					if (!Utils.cvn2Judge(GlobalInfo.cvn2)) {
						return;
					}
				} else {
					// Other card types are checked on the PIN instead, through
					// Utils.valuecardPinJudge; a failed check stops before the task starts.
					String pin = btnPin.getText().toString();
					if (!Utils.valuecardPinJudge(pin)) {
						return;
					}
				}
				new authBindCard().execute();
			} else if (v == btnEsc) {
				// Cancel goes through Utils.alertExit, the same call Back uses when no help image
				// is open.
				Utils.alertExit();
			} else if (v == btnPin) {
				Utils.PswKeyBoard(
						GlobalInfo.currentContext,
						GlobalInfo.currentActivity.findViewById(Utils
								.getResourceId(Utils.packageName, "id",
										"btn_pin_content_auth_bind_card")),
						Utils.getResourceId(Utils.packageName, "id",
								"btn_pin_content_auth_bind_card"), GlobalInfo.pswLengthCard,
						true,
						null,
						null,
						getResources().getString(
								Utils.getResourceId(Utils.packageName, "string",
										"upomp_bypay_utils_inputpsw_hint")));
			} else if (v == ibCvn2) {
				imageTag = true;
				rlDialog.addView(Utils.newImageCvn2(AuthBindCardActivity.this));
				Utils.imageCvn2Visible();
			} else if (v == ibCvn21) {
				imageTag = true;
				rlDialog.addView(Utils.newImageCvn2(AuthBindCardActivity.this));
				Utils.imageCvn2Visible();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Utils.getResourceId(Utils.packageName, "layout",
				"upomp_bypay_auth_bind_card"));
		// These statics must be set before initView and before any task runs. The keyboard calls
		// and authBindCard's callbacks in this class look them up.
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		rlCredit = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_credit_auth_bind_card"));
		rlDebit = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_debit_auth_bind_card"));
		rlPin = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_pin_auth_bind_card"));

		btnPin = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_pin_content_auth_bind_card"));
		btnPin.setOnClickListener(this);
		btnPin.setFocusable(true);
		btnPin.setFocusableInTouchMode(true);
		btnPin.setOnFocusChangeListener(focusListener);

		btnEsc = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_esc_auth_bind_card"));
		btnEsc.setOnClickListener(this);

		rlDialog = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "main_dialog_auth_bind_card"));
		// The Utils dialog view is attached to rlDialog here, and the CVN2 help image is added to
		// the same layout later.
		rlDialog.addView(Utils.newDialog(this));

		tvCardInfo = (TextView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_card_info_content_auth_bind_card"));
		// Shows bank, card type and the last four characters of GlobalInfo.pan. The pan must be at
		// least four characters long, or substring throws.
		tvCardInfo.setText(GlobalInfo.panBank
				+ "-"
				+ GlobalInfo.panType
				+ "-"
				+ GlobalInfo.pan.substring(GlobalInfo.pan.length() - 4,
						GlobalInfo.pan.length()));

		tvTel = (TextView) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "tv_telnum_content_auth_bind_card"));
		tvTel.setText(Utils.getNumMeans(GlobalInfo.payTel, 3, 3));

		btnMM = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_mm_auth_bind_card"));
		btnMM.setOnFocusChangeListener(focusListener);
		btnMM.setOnClickListener(this);
		btnMM.setOnCreateContextMenuListener(cxtMenuListenerMM);

		btnYY = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_yy_auth_bind_card"));
		btnYY.setOnFocusChangeListener(focusListener);
		btnYY.setOnClickListener(this);
		btnYY.setOnCreateContextMenuListener(cxtMenuListenerYY);

		btnCvn2 = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_cvn2_content_auth_bind_card"));
		btnCvn2.setOnClickListener(this);
		btnCvn2.setFocusable(true);
		btnCvn2.setFocusableInTouchMode(true);
		btnCvn2.setOnFocusChangeListener(focusListener);

		btnNext = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_next_auth_bind_card"));
		btnNext.setOnClickListener(this);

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

		rlValidity = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_validity_auth_bind_card"));
		rlValidity.setFocusable(true);
		rlValidity.setFocusableInTouchMode(true);
		rlValidity.setOnFocusChangeListener(focusListener);

		rlCVN2 = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_cvn2_auth_bind_card"));

		// Only one input group is shown. The credit-card group is used when panType equals the
		// credit-card label, and the PIN group for every other value.
		if (GlobalInfo.panType.equals("信用卡")) {
			rlCredit.setVisibility(View.VISIBLE);
			rlDebit.setVisibility(View.GONE);
		} else {
			rlCredit.setVisibility(View.GONE);
			rlDebit.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open CVN2 help image. Only when none is open does it go to
		// Utils.alertExit.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (imageTag) {
				imageTag = false;
				Utils.imageCvn2Gone();
			} else {
				Utils.alertExit();
			}
		}
		return false;
	}

	/**
	 * For num 0, 1 or 2 exactly one of the three rows gets the highlighted background and the
	 * other two are reset. Any other value resets all three.
	 */
	private void changeBackGround(int num) {
		if (num == 0) {
			rlValidity.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlValidity.setBackgroundResource(Utils.getResourceId(
					Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}

		if (num == 1) {
			rlCVN2.setBackgroundResource(Utils.getResourceId(Utils.packageName,
					"drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlCVN2.setBackgroundResource(Utils.getResourceId(Utils.packageName,
					"drawable", "upomp_bypay_input_bg"));
		}

		if (num == 2) {
			rlPin.setBackgroundResource(Utils.getResourceId(Utils.packageName,
					"drawable", "upomp_bypay_input_bg_on"));
		} else {
			rlPin.setBackgroundResource(Utils.getResourceId(Utils.packageName,
					"drawable", "upomp_bypay_input_bg"));
		}
	}

	/**
	 * Runs the bind request. onPreExecute shows the loading dialog, doInBackground builds the
	 * request XML and parses the reply through Utils, and onPostExecute acts on the response code.
	 */
	class authBindCard extends AsyncTask<Integer, Integer, SaxData.BindBankCardData> {

		@Override
		protected SaxData.BindBankCardData doInBackground(Integer... params) {
			// The credential fields are cleared first, so values from an earlier attempt or from
			// the other card type are not sent with this request.
			GlobalInfo.pin = "";
			GlobalInfo.panDate = "";
			GlobalInfo.cvn2 = "";
			// Credit cards send expiry and CVN2 with an empty PIN. Other types send the encrypted
			// PIN with empty expiry and CVN2.
			if (GlobalInfo.panType.equals("信用卡")) {
				GlobalInfo.panDate = GlobalInfo.MMData[GlobalInfo.MMType]
						+ GlobalInfo.YYDataStr.substring(2);
				GlobalInfo.cvn2 = btnCvn2.getText().toString();
			} else {
				GlobalInfo.pin = btnPin.getText().toString();
				try {
					// The PIN is encrypted with the card number and GlobalInfo.upoppubkey before
					// it is put into the request. If that fails, the PIN is cleared and nothing is
					// sent; the null result is shown as a link error.
					GlobalInfo.pin = Pin.encryptedPin(GlobalInfo.pin,
							GlobalInfo.pan, GlobalInfo.upoppubkey);
				} catch (Exception e) {
					e.printStackTrace();
					GlobalInfo.pin = "";
					return null;
				}
			}
			// Maps the card-type label to the code the request carries: credit gives 00, debit
			// gives 01 and the third label gives 02. An unmatched label leaves the code empty.
			String panType = "";
			if (GlobalInfo.panType.equals("信用卡")) {
				panType = "00";
			} else if (GlobalInfo.panType.equals("借记卡")) {
				panType = "01";
			} else if (GlobalInfo.panType.equals("储值卡")) {
				panType = "02";
			}
			String xml = Utils.toAuthBindCardXML(GlobalInfo.pin,
					GlobalInfo.loginName, GlobalInfo.pan, panType,
					GlobalInfo.panDate, GlobalInfo.cvn2);
			// A null handler gives a null result, which onPostExecute reports as a link error.
			SaxHandler handle = Utils.getSaxHandle("bindbankcard_tag", xml);
			GlobalInfo.netResult = null;
			if (handle != null) {
				return handle.getBindBankCardData();
			}
			return null;
		}

		@Override
		protected void onPostExecute(SaxData.BindBankCardData result) {
			super.onPostExecute(result);
			// When GlobalInfo.over is set, the result is dropped and the loading dialog is left as
			// it is.
			if (!GlobalInfo.over) {
				Utils.dialogOut();
			} else {
				return;
			}
			// The reply is shown only while GlobalInfo.threadTag is set and an activity is
			// current.
			if (GlobalInfo.threadTag && GlobalInfo.currentActivity != null) {
				if (result == null) {
					Utils.setDialogFlag(
							0,
							GlobalInfo.currentActivity
									.getResources()
									.getString(
											Utils.getResourceId(
													Utils.packageName, "string",
													"upomp_bypay_linkerror")));
					Utils.dialogIn();
				} else if (result.getRespCode().equals("0000")) {
					// An idType of 00 gets the debit-card label; any other value gets the
					// credit-card label.
					if (result.getIdType().equals("00")) {
						GlobalInfo.currentCardtype = getResources().getString(
								Utils.getResourceId(Utils.packageName,
										"string", "upomp_bypay_debitcard"));
					} else {
						GlobalInfo.currentCardtype = getResources().getString(
								Utils.getResourceId(Utils.packageName,
										"string", "upomp_bypay_creditcard"));
					}
					GlobalInfo.bindCardPanBank = GlobalInfo.panBank;
					GlobalInfo.bindCardPanType = GlobalInfo.panType;
					GlobalInfo.bindCardPan = GlobalInfo.pan;
					GlobalInfo.bindCardTel = GlobalInfo.payTel;
					GlobalInfo.cardBankType = true;

					GlobalInfo.addCardFlag = 1;
					GlobalInfo.bindCardResult = getResources().getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_bindcard_win"));
					GlobalInfo.authBindCardResult = true;
					Intent intent = new Intent();
					intent.setClass(GlobalInfo.currentContext,
							OnUserBindCardResultActivity.class);
					GlobalInfo.currentActivity.startActivity(intent);
					// Finishing this activity after starting the result screen keeps Back from
					// returning to this form.
					GlobalInfo.currentActivity.finish();
				} else if (result.getRespCode().equals("3022")) {
					// 会话过期
					Utils.sessionDialog(
							GlobalInfo.currentActivity
									.getResources()
									.getString(
											Utils.getResourceId(
													Utils.packageName, "string",
													"upomp_bypay_error")),
							GlobalInfo.currentActivity
									.getResources()
									.getString(
											Utils.getResourceId(
													Utils.packageName, "string",
													"upomp_bypay_sessionhint")));
				} else {
					// Any other code shows the server description, a bar, then the code;
					// description X with code 9999 shows "X|9999".
					Utils.setDialogFlag(0, result.getRespDesc() + "|"
							+ result.getRespCode());
					Utils.dialogIn();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			GlobalInfo.activityFlayName = "payit";
			// Dialog flag 2 with the loading text covers the wait. The messages in onClick and
			// onPostExecute use flag 0.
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

	}
}
