/*
 * Static helpers shared by every screen, all working through GlobalInfo statics. Resources are
 * resolved in packageName through GlobalInfo.currentContext, and dialogs go to
 * GlobalInfo.currentActivity or to the newest live IsMeDialog, so a screen must register itself
 * before calling them. A request flows from a screen's AsyncTask into getSaxHandle on a background
 * thread: XML from one of the to...XML builders is Base64-encoded, sent by an HttpTask, awaited by
 * polling GlobalInfo.netResult every 500 ms, then decoded and parsed by a SaxHandler chosen by
 * tag. The input judges show an OK dialog when a check fails and return the result.
 */
package com.unionpay.upomp.bypay.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.unionpay.upomp.bypay.net.HttpTask;
import com.unionpay.upomp.bypay.net.ImgHttpTask;
import com.unionpay.upomp.bypay.net.Task;
import com.unionpay.upomp.bypay.net.TaskExecutor;
import com.unionpay.upomp.bypay.net.TaskListener;
import com.unionpay.upomp.bypay.sax.SaxHandler;
import com.unionpay.upomp.bypay.sax.SaxParser;
import com.unionpay.upomp.bypay.view.ImageCvn2;
import com.unionpay.upomp.bypay.view.IsMeDialog;
import com.unionpay.upomp.bypay.view.Register2;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 插件的公用方法：资源、对话框、输入校验、报文的组装与收发、本地存储。
 */
public class Utils {

	/** 插件资源所在的包名，由启动界面设置 */
	public static String packageName = "";
	public static boolean contextTag = false;

	/**
	 * Starts at -1000 so the first click is never treated as a double: uptime is at least 0, which
	 * gives an interval of at least 1000.
	 */
	private static long lastClickTime = -1000;
	/** 各界面的提示框，最新的在最后 */
	private static final ArrayList<IsMeDialog> dialogs = new ArrayList<IsMeDialog>();
	/**
	 * Created by newRegister2; setRegister, registerIn and registerOut need that call first.
	 */
	private static Register2 register2;
	/**
	 * Likewise created by newImageCvn2, which must run before imageCvn2Visible or imageCvn2Gone.
	 */
	private static ImageCvn2 imageCvn2;
	/** 图形验证码请求共用的线程池 */
	private static TaskExecutor imageExecutor;

	/**
	 * 网络请求的监听：请求结束却没有留下应答时清空GlobalInfo.currentHttpTask，
	 * 轮询的界面据此按失败处理。
	 */
	private static final TaskListener httpListener = new TaskListener() {
		public void taskStarted(Task<?> task) {
		}

		public void taskCompleted(Task<?> task, Object result) {
			// When a response is stored, the polling loop ends on netResult; when none is stored,
			// clearing the task ends the loop at once instead of after all tries. The identity
			// check keeps a late task from an earlier request from clearing the current one.
			if (task == GlobalInfo.currentHttpTask && GlobalInfo.netResult == null) {
				GlobalInfo.currentHttpTask = null;
			}
		}

		public void taskFailed(Task<?> task, boolean cancelled, boolean retry, Throwable ex) {
			Utils.log("request failed: " + ex);
			if (task == GlobalInfo.currentHttpTask) {
				GlobalInfo.currentHttpTask = null;
			}
		}
	};

	/*************************** 资源与界面 ***************************/

	public static int getResourceId(String packageName, String type, String name) {
		// Resources.getIdentifier returns 0 for an unknown name.
		return GlobalInfo.currentContext.getResources().getIdentifier(name, type, packageName);
	}

	private static String getString(String name) {
		return GlobalInfo.currentContext.getResources().getString(getResourceId(packageName, "string", name));
	}

