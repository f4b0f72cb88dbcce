/*
 * Collects a card number and phone number for card binding, then checks the card with the server
 * and, if the card is accepted, requests a phone code in a second request. onCreate clears the
 * bind-card fields in GlobalInfo and wires the views. A valid Next click starts
 * GetBankInfoNormalTask, whose success path starts getUserMoblieValidCode, which opens the credit
 * or debit screen. Both tasks post an encoded XML request through a TaskExecutor and poll the
 * shared GlobalInfo.netResult for the reply. The field cardInfoError decides whether the image
 * code row is shown, sent and required.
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

import com.unionpay.upomp.bypay.net.HttpTask;
import com.unionpay.upomp.bypay.net.TaskExecutor;
import com.unionpay.upomp.bypay.sax.SaxData;
import com.unionpay.upomp.bypay.sax.SaxHandler;
import com.unionpay.upomp.bypay.sax.SaxParser;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

//绑定与管理 卡号录入
public class OnUserBindCardPanActivity extends Activity implements View.OnClickListener{
	private EditText etPan,etWebvalid,etTel;
	private Button btnNext,btnReturn;
	private ImageButton ibInfo;
	private ImageView ivWebvalid;
	private RelativeLayout rlDialog,rlPan,rlWebValid,rlTel;
	private ProgressBar pbWebvalid;
	/**
	 * Set true after a failed card check, false after a passed one. While true, Next requires the
	 * image code and the card request includes it.
	 */
	private boolean cardInfoError = false;//校验数据错误

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResourceId(Utils.packageName,"layout", "upomp_bypay_bindcard_pan"));
		// Later intents, dialogs and the async tasks start screens through these globals, so they
		// must point at this screen before anything else runs.
		GlobalInfo.currentContext=this;
		GlobalInfo.currentActivity=this;
		cardInfoError =false;
		// Clears values a previous bind attempt may have left, so later screens read only what
		// this attempt stores.
		GlobalInfo.bindCardTel ="";
		GlobalInfo.bindCardMac ="";
		GlobalInfo.bindCardPan ="";
		GlobalInfo.bindCardPin ="";
		GlobalInfo.bindCardPanDate ="";
		GlobalInfo.bindCardCVN2 ="";
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	private void initView(){
		btnReturn =(Button)findViewById(Utils.getResourceId(Utils.packageName,"id", "btn_return_bindcard_pan"));
		btnReturn.setOnClickListener(this);
		ibInfo =(ImageButton)findViewById(Utils.getResourceId(Utils.packageName,"id", "ib_info_bindcard_pan"));
		ibInfo.setOnClickListener(this);
		ibInfo.setFocusable(true);
		ibInfo.setFocusableInTouchMode(true);
		ibInfo.setOnFocusChangeListener(focusListener);
		rlTel = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", 
				"rl_user_tel_bindcard_pan"));
		etTel = (EditText) findViewById(Utils.getResourceId(Utils.packageName, "id", 
				"et_user_tel_content_bindcard_pan"));
		
		etTel.setFocusable(true);
		etTel.setFocusableInTouchMode(true);
		etTel.setOnFocusChangeListener(focusListener);
		rlDialog=(RelativeLayout)this.findViewById(Utils.getResourceId(Utils.packageName,"id", "main_dialog_bindcard_pan"));
		// Utils.dialogIn/dialogOut in the tasks show and hide this view for loading and error
		// messages.
		rlDialog.addView(Utils.newDialog(OnUserBindCardPanActivity.this));
		rlPan =(RelativeLayout)findViewById(Utils.getResourceId(Utils.packageName,"id", "rl_user_content_bindcard_pan"));//卡号背景
		etPan =(EditText)findViewById(Utils.getResourceId(Utils.packageName,"id", "et_user_input_content_content_bindcard_pan"));//卡号
		
		
		etPan.setFocusable(true);
		etPan.setFocusableInTouchMode(true);
		etPan.setOnFocusChangeListener(focusListener);
		// Trace for the fifth digit: typing turns "12345" (onLength 5, onLengthOld 4) into a
		// pending format. The text becomes "1234 5", and because the caret was at 5, setSelection
		// moves it to 6 at the end.
		etPan.addTextChangedListener(new TextWatcher() {
			// Formats the card number into groups of four digits separated by spaces.
			// formatPending marks a pending reformat and formatDone blocks a new one until it
			// ends, because etPan.setText inside afterTextChanged fires this watcher again and
			// would otherwise recurse.
			int beforeLength=0,onLengthOld=-1,onLength=0;
			boolean formatDone=true;
			boolean formatPending=false;
			// Snapshot of the text taken in onTextChanged. afterTextChanged groups this copy, not
			// the Editable.
			String typedText="";
			public void afterTextChanged(Editable s) {
				// After the formatting pass, this is false during the nested callback from
				// setText, so that callback only records the length.
				if(formatPending){
					boolean grew=onLength>beforeLength;
					formatPending=false;
					String grouped="",digits="";
					// Removes existing spaces so that the grouping is rebuilt from the bare digits
					// on every edit.
					for (int i=0;i<typedText.length();i++){
						if(typedText.charAt(i)!=' ') {
							digits+=typedText.charAt(i);
						}
					}
					boolean pastGroupEnd=false;
					for (int i=0;i<digits.length();i++){
						grouped+=digits.charAt(i);
						// Adds a space after the 4th, 8th, 12th and 16th digit, but not after the
						// last one. So 19 digits give "1234 5678 9012 3456 789", and exactly four
						// digits stay "1234" with no trailing space.
						if((i==3||i==7||i==11||i==15)&&i!=digits.length()-1) {
							grouped+=" ";
						}
					}
					// The caret is read before setText, because setText resets the selection.
					int cursor=etPan.getSelectionEnd();
					// 5, 10, 15 and 20 are the caret positions just after each group of four in
					// the formatted text. A caret there has to move over the space.
					if(cursor==5||cursor==10||cursor==15||cursor==20){
						pastGroupEnd=true;
					}
					etPan.setText(grouped);
					//判断光标所在位置
					if(cursor==s.length()){
						if(onLength>beforeLength){
							etPan.setSelection(cursor+(pastGroupEnd?1:0));
						}else if(onLength<beforeLength){
							etPan.setSelection(cursor-1>=0?cursor-1:0);
						}else if(onLength==beforeLength){
							etPan.setSelection(cursor+(pastGroupEnd?1:0));
						}
					}else{
						// Caret inside the text at a group boundary: it moves one forward if the
						// edit added characters, or one back if it removed them.
						if(cursor==5||cursor==10||cursor==15||cursor==20){
							if(grew){
								etPan.setSelection(cursor+1);
							}else{
								etPan.setSelection(cursor-1);
							}
						}else{
							// Other middle positions compare against onLengthOld. That value was
							// set to the new length in onTextChanged, so these branches depend on
							// that earlier assignment.
							if(onLength>onLengthOld){
								etPan.setSelection(cursor+(pastGroupEnd?1:0));
							}else if(onLength<onLengthOld){
								etPan.setSelection(cursor-1>=0?cursor-1:0);
							}else if(onLength==onLengthOld){
								etPan.setSelection(cursor);
							}
						}
					}
					formatDone=true;
				}
				// Records the length after every change, including the nested one from setText. A
				// repeat callback with an equal length then starts no new format.
				onLengthOld=s.toString().length();

			}

			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				beforeLength=s.length();
			}

			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Runs on every change and keeps the field numeric even if the input type was
				// changed elsewhere.
				etPan.setInputType(InputType.TYPE_CLASS_NUMBER);// 限定只能输入数字
				typedText=s.toString();
				onLength=s.length();
				if(onLength!=onLengthOld){
					// Formatting starts only past three characters, and only when no pass is
					// pending or running.
					if(onLength>3&&!formatPending&&formatDone){
						formatPending=true;
						formatDone=false;
						onLengthOld=onLength;
					}
				}
				
			}
		});
		rlWebValid =(RelativeLayout)findViewById(Utils.getResourceId(Utils.packageName,"id", "rl_user_webvalidcode_bindcard_pan"));//校验码背景
		etWebvalid =(EditText)findViewById(Utils.getResourceId(Utils.packageName,"id", "et_user_webvalidcode_content_bindcard_pan"));//校验码
		etWebvalid.setFocusable(true);
		etWebvalid.setFocusableInTouchMode(true);
		etWebvalid.setOnFocusChangeListener(focusListener);
		ivWebvalid =(ImageView)findViewById(Utils.getResourceId(Utils.packageName,"id", "iv_user_webvalidcode_content_bindcard_pan"));//校验码图片
		ivWebvalid.setOnClickListener(this);
		ivWebvalid.setFocusable(true);
		ivWebvalid.setFocusableInTouchMode(true);
		ivWebvalid.setOnFocusChangeListener(focusListener);
		pbWebvalid =(ProgressBar)findViewById(Utils.getResourceId(Utils.packageName,"id", "p_user_webvalidcode_content_bindcard_pan"));	
		btnNext =(Button)findViewById(Utils.getResourceId(Utils.packageName,"id", "btn_user_login_content_next_bindcard_pan"));	//下一步
		btnNext.setOnClickListener(this);
		// A fresh image code is loaded now, but its row stays hidden until a card check fails.
		ivWebvalid.setVisibility(View.GONE);
		pbWebvalid.setVisibility(View.VISIBLE);
		Utils.getImageValidateCode(ivWebvalid,pbWebvalid);
		rlWebValid.setVisibility(View.GONE);
	}
	@Override
	public void onClick(View v) {
		// Clicks that Utils.isFastDoubleClick reports as too quick are dropped, which stops a
		// request from being sent twice.
		if(Utils.isFastDoubleClick()){
			
		}else{
			if(v==ivWebvalid){//响应点击校验码
				ivWebvalid.setVisibility(View.GONE);
				pbWebvalid.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(ivWebvalid,pbWebvalid);
			}else if(v==ibInfo){//支持银行卡说明
				GlobalInfo.SupportCardFlag="2";
				Intent intent = new Intent(GlobalInfo.currentContext,
						SupportActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
			}else if(v==btnNext){//响应下一步点击
				// Spaces from the grouping are removed before the card number is validated and
				// sent.
				String pan =etPan.getText().toString().replace(" ", "");//卡号
				if (Utils.cardBandPanJudge(pan)) {
					String tel =etTel.getText().toString();//手机号
					if(Utils.telJudge(tel)){
						// The image code is checked only when its row is visible, after an earlier
						// failure. Otherwise the field is ignored.
						if(cardInfoError){//前一次卡校验失败
							String webValidCode=etWebvalid.getText().toString();//校验吗
							if(!Utils.webValidateCodeJudge(webValidCode)){
								return;
							}
						}
						// Nothing is sent when the card number or phone check fails. Those Utils
						// checks return false.
						new GetBankInfoNormalTask().execute();
					}
				}	
			}else if(v==btnReturn){//响应返回点击
				// Back goes to the card management screen and finishes this one, rather than only
				// popping the stack.
				Intent intent = new Intent(GlobalInfo.currentContext,OnUserCardManageActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
				GlobalInfo.currentActivity.finish();
			}
		}
		
	}
	@Override
	//防止重复按返回键
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getRepeatCount() == 0 limits alertExit to the first press of a held key. The method
		// returns false for every key and never calls super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount()==0) {
			Utils.alertExit();
		}
			return false;
	}
	//卡号录入焦点切换
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener(){
		// Focus changes mirror the click actions. Focus on ibInfo opens the supported-card screen,
		// and focus on the image reloads the code, both besides moving the highlight.
		public void onFocusChange(View v, boolean hasFocus){
			if (v==etPan&&v.isFocused()) {
				changeBackGround(0);
			}else if(v==ibInfo&&v.isFocused()){
				GlobalInfo.SupportCardFlag = "2";
				Intent intent = new Intent(GlobalInfo.currentContext,
						SupportActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
				changeBackGround(0);
			}else if(v==etWebvalid&&v.isFocused()){
				changeBackGround(1);
			}else if(v==ivWebvalid&&v.isFocused()){
				ivWebvalid.setVisibility(View.GONE);
				pbWebvalid.setVisibility(View.VISIBLE);
				Utils.getImageValidateCode(ivWebvalid,pbWebvalid);
				changeBackGround(1);
			}else if(v==etTel&&v.isFocused()){
				changeBackGround(2);
			}
		}
		
	};
	//assistant function
	/**
	 * 
	 * @param num 0卡号 1验证码 2手机号
	 */
	private void changeBackGround(int num){//选中背景变化
		// Exactly one row is highlighted for 0, 1 or 2, and the other two are reset. Any other
		// number resets all three.
		if(num==0){  rlPan.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", 
				"upomp_bypay_input_bg_on"));}
		else{        rlPan.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", 
				"upomp_bypay_input_bg"));}
		if(num==1){  rlWebValid.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", 
				"upomp_bypay_input_bg_on"));}
		else{        rlWebValid.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", 
				"upomp_bypay_input_bg"));}
		if(num==2){  rlTel.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", 
				"upomp_bypay_input_bg_on"));}
		else{        rlTel.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", 
				"upomp_bypay_input_bg"));}
	}
	//获得卡后几位
	private String getCardLastNumbers(String src,int length){
		// Returns the last length characters. It throws StringIndexOutOfBoundsException when
		// length exceeds src.length().
		return src.substring(src.length()-length);
	}
	//获取银行卡信息
	class GetBankInfoNormalTask extends AsyncTask<Integer, Integer, SaxData.BankInfoData>{

		@Override
		protected void onPostExecute(SaxData.BankInfoData bankInfoData) {
			// GlobalInfo.over stops any UI work once the payment flow has been ended elsewhere.
			if(!GlobalInfo.over){
				Utils.dialogOut();
				if(GlobalInfo.currentActivity!=null){
					// A null result means a timeout, a cancel, or a reply that failed to decode.
					// It is shown as a link error, and the image code row is shown with a new
					// image so that the next attempt must send a code.
					if(bankInfoData==null){
						Utils.setDialogFlag(0, GlobalInfo.currentActivity.getResources().getString(
								(Utils.getResourceId(Utils.packageName, "string", 
										"upomp_bypay_linkerror"))));
						Utils.dialogIn();
						cardInfoError =true;
						rlWebValid.setVisibility(View.VISIBLE);
						ivWebvalid.setVisibility(View.GONE);
						pbWebvalid.setVisibility(View.VISIBLE);
						Utils.getImageValidateCode(ivWebvalid,pbWebvalid);
					}else{
						// On "0000" the card number, bank and type returned by the server replace
						// the local values. panType "00" gets the credit-card label, and any other
						// value gets the debit-card label.
						if(bankInfoData.getRespCode().equals("0000")){
							cardInfoError = false;
							rlWebValid.setVisibility(View.GONE);
							GlobalInfo.bindCardPan =bankInfoData.getPan();
							GlobalInfo.bindCardPanBank=bankInfoData.getPanBank();
							GlobalInfo.panType =bankInfoData.getPanType();
							GlobalInfo.bindCardPanType =GlobalInfo.panType.equals("00")?"信用卡":"借记卡";
							GlobalInfo.validataButtonTag =false;
							Utils.newBtnNum();
							// The phone code request is chained here, so it only runs for a card
							// the server accepted.
							new getUserMoblieValidCode().execute();
						}else if(bankInfoData.getRespCode().equals("3022")){
							Utils.sessionDialog((GlobalInfo.currentActivity.getResources()).getString(
									Utils.getResourceId(Utils.packageName, "string", 
											"upomp_bypay_error")),(GlobalInfo.currentActivity.getResources())
											.getString(Utils.getResourceId(Utils.packageName, "string", 
													"upomp_bypay_sessionhint")));
						}else{
							ivWebvalid.setVisibility(View.GONE);
							pbWebvalid.setVisibility(View.VISIBLE);
							Utils.getImageValidateCode(ivWebvalid,pbWebvalid);
							// Any other code shows the server's message and requires an image code
							// next time.
							cardInfoError =true;
							rlWebValid.setVisibility(View.VISIBLE);//出现输入验证码界面
							Utils.setDialogFlag(0, bankInfoData.getRespDesc());
							Utils.dialogIn();
						
						}
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Flag 2 with the loading text shows a progress dialog that stays until onPostExecute
			// calls dialogOut.
			Utils.setDialogFlag(2, GlobalInfo.currentActivity.getResources().getString(
							(Utils.getResourceId(Utils.packageName, "string", 
									"upomp_bypay_splash_loading"))));
			Utils.dialogIn();
		}

		@Override
		protected SaxData.BankInfoData doInBackground(Integer... params) {
			String pan=etPan.getText().toString().replace(" ", "");
			GlobalInfo.bindCardPan =pan;
			if(GlobalInfo.bindCardPan!=null&&!GlobalInfo.bindCardPan.equals("")
					&&(pan==null||pan.equals(""))){
				pan=GlobalInfo.bindCardPan;
			}
			String webValidCode ="";
			// The image code is sent only after a failed check. Otherwise an empty code goes out.
			if(cardInfoError){
				webValidCode =etWebvalid.getText().toString();
			}
			pan=pan.replace(" ", "");
			String xmlCode = Utils.toCardBankXml(pan,webValidCode,GlobalInfo.activityId);//转换xml
			// If encode throws, the trace is printed and the plain XML is sent.
			try {
				xmlCode = Utils.encode(xmlCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpTask httpTask = Utils
					.getHttpTask(
							GlobalInfo.RESQUEST_URL,
							xmlCode);
			// The request is stored globally, so code elsewhere can clear currentHttpTask.
			// Clearing it ends the poll below on its next pass.
			GlobalInfo.currentHttpTask = httpTask;
			GlobalInfo.taskExecutor = new TaskExecutor(GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);
			int i=0;
			// Polls every 500 ms while no reply has arrived and threadTag stays true. i runs from
			// 0 through tryTimes, so at most tryTimes + 1 sleeps happen. With tryTimes 10 that is
			// 5.5 seconds.
			while(GlobalInfo.netResult==null&&GlobalInfo.threadTag){
				if (GlobalInfo.currentHttpTask != null && i <= GlobalInfo.tryTimes){
					i++;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// 超时或请求已取消
				GlobalInfo.currentHttpTask =null;
				SimpleDateFormat dateFormater = new SimpleDateFormat("mmssSSS");
				// On timeout or cancel, the time is stamped as minutes, seconds and milliseconds
				// ("mmssSSS") in GlobalInfo.netTimestamp.
				GlobalInfo.netTimestamp = dateFormater.format(new Date());
				return null;
			}
			
			// If Utils.decode returns false, the reply is dropped and netResult is cleared so that
			// the next request does not read it.
			if(GlobalInfo.netResult!=null&&!Utils.decode(GlobalInfo.netResult)){
				GlobalInfo.netResult=null;
				return null;
			}
			// parserTag is a static field that chooses how SaxHandler reads the reply. It must be
			// set before parsing, and the phone task sets its own value.
			SaxParser.parserTag = "bankinfo_tag";
			SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(
						GlobalInfo.netResult, new SaxHandler());
			SaxData.BankInfoData bankInfoData = saxHandle.getBankInfoData();
			// Clearing the shared reply lets the next poll loop wait for its own response.
			GlobalInfo.netResult=null;
			return bankInfoData;
		}
		}
		//获取手机校验码
	class getUserMoblieValidCode extends AsyncTask<Integer, Integer, SaxData.MobileValidData>{

		@Override
		protected void onPostExecute(SaxData.MobileValidData mobilevalidate) {
			if(!GlobalInfo.over){
				Utils.dialogOut();
				if(GlobalInfo.currentActivity!=null){
					if(mobilevalidate==null){
						Utils.setDialogFlag(0, GlobalInfo.currentActivity.getResources().getString(
								Utils.getResourceId(Utils.packageName, "string", 
										"upomp_bypay_linkerror")));
						Utils.dialogIn();
					}else{
						// On success the phone number is saved and the next screen is picked by
						// the panType that the card check stored. This screen is then finished.
						if(mobilevalidate.getRespCode().equals("0000")){//校验码验证成功 返回校验码指令
							GlobalInfo.bindCardTel =etTel.getText().toString();
							if(GlobalInfo.panType.equals("00")){//信用卡
								Intent intent = new Intent(GlobalInfo.currentContext, 
										OnUserBindCardCreditActivity.class);
								GlobalInfo.currentActivity.startActivity(intent);
								GlobalInfo.currentActivity.finish();
							}else{
								Intent intent = new Intent(GlobalInfo.currentContext, 
										OnUserBindCardDebitActivity.class);
								GlobalInfo.currentActivity.startActivity(intent);
								GlobalInfo.currentActivity.finish();
							}
						}else if(mobilevalidate.getRespCode().equals("3022")){
							Utils.sessionDialog((GlobalInfo.currentActivity.getResources()).getString(
									Utils.getResourceId(Utils.packageName, "string", 
											"upomp_bypay_error")),(GlobalInfo.currentActivity.getResources())
											.getString(Utils.getResourceId(Utils.packageName, "string", 
													"upomp_bypay_sessionhint")));
						}else{

							// Other failures show the server text followed by its code in a toast.
							// No dialog is shown and no field is reset.
							Utils.toast(mobilevalidate.getRespDesc()+mobilevalidate.getRespCode());
						}
					}
				}
			}	
		}

		@Override
		protected void onPreExecute() {
			Utils.setDialogFlag(2, GlobalInfo.currentActivity.getResources().getString(
					Utils.getResourceId(Utils.packageName, "string", 
							"upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}

		@Override
		protected SaxData.MobileValidData doInBackground(Integer... params) {
			String mobile=etTel.getText().toString();
			// Builds the phone code request from the number as typed. The phone number was
			// validated on the Next click, before the card check started.
			String xmlCode = Utils.toGetMobileMacXML(mobile, "0","5");//转换xml
			try {
				xmlCode = Utils.encode(xmlCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpTask httpTask = Utils
					.getHttpTask(
							GlobalInfo.RESQUEST_URL,
							xmlCode);
			GlobalInfo.currentHttpTask = httpTask;
			GlobalInfo.taskExecutor = new TaskExecutor(GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);
			int i=0;
			// This loop has no threadTag check, unlike the card task. It ends only on a reply, a
			// cleared currentHttpTask, or tryTimes + 1 half-second sleeps.
			while(GlobalInfo.netResult==null){
					if (GlobalInfo.currentHttpTask != null && i <= GlobalInfo.tryTimes){
						i++;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					// 超时或请求已取消
					GlobalInfo.currentHttpTask =null;
					SimpleDateFormat dateFormater = new SimpleDateFormat("mmssSSS");
					GlobalInfo.netTimestamp = dateFormater.format(new Date());
					return null;
				}
			
			if(GlobalInfo.netResult!=null&&!Utils.decode(GlobalInfo.netResult)){
				GlobalInfo.netResult=null;
				return null;
			}
			// Uses the phone code reply layout of the shared static parser.
			SaxParser.parserTag = "mobilevalid_tag";
			SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(
						GlobalInfo.netResult, new SaxHandler());
			SaxData.MobileValidData mobilevalidate = saxHandle.getMobileValidData();
			GlobalInfo.netResult=null;
			return mobilevalidate;
		}
		}
}
