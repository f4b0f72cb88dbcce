/*
 * Builds a message overlay that stays empty until setDialogFlag is called. That call stores a mode
 * and a text, inflates upomp_bypay_activity_dialog, sets up the icon, spinner and buttons for the
 * mode, and adds the result hidden. comeIn slides the dialog panel down into place and shows it,
 * and comeOut slides it back up and hides it when the animation ends. Tapping the return button
 * runs comeOut. visible() and gone() dereference the panels directly, so they need setDialogFlag
 * to have run first.
 */
package com.unionpay.upomp.bypay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.upomp.bypay.util.Utils;

/**
 * 
 * <p>功能描述:提示对话框</p>
 * 
 *
 */
public class IsMeDialog extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {
	private Context context = null;//传入上下文
	private RelativeLayout rlDialog;//Dialog栏目
	private RelativeLayout rlBg;//背景栏目
	private Button btnSee;//查看详情按钮
	private Button btnReturn;//确定按钮
	private ImageView ivIcon;//图标
	private Animation ani;//动画对象
	private ProgressBar pb;//进度栏目
	/**
	 * The mode chosen in setView works as follows. 0 shows the icon and only the return button. 1
	 * shows the icon and both buttons. 2 shows the progress spinner and no buttons. Any other
	 * value leaves the layout's own visibilities.
	 */
	private int flag = 0;//类型标志
	private String content;//提示内容	
	private TextView tv;
	public IsMeDialog(Context context) {
		super(context);
		this.context = context;
	}

	public IsMeDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * This call must precede visible, gone, comeIn and comeOut, because it creates the panels they
	 * use. Its view is added in a hidden state. On later calls the fields still point at the
	 * widgets found the first time, so the mode switch updates those widgets.
	 */
	public void setDialogFlag(int flag,String content) {
		this.flag = flag;
		this.content = content;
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
		// The arguments are pixel offsets (fromX, toX, fromY, toY). The panel starts 180 px above
		// its final spot and moves down to 0 over 400 ms. visible() runs at once, so the panel is
		// shown while it slides.
		ani = new TranslateAnimation(0, 0, -180, 0);
		ani.setRepeatCount(0);
		ani.setDuration(400);
		// The rlDialog check makes comeIn do nothing before setDialogFlag has created the panel.
		if(rlDialog != null && ani != null){
			rlDialog.startAnimation(ani);
			visible();
		}
	}

	/**
	 * dialog退出动画
	 */
	public void comeOut() {
		// The panel slides from its place to 180 px up. The listener is attached after
		// startAnimation, but the animation ends 400 ms later, so onAnimationEnd still fires. The
		// panels are hidden only then, which keeps them visible during the slide.
		ani = new TranslateAnimation(0, 0, 0, -180);
		ani.setRepeatCount(0);
		ani.setDuration(400);
		if(rlDialog != null && ani != null){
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

	}

	/**
	 * 初始化dialog
	 */
	private void setView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(Utils.getResourceId(Utils.packageName,
				"layout", "upomp_bypay_activity_dialog"), null);

		if (rlDialog == null)
			rlDialog = (RelativeLayout) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "rl_dialog"));
		if (rlBg == null)
			rlBg = (RelativeLayout) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "rl_bg"));
		if (ivIcon == null)
			ivIcon = (ImageView) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "iv_activity_dialog"));
		if (pb == null)
			pb = (ProgressBar) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "pb_activity_dialog"));
		if (tv == null)
			tv = (TextView) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "tv_content_activity_dialog"));

		if (btnSee == null)
			btnSee = (Button) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "btn_see_activity_dialog"));
		if (btnReturn == null)
			btnReturn = (Button) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "btn_return_activity_dialog"));	


		// For example, setDialogFlag(2, text) hides the icon and both buttons and shows the
		// spinner with the text, which suits a loading message.
		switch (flag) {
		case 0:
			ivIcon.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			tv.setText(content);
			
			btnSee.setVisibility(View.GONE);
			btnReturn.setVisibility(View.VISIBLE);
			break;
		case 1:
			ivIcon.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			tv.setText(content);
			
			btnSee.setVisibility(View.VISIBLE);
			btnReturn.setVisibility(View.VISIBLE);
			break;
		case 2:
			ivIcon.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
			tv.setText(content);
			
			btnSee.setVisibility(View.GONE);
			btnReturn.setVisibility(View.GONE);
			break;
		}
		setListener();

		v.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addView(v);
	}

	/**
	 * Only the buttons and the background get listeners here. Taps on the dialog panel body are
	 * not routed to onClick.
	 */
	private void setListener() {
		if (btnSee != null)
			btnSee.setOnClickListener(this);
		if (btnReturn != null)
			btnReturn.setOnClickListener(this);
		if (rlBg != null) {
			rlBg.setOnClickListener(this);
			rlBg.setOnTouchListener(this);
		}
	}

	/**
	 * Only the return button acts: it starts the slide-out, which hides the overlay when it ends.
	 * Fast repeated taps are filtered first.
	 */
	public void onClick(View v) {

		if (!Utils.isFastDoubleClick()) {
			if (v == btnReturn) {
				comeOut();

			} else if (v == btnSee) {

			}
		}

	}

	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (v == btnReturn) {
				comeOut();

			} else if (v == btnSee) {

			}
		}
		// Returning false keeps the background's click delivery going after this listener runs.
		return false;
	}

}