	/** 两次点击相隔不到半秒时为true，后一次点击应忽略 */
	public static boolean isFastDoubleClick() {
		long time = SystemClock.uptimeMillis();
		long interval = time - lastClickTime;
		// Example: an accepted click at 10000 ms and another at 10300 ms give an interval of 300,
		// so the second is ignored. lastClickTime stays at 10000, so a click at 10600 passes.
		if (interval >= 0 && interval < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	public static void log(String msg) {
		if (GlobalInfo.isDebug) {
			Log.d("upomp_bypay", msg);
		}
	}

	public static void toast(String text) {
		Toast.makeText(GlobalInfo.currentContext, text, Toast.LENGTH_LONG).show();
	}

	/** 新建界面的提示框，由界面加入其main_dialog容器 */
	public static IsMeDialog newDialog(Context context) {
		IsMeDialog dialog = new IsMeDialog(context);
		// Every screen adds one, and currentDialog removes entries only once their activity is
		// gone.
		dialogs.add(dialog);
		return dialog;
	}

	/** 仍在显示的界面中最新的提示框 */
	private static IsMeDialog currentDialog() {
		// Walks from newest to oldest and drops dialogs whose activity is finishing or destroyed;
		// each dialog's context must be an Activity for the cast.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Activity activity = (Activity) dialogs.get(i).getContext();
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				return dialogs.get(i);
			}
			dialogs.remove(i);
		}
		return null;
	}

	/** 0：提示和确定按钮；1：提示和两个按钮；2：进度，没有按钮 */
	public static void setDialogFlag(int flag, String content) {
		IsMeDialog dialog = currentDialog();
		// Without a live dialog, this call and the ones in dialogIn and dialogOut do nothing.
		if (dialog != null) {
			dialog.setDialogFlag(flag, content);
		}
	}

	public static void dialogIn() {
		IsMeDialog dialog = currentDialog();
		if (dialog != null) {
			dialog.comeIn();
		}
	}

	public static void dialogOut() {
		IsMeDialog dialog = currentDialog();
		if (dialog != null) {
			dialog.comeOut();
		}
	}

	/** 询问用户，确定后结束支付流程，返回商户应用 */
	public static void alertExit() {
		new AlertDialog.Builder(GlobalInfo.currentActivity)
				.setTitle(getString("upomp_bypay_prompt"))
				.setMessage(getString("upomp_bypay_exit"))
				.setPositiveButton(getString("upomp_bypay_affirm"), exitListener)
				.setNegativeButton(getString("upomp_bypay_cancel"), null)
				.show();
	}

	/** 告知会话已结束，确定后同alertExit一样返回商户应用 */
	public static void sessionDialog(String title, String message) {
		// Not cancelable, so Back cannot dismiss it and the confirm button is the only way out.
		new AlertDialog.Builder(GlobalInfo.currentActivity).setTitle(title)
				.setMessage(message).setCancelable(false)
				.setPositiveButton(getString("upomp_bypay_affirm"), exitListener)
				.show();
	}

