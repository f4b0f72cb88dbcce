/*
 * Runs the second registration step as a sliding dialog where the user enters a welcome text,
 * picks a security question and types its answer. setRegister keeps the user name and password
 * from the earlier step, builds the views and hides them. The question menu, the shown question
 * and the validation branch all follow the shared GlobalInfo.QuestionType index into
 * GlobalInfo.QuestionData, whose last entry means a custom question. The register button checks
 * each field with Utils, slides the dialog out and starts RegisterAsync. That task sends the
 * registration XML, and on response code 0000 it stores the login data in GlobalInfo and opens
 * RegisterResultActivity.
 */
package com.unionpay.upomp.bypay.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.upomp.bypay.activity.RegisterResultActivity;
import com.unionpay.upomp.bypay.sax.SaxData;
import com.unionpay.upomp.bypay.sax.SaxHandler;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Utils;

/**
 * 
 * <p>功能描述:注册界面2</p>
 * 
 *
 */
public class Register2 extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

	private Context context = null; // 传入上下文
	private RelativeLayout rlDialog; // Dialog栏目
	private RelativeLayout rlBg; // 背景
	private RelativeLayout rlWelcom; // 欢迎语栏目
	private EditText etWelcome; // 欢迎语
	private RelativeLayout rlQuestion; // 问题栏目
	private RelativeLayout rlCustomQuestion; // 用户自定义问题
	private EditText etCustomQuestion; // 用户自定义问题
	private Button btnQuestion; // 问题选择
	private TextView tvQuestion; // 问题显示
	private RelativeLayout rlQuestionKey; // 问题结果栏目
	private EditText etQuestionKey; // 问题结果
	private Button btnRegister; // 注册按钮
	private Animation ani; // 动画对象
	private String username; // 用户名
	private String password; // 密码
	private String welcome; // 欢迎语
	private String question; // 问题
	private String answer; // 问题结果
	/**
	 * The flag is true from comeIn until comeOut starts, and getComeIn reports it. It turns false
	 * as soon as comeOut begins, before the slide finishes.
	 */
	private boolean comeIn = false; // 是否进入

	/**
	 * Each question is added with an item id and order equal to its list index. This lets the
	 * click listener use the id directly as an index back into QuestionData.
	 */
	View.OnCreateContextMenuListener cxtMenuListenerQuestion = new View.OnCreateContextMenuListener() {

		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			for (int i = 0; i < GlobalInfo.QuestionData.size(); i++)
				menu.add(Menu.NONE, i, i, GlobalInfo.QuestionData.get(i)).setOnMenuItemClickListener(questionClickListener);
		}
	};

	/**
	 * The chosen index becomes GlobalInfo.QuestionType, and its text is shown. Only the last index
	 * reveals the custom question row. For example, with 5 questions, picking id 4 shows the row
	 * and picking id 2 hides it. Returning false leaves the menu's default handling in place.
	 */
	final MenuItem.OnMenuItemClickListener questionClickListener = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			GlobalInfo.QuestionType = item.getItemId();
			tvQuestion.setText(GlobalInfo.QuestionData.get(
					GlobalInfo.QuestionType));
			if (GlobalInfo.QuestionType == GlobalInfo.QuestionData.size() - 1)
				rlCustomQuestion.setVisibility(View.VISIBLE);
			else
				rlCustomQuestion.setVisibility(View.GONE);
			return false;
		}
	};

	/**
	 * The input that gains focus gets the highlighted background: 0 is the welcome row, 1 the
	 * question row and 2 the answer row.
	 */
	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (v == etWelcome && v.isFocused()) // 欢迎语输入框
			{
				changeBackGround(0);
			} else if (v == btnQuestion && v.isFocused()) // 问题输入框
			{
				v.showContextMenu();
				changeBackGround(1);
			} else if (v == etQuestionKey && v.isFocused()) // 问题结果输入框
			{
				changeBackGround(2);
			}
		}
	};

	/**
	 * Neither constructor builds views. setRegister must be called before any other method,
	 * because the panels stay null until then.
	 */
	public Register2(Context context) {
		super(context);
		this.context = context;
	}

	public Register2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * 用户名和密码存储
	 * 
	 * @param userName
	 * @param password
	 */
	public void setRegister(String userName, String password) {
		// The credentials are kept for RegisterAsync, which reads them when the register button
		// succeeds.
		this.username = userName;
		this.password = password;
		setView();
		gone();
	}

	/**
	 * dialog显示
	 */
	public final void visible() {
		rlDialog.setVisibility(View.VISIBLE);
		rlBg.setVisibility(View.VISIBLE);
	}

	/**
	 * dialog隐藏
	 */
	public final void gone() {
		rlDialog.setVisibility(View.GONE);
		rlBg.setVisibility(View.GONE);
	}

	/**
	 * dialog进入动画
	 */
	public void comeIn() {
		comeIn = true;
		// The panel starts 280 px below its final spot and slides up into place over 400 ms. It is
		// made visible immediately.
		ani = new TranslateAnimation(0, 0, 280, 0);
		ani.setRepeatCount(0);
		ani.setDuration(400);
		rlDialog.startAnimation(ani);
		visible();
	}

	/**
	 * dialog退出动画
	 */
	public void comeOut() {
		comeIn = false;
		// The panel slides 280 px down from its place. Both panels are hidden only when the
		// animation ends.
		ani = new TranslateAnimation(0, 0, 0, 280);
		ani.setRepeatCount(0);
		ani.setDuration(400);
		rlDialog.startAnimation(ani);
		ani.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				gone();
			}
		});
	}

	public boolean getComeIn() {
		return comeIn;
	}

	/**
	 * Widgets are looked up only while their field is null. On first lookup the welcome box is
	 * prefilled with "Hi " plus GlobalInfo.payTel, the question index is reset to 1 and the answer
	 * box is cleared.
	 */
	private void setView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(Utils.getResourceId(Utils.packageName,
				"layout", "upomp_bypay_register2"), null);
		if (rlDialog == null)
			rlDialog = (RelativeLayout) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "rl_register_dialog"));

		if (rlBg == null)
			rlBg = (RelativeLayout) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "rl_bg_register2"));

		if (rlWelcom == null)
			rlWelcom = (RelativeLayout) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "rl_welcome_register"));

		if (etWelcome == null) {
			etWelcome = (EditText) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "et_welcome_register"));
			etWelcome.setText("Hi " + GlobalInfo.payTel);
		}

		if (rlQuestion == null)
			rlQuestion = (RelativeLayout) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "rl_question_register"));
		if (rlCustomQuestion == null)
			rlCustomQuestion = (RelativeLayout) v.findViewById(Utils
					.getResourceId(Utils.packageName, "id",
							"rl_question_Custem_register"));
		if (etCustomQuestion == null)
			etCustomQuestion = (EditText) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "etquestion_Custem_register"));

		if (btnQuestion == null) {
			btnQuestion = (Button) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "spnr_question_register"));
			// The question must be set before the tvQuestion lookup below reads it. Index 1 is the
			// default question.
			GlobalInfo.QuestionType = 1;
		}

		if (tvQuestion == null) {
			tvQuestion = (TextView) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "tv_question_regiser"));
			// This reads index 1 on first build, so QuestionData needs at least two entries at
			// this point.
			tvQuestion.setText(GlobalInfo.QuestionData
					.get(GlobalInfo.QuestionType));
		}

		if (rlQuestionKey == null)
			rlQuestionKey = (RelativeLayout) v.findViewById(Utils
					.getResourceId(Utils.packageName, "id",
							"rl_result_register"));
		if (etQuestionKey == null) {
			etQuestionKey = (EditText) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "et_result_register"));
			etQuestionKey.setText("");
		}

		if (btnRegister == null)
			btnRegister = (Button) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "btn_button_register"));

		setListener();
		v.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addView(v);
	}

	/**
	 * Only the welcome and answer boxes get the focus listener. The question button relies on its
	 * click handler and the context menu instead.
	 */
	private void setListener() {
		rlBg.setOnClickListener(this);
		rlBg.setOnTouchListener(this);
		rlDialog.setOnClickListener(this);
		rlDialog.setOnTouchListener(this);
		etWelcome.setFocusable(true);
		etWelcome.setFocusableInTouchMode(true);
		etWelcome.setOnFocusChangeListener(focusListener);// 欢迎语输入框
		btnQuestion.setOnClickListener(this);
		btnQuestion.setOnCreateContextMenuListener(cxtMenuListenerQuestion);
		etQuestionKey.setFocusable(true);
		etQuestionKey.setFocusableInTouchMode(true);
		etQuestionKey.setOnFocusChangeListener(focusListener);// 问题结果输入框
		btnRegister.setOnClickListener(this);
	}

	public void onClick(View v) {

		// Fields are checked in this order: welcome, question, answer. Any failed check returns
		// and leaves the dialog open. The dialog slides out and the task starts only after every
		// check passes.
		if (!Utils.isFastDoubleClick()) {
			if (v == btnQuestion) // 问题点击
			{
				v.showContextMenu();
				changeBackGround(1);
			} else if (v == btnRegister) // 注册按钮
			{
				welcome = etWelcome.getText().toString();
				if (!Utils.welcomeJudge(welcome))
					return;
				// The last index takes its text from the custom field. Any other index other than
				// -1 takes the stored list text. When QuestionType is -1, neither branch runs and
				// question keeps whatever value it had before.
				if (GlobalInfo.QuestionType == GlobalInfo.QuestionData.size() - 1) {
					question = etCustomQuestion.getText().toString();
					if (!Utils.myquestionJudge(question))
						return;
				} else if (GlobalInfo.QuestionType != -1) {
					question = GlobalInfo.QuestionData.get(
							GlobalInfo.QuestionType);
					if (!Utils.questionJudge(question))
						return;
				}
				answer = etQuestionKey.getText().toString();
				if (!Utils.questionResultJudge(answer))
					return;
				comeOut();
				new RegisterAsync().execute();
			}

		}

	}

	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

		} else if (event.getAction() == MotionEvent.ACTION_UP) {

		}
		// Returning false lets both panels still deliver clicks to onClick.
		return false;
	}

	/**
	 * For k from 0 to 2, exactly one row is highlighted and the other two are reset. Any other k
	 * resets all three. For example, k = 1 highlights the question row and resets the welcome and
	 * answer rows.
	 */
	private void changeBackGround(int k) {
		if (k == 0)
			rlWelcom.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		else
			rlWelcom.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg"));

		if (k == 1)
			rlQuestion.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		else
			rlQuestion.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg"));

		if (k == 2)
			rlQuestionKey.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		else
			rlQuestionKey.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg"));
	}

	/**
	 * onPreExecute shows the loading dialog in mode 2 on the UI thread. doInBackground builds and
	 * sends the request. onPostExecute closes the loading dialog and handles the reply on the UI
	 * thread.
	 */
	class RegisterAsync extends AsyncTask<Integer, Integer, SaxData.RegisterData> {

		@Override
		protected SaxData.RegisterData doInBackground(Integer... params) {
			// 密码RSA
			password = Utils.RsaPswEncode(password);

			// registerData stays null when no handler comes back. onPostExecute treats that as a
			// link error.
			SaxData.RegisterData registerData = null;
			String xmlCode = Utils.toRegisterXML(username, password, welcome,
					question, answer);
			SaxHandler saxHandle = Utils.getSaxHandle("register_tag", xmlCode);
			// GlobalInfo.netResult is cleared after the request returns.
			GlobalInfo.netResult = null;
			if (saxHandle != null)
				registerData = saxHandle.getRegisterData();

			return registerData;
		}

		@Override
		protected void onPostExecute(SaxData.RegisterData registerData) {
			super.onPostExecute(registerData);
			// If GlobalInfo.over is true, the reply is dropped without touching the loading
			// dialog. Messages are shown only while GlobalInfo.threadTag is set and an activity is
			// current.
			if (GlobalInfo.over == false) {
				Utils.dialogOut();
				if (GlobalInfo.threadTag && GlobalInfo.currentActivity != null) {
					if (registerData == null) {
						Utils.setDialogFlag(0, GlobalInfo.currentActivity.getResources()
								.getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_linkerror")));
						Utils.dialogIn();
					} else if (registerData.getRespCode().equals("0000")) {
						GlobalInfo.loginName = registerData.getLoginName();
						GlobalInfo.welcome = registerData.getWelcome();

						Utils.setHttpResult(1, GlobalInfo.merchantId + "|"
								+ GlobalInfo.merchantOrderId + "|"
								+ GlobalInfo.loginName + "|"
								+ GlobalInfo.loginName + "|"
								+ GlobalInfo.terminalModel + "|"
								+ GlobalInfo.terminalOs + "|"
								+ GlobalInfo.terminalPhysicalNo + "|"
								+ GlobalInfo.pluginSerialNo + "|"
								+ GlobalInfo.version);

						Intent intent = new Intent(GlobalInfo.currentContext,
								RegisterResultActivity.class);
						GlobalInfo.currentActivity.startActivity(intent);
						// Finishing the current activity takes it off the back stack, so pressing
						// back on the result screen does not return to it.
						GlobalInfo.currentActivity.finish();
					} else if (registerData.getRespCode().equals("3022")) {
						Utils.sessionDialog(
								GlobalInfo.currentActivity.getResources()
								.getString(
										Utils.getResourceId(Utils.packageName, "string",
												"upomp_bypay_error")),
												GlobalInfo.currentActivity
												.getResources()
												.getString(
														Utils.getResourceId(
																Utils.packageName,
																"string",
																"upomp_bypay_sessionhint")));
					} else {
						// Any other code shows the description and code joined by "|". For
						// example, description X with code 9999 shows "X|9999" in a mode 0 dialog.
						Utils.setDialogFlag(0,
								registerData.getRespDesc() + "|" + registerData.getRespCode());
						Utils.dialogIn();
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The activity name is set to "register" before the loading dialog appears.
			GlobalInfo.activityFlayName = "register";
			Utils.setDialogFlag(2, GlobalInfo.currentActivity
					.getResources()
					.getString(
							Utils.getResourceId(Utils.packageName, "string",
									"upomp_bypay_splash_loading")));
			Utils.dialogIn();
		}
	}

}
