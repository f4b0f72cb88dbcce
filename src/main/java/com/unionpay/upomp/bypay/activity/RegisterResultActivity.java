/*
 * Registration success screen that shows GlobalInfo.loginName and GlobalInfo.welcome and offers
 * one button leading to AuthBindCardActivity. onCreate publishes this activity through
 * GlobalInfo.currentContext and currentActivity, and onClick starts the next screen and finishes
 * through those same globals.
 */
package com.unionpay.upomp.bypay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Utils;

/**
 * 类名：RegisterResultActivity
 * 
 * 功能：注册成功界面
 */
public class RegisterResultActivity extends Activity implements View.OnClickListener{
	/*用户名称*/
	private TextView tvName;
	/*欢迎词*/
	private TextView tvWelcome;
	/*我要去添加支付卡按钮*/
	private Button btnAddCard;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 初始化全局变量
        GlobalInfo.activityFlag = 1;
        
        setContentView(Utils.getResourceId(Utils.packageName, "layout", "upomp_bypay_register_result"));
        setProgressBarVisibility(true);
        
        //将当前Activity配置到全局变量中
        GlobalInfo.currentContext = RegisterResultActivity.this;
        GlobalInfo.currentActivity = RegisterResultActivity.this;
        
        initView();
	}
	
	/**
	 * 函数名：initView  
	 * 
	 * 功能 ： 设置界面元素及事件 
	 */
	private void initView(){
		//用户名称
		tvName = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_name_content_register_result"));
		tvName.setText(GlobalInfo.loginName);
		//欢迎词
		tvWelcome = (TextView) findViewById(Utils.getResourceId(Utils.packageName, "id", "tv_welcome_content_register_result"));
		tvWelcome.setText(GlobalInfo.welcome);
		//我要去添加支付卡按钮
		btnAddCard = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "btn_exit_register_result"));
		btnAddCard.setOnClickListener(this);
	}
	@Override
	public void onResume(){
		// Unlike RegisterActivity, onResume does not republish the globals, so onClick relies on
		// the values set in onCreate.
		super.onResume();
	}
	
	@Override
	public void onClick(View v){
		if(!Utils.isFastDoubleClick()){
			if(v == btnAddCard){//我要去添加支付卡按钮
				Intent intent = new Intent();
				intent.setClass(GlobalInfo.currentContext, AuthBindCardActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
				// Finishing right after the start removes the success screen from the back stack;
				// it acts on GlobalInfo.currentActivity, which means this screen only while it
				// still holds that global.
				GlobalInfo.currentActivity.finish();
			}
		}
	}
	/**
	 * 函数名: onKeyDown 
	 * 
	 * 功能 ： 响应返回按键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The first back press always goes to Utils.alertExit, and false is returned either way.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)){
			Utils.alertExit();
		}
		return false;
	}
}
