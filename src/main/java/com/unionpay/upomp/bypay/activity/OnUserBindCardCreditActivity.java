/*
 * Screen that binds a credit card: it shows the card's bank, type and last four digits, plus the
 * phone number formatted by Utils.getNumMeans, all read from GlobalInfo, then collects the SMS
 * code, expiry month and year, and CVN2. onClick and the shared focus listener route input: the
 * expiry buttons open context menus, the CVN2 button opens the Utils password keyboard, and
 * changeBackGround highlights the active row. Two AsyncTask inner classes send encoded XML through
 * a new TaskExecutor and poll GlobalInfo.netResult, one response slot shared by every request,
 * clearing it after use. Entered values must be staged in GlobalInfo before BindBankCardAsyncClass
 * is constructed, since its request XML is built at construction.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
 * @category 绑卡（信用卡）页面，用户手动输入手机校验码
 */
public class OnUserBindCardCreditActivity extends Activity implements View.OnClickListener {
	private Button btnNext;// 下一步点击按钮
	private Button btnReturn;// 返回点击按钮
	private Button btnMac;// 手机校验码点击按钮
	private EditText etMac;// 手机校验码输入对话框
	private ImageButton ibCvn2;// cvn2的image图标
	private ImageButton ibCvn21;// cvn2的image图标,为满足焦点切换
	private TextView tvIssuercard;// 发卡行文本框
	private TextView tvTel;// 手机号文本框
	private TextView tvPan;// 卡号文本框
	private TextView tvCardType;// 卡类型文本框
	private Button btnMM;// 有效期的月份按钮
	private Button btnYY;// 有效期的年份按钮
	private Button btnCvn2;// cvn2按钮
	private RelativeLayout rlMac; //手机校验码输入框布局
	private RelativeLayout rlValidity; //有效期输入框布局
	private RelativeLayout rlCVN2; //CVN2输入框布局
	private RelativeLayout rlDialog; //弹出框布局
	private boolean imageTag = false; // 标记cvn2提示图片是否显示

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResourceId(Utils.packageName, "layout",
				"upomp_bypay_bindcard_credit"));
		// Both globals are set before initView, because the keyboard call, the dialogs and both
		// async tasks reach this screen through GlobalInfo.currentActivity and currentContext
		// rather than through this.
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		
		initView();
	}

	/**
	 * @category 初始化组件
	 */
	private void initView() {
		rlDialog = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "main_dialog_bindcard_credit"));
		// The loading and message dialog built by Utils lives inside rlDialog; the CVN2 hint
		// images are later added to the same container.
		rlDialog.addView(Utils.newDialog(this));

		rlMac = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_mobilevalidcode_bindcard_credit"));
		
		etMac = (EditText) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "et_mobilevalidcode_content_bindcard_credit"));
		etMac.setFocusable(true);
		etMac.setFocusableInTouchMode(true);
		etMac.setOnFocusChangeListener(focusListener);

		btnMac = (Button) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "btn_mobilevalidcode_content_bindcard_credit"));
		btnMac.setOnClickListener(this);
		// btnMac is registered with the shared GlobalInfo.validateButton here, and again each time
		// a new code is requested.
		GlobalInfo.validateButton.setButton(btnMac);
		
		tvIssuercard = (TextView) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "tv_issuercard_content_bindcard_credit"));
		// Takes the last four characters of bindCardPan, so the stored number must be at least
		// four characters long, or substring throws; for a card ending 1234 the tail shown is
		// "1234".
		tvIssuercard.setText(GlobalInfo.bindCardPanBank + "-" + 
		GlobalInfo.bindCardPanType + "-"
				+ GlobalInfo.bindCardPan.substring(GlobalInfo.bindCardPan
						.length() - 4));
		
		tvTel = (TextView) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "tv_telnum_content_bindcard_credit"));
		tvTel.setText(Utils.getNumMeans(GlobalInfo.bindCardTel, 3, 3));
		
		btnMM = (Button) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "btn_mm_bindcard_credit"));
		btnMM.setOnFocusChangeListener(focusListener);
		btnMM.setOnClickListener(this);
		// Each expiry button gets its own context menu listener, opened by a tap in onClick or
		// automatically when the button gains focus.
		btnMM.setOnCreateContextMenuListener(cxtMenuListenerMM);
		
		btnYY = (Button) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "btn_yy_bindcard_credit"));
		btnYY.setOnFocusChangeListener(focusListener);
		btnYY.setOnClickListener(this);
		btnYY.setOnCreateContextMenuListener(cxtMenuListenerYY);
		
		btnCvn2 = (Button) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "btn_cvn2_content_bindcard_credit"));
		btnCvn2.setOnClickListener(this);
		btnCvn2.setFocusable(true);
		btnCvn2.setFocusableInTouchMode(true);
		btnCvn2.setOnFocusChangeListener(focusListener);
		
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
		
		btnNext = (Button) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "btn_next_bindcard_credit"));
		btnNext.setOnClickListener(this);
		
		btnReturn = (Button) findViewById(Utils.getResourceId(Utils.packageName,
				"id", "btn_return_bindcard_credit"));
		btnReturn.setOnClickListener(this);
		
		rlValidity = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_validity_bindcard_credit"));
		// Making the validity row focusable lets focus stop on it, so the focus listener can
		// highlight that row even when neither expiry button holds focus.
		rlValidity.setFocusable(true);
		rlValidity.setFocusableInTouchMode(true);
		rlValidity.setOnFocusChangeListener(focusListener);
		rlCVN2 = (RelativeLayout) findViewById(Utils.getResourceId(
				Utils.packageName, "id", "rl_cvn2_bindcard_credit"));
		
	}

	@Override
	public void onClick(View v) {
		// Utils.isFastDoubleClick filters rapid repeat taps; when it reports one, the whole click
		// is ignored.
		if (!Utils.isFastDoubleClick()) {
			if (v == btnMM) {
				// Flag 0 highlights the validity row before the month or year menu opens.
				changeBackGround(0);
				v.showContextMenu();
			}  else if (v == btnYY) {
				changeBackGround(0);
				v.showContextMenu();
			} else if (v == btnCvn2) {
				// The button and its resource id are passed together with GlobalInfo.cvn2Length
				// and a hint string; the keyboard fills btnCvn2's text, which the next step later
				// reads as the CVN2.
				Utils.PswKeyBoard(GlobalInfo.currentContext, GlobalInfo.currentActivity
						.findViewById(Utils.getResourceId(
								Utils.packageName, "id", "btn_cvn2_content_bindcard_credit")),
								Utils.getResourceId(
								Utils.packageName, "id", "btn_cvn2_content_bindcard_credit"),
								GlobalInfo.cvn2Length, true, null, null,
								getResources().getString(
								Utils.getResourceId(Utils.packageName, "string",
										"upomp_bypay_utils_cvn2_hint")));
			} else if (v == btnNext) {
				
				// Checks run in a fixed order: SMS code, then expiry, then CVN2; the first check
				// that fails returns and no request is sent.
				GlobalInfo.bindCardMac = etMac.getText().toString();
				if (!Utils.mobileMacJudge(GlobalInfo.bindCardMac)) {
					return;
				}
				
				String mm = btnMM.getText().toString();
				String yy = btnYY.getText().toString();
				// The button text only tells whether a choice was made, since the menu listeners
				// replace it with "**"; the real month and year come from GlobalInfo.MMType and
				// YYDataStr.
				if(mm == null||mm.equals("")||yy == null||yy.equals("")){
					Utils.setDialogFlag(
							0,
							GlobalInfo.currentActivity.getResources().getString(
									Utils.getResourceId(Utils.packageName, "string",
											"upomp_bypay_selectdate")));
					Utils.dialogIn();
					return;
				}
		
				// Builds MMYY from the chosen month entry and the last two digits of the year
				// string; for a month entry "05" and year "2031" the result is "0531".
				GlobalInfo.bindCardPanDate = GlobalInfo.MMData[GlobalInfo.MMType] + GlobalInfo.YYDataStr.substring(2);
				GlobalInfo.bindCardCVN2 = btnCvn2.getText().toString();
				if (!Utils.cvn2Judge(GlobalInfo.bindCardCVN2)) {
					return;
				}
				
				// The task's field initializer builds the XML now from bindCardMac,
				// bindCardPanDate and bindCardCVN2, so all three must already be assigned, as they
				// are above.
				new BindBankCardAsyncClass().execute();
				
			} else if (v == btnReturn) {
				
				// When a CVN2 hint image is showing, Return only hides it; otherwise it opens the
				// card number screen and finishes this one.
				if(imageTag){
					imageTag = false;
                    Utils.imageCvn2Gone();
                }
				else{
					Intent intent = new Intent(GlobalInfo.currentContext,
							OnUserBindCardPanActivity.class);
					GlobalInfo.currentActivity.startActivity(intent);
					GlobalInfo.currentActivity.finish();
				}
			} else if(v == btnMac){
				// 获取手机验证码，每60s中获取一次
				if(GlobalInfo.validataButtonTag){
					// The tag is cleared at once so further taps only show the remaining-time
					// toast; it is set back to true when the phone number check fails, letting the
					// user try again.
					GlobalInfo.validataButtonTag = false;
					if(Utils.telJudge(GlobalInfo.bindCardTel)){
						// The button text is reset to "60" and the button is re-registered with
						// validateButton before the code request starts.
						btnMac.setText("60");      
						Utils.newBtnNum();
						GlobalInfo.validateButton.setButton(btnMac);
						new getUserMoblieValidCode().execute();
					}else{
						GlobalInfo.validataButtonTag = true;
					}
		        	// Whether or not a request was sent, the code field is emptied, focused, and
		        	// the soft keyboard is forced open for the new code.
		        	etMac.setText("");
		        	etMac.requestFocus();
		        	((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				      .showSoftInput(etMac, InputMethodManager.SHOW_FORCED);
				}else{
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				      .showSoftInput(etMac, InputMethodManager.SHOW_FORCED);
					// The toast joins two string resources around GlobalInfo.remainTime.
					Utils.toast(getResources().getString(Utils.getResourceId(Utils.packageName, "string",
						"upomp_bypay_please")) + 
						GlobalInfo.remainTime + 
						getResources().getString(Utils.getResourceId(Utils.packageName, "string",
								"upomp_bypay_sendMac")));
				}
			} else if (v == ibCvn2) {	
				// imageTag makes the next Return tap or back key hide the hint instead of leaving
				// the screen; each tap adds a freshly built image view to rlDialog before showing
				// it.
				imageTag = true;
				rlDialog.addView(Utils.newImageCvn2(this));
                Utils.imageCvn2Visible();
            } else if (v == ibCvn21) {
			    imageTag = true;
			    rlDialog.addView(Utils.newImageCvn2(this));
                Utils.imageCvn2Visible();
            }
		}
	}
	
	/*********生成有效期的菜单响应事件********/
	View.OnCreateContextMenuListener cxtMenuListenerMM = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// Menu item ids equal the index into GlobalInfo.MMData, which is what lets the click
			// listener store the choice as MMType.
			for(int i = 0; i < GlobalInfo.MMData.length; i++){
				menu.setHeaderTitle(getResources().getString(
						Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_pay_it_selectmm")));
				// The header title is set again on every pass of the loop; the last call sets the
				// title that is shown.
				menu.add(Menu.NONE, i, i, GlobalInfo.MMData[i]).setOnMenuItemClickListener(MMItemClickListener);
			}
		}
	};
	
	final MenuItem.OnMenuItemClickListener MMItemClickListener = new MenuItem.OnMenuItemClickListener() { 
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Only the index is stored; the month string itself is read from MMData when Next is
			// pressed.
			GlobalInfo.MMType = item.getItemId(); 
	    	// The button shows "**" instead of the chosen month, so the text marks only that a
	    	// month was picked.
	    	btnMM.setText("**");
			return false; 
		}
	};
	
	/*********生成有效期的菜单响应事件********/
	View.OnCreateContextMenuListener cxtMenuListenerYY = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			@SuppressWarnings("deprecation")
			int beginYear = (new Date()).getYear() + 1900;
			// Offers twenty years starting with the current one; item i stands for beginYear + i.
			for(int i = 0; i < 20; i++){
				menu.setHeaderTitle(getResources().getString(
						Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_pay_it_selectyy")));
				// The int sum is taken before concatenation, so with beginYear 2025 and i 3 the
				// label is "2028", not "20253".
				menu.add(Menu.NONE, i, i, beginYear+i+"").setOnMenuItemClickListener(YYItemClickListener);
			}
		}
	};
	
	final MenuItem.OnMenuItemClickListener YYItemClickListener = new MenuItem.OnMenuItemClickListener() { 
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The year is recomputed when the item is clicked, so YYDataStr becomes the current
			// year plus the item id; for id 2 in 2025 it is "2027".
			GlobalInfo.YYType = item.getItemId(); 
			@SuppressWarnings("deprecation")
			int beginYear = (new Date()).getYear() + 1900;
			for(int i = 0; i < 20; i++){
				if(i == GlobalInfo.YYType){
					GlobalInfo.YYDataStr = beginYear+i+"";
					break;
				}
			}
	    	// As with the month, "**" only marks that a year was chosen.
	    	btnYY.setText("**");
			return false; 
		}
	};
	
	/** 焦点切换事件处理 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Focus arriving on an expiry button opens its menu right away, so moving focus there
			// by keyboard or trackball behaves the same as tapping it.
			if (v == btnMM && v.isFocused()) {
				changeBackGround(0);
				v.showContextMenu();
			} else if (v == btnYY && v.isFocused()) {
				changeBackGround(0);
				v.showContextMenu();
			}
			// A second, separate chain handles the remaining views; the rows it highlights match
			// the flags used in changeBackGround.
			if (v == rlValidity && v.isFocused()) {
					changeBackGround(0);
			} else if (v == btnCvn2 && v.isFocused()) {
				changeBackGround(1);
				// Focus on the CVN2 button highlights the CVN2 row and opens the same keyboard as
				// a tap.
				Utils.PswKeyBoard(GlobalInfo.currentContext, GlobalInfo.currentActivity
						.findViewById(Utils.getResourceId(
								Utils.packageName, "id", "btn_cvn2_content_bindcard_credit")),
								Utils.getResourceId(
								Utils.packageName, "id", "btn_cvn2_content_bindcard_credit"),
								GlobalInfo.cvn2Length, true, null, null,
								getResources().getString(
								Utils.getResourceId(Utils.packageName, "string",
										"upomp_bypay_utils_cvn2_hint")));
			} else if (v == etMac && v.isFocused()) {
				changeBackGround(2);
			} else if (v == btnMac && v.isFocused()) {
				changeBackGround(2);
			} else if (v == ibCvn2 && v.isFocused()) {
				// Focus on either hint icon shows the image just as a click does; ibCvn2
				// highlights the validity row and ibCvn21 the CVN2 row.
				imageTag = true;
				changeBackGround(0);
				rlDialog.addView(Utils.newImageCvn2(OnUserBindCardCreditActivity.this));
                Utils.imageCvn2Visible();
			} else if (v == ibCvn21 && v.isFocused()) {
				imageTag = true;
				changeBackGround(1);
				rlDialog.addView(Utils.newImageCvn2(OnUserBindCardCreditActivity.this));
                Utils.imageCvn2Visible();
			}
		}
	};
	
	/**
	 * @category 按键事件监听（响应手机自带的返回键功能）
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back counts; repeated events from a held key are passed over.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// Back behaves like the Return button: it hides a showing CVN2 hint, or otherwise
			// returns to the card number screen.
			if(imageTag){
				imageTag = false;
                Utils.imageCvn2Gone();
            }
			else{
				Intent intent = new Intent(GlobalInfo.currentContext,
						OnUserBindCardPanActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
				GlobalInfo.currentActivity.finish();
			}
		}
		// The method returns false whatever the key.
		return false;
	}
	
	/**
	 * @category 改变布局的背景图片
	 * @param flag
	 * @return void
	 */
	// flag：0，有效期；1，CVN2；2，手机校验码
	private void changeBackGround(int flag){
		// Each of the three rows gets its highlighted background only for its own flag and the
		// plain one otherwise, so any one call leaves at most one row highlighted; a flag outside
		// 0 to 2 resets all three.
		if(flag == 0)
			rlValidity.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable",
				"upomp_bypay_input_bg_on"));
		else
			rlValidity.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable",
				"upomp_bypay_input_bg"));
			
		if(flag == 1)
			rlCVN2.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable",
					"upomp_bypay_input_bg_on"));
		else
			rlCVN2.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable",
					"upomp_bypay_input_bg"));
			
		if(flag == 2)
			rlMac.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable",
					"upomp_bypay_input_bg_on"));
		else
			rlMac.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable",
					"upomp_bypay_input_bg"));
	}
	
	/**
	 * @category 绑定银行卡异步请求类
	 */
	class BindBankCardAsyncClass extends AsyncTask<Integer, Integer, SaxData.BindBankCardData>{
		/**
		 * Runs when the task is constructed on the UI thread, freezing the GlobalInfo values of
		 * that moment; doInBackground later replaces this plain XML with the Utils.encode result,
		 * and if encode throws, the plain XML is what is sent.
		 */
		String content =  Utils.toBindBankCardXML(GlobalInfo.loginName,
						GlobalInfo.bindCardTel, GlobalInfo.bindCardMac, "01", "",
						GlobalInfo.bindCardPan, GlobalInfo.bindCardPin, GlobalInfo.bindCardPanDate,
						GlobalInfo.bindCardCVN2, "1");//保存加密后的字符串

		@Override
		protected SaxData.BindBankCardData doInBackground(Integer... arg0) {
			try {
				content = Utils.encode(content);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The HTTP task is stored in GlobalInfo.currentHttpTask; when that field becomes null,
			// the polling loop below treats the request as ended.
			HttpTask httpTask = Utils.getHttpTask(
					GlobalInfo.RESQUEST_URL,content);
			
			GlobalInfo.currentHttpTask = httpTask;
			GlobalInfo.taskExecutor = new TaskExecutor(GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);

			int count = 0;// 网络访问超时计数
			// Polls every 500 ms until netResult arrives or GlobalInfo.threadTag is cleared; with
			// tryTimes 60 it gives up once count reaches 61, about 30.5 seconds.
			while (GlobalInfo.netResult == null && GlobalInfo.threadTag) {
				if (GlobalInfo.currentHttpTask == null || count > GlobalInfo.tryTimes) {
					GlobalInfo.currentHttpTask = null;
					// 记录下网络访问的时间戳，当交易完成后，更新界面时做判断
					SimpleDateFormat dateFormater = new SimpleDateFormat("mmssSSS");
					GlobalInfo.netTimestamp = dateFormater.format(new Date());
									
					return null;
				} else {
					count++;
				}
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A cleared threadTag means the user cancelled loading, so null is returned;
			// onPostExecute then shows nothing because it also checks threadTag.
			if (!GlobalInfo.threadTag) {
				// 用户取消加载操作，无需做后续处理
				return null;
			}
			if (GlobalInfo.netResult != null) {
					if (!Utils.decode(GlobalInfo.netResult)) {
						// 表示加密错误
						// netResult is shared with every request, and the polling loops wait while
						// it is null. It must be cleared on every exit that read it, or the next
						// request would see this stale response and stop waiting at once.
						GlobalInfo.netResult = null;
						return null;
					}
			}
			// parserTag is a static field on SaxParser set right before parsing, so the parse must
			// follow immediately in this thread.
			SaxParser.parserTag = "bindbankcard_tag";//解析绑定银行卡标签
			SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(GlobalInfo.netResult, new SaxHandler());
			SaxData.BindBankCardData bindbankcarddata = saxHandle.getBindBankCardData();
			// Cleared after parsing so the next request's polling loop waits for a fresh response.
			GlobalInfo.netResult = null;
			return bindbankcarddata;
		}

		@Override
		protected void onPostExecute(SaxData.BindBankCardData bindbankcarddata){
			// GlobalInfo.over suppresses every UI update; otherwise the loading dialog opened in
			// onPreExecute is closed first.
			if(!GlobalInfo.over){
				Utils.dialogOut();
				if (GlobalInfo.threadTag && GlobalInfo.currentActivity != null) {
					if (bindbankcarddata == null) {
						// 网络链接超时
						Utils.setDialogFlag(
								0,
								GlobalInfo.currentActivity
										.getResources()
										.getString(
												Utils.getResourceId(Utils.packageName, "string",
														"upomp_bypay_linkerror")));
						Utils.dialogIn();
					} else {
						// Response codes are matched in order: "0000" success, "5309" and "3022"
						// handled apart, anything else shown as respDesc and respCode joined by
						// "|", such as "desc|1234".
						if (bindbankcarddata.getRespCode().equals("0000")) {
							// 绑卡成功
							if (bindbankcarddata.getIdType().equals("00")) {
								// 借记卡
								GlobalInfo.currentCardtype = getResources()
										.getString(
												Utils.getResourceId(Utils.packageName, "string",
														"upomp_bypay_debitcard"));
							} else {
								// 信用卡
								GlobalInfo.currentCardtype = getResources()
										.getString(
												Utils.getResourceId(Utils.packageName, "string",
														"upomp_bypay_creditcard"));
							}
							GlobalInfo.bindCardResult = getResources()
									.getString(
											Utils.getResourceId(Utils.packageName, "string",
													"upomp_bypay_bindcard_win"));
							// The bound card becomes the current card for later screens before the
							// result screen is opened and this one finished.
							GlobalInfo.currentPan = GlobalInfo.bindCardPan;
							GlobalInfo.currentTel = GlobalInfo.bindCardTel;
							GlobalInfo.cardBankType = true;
							GlobalInfo.addCardFlag = 1;
							Intent intent = new Intent();
							intent.setClass(GlobalInfo.currentContext,
									OnUserBindCardResultActivity.class);
							GlobalInfo.currentActivity.startActivity(intent);
							GlobalInfo.currentActivity.finish();
						} 
						else if (bindbankcarddata.getRespCode().equals("5309")) {
							// The two branches differ only in returnflag: 1 when the card was
							// added from the auth flow, 0 otherwise; both set returnActivityTag
							// and clear payItflag before the message dialog.
							if(GlobalInfo.AddCardFromAuth == true){
								GlobalInfo.returnActivityTag = true;
								GlobalInfo.returnflag = 1;
								GlobalInfo.payItflag = 0;
							}
							else {
								GlobalInfo.returnActivityTag = true;
								GlobalInfo.returnflag = 0;
								GlobalInfo.payItflag = 0;
							}
							Utils.setDialogFlag(
									0,
									bindbankcarddata.getRespDesc()
											+ "|"
											+ bindbankcarddata.getRespCode());
							Utils.dialogIn();
						} else if (bindbankcarddata.getRespCode().equals("3022")) {
							// Code "3022" shows the session dialog from Utils.sessionDialog
							// instead of the normal message dialog.
							Utils.sessionDialog(
									GlobalInfo.currentActivity.getResources().getString(
											Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_error")),
											GlobalInfo.currentActivity.getResources().getString(
											Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_sessionhint")));
						}
						else {
							// 绑定卡出错
							Utils.setDialogFlag(
									0,
									bindbankcarddata.getRespDesc()
											+ "|"
											+ bindbankcarddata.getRespCode());
							Utils.dialogIn();
						}
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// 启动特效资源加载动画
			GlobalInfo.activityFlayName = "addcard";
			Utils.setDialogFlag(
					2,
					GlobalInfo.currentActivity
							.getResources()
							.getString(
									Utils.getResourceId(Utils.packageName, "string",
											"upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}
	}
	
	/**
	 * @category 获取手机校验码异步请求类
	 */
	class getUserMoblieValidCode extends AsyncTask<Integer, Integer, SaxData.MobileValidData> {

		@Override
		protected SaxData.MobileValidData doInBackground(Integer... params) {
			// Built inside doInBackground from the current bindCardTel, unlike the bind task,
			// whose XML is built at construction.
			String content = Utils.toGetMobileMacXML(GlobalInfo.bindCardTel, "0", "5");
			try {
				content = Utils.encode(content);
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpTask httpTask = Utils.getHttpTask(
					GlobalInfo.RESQUEST_URL,content);
			
			GlobalInfo.currentHttpTask = httpTask;
			GlobalInfo.taskExecutor = new TaskExecutor(GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);

			int i = 0;// 网络访问超时计数
			// The loop ends only on a response, a cleared currentHttpTask or the try limit; unlike
			// the bind task it does not check threadTag, so a cancel does not stop it early.
			while (GlobalInfo.netResult == null) {
				if (GlobalInfo.currentHttpTask == null || i > GlobalInfo.tryTimes) {
					GlobalInfo.currentHttpTask = null;
					// 记录下网络访问的时间戳，当交易完成后，更新界面时做判断
					SimpleDateFormat dateFormater = new SimpleDateFormat("mmssSSS");
					GlobalInfo.netTimestamp = dateFormater.format(new Date());
									
					return null;
				} 
				else {
					i++;
				}
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (GlobalInfo.netResult != null) {
				if (!Utils.decode(GlobalInfo.netResult)) {
					// 表示加密错误
					GlobalInfo.netResult = null;
					return null;
				}
			}
			// Selects the SMS code parse mode just before parsing, following the same order as the
			// bind task.
			SaxParser.parserTag = "mobilevalid_tag";
			SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(GlobalInfo.netResult, new SaxHandler());
			SaxData.MobileValidData mobileValidData = saxHandle.getMobileValidData();
			// Cleared after parsing so that a later request does not read this response.
			GlobalInfo.netResult = null;
			return mobileValidData;
		}

		@Override
		protected void onPostExecute(SaxData.MobileValidData mobilevalidate) {
			// No loading dialog is shown for this request, so nothing is closed here; results are
			// dropped when GlobalInfo.over is set or no activity is current.
			if(!GlobalInfo.over && GlobalInfo.currentActivity != null){
				if (mobilevalidate == null) {
					Utils.setDialogFlag(
						0,
						GlobalInfo.currentActivity
								.getResources()
								.getString(
										Utils.getResourceId(Utils.packageName, "string",
												"upomp_bypay_linkerror")));
					Utils.dialogIn();
				} else {
					// A "0000" reply needs no action here; "3022" opens the session dialog, and
					// any other code is toasted as the description directly followed by the code,
					// with no separator.
					if (!mobilevalidate.getRespCode().equals("0000")) {
						if (mobilevalidate.getRespCode().equals("3022")) {
							Utils.sessionDialog(
									GlobalInfo.currentActivity.getResources().getString(
											Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_error")),
											GlobalInfo.currentActivity.getResources().getString(
											Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_sessionhint")));
						}
						else{
							Utils.toast(mobilevalidate.getRespDesc()
								+ mobilevalidate.getRespCode());
						}
					}
				}
			}
		}
	}

}
