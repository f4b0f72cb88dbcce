/*
 * Shows the banks whose cards are supported, with a credit and a debit indicator per bank, from a
 * list fetched by the getSupportCard task started in initView. The task first looks for a Base64
 * copy of the reply XML saved through Utils.saveLocalInfo under keys suffixed with
 * GlobalInfo.SupportCardFlag, and uses it while its stored expiry date is still ahead of today.
 * Otherwise it sends the request through a TaskExecutor, polls the shared GlobalInfo.netResult
 * until a reply arrives, caches the reply for seven days and parses it. onPostExecute then builds
 * one row per card into cardContainer, or shows an error.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.Calendar;
import java.util.Date;

/**
 * 类名：SupportActivity
 * 
 * 功能：支持卡列表界面
 */
public class SupportActivity extends Activity implements View.OnClickListener{
	/*返回按钮*/
	private Button btnReturn;
	/*对话框布局*/
	private RelativeLayout rlDialog;
	/*适合商户的卡列表*/
	private LinearLayout listLayout;
	/*适用卡列表布局*/
	private RelativeLayout cardContainer;
	/*布局params*/
	private RelativeLayout.LayoutParams[] layoutParams = null;
	/*卡列表项视图*/
	private View[] cardViews = null;
	
	/**
	 * The same yyyyMMdd pattern formats today's date and the stored expiry, so both parse to
	 * eight-digit numbers whose numeric order matches calendar order.
	 */
	SimpleDateFormat df;
	/*当前日期*/
	private String newDate = "";
	/*取出的日期*/
	private String oldDate = "";
	/*缓存中的xml文本*/
	private String cardList = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getResourceId(Utils.packageName, "layout", "upomp_bypay_support_card"));
        
        initView();
	}
	
	/**
	 * 函数名：initView  
	 * 
	 * 功能 ： 设置界面元素及事件 
	 */
	private void initView(){
		//返回
		btnReturn = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_return_support_card"));
		btnReturn.setOnClickListener(this);
		//适用卡列表布局
		cardContainer = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "ll_card_support_card"));
		//显示对话框
		rlDialog = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "main_dialog_support_card"));
  	    rlDialog.addView(Utils.newDialog(SupportActivity.this));
  	    
		df = new SimpleDateFormat("yyyyMMdd");
		newDate = df.format(new Date());
		
		// The task's loading dialog reads resources through GlobalInfo.currentActivity, which this
		// class never sets, so that global must already be non-null.
		new getSupportCard().execute();
	}
	
	@Override
	public void onClick(View v){
		if(!Utils.isFastDoubleClick()){
			if(v == btnReturn){//返回
				finish();
			}
		}
	}
	/**
	 * 函数名: onKeyDown 
	 * 
	 * 功能 ： 响应返回按键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
			// The first back press closes this screen just as the return button does; false is
			// returned for every key.
			finish();
		}
		return false;
	}
	
	/**
	 * 函数名: addView 
	 * 
	 * 功能 ： 支持卡列表支持的储蓄卡信用卡状态
	 */
	private void addView(String bankName, String creditCard, String debitCard){
		// Appends one row to listLayout, so listLayout must already exist, and it is created only
		// in onPostExecute. A flag equal to "0" swaps the icon to upomp_bypay_bank_list_icon2; any
		// other value keeps the layout's own drawable.
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(Utils.getResourceId(Utils.packageName, "layout", "upomp_bypay_support_card_list"), null);
		
      	TextView tvBank = (TextView) view.findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_card_item"));
      	tvBank.setText(bankName);
      	ImageView ivCredit = (ImageView) view.findViewById(Utils.getResourceId(Utils.packageName, "id", "iv_credit_item"));
      	if(creditCard.equals("0"))
      		ivCredit.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_bank_list_icon2"));
      	
      	ImageView ivDebit = (ImageView) view.findViewById(Utils.getResourceId(Utils.packageName, "id", "iv_debit_item"));
      	if(debitCard.equals("0"))
      		ivDebit.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_bank_list_icon2"));
      	
      	listLayout.addView(view);
	}
	
	class getSupportCard extends AsyncTask<Integer, Integer, SaxData.SupportCardData> {
		@Override
		protected void onPreExecute() {
			Utils.setDialogFlag(2, GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}

		@Override
		protected SaxData.SupportCardData doInBackground(Integer... params) {
			// 从缓存中读取
			boolean resultExist = false;
			// Each SupportCardFlag value has its own isExist, date and content keys in the "date"
			// store.
			String existFlag = Utils.readLocalInfo("date", "isExist" + GlobalInfo.SupportCardFlag);

			if (existFlag.equals("true")) {
				oldDate = Utils.readLocalInfo("date", "date" + GlobalInfo.SupportCardFlag);
				// The stored date is the expiry, set to the fetch day plus seven, so the cache
				// serves days 0 to 6 after a fetch; on day 7 today equals the expiry, the strict
				// comparison fails and the list is fetched again.
				if (Integer.parseInt(newDate) < Integer.parseInt(oldDate)) {
					String resultContent = Utils.readLocalInfo("date", "content" + GlobalInfo.SupportCardFlag);
					cardList = new String(Base64.decode(resultContent, Base64.DEFAULT));
					resultExist = true;
				} else {
					resultExist = false;
				}
			}

			if (!resultExist) {
				HttpTask httpTask;
				String netContent = Utils.toSupportCardXML(GlobalInfo.SupportCardFlag);
				try {
					// If Utils.encode throws, the trace is printed and netContent keeps the
					// unencoded XML for the request.
					netContent = Utils.encode(netContent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				httpTask = Utils.getHttpTask(GlobalInfo.RESQUEST_URL, netContent);
				// Publishing the task in GlobalInfo.currentHttpTask lets the loop below stop early
				// once that global is cleared to null.
				GlobalInfo.currentHttpTask = httpTask;
				GlobalInfo.taskExecutor = new TaskExecutor(
						GlobalInfo.currentContext);
				GlobalInfo.taskExecutor.execute(httpTask);

				// Polls every 500 ms until netResult is set, currentHttpTask becomes null, or the
				// count passes tryTimes. Because the check is i > tryTimes, up to tryTimes + 1
				// sleeps happen; with tryTimes 20 that is 21 sleeps, about 10.5 seconds.
				int i = 0;
				while (GlobalInfo.netResult == null) {
					if (GlobalInfo.currentHttpTask == null) {
						break;
					} else if (i > GlobalInfo.tryTimes) {
						break;
					} else {
						++i;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// With no reply, the task global is cleared, a new netTimestamp is taken in
				// minutes, seconds and milliseconds, and null makes onPostExecute show the link
				// error dialog.
				if (GlobalInfo.netResult == null) {
					GlobalInfo.currentHttpTask = null;
					SimpleDateFormat dateFormater = new SimpleDateFormat("mmssSSS");
					GlobalInfo.netTimestamp = dateFormater.format(new Date());
					return null;
				}
				if (GlobalInfo.netResult != null) {
					// A reply that fails Utils.decode is cleared from the shared global and
					// treated like no reply.
					if (!Utils.decode(GlobalInfo.netResult)) {
						GlobalInfo.netResult = null;
						return null;
					}
				}

				// 将结果保存到缓存
				Utils.saveLocalInfo("date",	"isExist" + GlobalInfo.SupportCardFlag, "true");
				Calendar rightNow = Calendar.getInstance();
				rightNow.add(Calendar.DAY_OF_MONTH, 7);
				Utils.saveLocalInfo("date", "date"	+ GlobalInfo.SupportCardFlag, df.format(rightNow.getTime()));
				Utils.saveLocalInfo("date", "content" + GlobalInfo.SupportCardFlag, new String(Base64.encode(GlobalInfo.netResult.getBytes(), Base64.DEFAULT)));

				SaxParser.parserTag = "supportCard_tag";
				SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(GlobalInfo.netResult, new SaxHandler());
				SaxData.SupportCardData supportCardData = saxHandle.getSupportCardData();
				// netResult is shared across requests, so it is cleared after parsing; otherwise
				// the next polling loop would find the old reply at once and stop waiting.
				GlobalInfo.netResult = null;
				
				return supportCardData;
			} else {
				SaxParser.parserTag = "supportCard_tag";
				SaxHandler saxHandle = (SaxHandler) SaxParser.parserByString(cardList, new SaxHandler());
				SaxData.SupportCardData supportCardData = saxHandle.getSupportCardData();
				GlobalInfo.netResult = null;
				return supportCardData;
			}			
		}

		@Override
		protected void onPostExecute(SaxData.SupportCardData result) {
			// When GlobalInfo.over is true the result is ignored; otherwise the dialog opened in
			// onPreExecute is closed before anything else is shown.
			if(!GlobalInfo.over){
				Utils.dialogOut();
				if(GlobalInfo.currentActivity != null){
					if (result == null) {//出错
						Utils.setDialogFlag(0, GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_linkerror")));
						Utils.dialogIn();
					} else{
						// 0000 means success and 3022 an expired session.
						// Any other code is toasted as description and code run together.
						if (result.getRespCode().equals("0000")) {// 无错误
							LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							
							SaxData.SupportCardData supportCardData = result;
							// Both arrays are sized to the card count and rebuilt on each result;
							// being new, every cardViews slot is null, so each row is inflated
							// fresh. For three cards, three rows are inflated and added in list
							// order.
							cardViews = new View[supportCardData.getSupportCard().size()];
							layoutParams = new RelativeLayout.LayoutParams[supportCardData.getSupportCard().size()];
							
							// Any earlier list is emptied before a new LinearLayout replaces it in
							// the field.
							if(listLayout!=null){
								listLayout.removeAllViews();
							}
							
							listLayout = new LinearLayout(SupportActivity.this);
							listLayout.setOrientation(LinearLayout.VERTICAL);
							
							for (int i = 0; i < supportCardData.getSupportCard().size(); i++){
					        	if(cardViews[i] == null){
									cardViews[i] = layoutInflater.inflate(Utils.getResourceId(Utils.packageName, "layout", "upomp_bypay_support_card_list"), null);
					        	}
					        	TextView tvBank = (TextView) cardViews[i].findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_card_item"));
					        	tvBank.setText(supportCardData.getSupportCard().get(i).getPanBank());
					        	
					        	ImageView ivCredit = (ImageView) cardViews[i].findViewById(Utils.getResourceId(Utils.packageName, "id", "iv_credit_item"));
					        	if(supportCardData.getSupportCard().get(i).getCreditCard().equals("0"))
					        		ivCredit.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_bank_list_icon2"));
					        	
					        	ImageView ivDebit = (ImageView) cardViews[i].findViewById(Utils.getResourceId(Utils.packageName, "id", "iv_debit_item"));
					        	if(supportCardData.getSupportCard().get(i).getDebitCard().equals("0"))
					        		ivDebit.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_bank_list_icon2"));
					        	
					        	ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							 	layoutParams[i] = new RelativeLayout.LayoutParams(marginParams);
					        	
					        	cardViews[i].setLayoutParams(layoutParams[i]);
					        	listLayout.addView(cardViews[i]);
					        }
							// Clearing cardContainer first leaves the new list as its only child.
							cardContainer.removeAllViews();
							cardContainer.addView(listLayout);
							
						}else if(result.getRespCode().equals("3022")){//会话失效
							Utils.sessionDialog(GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_error")), GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_sessionhint")));
		    			}else{//其余错误
		    				Utils.toast(result.getRespDesc() + result.getRespCode());
		    			}
					}
				}
			}
		}
	}
}
