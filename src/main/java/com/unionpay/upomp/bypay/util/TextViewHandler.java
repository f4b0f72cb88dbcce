package com.unionpay.upomp.bypay.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

public class TextViewHandler {

	private MyHandler myHandler;
	private MyThread myThread;
	private TextView textView = null;
	private String content = "";

	/**
	 * The handler is created on the calling thread, so the text update runs on that thread's
	 * Looper; call this from a thread that has one, normally the UI thread.
	 */
	public void setText(TextView textView, String content) {
		this.textView = textView;
		this.content = content;
		myHandler = new MyHandler();
		myThread = new MyThread();
		new Thread(myThread).start();
	}


	public class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String text = bundle.getString("text");
			// The view and text are read from the message because this runs later, on the
			// handler's thread, after another setText may have replaced the fields.
			((TextView) msg.obj).setText(text);
		}
	}

	public class MyThread implements Runnable {
		// Taken when setText creates this runnable, so a later setText cannot change them.
		private final MyHandler handler = myHandler;
		private final TextView view = textView;
		private final String text = content;

		public void run() {
			Message msg = new Message();
			msg.obj = view;
			Bundle bundle = new Bundle();
			bundle.putString("text", text);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
