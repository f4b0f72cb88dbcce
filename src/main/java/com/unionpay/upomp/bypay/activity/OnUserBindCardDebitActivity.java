/*
 * Collects an SMS verification code and a transaction PIN for the card picked on the previous
 * screen, then sends a bind-card request and opens a result screen. Card details arrive through
 * static GlobalInfo fields, and the entered code and encrypted PIN are written back there before
 * the request is built. Both network calls work the same way: an AsyncTask builds and encodes XML,
 * passes an HttpTask to a TaskExecutor, then polls GlobalInfo.netResult every 500 ms until a reply
 * arrives or the count passes GlobalInfo.tryTimes. The decoded reply is then parsed by SaxParser
 * under a tag set just before parsing. The return button and the back key both reopen
 * OnUserBindCardPanActivity and finish this screen.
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
import com.unionpay.upomp.bypay.util.Pin;
import com.unionpay.upomp.bypay.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 类 名: OnUserBindCardDebitActivity.java
 * 
 * 功 能: 绑定借记卡短信界面类
 * 
 */
public class OnUserBindCardDebitActivity extends Activity implements View.OnClickListener {
	
	private TextView tvCardType;
	private TextView tvPan;
	private TextView tvIssuercard;
	private TextView tvTel;
	private Button btnPin;
	private Button btnMac;
	private EditText etMac;
	private Button btnNext;
	private Button btnReturn;
	/**
	 * rlPin and rlMac are the row containers whose backgrounds changeBackGround swaps to mark
	 * which input is active.
	 */
	private RelativeLayout rlPin;
	private RelativeLayout rlMac;
	private RelativeLayout rlDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resources are looked up by name through Utils.getResourceId, so the layout and every id
		// string below must exist under these exact names.
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "upomp_bypay_bindcard_debit"));
		
		// The keyboard, dialogs, tasks and navigation read these statics rather than this
		// activity, so they must point at this screen before any click or task runs.
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * 初始化物理控件函数
	 */
	private void initView() {
		
		rlDialog = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "main_dialog_bindcard_debit"));
		// Adds the view built by Utils.newDialog to this layout's dialog container.
		rlDialog.addView(Utils.newDialog(OnUserBindCardDebitActivity.this));
		
		/* 短信验证码控件 */
		rlMac = (RelativeLayout)this.findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_mobilevalidcode_bindcard_debit"));
		etMac = (EditText)findViewById(Utils.getResourceId(Utils.packageName, "id", "et_mobilevalidcode_content_bindcard_debit"));
		etMac.setFocusable(true);
		etMac.setFocusableInTouchMode(true);
		etMac.setOnFocusChangeListener(focusListener);
		btnMac = (Button)findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_mobilevalidcode_content_bindcard_debit"));
		btnMac.setOnClickListener(this);
		// Gives the send-code button to GlobalInfo.validateButton, the same object that receives
		// it again when a new count starts in onClick.
		GlobalInfo.validateButton.setButton(btnMac);
		
		tvIssuercard = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_issuercard_content_bindcard_debit"));
		
		/* 银行卡信息显示 */
		tvIssuercard.setText(GlobalInfo.bindCardPanBank
				+ "-" + GlobalInfo.bindCardPanType
				+ "-" + GlobalInfo.bindCardPan.substring(GlobalInfo.bindCardPan.length() - 4));
		
		/* 银行预留手机号控件 */
		tvTel = (TextView)findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_telnum_content_bindcard_debit"));
		tvTel.setText(Utils.getNumMeans(GlobalInfo.bindCardTel, 3, 3));
		
		/* 交易密码控件 */
		btnPin = (Button)findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_pin_content_bindcard_debit"));
		btnPin.setOnClickListener(this);
		btnPin.setFocusable(true);
		btnPin.setFocusableInTouchMode(true);
		// Being focusable in touch mode, the first tap only gives focus, which highlights the row
		// and opens the keyboard through focusListener; taps on an already focused button reach
		// onClick, which opens it too.
		btnPin.setOnFocusChangeListener(focusListener);
		
		/* 下一步按钮 */
		btnNext = (Button)findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_next_bindcard_debit"));
		btnNext.setOnClickListener(this);
		
		btnReturn = (Button)findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_return_bindcard_debit"));
		btnReturn.setOnClickListener(this);
		
		rlPin = (RelativeLayout)this.findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_pin_bindcard_debit"));
	}
	
	/*
	 * 控件监听类
	 */
	public void onClick(View view) {
		
		// Drops rapid repeat taps, so one quick double press cannot start two requests.
		if(Utils.isFastDoubleClick()) {
			return;
		}
		
		/* 交易密码控件 */
		if(view == btnPin) {
			// Opens the password keyboard, which writes into the PIN button itself and is capped
			// at GlobalInfo.pswLengthCard characters.
			Utils.PswKeyBoard(
					GlobalInfo.currentContext, 
					GlobalInfo.currentActivity.findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_pin_content_bindcard_debit")), 
					Utils.getResourceId(Utils.packageName, "id", "btn_pin_content_bindcard_debit"), GlobalInfo.pswLengthCard, true, null, null,
					this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_utils_inputpsw_hint")));
			
		} else if(view == btnNext) { //下一步按钮
			String pin;
			
			// The code is checked first and the PIN second; either check failing returns before
			// any request is built.
			GlobalInfo.bindCardMac = etMac.getText().toString();
			if(Utils.mobileMacJudge(GlobalInfo.bindCardMac)) {
				
				pin = btnPin.getText().toString();
				// The plain PIN is stored first and then replaced by the encrypted value; if
				// encryption throws, the field is cleared to "" and nothing is sent.
				GlobalInfo.bindCardPin = pin;
				if(!Utils.valuecardPinJudge(pin)) {
					return;
				} else {
					try {
						/* 交易密码加密 */
						GlobalInfo.bindCardPin = Pin.encryptedPin(pin, GlobalInfo.bindCardPan, GlobalInfo.upoppubkey);
					} catch (Exception e) {
						e.printStackTrace();
						GlobalInfo.bindCardPin = "";
						return;
					}
				}
				
			} else {
				return;
			}

			// BindBankCardAsyncClass reads GlobalInfo in its field initializer at construction, so
			// the code and encrypted PIN must be stored before this line.
			new BindBankCardAsyncClass().execute();

		} else if(view == btnReturn) { //返回上一步按钮
			Intent intent = new Intent(GlobalInfo.currentContext, OnUserBindCardPanActivity.class);
			GlobalInfo.currentActivity.startActivity(intent);
			GlobalInfo.currentActivity.finish();
			
		} else if(view == btnMac) { //"发送短信验证码"按钮
			
			// validataButtonTag gates sending: it is cleared on a send and set back only when the
			// phone number fails telJudge. While it is false, a press just reopens the keyboard
			// and shows the remaining wait time.
			if(GlobalInfo.validataButtonTag) {
				GlobalInfo.validataButtonTag = false;
				
				if(Utils.telJudge(GlobalInfo.bindCardTel)) {
					// The button text starts at "60", and the button is handed to validateButton again after
					// the new count starts.
					btnMac.setText("60");
					Utils.newBtnNum();
					GlobalInfo.validateButton.setButton(btnMac);
					
					new getUserMoblieValidCode().execute();
				} else {
					GlobalInfo.validataButtonTag = true;
				}
				// Clears and focuses the code field so a fresh code is typed into an empty box.
				etMac.setText("");
				etMac.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etMac, InputMethodManager.SHOW_FORCED);
			} else {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etMac, InputMethodManager.SHOW_FORCED);
				Utils.toast(getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_please")) +
						GlobalInfo.remainTime + getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_sendMac")));
			}
		}
	}
	
	/**
	 * 手机键盘回退事件监听函数
	 * 
	 * @param keyCode 手机键盘事件编码
	 * @param event 手机键盘事件实例
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first, non-repeated back press returns to the previous screen; the method returns
		// false, so the event is reported as not handled.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Intent intent = new Intent(GlobalInfo.currentContext, OnUserBindCardPanActivity.class);
			GlobalInfo.currentActivity.startActivity(intent);
			GlobalInfo.currentActivity.finish();
		}

		return false;
	}
	
	/*
	 * 焦点监听器
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener(){
		public void onFocusChange(View v, boolean hasFocus) {
			// The listener also fires on focus loss, so isFocused limits each branch to gaining
			// focus.
			if(v == btnPin && v.isFocused()){
				changeBackGround(0);
				
				Utils.PswKeyBoard(
						GlobalInfo.currentContext, 
						GlobalInfo.currentActivity.findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_pin_content_bindcard_debit")), 
						Utils.getResourceId(Utils.packageName, "id", "btn_pin_content_bindcard_debit"), GlobalInfo.pswLengthCard, true, null, null,
						getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_utils_inputpsw_hint")));
				
			} else if(v == etMac && v.isFocused()){
				changeBackGround(1);
			} else if(v == btnMac && v.isFocused()){
				changeBackGround(1);
			}
		}
	};
	
	/**
	 * A value of 0 highlights the PIN row and resets the code row, 1 does the reverse, and any
	 * other value resets both.
	 */
	private void changeBackGround(int num){
		
		switch(num){
			case 0:
				rlPin.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
				break;
			default:
				rlPin.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg"));
				break;
		}
		
		
		switch(num){
			case 1:
				rlMac.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
				break;
			default:
				rlMac.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg"));
				break;
			
		}
		
	}
	
	/**
	 * 获取手机短信验证码
	 */
	class getUserMoblieValidCode extends AsyncTask<Integer, Integer, SaxData.MobileValidData> {
		
		@Override
		protected SaxData.MobileValidData doInBackground(Integer... params) {
			// Builds the request XML for the stored phone number with the fixed arguments "0" and
			// "5".
			String content = Utils.toGetMobileMacXML(GlobalInfo.bindCardTel, "0", "5");
			try {
				content = Utils.encode(content);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			HttpTask httpTask = Utils.getHttpTask(GlobalInfo.RESQUEST_URL, content);
			// The wait loop stops when currentHttpTask is null, so clearing this shared field ends
			// the wait early.
			GlobalInfo.currentHttpTask = httpTask;
			
			GlobalInfo.taskExecutor = new TaskExecutor(GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);

			// Each pass sleeps 500 ms until outTime exceeds tryTimes; with tryTimes 20 that is 21
			// sleeps, about 10.5 s, before giving up.
			int outTime = 0;
			while (GlobalInfo.netResult == null) {
				if(GlobalInfo.currentHttpTask == null || outTime > GlobalInfo.tryTimes){
					GlobalInfo.currentHttpTask = null;
					// Stamps netTimestamp with minutes, seconds and milliseconds; at 10:12:34.567
					// it becomes "1234567".
					SimpleDateFormat dateFormater = new SimpleDateFormat("mmssSSS");		
					GlobalInfo.netTimestamp = dateFormater.format(new Date());
					
					return null;
				}
				else{
					outTime++;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if(GlobalInfo.netResult != null){
				// A failed decode drops the reply and returns null, so it is never parsed.
				if(!Utils.decode(GlobalInfo.netResult)) {
					GlobalInfo.netResult = null;
					return null;
				}
			}
			
			// parserTag is static and is set right before parsing to choose which data the shared
			// handler fills.
			SaxParser.parserTag = "mobilevalid_tag";
			SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(GlobalInfo.netResult, new SaxHandler());
			SaxData.MobileValidData mobilevalidate = saxHandle.getMobileValidData();
			
			// Clearing the reply makes the next request's wait loop start from null instead of
			// leaving at once with this stale reply.
			GlobalInfo.netResult = null;
			
			return mobilevalidate;
		}

		@Override
		protected void onPostExecute(SaxData.MobileValidData mobilevalidate) {
			if(!GlobalInfo.over) {
				
				if(GlobalInfo.currentActivity == null){
					return;
				}
				
				// Null covers encode failure, timeout and decode failure alike, and all of them
				// show the link-error dialog.
				if(mobilevalidate == null) {
					Utils.setDialogFlag(0,
							GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
									Utils.packageName, "string", "upomp_bypay_linkerror")));
					Utils.dialogIn();
				} else {
					// A "0000" response does nothing more, since the countdown already started
					// when the button was pressed; "3022" opens the session dialog and any other
					// code is toasted with its description.
					if(mobilevalidate.getRespCode().equals("0000")) {
						
					} else {
						if(mobilevalidate.getRespCode().equals("3022")) {
							Utils.sessionDialog(GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
											Utils.packageName, "string", "upomp_bypay_error")),
											GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
													Utils.packageName, "string", "upomp_bypay_sessionhint")));
							
						} else {
							Utils.toast(mobilevalidate.getRespDesc() + mobilevalidate.getRespCode());
						}
					}
				}
			}
			
		}
	}
	
	/**
	 * 绑定银行卡
	 *
	 */
	class BindBankCardAsyncClass extends AsyncTask<Integer, Integer, SaxData.BindBankCardData> {
		/**
		 * Evaluated on the UI thread when the task is constructed, capturing the current
		 * GlobalInfo values together with the fixed arguments "00", "" and "1".
		 */
		String content = Utils.toBindBankCardXML(
						GlobalInfo.loginName,
						GlobalInfo.bindCardTel,
						GlobalInfo.bindCardMac,
						"00",
						"",
						GlobalInfo.bindCardPan,
						GlobalInfo.bindCardPin,
						GlobalInfo.bindCardPanDate,
						GlobalInfo.bindCardCVN2,
						"1");

		@Override
		protected SaxData.BindBankCardData doInBackground(Integer... params) {
	
			try {
				content = Utils.encode(content);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			HttpTask httpTask = Utils.getHttpTask(GlobalInfo.RESQUEST_URL, content);

			GlobalInfo.currentHttpTask = httpTask;
			
			GlobalInfo.taskExecutor = new TaskExecutor(GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);

			int outTime = 0;
			// Also stops waiting when threadTag goes false, and the check after the loop then
			// returns null without parsing.
			while (GlobalInfo.netResult == null && GlobalInfo.threadTag) {
				if(GlobalInfo.currentHttpTask == null || outTime > GlobalInfo.tryTimes){
					GlobalInfo.currentHttpTask = null;
					SimpleDateFormat dateFormater = new SimpleDateFormat("mmssSSS");		
					GlobalInfo.netTimestamp = dateFormater.format(new Date());
					
					return null;
				}
				else{
					outTime++;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (!GlobalInfo.threadTag) {
				return null;
			}

			if (GlobalInfo.netResult != null) {
				if (!Utils.decode(GlobalInfo.netResult)) {
					GlobalInfo.netResult = null;
					return null;
				}
			}

			SaxParser.parserTag = "bindbankcard_tag";
			SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(GlobalInfo.netResult, new SaxHandler());
			SaxData.BindBankCardData bindBankCardData = saxHandle.getBindBankCardData();

			GlobalInfo.netResult = null;

			return bindBankCardData;
		}

		@Override
		protected void onPreExecute() {
			// Shows the loading dialog (flag 2) before the background work starts; onPostExecute
			// dismisses it with dialogOut.
			GlobalInfo.activityFlayName = "addcard";
			Utils.setDialogFlag(2,
					GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
							Utils.packageName, "string", "upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}

		@Override
		protected void onPostExecute(SaxData.BindBankCardData bindbankcard) {

			if(!GlobalInfo.over) {
				Utils.dialogOut();

				// With threadTag false or no current activity, only the loading dialog is
				// dismissed and no result is shown.
				if (GlobalInfo.threadTag && GlobalInfo.currentActivity != null) {
					if (bindbankcard == null) {
						Utils.setDialogFlag(0,
							GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
									Utils.packageName, "string", "upomp_bypay_linkerror")));
						Utils.dialogIn();
					} else {
						if (bindbankcard.getRespCode().equals("0000")) {
							// An id type of "00" sets the debit-card label; any other value sets
							// the credit-card label.
							if (bindbankcard.getIdType().equals("00")) {
								GlobalInfo.currentCardtype = getResources().getString(Utils.getResourceId(
										Utils.packageName, "string", "upomp_bypay_debitcard"));
							} else {
								GlobalInfo.currentCardtype = getResources().getString(Utils.getResourceId(
										Utils.packageName, "string", "upomp_bypay_creditcard"));
							}
							// Copies the newly bound card into the current-card fields and sets
							// the flags before opening the result screen and finishing this one.
							GlobalInfo.currentPan = GlobalInfo.bindCardPan;
							GlobalInfo.currentTel = GlobalInfo.bindCardTel;
							GlobalInfo.cardBankType = true;
							GlobalInfo.addCardFlag = 1;
							
							GlobalInfo.bindCardResult = getResources().getString(Utils.getResourceId(
									Utils.packageName, "string", "upomp_bypay_bindcard_win"));
							
							Intent intent = new Intent();
							intent.setClass(GlobalInfo.currentContext, OnUserBindCardResultActivity.class);
							GlobalInfo.currentActivity.startActivity(intent);
							GlobalInfo.currentActivity.finish();

						} else {
							// "5309" and the fallback branch both show the same error dialog text,
							// "desc|code".
							if(bindbankcard.getRespCode().equals("5309")) {
								Utils.setDialogFlag(0, bindbankcard.getRespDesc()
										+ "|" + bindbankcard.getRespCode());
								Utils.dialogIn();
							} else if (bindbankcard.getRespCode().equals("3022")) {
								Utils.sessionDialog(GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
										Utils.packageName, "string", "upomp_bypay_error")),
										GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(
												Utils.packageName, "string", "upomp_bypay_sessionhint")));
								
							} else {
								Utils.setDialogFlag(0, bindbankcard.getRespDesc()
									+ "|" + bindbankcard.getRespCode());
								Utils.dialogIn();
							}
						}
					}
				}
			}
		}
	}
}
