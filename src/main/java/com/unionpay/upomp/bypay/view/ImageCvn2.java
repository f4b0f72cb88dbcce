/*
 * Draws a full-size overlay made of a background panel and a dialog panel, both from the
 * upomp_bypay_image_cvn2 layout. visible() and gone() switch the two panels together, and a click
 * on either panel hides the whole overlay. The one-argument constructor starts the overlay hidden,
 * while the attribute constructor leaves the panels as the layout declares them.
 */
package com.unionpay.upomp.bypay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unionpay.upomp.bypay.util.Utils;

/**
 *
 * <p>
 * 功能描述:CVN2查询界面
 * </p>
 *
 *
 */
public class ImageCvn2 extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {

	private Context context = null; //传入上下文
	private RelativeLayout rlDialog; //dialog栏目
	private RelativeLayout rlBg; //背景栏目

	public ImageCvn2(Context context) {
		super(context);

		this.context = context;
		setView();
		gone();
	}

	public ImageCvn2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setView();
	}

	public void setRegister(String userName, String password) {
		gone();
	}

	/**
	 * Both panels are always switched as a pair, so the background never stays up without the
	 * dialog through these methods.
	 */
	public final void visible() {
		rlDialog.setVisibility(View.VISIBLE);
		rlBg.setVisibility(View.VISIBLE);
	}

	public final void gone() {
		rlDialog.setVisibility(View.GONE);
		rlBg.setVisibility(View.GONE);
	}

	/**
	 * Each widget field is filled only if it is still null. Both panels must be found before
	 * setListener runs, since it registers listeners on each of them.
	 */
	private void setView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(Utils.getResourceId(Utils.packageName,
				"layout", "upomp_bypay_image_cvn2"), null);
		if (rlDialog == null)
			rlDialog = (RelativeLayout) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "rl_dialog"));

		if (rlBg == null)
			rlBg = (RelativeLayout) v.findViewById(Utils.getResourceId(
					Utils.packageName, "id", "rl_bg"));

		setListener();

		v.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		addView(v);
	}

	private void setListener() {
		rlBg.setOnClickListener(this);
		rlBg.setOnTouchListener(this);
		rlDialog.setOnClickListener(this);
		rlDialog.setOnTouchListener(this);
	}

	/**
	 * Whether the user taps the dimmed background or the dialog itself, the result is the same:
	 * the overlay closes. Fast repeated taps are dropped.
	 */
	public void onClick(View v) {
		if (!Utils.isFastDoubleClick()) {
			if (v == rlBg) {
				gone();

			}

			if (v == rlDialog) {
				gone();

			}

		}

	}

	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

		} else if (event.getAction() == MotionEvent.ACTION_UP) {

		}
		// Returning false lets the touched panel go on to deliver its click to onClick.
		return false;
	}

}
