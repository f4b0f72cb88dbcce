/*
 * Registration screen that collects a password twice through the secure password keyboard from
 * Utils. It shows the phone number held in GlobalInfo.payTel and submits once both entries pass
 * the Utils checks and the agreement box is ticked. onCreate and onResume publish this activity
 * through GlobalInfo.currentContext and currentActivity, which onClick uses to start the agreement
 * screen. Each password button opens the keyboard either on gaining focus, through focusListener,
 * or on a tap while already focused, and changeBackGround highlights the active field's layout.
 * The return button always calls Utils.alertExit, while the back key first checks
 * Utils.getRegisterComeIn and calls Utils.registerOut when it returns true.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Utils;

/**
 * 类名：RegisterActivity
 * 
 * 功能：注册界面
 * 
 * 注意事项：密码输入使用密码安全控件
 */
public class RegisterActivity extends Activity implements View.OnClickListener{
	/*返回按钮*/
	private Button btnReturn;
	/*对话框布局*/
	private RelativeLayout rlDialog;
	/*增加的注册和修改布局*/
	private RelativeLayout rlRegisterDialog;
	/*手机号码*/
	private TextView tvUserName;
	/*密码布局*/
	private RelativeLayout rlPsw;
	/*重输密码布局*/
	private RelativeLayout rlPswEr;
	/*输入密码*/
	private Button btnPsw;
	/*重输密码*/
	private Button btnPswEr;
	/*用户协议*/
	private ImageButton btnAgreement;
	/*用户协议选中状态*/
	private CheckBox cbAgreement;
	/*下一步*/
	private Button btnRegister;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 初始化全局变量
        GlobalInfo.activityFlag = 1;
        
        setContentView(Utils.getResourceId(Utils.packageName, "layout", "upomp_bypay_register"));
        setProgressBarVisibility(true);  
        
        //将当前Activity配置到全局变量中
        GlobalInfo.currentContext = RegisterActivity.this;
        GlobalInfo.currentActivity = RegisterActivity.this;
       
        GlobalInfo.validataButtonTag = true;
       
