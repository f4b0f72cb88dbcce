/*
 * Shows the logged-in user's bound bank cards as a list and lets the user change the default card
 * or delete a card. Three AsyncTasks share one pattern. Each encodes a request, starts it on a
 * TaskExecutor, then polls the shared GlobalInfo.netResult slot and parses the reply with
 * SaxParser. The list task copies each card into parallel GlobalInfo arrays indexed by row, and
 * fillArray/getCardListLayout build one row per index. The static tag and saveTag fields link a
 * row click to those arrays. The confirm dialogs then copy that card into GlobalInfo.current*
 * fields before the delete or set-default task is constructed. Either task reloads the list
 * through the list task once it succeeds.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OnUserCardManageActivity extends Activity implements View.OnClickListener 
{
	/**
	 * Return and add-card buttons; onClick compares the clicked view against them by reference.
	 */
	private Button btnReturn,btnAddCard;
	/**
	 * One layout-params object per row, reallocated each time getCardListLayout rebuilds the rows.
	 */
	private RelativeLayout.LayoutParams[] rowParams = null;// 线性布局参数

	private RelativeLayout rlDialog;

	/**
	 * Index of the row whose set-default and delete panels are showing, or -1 when none is.
	 * Because it is static, it outlives an instance until the next successful list load resets it.
	 */
	public static int saveTag = -1;//当前展开
	/**
	 * Index of the row the set-default and delete buttons act on, and the index into the
	 * GlobalInfo card arrays those dialogs read. The list load resets it to 0.
	 */
	public static int tag = 0;//当前点击
	
	/**
	 * Cleared when a list request starts and set to true when the list load fails or returns a
	 * non-success code.
	 */
	public static boolean linkTag = false;
	
	/**
	 * Vertical container holding every inflated row. It is replaced on each rebuild and placed
	 * inside rlCardList.
	 */
	public LinearLayout llCardRows;// 线性布局
	private View[] rowViews = null;

	/**
	 * True until the first row click. That first click expands its row without collapsing another,
	 * and later clicks go through the collapse-then-expand branch.
	 */
	private boolean listTag = true;

	/**
	 * One myList per card, in the same order as the GlobalInfo card arrays. It is null until a
	 * non-empty list has loaded.
	 */
	private List<myList> items;
	
	public RelativeLayout rlCardList;
	
	/**
	 * Number of cards from the last successful list load, and 0 after any failure.
	 */
	public static int listLength;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "upomp_bypay_onuser_cardmanage"));
		
		// These globals must be set before initView starts the list task. The tasks and dialogs
		// look up the activity through GlobalInfo.currentActivity, not through this.
		GlobalInfo.currentContext = this;
		GlobalInfo.currentActivity = this;
		
		initView();
	}
	
	private void initView()
	{
		rlDialog = (RelativeLayout) this.findViewById(Utils.getResourceId(Utils.packageName, "id", "main_dialog_onuser_cardmanage"));
		// Puts the shared dialog view into this screen, so the Utils.setDialogFlag/dialogIn calls
		// in the tasks have a host here.
		rlDialog.addView(Utils.newDialog(this));
		
		btnReturn = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_return_onuser_cardmanage"));
		btnReturn.setOnClickListener(this);//返回按钮监听
		
		btnAddCard = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_addcard_onuser_cardmanage"));
		btnAddCard.setOnClickListener(this);//增加按钮监听
		
		rlCardList = (RelativeLayout) this.findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_onuser_cardmanage"));
		
		// The card list is fetched as soon as the views are bound; there is no cached list.
		new AsyncClass().execute();
	}
	
	public void onClick(View v)
	{
		// Rapid repeated clicks are dropped by Utils.isFastDoubleClick, so a double tap cannot
		// open two dialogs or start two tasks.
		if (!Utils.isFastDoubleClick())
		{
			if (v == btnReturn) 
			{
				// Both navigation buttons start the next screen and finish this one, so this
				// activity does not stay on the back stack.
				Intent intent = new Intent(GlobalInfo.currentContext, OnUserUserManageActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
				GlobalInfo.currentActivity.finish();
			}
			else if(v == btnAddCard)
			{
				Intent intent = new Intent(GlobalInfo.currentContext, OnUserBindCardPanActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
				GlobalInfo.currentActivity.finish();
			}
			else if (v == items.get(tag).rlDefaultBtn)
			{
				new AlertDialog.Builder(GlobalInfo.currentActivity)   
				.setTitle(this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_changedefultcard")))
				.setMessage(this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_affirmchangedefultcard")) 
						+ GlobalInfo.strsPanBank[tag] + "-" + Utils.getCardType(GlobalInfo.strsPanType[tag]) + "-" + Utils.getNumMeans(GlobalInfo.strsPan[tag], 6, 4) + "]")
				.setPositiveButton(this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_affirm")), 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The chosen card is copied into the current* globals before the task is
						// built. SetDefaultCardAsyncClass reads them in its field initializer, so
						// this order matters.
						GlobalInfo.currentBankname = GlobalInfo.strsPanBank[tag];
	    				GlobalInfo.currentCardtype = GlobalInfo.strsPanType[tag];
	    				GlobalInfo.currentCardId = GlobalInfo.strsPan[tag];
	    				GlobalInfo.currentBindId = GlobalInfo.strsBindId[tag];
	    				GlobalInfo.currentIsDefault = GlobalInfo.strsIsDefault[tag];
	    				
						new SetDefaultCardAsyncClass().execute();
					}
				})
				.setNegativeButton(this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_cancel")), 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();
					}
				})
				.show();
			}
			else if (v == items.get(tag).rlDelCardBtn)
			{
				new AlertDialog.Builder(GlobalInfo.currentActivity)   
				.setTitle(this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_removecard")))
				.setMessage(this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_affirmremovecard")) 
				+ GlobalInfo.strsPanBank[tag] + "-" + Utils.getCardType(GlobalInfo.strsPanType[tag]) + "-" + Utils.getNumMeans(GlobalInfo.strsPan[tag], 6, 4) + "]")
				.setPositiveButton(this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_affirm")), 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						GlobalInfo.currentBankname = GlobalInfo.strsPanBank[tag];
	    				GlobalInfo.currentCardtype = GlobalInfo.strsPanType[tag];
	    				GlobalInfo.currentCardId = GlobalInfo.strsPan[tag];
	    				GlobalInfo.currentBindId = GlobalInfo.strsBindId[tag];
	    				GlobalInfo.currentIsDefault = GlobalInfo.strsIsDefault[tag];
	    				
						// The task must be constructed after the assignments above, because
						// DeleteCardAsyncClass builds its request from the current* globals when
						// it is created.
						new DeleteCardAsyncClass().execute();
					}
				})
				.setNegativeButton(this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_cancel")), 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();
					}
				})
				.show();
			}
			
			// Row expansion runs after the button checks, and it runs for every click. Clicks on
			// the fixed buttons or action buttons match no rlCardInfoBtn and change nothing here.
			if ( null != items )
			{
				for (int i = 0; i < items.size(); i++) 
				{
					if (v == items.get(i).rlCardInfoBtn) 
					{
						if (listTag) 
						{
							listTag = false;
							// A card flagged "1" is already the default, so only its delete panel
							// is shown. Other cards show both the set-default and delete panels.
							if ( GlobalInfo.strsIsDefault[i].equals("1") )
							{
								items.get(i).rlDefault.setVisibility(View.GONE);
							}
							else
							{
								items.get(i).rlDefault.setVisibility(View.VISIBLE);
							}
							
							items.get(i).rlDelCard.setVisibility(View.VISIBLE);
		
							tag = i;
							saveTag = i;
							
							break;
						} 
						else
						{
							// Clicking the row that is already expanded does nothing; rows are
							// never collapsed by a second tap. For example, with row 1 open, a
							// click on row 2 hides row 1's panels, sets tag and saveTag to 2 and
							// opens row 2. Clicking row 2 again changes nothing.
							if (saveTag != i) 
							{
								//收起之前展开的条目
								if (saveTag >= 0 && saveTag < items.size())
								{
									items.get(saveTag).rlDelCard.setVisibility(View.GONE);
									items.get(saveTag).rlDefault.setVisibility(View.GONE);
								}
								
								tag = i;
								saveTag = i;
								
								if ( GlobalInfo.strsIsDefault[i].equals("1") )
								{
									items.get(i).rlDefault.setVisibility(View.GONE);
								}
								else
								{
									items.get(i).rlDefault.setVisibility(View.VISIBLE);
								}
								
								items.get(i).rlDelCard.setVisibility(View.VISIBLE);
								
								saveTag = tag;
							}
							
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * 点击返回键，提示用户是否真的要退出应用程序
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only the first key-down of a back press shows the exit prompt; auto-repeat events from a
		// held key are ignored. The method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			Utils.alertExit();
		}

		return false;
	}
	
	/**
	 * A count of 0 clears the on-screen list and leaves items as it was. Any other count creates
	 * fresh myList objects, whose open flag starts false, and rebuilds every row.
	 */
	private void fillArray(int num) 
	{
		if ( 0 != num )
		{
			items = new ArrayList<myList>();
			
			for (int i = 0; i < num; i++) 
			{
				items.add(new myList());
			}
			
			getCardListLayout();
		}
		else
		{
			rlCardList.removeAllViews(); 
		}
	}
	
	private void getCardListLayout() 
	{
		LayoutInflater inflater = (LayoutInflater) OnUserCardManageActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both arrays are resized to the current card count, so a rebuild never reuses row views
		// from an earlier list.
		rowViews = new View[items.size()];
		rowParams = new RelativeLayout.LayoutParams[items.size()];
		
		// The old container is emptied before being replaced, so its rows are detached before they
		// are discarded.
		if ( null != llCardRows )
		{
			llCardRows.removeAllViews(); 
		}
		
		//线性布局
		llCardRows = new LinearLayout(this);
		llCardRows.setOrientation(LinearLayout.VERTICAL);
		
		// Row i is bound to GlobalInfo card index i. The card arrays must already hold at least
		// items.size() entries, which the list task ensures by sizing both from the same count.
		for (int i = 0; i < items.size(); i++) 
		{
			if (rowViews[i] == null) 
			{
				rowViews[i] = inflater.inflate(Utils.getResourceId(Utils.packageName, "layout", "upomp_bypay_cardlist_content"), null);
			}
			//卡信息
			items.get(i).tvCardInfo = (TextView) rowViews[i].findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_card_info_content_list_title"));
			//默认图标
			items.get(i).ivDefault = (ImageView) rowViews[i].findViewById(Utils.getResourceId(Utils.packageName, "id", "iv_default_icon"));
			//默认布局
			items.get(i).rlDefault = (RelativeLayout) rowViews[i].findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_default_card_list_title"));
			//删除布局
			items.get(i).rlDelCard = (RelativeLayout) rowViews[i].findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_del_card_list_title"));
			//卡信息按钮
			items.get(i).rlCardInfoBtn = (RelativeLayout) rowViews[i].findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_card_info_content_list_title"));
			//默认设置按钮
			items.get(i).rlDefaultBtn = (RelativeLayout) rowViews[i].findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_default_card_content_list_title"));
			//删除按钮
			items.get(i).rlDelCardBtn = (RelativeLayout) rowViews[i].findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_del_card_content_list_title"));
			
			String cardtype = "";
			
			// Type code "00" maps to the debit-card string and "01" to the credit-card string; any
			// other value gets the unknown-card string.
			if(GlobalInfo.strsPanType[i].equals("00"))
			{
				cardtype = this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_debitcard"));
			}
			else if(GlobalInfo.strsPanType[i].equals("01"))
			{
				cardtype = this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_creditcard"));
			}
			else
			{
				cardtype = this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_cardunknown"));
			} 
			
			//设置卡信息
			items.get(i).tvCardInfo.setText(GlobalInfo.strsPanBank[i] + " - " + cardtype + " - " + getCardLastNumbers(GlobalInfo.strsPan[i], 4));
			
			// The default marker icon is shown only on the card flagged "1".
			if ( GlobalInfo.strsIsDefault[i].equals("1") )
			{
				items.get(i).ivDefault.setVisibility(View.VISIBLE);
			}
			else
			{
				items.get(i).ivDefault.setVisibility(View.GONE);
			}
			
			//展开条目
			if (items.get(i).open) 
			{
				items.get(i).rlDelCard.setVisibility(View.VISIBLE);
				
				if ( GlobalInfo.strsIsDefault[i].equals("1") )
				{
					items.get(i).rlDefault.setVisibility(View.GONE);
				}
				else
				{
					items.get(i).rlDefault.setVisibility(View.VISIBLE);
				}
			} 
			else 
			{
				items.get(i).rlDelCard.setVisibility(View.GONE);
				items.get(i).rlDefault.setVisibility(View.GONE);
			}
			
			items.get(i).rlCardInfoBtn.setFocusable(false);
			// Every row's three clickable areas route to this activity's onClick, which tells them
			// apart by view identity.
			items.get(i).rlCardInfoBtn.setOnClickListener(this);
			
			items.get(i).rlDefaultBtn.setFocusable(false);
			items.get(i).rlDefaultBtn.setOnClickListener(this);
			
			items.get(i).rlDelCardBtn.setFocusable(false);
			items.get(i).rlDelCardBtn.setOnClickListener(this);
			
			ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels: 20 left, 10 top, 10 right, 0 bottom.
			mp.setMargins(20, 10, 10, 0);

			rowParams[i] = new RelativeLayout.LayoutParams(mp);

			rowViews[i].setLayoutParams(rowParams[i]);
			llCardRows.addView(rowViews[i]);
		}

		// The whole list area is cleared and then given the single new container, so repeated
		// loads never stack old rows.
		rlCardList.removeAllViews();
		rlCardList.addView(llCardRows);
	}
	
	/**
	 * Returns the last length characters. For example, "1234567890" with 4 gives "7890". card must
	 * be at least length characters long or substring throws, and a null card throws as well.
	 */
	private String getCardLastNumbers(String card, int length) 
	{
		return card.substring(card.length() - length);
	}
	
	/**查询绑定的银行卡列表并显示*/
	public class AsyncClass extends AsyncTask<Integer, Integer, SaxData.GetBindCardListData>
	{
		/**
		 * The request body is built when the task is constructed, from the login name current at
		 * that moment.
		 */
		String content = Utils.toGetBindBankCardList(GlobalInfo.loginName);
		
		protected void onPreExecute() 
		{
			// Marks the active screen in GlobalInfo before the loading dialog (flag 2) is shown.
			GlobalInfo.activityFlayName = "cardmain";
			
			Utils.setDialogFlag(2, GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}

		protected SaxData.GetBindCardListData doInBackground(Integer... arg0) 
		{
			SaxData.GetBindCardListData data = null;
			// Cleared at the start of each request. onPostExecute sets it to true again on any
			// failure.
			linkTag = false;
			
			try 
			{
				// If encoding throws, the exception is printed and the unencoded content is sent.
				content = Utils.encode(content);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			HttpTask httpTask = Utils.getHttpTask(GlobalInfo.RESQUEST_URL, content);

			// Publishing the task globally gives other code a handle. Nulling it makes the wait
			// loop below stop early.
			GlobalInfo.currentHttpTask = httpTask;
			
			GlobalInfo.taskExecutor = new TaskExecutor(GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);

			final int maxtimeout = GlobalInfo.tryTimes;
    		int timeout = 0;

			// Waits for the shared GlobalInfo.netResult slot to be filled. Each pass sleeps 500
			// ms, and timeout may reach 241, so the wait gives up after about 241 × 0.5 s ≈ 120 s.
			// It also gives up at once if GlobalInfo.currentHttpTask is set to null elsewhere.
			// Giving up returns null data, which onPostExecute shows as a link error.
			while (null == GlobalInfo.netResult) 
			{
				if (null != GlobalInfo.currentHttpTask && timeout <= maxtimeout) 
				{
					timeout++;

					try 
					{
						Thread.sleep(500);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				} 
				else 
				{
					GlobalInfo.currentHttpTask = null;
					
					// On timeout, netTimestamp is stamped with minutes, seconds and milliseconds,
					// for example 10:07:05.042 gives "0705042".
					SimpleDateFormat formater = new SimpleDateFormat("mmssSSS");
					GlobalInfo.netTimestamp = formater.format(new Date());
					return data;
				}
			}

			// The loop only exits with netResult non-null, so the else branch runs only when
			// decode succeeded. A failed decode clears the slot and returns null data.
			if (null != GlobalInfo.netResult && !Utils.decode(GlobalInfo.netResult)) 
			{
				GlobalInfo.netResult = null;
				return data;
			} 
			else
			{
				// The parser tag is set before parsing, and the bind-card-list data is read from
				// the handler afterwards.
				SaxParser.parserTag = "getbindcardlist_tag";
				SaxHandler mSaxHandler = (SaxHandler) SaxParser.parserByString(GlobalInfo.netResult, new SaxHandler());
				data = mSaxHandler.getGetBindCardListData();

				// The shared slot is cleared after parsing, so the next task's wait loop waits for
				// its own reply.
				GlobalInfo.netResult = null;
			}
			
			return data;
		}

		protected void onPostExecute(SaxData.GetBindCardListData data) 
		{
			if (!GlobalInfo.over) 
			{
				// The loading dialog is closed before any result dialog is shown, and all result
				// handling is skipped when GlobalInfo.over is set.
				Utils.dialogOut();

				if (null != GlobalInfo.currentActivity) 
				{
					// The count is reset before the response is checked, so every non-success path
					// leaves listLength at 0.
					listLength = 0;
					
					if (null == data) 
					{
						linkTag = true;
						
						fillArray(0);
						
						Utils.setDialogFlag(0, GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_linkerror")));
						Utils.dialogIn();
					} 
					else if(data.getRespCode().equals("5309"))
					{
						// For code 5309, the return and pay flags are reset and the server text is
						// shown as "description|code". The card arrays and the list stay as they
						// were.
						GlobalInfo.returnActivityTag = true;
						GlobalInfo.returnflag = 0;
						GlobalInfo.payItflag = 0;
						
						Utils.setDialogFlag(0,data.getRespDesc() + "|" + data.getRespCode());
						Utils.dialogIn();
					} 	
					else if (data.getRespCode().equals("3022")) 
					{
						// Code 3022 opens the session dialog with the error title and session hint
						// strings instead of the generic error dialog.
						Utils.sessionDialog(GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_error")), GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_sessionhint")));
					}
					else
					{
						// Both "0000" and "9999" are handled as a successful query.
						if (data.getRespCode().equals("0000")||data.getRespCode().equals("9999"))//查询成功
						{
							// The selection is reset because the rows are about to be rebuilt and
							// old indexes may no longer match.
							saveTag = -1;
							tag = 0;
							
							int length = data.getCardList().size();
							
							listLength = length;
							GlobalInfo.inBindBankCardNum = length;
							GlobalInfo.bindCardLength = length;
							
							if (length != 0) //有绑定的卡
							{
								GlobalInfo.NoBindCard = false;
								
								length = data.getCardList().size();
								GlobalInfo.bindCardLength = length;
								
								Integer.parseInt(GlobalInfo.bindcardamount);

								//动态生成size大小的数组
								GlobalInfo.strsPanBankId = new String[length];
								// All seven arrays are reallocated to the same length, so index i
								// refers to the same card in each array and in row i.
								GlobalInfo.strsPanBank = new String[length];
								GlobalInfo.strsPanType = new String[length];
								GlobalInfo.strsBindId = new String[length];
								GlobalInfo.strsPan = new String[length];
								GlobalInfo.strsMobileNumber = new String[length];
								GlobalInfo.strsIsDefault = new String[length];
								
								for (int i = 0; i < length; i++) 
								{
									GlobalInfo.strsPanBankId[i] = data.getCardList().get(i).getPanBankId();//银行ID
									GlobalInfo.strsPanBank[i] = data.getCardList().get(i).getPanBank();//银行名
									GlobalInfo.strsPanType[i] = data.getCardList().get(i).getPanType();//卡类型
									GlobalInfo.strsBindId[i] = data.getCardList().get(i).getBindId();//绑定ID
									GlobalInfo.strsPan[i] = data.getCardList().get(i).getPan();//卡号
									GlobalInfo.strsMobileNumber[i] = data.getCardList().get(i).getMobileNumber();//手机号
									GlobalInfo.strsIsDefault[i] = data.getCardList().get(i).getIsDefault();//默认标志
								}
								
								// Index of the first card flagged "1", or 0 when none is. For
								// example, flags ["0","0","1","1"] give 2, and flags all "0" give
								// 0.
								int defaultIndex = 0;
								
								for (int i = 0; i < length; i++)
								{
									if(data.getCardList().get(i).getIsDefault().equals("1"))
									{
										defaultIndex = i;
										break;
									}
								}
								
								//默认卡的手机号
								GlobalInfo.payTel = data.getCardList().get(defaultIndex).getMobileNumber();
								
								String cardtype = "";
								
								if(GlobalInfo.strsPanType[defaultIndex].equals("00"))
								{
									cardtype = OnUserCardManageActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_debitcard"));
								}
								else if(GlobalInfo.strsPanType[defaultIndex].equals("01"))
								{
									cardtype = OnUserCardManageActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_creditcard"));
								}
								else
								{
									cardtype = OnUserCardManageActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_cardunknown"));
								} 
								
								//设置默认显示卡信息
								GlobalInfo.onUserDefultCard = GlobalInfo.strsPanBank[defaultIndex] + "-" + cardtype + "-" + getCardLastNumbers(GlobalInfo.strsPan[defaultIndex], 4);
								GlobalInfo.payTel = GlobalInfo.strsMobileNumber[defaultIndex];
								GlobalInfo.pan = GlobalInfo.strsPan[defaultIndex];

								// Rows are built only after the GlobalInfo arrays are filled,
								// because getCardListLayout reads them by row index.
								fillArray(length);
							} 
							else //没绑定银行卡 
							{
								// No cards: the list is cleared and NoBindCard is set. The card
								// arrays keep their previous contents.
								fillArray(0);
								
								GlobalInfo.NoBindCard = true;
							}
						}
						else
						{
							// Any other code is a failure: the "description|code" dialog is shown
							// and the list is cleared.
							linkTag = true;

							Utils.setDialogFlag(0,data.getRespDesc() + "|" + data.getRespCode());
							Utils.dialogIn();
							
							fillArray(0);
						}
					}
				}
			}
		}
	}
	
	
	/**删除卡异步类*/
	class DeleteCardAsyncClass extends AsyncTask<Integer, Integer, SaxData.DeleteCardData>
	{
		/**
		 * The request is built from the current* globals when the task is created, so the confirm
		 * dialog must set them first.
		 */
		String content = Utils.toDeleteBankCardXML(GlobalInfo.loginName, GlobalInfo.loginTel, 
				GlobalInfo.currentBindId, GlobalInfo.currentCardId, GlobalInfo.currentIsDefault);
		
		@Override
		protected void onPreExecute() 
		{
			//进度条
            Utils.setDialogFlag(2, GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_splash_loading")));
            Utils.dialogIn();
		}

		@Override
		protected SaxData.DeleteCardData doInBackground(Integer... params) 
		{
			SaxData.DeleteCardData data = null;
        
			try 
			{
				content = Utils.encode(content);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			HttpTask httpTask = Utils.getHttpTask(GlobalInfo.RESQUEST_URL, content);
			GlobalInfo.currentHttpTask = httpTask;
		
			GlobalInfo.taskExecutor = new TaskExecutor(GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);
            
			final int maxtimeout = GlobalInfo.tryTimes;
		    int timeout = 0;
		
			while (GlobalInfo.netResult == null) 
			{
				if (GlobalInfo.currentHttpTask != null && timeout <= maxtimeout) 
				{
					timeout++;
				
					try 
					{
						Thread.sleep(500);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				} 
				else 
				{
    				GlobalInfo.currentHttpTask = null;
                
        			SimpleDateFormat formater = new SimpleDateFormat("mmssSSS");
        			GlobalInfo.netTimestamp = formater.format(new Date());
                
    				return data;                    
				}
			}
        
			// A failed decode clears the slot and leaves data null, and onPostExecute shows that
			// as a link error.
			if (GlobalInfo.netResult != null && !Utils.decode(GlobalInfo.netResult)) 
			{
				GlobalInfo.netResult = null;
			} 
			else 
			{
				SaxParser.parserTag = "deletecard_tag";
    			SaxHandler mSaxHandler = (SaxHandler) SaxParser.parserByString(GlobalInfo.netResult, new SaxHandler());
                
    			data = mSaxHandler.getDeleteCardData();
			    
    			GlobalInfo.netResult = null;
			}
			
    		return data;
		}
		
		@Override
		protected void onPostExecute(SaxData.DeleteCardData data) 
		{
			if (!GlobalInfo.over) 
			{
    			Utils.dialogOut();
                
    			if (GlobalInfo.currentActivity != null) 
    			{
    				if (data == null) 
    				{
    					Utils.setDialogFlag(0, GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_linkerror")));
    					Utils.dialogIn();
    				} 
    				else 
    				{
    					// On success, the confirmation dialog's OK reloads the list with a new
    					// AsyncClass. That reload rebuilds the rows and resets tag and saveTag.
    					if (data.getRespCode().equals("0000")) 
    					{
    						AlertDialog.Builder builder = new AlertDialog.Builder(GlobalInfo.currentActivity);
    	    				builder.setTitle(OnUserCardManageActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_prompt")));
    	    				builder.setMessage(OnUserCardManageActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_cardinfo_removecardsucceed")));
    	    				builder.setPositiveButton("OK", new 
    	    				DialogInterface.OnClickListener() 
    	    				{
    	    					public void onClick(DialogInterface dialog, int which) 
    	    					{
    	    						new AsyncClass().execute();
									dialog.dismiss();
    	    					}
    	    				});
    	    				builder.show();
    					}
    					else if(data.getRespCode().equals("5309"))
    					{
    						// Unlike the list load, 5309 here only shows the server's
    						// "description|code" text and sets no return flags.
    						Utils.setDialogFlag(0,data.getRespDesc() + "|" + data.getRespCode());
							Utils.dialogIn();
    					} 
    					else if (data.getRespCode().equals("3022")) 
    					{
    						Utils.sessionDialog(GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_error")), GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_sessionhint")));
					    }
						else 
						{
							Utils.setDialogFlag(0, data.getRespDesc() + "|" + data.getRespCode());
			            	Utils.dialogIn();
						}
    				}
    			}
			}
		}
	}
	
	/**设置默认卡异步类*/
	class SetDefaultCardAsyncClass extends AsyncTask<Integer, Integer, SaxData.SetDefaultCardData>
	{
		/**
		 * Built at construction from the current* globals filled by the set-default confirm
		 * dialog, including the card type.
		 */
		String content = Utils.toSetDefaultBankCardXML(GlobalInfo.loginName, GlobalInfo.loginTel,
				GlobalInfo.currentCardtype, GlobalInfo.currentBindId, GlobalInfo.currentCardId);
		
		@Override
		protected void onPreExecute() 
		{
			//进度条
            Utils.setDialogFlag(2, GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_splash_loading")));
            Utils.dialogIn();
		}

		@Override
		protected SaxData.SetDefaultCardData doInBackground(Integer... params) 
		{
			SaxData.SetDefaultCardData data = null;
        
			try 
			{
				content = Utils.encode(content);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			HttpTask httpTask = Utils.getHttpTask(GlobalInfo.RESQUEST_URL, content);
			GlobalInfo.currentHttpTask = httpTask;
		
			GlobalInfo.taskExecutor = new TaskExecutor(GlobalInfo.currentContext);
			GlobalInfo.taskExecutor.execute(httpTask);
            
			final int maxtimeout = GlobalInfo.tryTimes;
		    int timeout = 0;
		
			while (GlobalInfo.netResult == null) 
			{
				if (GlobalInfo.currentHttpTask != null && timeout <= maxtimeout) 
				{
					timeout++;
				
					try 
					{
						Thread.sleep(500);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				} 
				else 
				{
    				GlobalInfo.currentHttpTask = null;
                
        			SimpleDateFormat formater = new SimpleDateFormat("mmssSSS");
        			GlobalInfo.netTimestamp = formater.format(new Date());
                
    				return data;                    
				}
			}
        
			// Same reply handling as the delete task: a failed decode clears the slot and returns
			// null data.
			if (GlobalInfo.netResult != null && !Utils.decode(GlobalInfo.netResult)) 
			{
				GlobalInfo.netResult = null;
			} 
			else 
			{
				SaxParser.parserTag = "setdefaultcard_tag";
    			SaxHandler mSaxHandler = (SaxHandler) SaxParser.parserByString(GlobalInfo.netResult, new SaxHandler());
                
    			data = mSaxHandler.getSetDefaultCardData();
			    
    			GlobalInfo.netResult = null;
			}
			
    		return data;
		}
		
		@Override
		protected void onPostExecute(SaxData.SetDefaultCardData data) 
		{
			if (!GlobalInfo.over) 
			{
    			Utils.dialogOut();
                
    			if (GlobalInfo.currentActivity != null) 
    			{
    				if (data == null) 
    				{
    					Utils.setDialogFlag(0, GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_linkerror")));
    					Utils.dialogIn();
    				} 
    				else 
    				{
    					// On success, the GlobalInfo default-card fields (phone, number, summary)
    					// are updated from the row at tag, the row the user confirmed. The list is
    					// then reloaded when OK is pressed.
    					if (data.getRespCode().equals("0000")) 
    					{
    						String cardtype = "";
    						
    						if(GlobalInfo.strsPanType[tag].equals("00"))
    						{
    							cardtype = OnUserCardManageActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_debitcard"));
    						}
    						else if(GlobalInfo.strsPanType[tag].equals("01"))
    						{
    							cardtype = OnUserCardManageActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_creditcard"));
    						}
    						else
    						{
    							cardtype = OnUserCardManageActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_cardunknown"));
    						} 
    						
    						GlobalInfo.payTel = GlobalInfo.strsMobileNumber[tag];
    						GlobalInfo.pan = GlobalInfo.strsPan[tag];
    						
    						//设置默认显示卡信息
    						GlobalInfo.onUserDefultCard = GlobalInfo.strsPanBank[tag] + "-" + cardtype + "-" + getCardLastNumbers(GlobalInfo.strsPan[tag], 4);
    						
    						AlertDialog.Builder builder = new AlertDialog.Builder(GlobalInfo.currentActivity);
    	    				builder.setTitle(OnUserCardManageActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_prompt")));
    	    				builder.setMessage(OnUserCardManageActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_selectsucceed")));
    	    				builder.setPositiveButton("OK", new 
    	    				DialogInterface.OnClickListener() 
    	    				{
    	    					public void onClick(DialogInterface dialog, int which) 
    	    					{
    	    						new AsyncClass().execute();
									dialog.dismiss();
    	    					}
    	    				});
    	    				builder.show();
    					}
    					else if(data.getRespCode().equals("5309"))
    					{
    						// For 5309, returnflag is 1 when GlobalInfo.AddCardFromAuth is set and
    						// 0 otherwise; returnActivityTag and payItflag are set the same way in
    						// both branches.
    						if (GlobalInfo.AddCardFromAuth)
    						{
    							GlobalInfo.returnActivityTag = true;
    	    					GlobalInfo.returnflag = 1;
    	    					GlobalInfo.payItflag = 0;
    						}
    						else
    						{
    							GlobalInfo.returnActivityTag = true;
    	    					GlobalInfo.returnflag = 0;
    	    					GlobalInfo.payItflag = 0;
    						}
    						
    						Utils.setDialogFlag(0, GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_selectfail")));
							Utils.dialogIn();
    					} 
    					else if (data.getRespCode().equals("3022")) 
    					{
    						Utils.sessionDialog(GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_error")), GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_sessionhint")));
					    }
						else 
						{
							// All other failures show the fixed "select failed" string rather than
							// the server's description.
							Utils.setDialogFlag(0, GlobalInfo.currentActivity.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_selectfail")));
			            	Utils.dialogIn();
						}
    				}
    			}
			}
		}
	}
	
	/** 当前listView条目对象类 */
	public class myList 
	{
		private RelativeLayout rlCardInfoBtn;//卡信息按钮
		private RelativeLayout rlDefaultBtn;//默认按钮
		private RelativeLayout rlDelCardBtn;//删除按钮
		
		private RelativeLayout rlDefault;//默认布局
		private RelativeLayout rlDelCard;//删除布局
		
		private ImageView ivDefault;//默认图标
		
		public void setRlDefault(RelativeLayout rlDefault) 
		{
			this.rlDefault = rlDefault;
		}

		public RelativeLayout getRlDefault() 
		{
			return rlDefault;
		}

		public void setRlDelCard(RelativeLayout rlDelCard) 
		{
			this.rlDelCard = rlDelCard;
		}

		public RelativeLayout getRlDelCard() 
		{
			return rlDelCard;
		}

		/**
		 * Read by getCardListLayout to decide whether a rebuilt row starts with its panels
		 * visible.
		 */
		private boolean open = false;//状态（展开收起）  
		
		private TextView tvCardInfo;// 卡信息

		public void setOpen(boolean open) 
		{
			this.open = open;
		}

		public boolean getOpen() 
		{
			return open;
		}
	}
}