	private static final DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Pending tasks check over and skip their UI; only the current activity is finished
			// here.
			GlobalInfo.over = true;
			GlobalInfo.currentActivity.finish();
		}
	};

	/**
	 * 密码键盘：输入的内容写回view（按钮）的文字。
	 * 
	 * @param length 最多输入的位数
	 * @param masked 为true时按钮上的内容以圆点显示
	 * @param nextET 输入完成后获得焦点的输入框
	 * @param nextBtn nextET为空时获得焦点的按钮
	 */
	public static void PswKeyBoard(Context context, final View view, int id, int length,
			final boolean masked, final EditText nextET, final Button nextBtn, String hint) {
		final Dialog dialog = new Dialog(context);
		View v = LayoutInflater.from(context).inflate(
				getResourceId(packageName, "layout", GlobalInfo.layouts[4]), null);
		((TextView) v.findViewById(getResourceId(packageName, "id", "tv_hint_keyboard"))).setText(hint);
		final EditText et = (EditText) v.findViewById(getResourceId(packageName, "id", "et_keyboard"));
		// Caps the number of characters the user can type at length.
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
		v.findViewById(getResourceId(packageName, "id", "btn_ok_keyboard")).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View button) {
						TextView target = (TextView) view;
						// Stored as plain text; the password transformation only changes what is
						// drawn, so callers read the digits back with getText().
						target.setText(et.getText().toString());
						if (masked) {
							target.setTransformationMethod(PasswordTransformationMethod.getInstance());
						}
						GlobalInfo.nextET = nextET;
						GlobalInfo.nextBtn = nextBtn;
						dialog.dismiss();
						if (nextET != null) {
							nextET.requestFocus();
						} else if (nextBtn != null) {
							nextBtn.requestFocus();
						}
					}
				});
		dialog.setContentView(v);
		dialog.show();
	}

	public static ImageCvn2 newImageCvn2(Context context) {
		imageCvn2 = new ImageCvn2(context);
		return imageCvn2;
	}

	public static void imageCvn2Visible() {
		imageCvn2.visible();
	}

	public static void imageCvn2Gone() {
		imageCvn2.gone();
	}

	public static Register2 newRegister2(Context context) {
		register2 = new Register2(context);
		return register2;
	}

	public static void setRegister(String userName, String password) {
		register2.setRegister(userName, password);
	}

	public static void registerIn() {
		register2.comeIn();
	}

	public static void registerOut() {
		register2.comeOut();
	}

	public static boolean getRegisterComeIn() {
		// Unlike the other register helpers, this returns false when newRegister2 has not been
		// called.
		return register2 != null && register2.getComeIn();
	}

	/** 重新开始短信验证码按钮的倒计时 */
	public static void newBtnNum() {
		GlobalInfo.validateButton.start();
	}

	/*************************** 显示格式 ***************************/

	/** 以分为单位的金额显示为元，如"12345"显示为"123.45元" */
	public static String amtFormat(String amt) {
		// "5" gives "0.05元". Input must be whole cents: "1.5" becomes 0.015, and setScale(2)
		// without a rounding mode throws ArithmeticException; non-numeric text throws
		// NumberFormatException.
		return new BigDecimal(amt).movePointLeft(2).setScale(2).toPlainString() + "元";
	}

	/** yyyyMMddHHmmss显示为yyyy-MM-dd HH:mm:ss，其他格式原样返回 */
	public static String timeMeans(String time) {
		try {
			Date date = new SimpleDateFormat("yyyyMMddHHmmss").parse(time);
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		} catch (ParseException e) {
			// Unparseable text, the empty string included, comes back unchanged.
			return time;
		}
	}

	/** 只显示前head位和后tail位，中间以*代替 */
	public static String getNumMeans(String num, int head, int tail) {
		// Example: "6222021234567890" with head 6 and tail 4 gives "622202******7890"; strings no
		// longer than head + tail are returned whole.
		if (num.length() <= head + tail) {
			return num;
		}
		StringBuilder masked = new StringBuilder(num.substring(0, head));
		for (int i = head; i < num.length() - tail; i++) {
			masked.append('*');
		}
		return masked.append(num.substring(num.length() - tail)).toString();
	}

	/** 已绑定卡的类型：00借记卡，01信用卡 */
	public static String getCardType(String panType) {
		if (panType.equals("00")) {
			return getString("upomp_bypay_debitcard");
		} else if (panType.equals("01")) {
			return getString("upomp_bypay_creditcard");
		}
		return getString("upomp_bypay_cardunknown");
	}

	/*************************** 输入校验：不通过时弹出提示 ***************************/

	private static boolean judge(boolean right, String message) {
		// Flag 0 shows the message with an OK button; the check's result is returned so that
		// judges can be chained with &&.
		if (!right) {
			setDialogFlag(0, message);
			dialogIn();
		}
		return right;
	}

	public static boolean cardBandPanJudge(String pan) {
		return judge(pan.matches("\\d{13,19}"), "请输入13至19位的银行卡号");
	}

	public static boolean telJudge(String tel) {
		return judge(tel.matches("1\\d{10}"), "请输入11位的手机号码");
	}

	public static boolean newTelJudge(String tel) {
		return judge(tel.matches("1\\d{10}"), "请输入11位的新手机号码");
	}

	public static boolean webValidateCodeJudge(String code) {
		return judge(code.matches("[0-9A-Za-z]{4}"), "请输入4位图形验证码");
	}

	public static boolean mobileMacJudge(String mac) {
		return judge(mac.matches("\\d{6}"), "请输入6位短信验证码");
	}

	public static boolean cvn2Judge(String cvn2) {
		// The digit count comes from GlobalInfo.cvn2Length at call time.
		return judge(cvn2.matches("\\d{" + GlobalInfo.cvn2Length + "}"), "请输入卡背面的3位CVN2");
	}

	public static boolean valuecardPinJudge(String pin) {
		return judge(pin.matches("\\d{" + GlobalInfo.pswLengthCard + "}"), "请输入6位银行卡密码");
	}

	public static boolean loginUsernameJudge(String loginName) {
		return judge(loginName.length() > 0, "请输入用户名");
	}

	public static boolean loginPasswordJudge(String password) {
		return judge(userPassLengthMeans(password), "请输入6至12位的登录密码");
	}

	public static boolean passwordJudge(String password) {
		return judge(userPassLengthMeans(password), "请输入6至12位的密码");
	}

	public static boolean password2Judge(String password, String again) {
		return judge(password.equals(again), "两次输入的密码不一致");
	}

	public static boolean newPasswordJudge(String password) {
		return judge(userPassLengthMeans(password), "请输入6至12位的新密码");
	}

	public static boolean newPassword2Judge(String password, String again) {
		return judge(password.equals(again), "两次输入的新密码不一致");
	}

	public static boolean welcomeJudge(String welcome) {
		return judge(welcome.length() > 0 && welcome.length() <= 20, "请输入20字以内的欢迎语");
	}

	public static boolean questionJudge(String question) {
		return judge(question.length() > 0, "请选择安全问题");
	}

	public static boolean myquestionJudge(String question) {
		return judge(question.length() > 0 && question.length() <= 20, "请输入20字以内的自定义问题");
	}

	public static boolean questionResultJudge(String result) {
		return judge(result.length() > 0 && result.length() <= 20, "请输入20字以内的问题答案");
	}

	/** 登录密码长度为6至12位，不弹出提示 */
	public static boolean userPassLengthMeans(String password) {
		// The upper bound is GlobalInfo.pswLength.
		return password.length() >= 6 && password.length() <= GlobalInfo.pswLength;
	}

	/** 有效期MMYY是否合法且未过期，不弹出提示（在后台线程中调用） */
	public static boolean panDataJudge(String panDate) {
		// Two digits of month from 01 to 12, then two year digits.
		if (!panDate.matches("(0[1-9]|1[0-2])\\d\\d")) {
			return false;
		}
		String now = new SimpleDateFormat("yyMM").format(new Date());
		// MMYY is rearranged to YYMM so that string comparison orders by year, then month; the
		// current month still counts as valid.
		return (panDate.substring(2) + panDate.substring(0, 2)).compareTo(now) >= 0;
	}

	/*************************** 加密与本地存储 ***************************/

	/** 用服务器的RSA公钥加密登录密码，返回Base64；公钥不可用时返回"" */
	public static String RsaPswEncode(String password) {
		try {
			// Encrypts with the session key from init using RSA/ECB/PKCS1Padding, the same routine
			// that encrypts card PINs.
			return Base64.encodeToString(Pin.rsaEncrypt(password.getBytes("UTF-8"),
					GlobalInfo.upoppubkey), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 记住的登录名以MyMeans加密后保存 */
	public static String encodeConfig(String text) {
		return new MyMeans().encode(text);
	}

	public static String decodeConfig(String text) {
		return MyMeans.decodeStr(text);
	}

	/** 本地存储，每个fileName一个存储；未保存过的key读作"" */
	public static void saveLocalInfo(String fileName, String key, String value) {
		// commit() writes synchronously and returns only after the value is stored.
		GlobalInfo.currentContext.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	public static String readLocalInfo(String fileName, String key) {
		return GlobalInfo.currentContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)
				.getString(key, "");
	}

	/** 保存一条支付（type 0）或注册（type 1）记录，不影响GlobalInfo.netResult */
	public static void setHttpResult(int type, String record) {
		String count = readLocalInfo("httpresult", "count");
		// Example: with no count yet n is 0, so type 0 and "abc" store record0 = "0|abc" and count
		// becomes "1"; the next record goes to record1.
		int n = count.equals("") ? 0 : Integer.parseInt(count);
		saveLocalInfo("httpresult", "record" + n, type + "|" + record);
		saveLocalInfo("httpresult", "count", String.valueOf(n + 1));
	}

	/*************************** 网络 ***************************/

	/** 报文的封装：UTF-8文本的Base64 */
	public static String encode(String xml) {
		try {
			// NO_WRAP keeps the Base64 on one line.
			return Base64.encodeToString(xml.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 解开服务器的应答，XML留在GlobalInfo.netResult中；不能解开时返回false */
	public static boolean decode(String reply) {
		try {
			// DEFAULT decoding accepts line breaks, and the trimmed text must start with "<" to
			// count as XML. On success the raw reply in netResult is replaced by that XML.
			String xml = new String(Base64.decode(reply, Base64.DEFAULT), "UTF-8").trim();
			if (!xml.startsWith("<")) {
				return false;
			}
			GlobalInfo.netResult = xml;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 插件服务器的地址，取自设置upomp_bypay_server_url */
	private static String serverUrl() {
		return getString("upomp_bypay_server_url");
	}

	/**
	 * 发往插件服务器的请求，应答只在GlobalInfo.netTimestamp未变时保留。
	 * 
	 * @param url 调用者的地址参数，实际发往设置中的服务器地址
	 */
	public static HttpTask getHttpTask(String url, String content) {
		// The task receives the current netTimestamp, which getSaxHandle replaces after a timeout.
		return new HttpTask(httpListener, serverUrl(), content, GlobalInfo.netTimestamp);
	}

	/**
	 * 发送请求并等待应答，按tag解析；超时、失败或应答无法解开时返回null。
	 * 在后台线程中调用。
	 */
	public static SaxHandler getSaxHandle(String tag, String xml) {
		HttpTask httpTask = getHttpTask(GlobalInfo.RESQUEST_URL, encode(xml));
		// Set before execute so that httpListener recognises this task even if it ends
		// immediately.
		GlobalInfo.currentHttpTask = httpTask;
		// A new executor is created for each request.
		GlobalInfo.taskExecutor = new TaskExecutor(GlobalInfo.currentContext);
		GlobalInfo.taskExecutor.execute(httpTask);
		int index = 0;
		// Clearing GlobalInfo.threadTag also ends the wait and leaves netResult null for the check
		// below.
		while (GlobalInfo.netResult == null && GlobalInfo.threadTag) {
			// The loop sleeps tryTimes + 1 times before giving up; with a tryTimes of 20, that is
			// 21 waits of 500 ms, about 10.5 s.
			if (GlobalInfo.currentHttpTask == null || index > GlobalInfo.tryTimes) {
				GlobalInfo.currentHttpTask = null;
				// A fresh minute-second-millisecond stamp marks the abandoned request as stale.
				GlobalInfo.netTimestamp = new SimpleDateFormat("mmssSSS").format(new Date());
				return null;
			}
			index++;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// At this point netResult still holds the raw Base64 reply; decode replaces it with XML,
		// and on failure it is cleared.
		if (GlobalInfo.netResult == null || !decode(GlobalInfo.netResult)) {
			GlobalInfo.netResult = null;
			return null;
		}
		// Must be set right before new SaxHandler(), whose constructor reads it.
		SaxParser.parserTag = tag;
		return (SaxHandler) SaxParser.parserByString(GlobalInfo.netResult, new SaxHandler());
	}

	/** 取新的图形验证码，显示在iv中，取到之前显示pb */
	public static void getImageValidateCode(final ImageView iv, final ProgressBar pb) {
		// Bound to the main looper so that show runs on the UI thread, where the views may be
		// changed.
		final Handler handler = new Handler(Looper.getMainLooper());
		final String timestamp = String.valueOf(System.nanoTime());
		// Published before the task starts, so ImgHttpTask compares against this call's stamp, and
		// a newer call makes this one stale.
		GlobalInfo.netTimestampForImg = timestamp;
		final Runnable show = new Runnable() {
			public void run() {
				// A newer request owns the views now, so this result is dropped.
				if (!timestamp.equals(GlobalInfo.netTimestampForImg)) {
					return;
				}
				// Null after a failed or discarded request; the progress bar is still hidden and
				// the view keeps its previous image.
				if (GlobalInfo.netResultForImg != null) {
					byte[] image = Base64.decode(GlobalInfo.netResultForImg, Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
					iv.setImageBitmap(bitmap);
					// Cleared once shown so that the same image is not decoded again.
					GlobalInfo.netResultForImg = null;
				}
				pb.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
			}
		};
		GlobalInfo.currentImgHttpTask = new ImgHttpTask(new TaskListener() {
			public void taskStarted(Task<?> task) {
			}

			public void taskCompleted(Task<?> task, Object result) {
				// Success and failure both post show, so the progress bar is hidden either way.
				handler.post(show);
			}

			public void taskFailed(Task<?> task, boolean cancelled, boolean retry, Throwable ex) {
				handler.post(show);
			}
		}, serverUrl(), timestamp);
		if (imageExecutor == null) {
			// Created once, on first use, with the application context and reused for all later
			// image requests.
			imageExecutor = new TaskExecutor(GlobalInfo.currentContext.getApplicationContext());
		}
		imageExecutor.execute(GlobalInfo.currentImgHttpTask);
	}

	/*************************** 请求报文 ***************************/

	private static String head(String application) {
		// Every request uses this root element, which carries the application name and the
		// terminal fields from GlobalInfo; xml() closes it.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp application=\"" + application
				+ "\" version=\"" + GlobalInfo.version + "\" pluginVersion=\"" + GlobalInfo.pluginVersion
				+ "\" pluginSerialNo=\"" + GlobalInfo.pluginSerialNo + "\" terminalModel=\""
				+ GlobalInfo.terminalModel + "\" terminalOs=\"" + GlobalInfo.terminalOs
				+ "\" terminalPhysicalNo=\"" + GlobalInfo.terminalPhysicalNo + "\">";
	}

	/** 依次为元素名和值 */
	private static String xml(String application, String... namesAndValues) {
		StringBuilder xml = new StringBuilder(head(application));
		// Arguments come in name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
			// & is replaced first so that the entities made by the later replacements are not
			// escaped again: "a<b&c" becomes "a&lt;b&amp;c".
			xml.append('<').append(namesAndValues[i]).append('>')
					.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(namesAndValues[i]).append('>');
		}
		return xml.append("</upomp>").toString();
	}

	/** 插件初始化：商户的订单 */
	public static String toPluginInitXML() {
		// Unlike the other builders, this takes the application name from GlobalInfo.application;
		// the fields are the ones InitTask parsed from the merchant's order.
		return xml(GlobalInfo.application, "merchantId", GlobalInfo.merchantId,
				"merchantName", GlobalInfo.merchantName, "merchantOrderId", GlobalInfo.merchantOrderId,
				"merchantOrderTime", GlobalInfo.merchantOrderTime,
				"merchantOrderAmt", GlobalInfo.merchantOrderAmt,
				"merchantOrderDesc", GlobalInfo.merchantOrderDesc,
				"transTimeout", GlobalInfo.transTimeout, "sign", GlobalInfo.sign);
	}

	public static String toValidateImageXML() {
		// Only the head, since the request has no elements.
		return xml("ValidateImage.Req");
	}

	public static String toCardBankXml(String pan, String validateCode, String activityId) {
		return xml("GetBankInfo.Req", "pan", pan, "validateCode", validateCode, "activityId", activityId);
	}

	public static String toGetMobileMacXML(String mobileNumber, String state, String type) {
		return xml("GetMobileMac.Req", "mobileNumber", mobileNumber, "state", state, "type", type);
	}

	public static String toPayByNormalXML(String payType, String mobileNumber, String mobileMac,
			String validateCode, String pan, String pin, String panDate, String cvn2,
			String merchantName, String merchantId, String merchantOrderId, String merchantOrderTime,
			String merchantOrderAmt, String merchantOrderDesc, String transTimeout, String sign,
			String msgExt, String misc, String loginName, String password) {
		return xml("PayByNormal.Req", "payType", payType, "mobileNumber", mobileNumber,
				"mobileMac", mobileMac, "validateCode", validateCode, "pan", pan, "pin", pin,
				"panDate", panDate, "cvn2", cvn2, "merchantName", merchantName,
				"merchantId", merchantId, "merchantOrderId", merchantOrderId,
				"merchantOrderTime", merchantOrderTime, "merchantOrderAmt", merchantOrderAmt,
				"merchantOrderDesc", merchantOrderDesc, "transTimeout", transTimeout, "sign", sign,
				"msgExt", msgExt, "misc", misc, "loginName", loginName, "password", password);
	}

	public static String toLoginXML(String loginName, String password, String validateCode) {
		return xml("UserLogin.Req", "loginName", loginName, "password", password, "validateCode", validateCode);
	}

	public static String toGetBindBankCardList(String loginName) {
		return xml("GetBindCardList.Req", "loginName", loginName);
	}

	public static String toUserExistXML(String mobileNumber) {
		return xml("UserExist.Req", "mobileNumber", mobileNumber);
	}

	public static String toRegisterXML(String loginName, String password, String welcome,
			String question, String answer) {
		return xml("UserRegister.Req", "loginName", loginName, "password", password,
				"welcome", welcome, "question", question, "answer", answer);
	}

	public static String toAuthBindCardXML(String pin, String loginName, String pan, String panType,
			String panDate, String cvn2) {
		return xml("AuthBindCard.Req", "loginName", loginName, "pan", pan, "panType", panType,
				"pin", pin, "panDate", panDate, "cvn2", cvn2);
	}

	public static String toBindBankCardXML(String loginName, String mobileNumber, String mobileMac,
			String panType, String panBankId, String pan, String pin, String panDate, String cvn2,
			String isDefault) {
		return xml("BindBankCard.Req", "loginName", loginName, "mobileNumber", mobileNumber,
				"mobileMac", mobileMac, "panType", panType, "panBankId", panBankId, "pan", pan,
				"pin", pin, "panDate", panDate, "cvn2", cvn2, "isDefault", isDefault);
	}

	public static String toDeleteBankCardXML(String loginName, String mobileNumber, String bindId,
			String pan, String isDefault) {
		return xml("DeleteBindCard.Req", "loginName", loginName, "mobileNumber", mobileNumber,
				"bindId", bindId, "pan", pan, "isDefault", isDefault);
	}

	public static String toSetDefaultBankCardXML(String loginName, String mobileNumber,
			String panType, String bindId, String pan) {
		return xml("SetDefaultCard.Req", "loginName", loginName, "mobileNumber", mobileNumber,
				"panType", panType, "bindId", bindId, "pan", pan);
	}

	public static String toSupportCardXML(String flag) {
		return xml("SupportCard.Req", "flag", flag);
	}

	/** oldPassword为空时按短信验证码重置密码（找回密码） */
	public static String toEditPassXML(String loginName, String oldPassword, String newPassword,
			String mobileNumber, String mobileMac) {
		return xml("EditPass.Req", "loginName", loginName, "oldPassword", oldPassword,
				"newPassword", newPassword, "mobileNumber", mobileNumber, "mobileMac", mobileMac);
	}

	/** mobileNumber为原手机号 */
	public static String toEditInfoXML(String loginName, String password, String mobileNumber,
			String newMobileNumber, String mobileMac) {
		return xml("EditInfo.Req", "loginName", loginName, "password", password,
				"mobileNumber", mobileNumber, "newMobileNumber", newMobileNumber, "mobileMac", mobileMac);
	}
}
