/*
 * Shows one button, inflated from the upomp_bypay_about_btn layout, that opens AboutActivity when
 * it is clicked. Both constructors run the same inflate-bind-add sequence, and the inflated view
 * becomes this layout's child at its wrapped size.
 */
package com.unionpay.upomp.bypay.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.unionpay.upomp.bypay.activity.AboutActivity;
import com.unionpay.upomp.bypay.util.GlobalInfo;
import com.unionpay.upomp.bypay.util.Utils;

/**
 * 
 * <p>功能描述:关于界面</p>
 * 
 *
 */
public class About extends LinearLayout implements View.OnClickListener,View.OnTouchListener {

	private Context context = null;//传入上下文
	private Button btn;//关于按钮
	public About(Context context) {
		super(context);
		this.context = context;
		setView();
	}

	public About(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setView();
	}
	
	/**
	 * Resource ids are resolved by name at run time through Utils.getResourceId. setListener must
	 * come after the lookup because it dereferences btn.
	 */
	private void setView(){
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(Utils.getResourceId(Utils.packageName,"layout", "upomp_bypay_about_btn"), null);
		if(btn == null)
			btn = (Button) v.findViewById(Utils.getResourceId(Utils.packageName,"id", "btn_about"));
		setListener();
		v.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(v);
	}
	
	private void setListener(){
		btn.setOnClickListener(this);
	}	

	/**
	 * Taps that Utils.isFastDoubleClick reports as too quick are ignored. The launch goes through
	 * GlobalInfo.currentActivity, so that global must be set before the button is tapped.
	 */
	public void onClick(View v) {

		if(!Utils.isFastDoubleClick())
		{
			if(v==btn)
			{
				Intent intent = new Intent(GlobalInfo.currentContext,
						AboutActivity.class);
				GlobalInfo.currentActivity.startActivity(intent);
			}
		}

	}

	public boolean onTouch(View v, MotionEvent event) {

		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			
		}
		else if(event.getAction()==MotionEvent.ACTION_UP)
		{
			
		}
		// Returning false leaves the touch event unconsumed, so the view's normal click handling
		// still runs.
		return false;
	}

}