        initView();
	}
	
	/**
	 * 函数名：initView  
	 * 
	 * 功能 ： 设置界面元素及事件 
	 */
	private void initView(){
        //返回按钮
        btnReturn = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_return_register"));
        btnReturn.setOnClickListener(this);

		//获取对话框
		rlDialog = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "main_dialog_register"));
  	    rlDialog.addView(Utils.newDialog(RegisterActivity.this));
  	    
  	  //注册重输密码布局
		rlRegisterDialog = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "register_dialog_register"));
  	    rlRegisterDialog.addView(Utils.newRegister2(RegisterActivity.this));
		
  	    //手机号码
		tvUserName = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_username_content_register"));
		tvUserName.setText(GlobalInfo.payTel);
		//密码布局
		rlPsw = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_userpass_register"));
		//输入密码
		btnPsw = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_userpass_register"));
		// A button that is focusable in touch mode takes focus on its first tap, which fires
		// focusListener rather than onClick; only a tap on the already focused button reaches
		// onClick, and both paths open the same keyboard.
		btnPsw.setFocusable(true);
		btnPsw.setFocusableInTouchMode(true);
		
		//输入密码焦点改变事件
		btnPsw.setOnFocusChangeListener(focusListener);
		btnPsw.setOnClickListener(this);
		
		//匹配密码布局
		rlPswEr = (RelativeLayout) findViewById(Utils.getResourceId(Utils.packageName, "id", "rl_userpass_re_register"));
		//匹配密码
		btnPswEr = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_userpass_re_register"));
		btnPswEr.setFocusable(true);
		btnPswEr.setFocusableInTouchMode(true);
		
		//匹配密码焦点改变事件
		btnPswEr.setOnFocusChangeListener(focusListener);
		btnPswEr.setOnClickListener(this);
		
		btnAgreement = (ImageButton) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_see_agreement_register"));
		btnAgreement.setOnClickListener(this);
		//同意用户协议
		cbAgreement = (CheckBox) findViewById(Utils.getResourceId(Utils.packageName, "id", "cb_agreement_register"));
		// The box starts ticked, so the not-agreed dialog in onClick appears only after the user
		// unticks it.
		cbAgreement.setChecked(true);
   		//下一步按钮
		btnRegister = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_button_register"));
		btnRegister.setOnClickListener(this);
	}
	@Override
	public void onResume(){
		super.onResume();
    	GlobalInfo.currentContext = RegisterActivity.this;
    	GlobalInfo.currentActivity = RegisterActivity.this;
	}
	
	@Override
	public void onClick(View v){
		// Every branch runs only when Utils.isFastDoubleClick returns false; otherwise the click
		// is dropped.
		if(!Utils.isFastDoubleClick()){
        	Intent intent = new Intent();
    		// Checks run in order and stop at the first failure: the first password through
    		// Utils.passwordJudge, then the pair through Utils.password2Judge, then the agreement
    		// box. Only when all three pass are payTel and the first password handed to
    		// Utils.setRegister and Utils.registerIn called.
    		if(v == btnRegister){//下一步
    			String strPsw = btnPsw.getText().toString();
    			if(Utils.passwordJudge(strPsw)){
    				String strPswEr = btnPswEr.getText().toString();
    				if(Utils.password2Judge(strPsw, strPswEr)){
    					if(!cbAgreement.isChecked()){
    						Utils.setDialogFlag(0, getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_registeractivity_yes")));
    						Utils.dialogIn();
    					}else{
    						Utils.setRegister(GlobalInfo.payTel, strPsw);
    						Utils.registerIn();
    					}
    				}
    			}
    		}else if(v == btnReturn){//返回
    			Utils.alertExit();
    		}else if(v == btnPsw){//输入密码
				// The keyboard is limited to GlobalInfo.pswLength and shows the shared input hint;
				// the target button is looked up again by the same resource id used in initView.
				Utils.PswKeyBoard(RegisterActivity.this,RegisterActivity.this.findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_userpass_register")),Utils.getResourceId(Utils.packageName, "id", "btn_userpass_register"),GlobalInfo.pswLength,true,null,null,RegisterActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_utils_inputpsw_hint")));
    		}else if(v == btnPswEr){//重输密码
				Utils.PswKeyBoard(RegisterActivity.this,RegisterActivity.this.findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_userpass_re_register")),Utils.getResourceId(Utils.packageName, "id", "btn_userpass_re_register"),GlobalInfo.pswLength,true,null,null,RegisterActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_utils_inputpsw_hint")));
    		}else if(v == btnAgreement){//用户协议
				intent.setClass(GlobalInfo.currentContext, UserProtocalActivity.class);
				// Request code 14 marks this launch of the agreement screen.
				GlobalInfo.currentActivity.startActivityForResult(intent, 14);
    		}
        }
	}
	
	/**
	 * 函数名: onKeyDown 
	 * 
	 * 功能 ： 响应返回按键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only the first press is handled, not auto-repeats from holding the key, and false is
		// returned for every key, so the event is reported as unhandled.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
			if(Utils.getRegisterComeIn())
				Utils.registerOut();
			else
				Utils.alertExit();
		}
		return false;
	}
	
	/**
	 * 函数名: focusListener 
	 * 
	 * 功能 ： 密码输入框获取焦点及失去焦点事件监听
	 */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener(){
        public void onFocusChange(View v,boolean hasFocus){
        	if(v == btnPsw){//输入密码焦点改变
        		// Acting only when the view is focused skips the focus-lost call, so leaving a
        		// field neither reopens the keyboard nor changes backgrounds.
        		if(v.isFocused()){
        			changeBackGround(0);
					Utils.PswKeyBoard(RegisterActivity.this,RegisterActivity.this.findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_userpass_register")),Utils.getResourceId(Utils.packageName, "id", "btn_userpass_register"),GlobalInfo.pswLength,true,null,null,RegisterActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_utils_inputpsw_hint")));
				}
			}else if(v == btnPswEr){//匹配密码焦点改变
				if(v.isFocused()){
					changeBackGround(1);
					Utils.PswKeyBoard(RegisterActivity.this,RegisterActivity.this.findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_userpass_re_register")),Utils.getResourceId(Utils.packageName, "id", "btn_userpass_re_register"),GlobalInfo.pswLength,true,null,null,RegisterActivity.this.getResources().getString(Utils.getResourceId(Utils.packageName, "string", "upomp_bypay_utils_inputpsw_hint")));
				}
			}
        }        
    };
    
	/**
	 * 函数名: changeBackGround 
	 * @param num
	 * 功能 ： 密码输入框及重输密码输入框被选中时的背景变化
	 */
	private void changeBackGround(int num){
		// At most one field is highlighted: 0 lights the password layout and resets the repeat
		// layout, 1 does the reverse, and any other value resets both.
		if(num == 0){
			rlPsw.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		}else{
			rlPsw.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}	
		if(num == 1){
			rlPswEr.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg_on"));
		}else{
			rlPswEr.setBackgroundResource(Utils.getResourceId(Utils.packageName, "drawable", "upomp_bypay_input_bg"));
		}	
	}
}
