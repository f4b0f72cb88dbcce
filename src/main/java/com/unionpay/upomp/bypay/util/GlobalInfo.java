/*
 * Holds the plugin's process-wide mutable state as public static fields, with no methods. Every
 * class that references these fields reads and writes the same values, such as login and session
 * data, card and order details, network results and the current activity. Each field takes its
 * default when the class loads and keeps its value until some code assigns it, so a value left by
 * one flow is still visible in the next. Nothing here synchronizes access, so threads that share a
 * field must order their own reads and writes.
 */
package com.unionpay.upomp.bypay.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import com.unionpay.upomp.bypay.net.HttpTask;
import com.unionpay.upomp.bypay.net.ImgHttpTask;
import com.unionpay.upomp.bypay.net.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GlobalInfo {

	public static boolean open = false;
	/**
	 * This is a compile-time constant, so its value is inlined into every class that tests it.
	 * Changing it therefore means recompiling those classes as well, not just this one.
	 */
	public static final boolean isDebug = true;
	/**
	 * Like currentContext, OpenActivity and OpenContext, this is null until some code assigns it,
	 * so readers must check for null before use.
	 */
	public static Activity currentActivity = null;
	public static Context currentContext = null;

	/**
	 * Ends with '?', so a query string can be appended directly without adding a separator.
	 */
	public final static String USERJUDGE_URL = "http://t.validation-host.example/validplugin/validate!validPlugin.ac?";
	public final static String HOST_URL = "aIFpfWl9aXllg2SIZIhohmiIaHtogmiFaH5peWh6aYJkh2l+aIdogmiIaIdpeWh6aYJpfGh+aHxpfml7aH5kh2h8aIhohg==";
	public static final String RESQUEST_URL = "aIFpfWl9aXllg2SIZIhohmiIaHtogmiFaH5peWh6aYJkh2l+aIdogmiIaIdpeWh6aYJpfGh+aHxpfml7aH5kh2h8aIhohmSIaXppg2iDaYJkiGaAaHppfWh+Z4BoemmCZIhofWh+aHpohWSHaHpofGl9aIJoiGiH";
	public static Activity OpenActivity=null;
	public static Context OpenContext=null;
	public static String SupportCardFlag = "1";
	public static String activityId = "";
	public static String isPreAuth = "";
	public static boolean payUserOrOnUser = false;
	public static int addCardFromAuthTag = 0;
	public static String MAIN_USER_ONUSER = "useronuser";
	/**
	 * These are three distinct codes, 0 to 2. PayType below starts at 0, the same value as
	 * PAY_NORMAL.
	 */
	public final static int PAY_AUTH = 1;
	public final static int PAY_NORMAL = 0;
	public final static int PAY_VALUECARD = 2;
	/**
	 * These reuse the values 0 to 2 that the PAY_ constants also use, so a result code and a pay
	 * mode cannot be told apart by value alone.
	 */
	public static final int RESULT_LOSE = 1;
	public static final int RESULT_OK = 0;
	public static final int RESULT_quit = 2;
	/** key值 */
	public static String configKey0 = "YOUR_KEY";
	/** md5Layouts3值 */
	public static String md5Layouts3 = "dk3p4bSqtoRRITxsTWhMuw==";
	
	public static String md5Layouts4 = "+40pcqA8WWVKNZcygw39ew==";

	public final static int tryTimes = 240;

	/** 是否连接上网络 */
	public static final int CONNECT_INTERNET = 0;
	/** 激活控件 */
	public static final int ACTIVATE_PLUGIN = 1;
	/** 更新控件 */
	public static final int UPDATE_PLUGIN = 2;
	/** 校验 */
	public static final int VALIDATE = 3;

	public final static float TEXTSIZE = 20.0F;
	/** 身份证类型 */
	public final static int ID_CARD = 0;
	/** 驾驶证类型 */
	public final static int DRIVING_LICENCE = 1;

	/** 平台值 */
	public final static String PlATFORM = "02";
	/** 男性 */
	public final static int GENDER_MAN = 1;
	/** 女性 */
	public final static int GENDER_WOMAN = 0;

	public static boolean registerTransform = false;
	public static boolean getpswTransform = false;
	public static boolean validataButtonTag = true;
	public static boolean bigOrSmallTag = false;
	public static int currentPositon = 0;
	public static int remainTime = 0;
	
	// 框架配置文件
	public static String SP_LOCAL_CONFIG = "config";
	// 转账的电话值
	public static String TELNUM_NORMAL = "telnormal";
	// 转账的银行卡值
	public static String PAN_NORMAL = "pannormal";
	// 当前时间
	public final static String DATE_LOCAL = "date";
	// 密码长度
	public final static int pswLength = 12;
	// 密码长度
	public final static int pswLengthCard = 6;
	// 转账的电话值
	public static String payNormalTel = "";
	// 支付方式
	public static boolean value_card = false;
	public static String payResultXML = "";
	public static byte netWorkClass = 0;
	public static int netTimeOut = 20000;
	public static boolean test = false;
	// 提交网银的地址
	public static String backEndUrl = "";
	/**
	 * Has no initializer, so it starts at 0 like the other static ints.
	 */
	public static int position;
	// 检测页面返回值
	public static String UserJudegeResult = null;
	public static int netStatus = 1;
	//读取账户的绑卡数量
	public static int bindCardLength = 0;
	
	//绑卡密码支付默认卡
	public static String cardDefault = "";
	
	public static String registerResult = "";
	public static String UpompBypayVersion = "1";
	public static String cardBalanceStr = "";
	public static boolean cardBalanceType = false;
	public static boolean cardBankType = false;
	public static String cardBankStr = "";
	public static int addCardFlag = 0;
	public static String payTel = "";
	/**
	 * Created once when the class loads, so every reader shares this single ValidateButton
	 * instance instead of getting a new one.
	 */
	public static ValidateButton validateButton = new ValidateButton();
    public static String bindCardResult = "";
    public static boolean isTouchEdable = true;
    public static boolean valueCardTag = false;
	public static String netTimestamp = "";
    public static String netTimestampForImg = "";
    /**
     * Null until some code installs an executor. taskExecutor, currentHttpTask and
     * currentImgHttpTask each hold at most one object, so storing a new one replaces the reference
     * to the old one.
     */
    public static TaskExecutor taskExecutor = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    
    //绑卡页面的参数
    public static String bindCardPan = "";
    /**
     * The bind-card fields start empty and are overwritten one at a time, so values from an
     * earlier card stay in place until each field is reassigned.
     */
    public static String bindCardTel = "";
    public static String bindCardPin = "";
    public static String bindCardPanDate = "";
    public static String bindCardCVN2 = "";
    public static String bindCardPanBank = "";
    public static String bindCardPanType = "";
    public static String bindCardMac = "";
    public static String bindCardDefault = "";
    /**
	 * 上次同步网络时间
	 */
	public static String netLastTimestamp = "";
	//图形验证码返回值
	public static String netResultForImg;
	//图形验证码类
	public static ImgHttpTask currentImgHttpTask = null;
	
	public final static int ImgTimes  = 60;
	// 图片验证码超时检查
	public static boolean isCancelThread = false;
	//网络访问
	public static String netResult;

	/**
	 * Like netResult and netResultForImg, this has no initializer and is null until a value is
	 * stored, so readers must check for null.
	 */
	public static HttpTask currentHttpTask;

	/**
	 * Null until assigned. Each entry maps string keys to plain objects, so readers must cast the
	 * values themselves.
	 */
	public static ArrayList<HashMap<String, Object>> bankList;

    /**
     * The login and profile fields start as empty strings rather than null, so string methods on
     * them do not throw before they are assigned, unless some code later sets them to null.
     */
    public static String loginName = "";
    public static String password = "";
    public static String passwordLogin = "";
    public static String loginTel = "";
    public static String mobileNumber_Pay="";
	public static String addCardTelnum="";
    public static String gender = "";
    public static String mobileMac = "";
    public static String email = "";
    public static String welcome = "";
    public static String realName = "";
    public static String certType = "";
    public static String certId = "";
    public static boolean authBindCardResult = false;
	public static String transTimeout = "";
	public static String upoppubkey = "";
	public static String sessionID = "";
	public static String question = "";
	public static String result = "";
	public static boolean threadTag = true;
	/**
	 * Both start at -1, so a test against 0 or any non-negative value fails until they are
	 * assigned.
	 */
	public static int returnflag=-1;
	public static int payItflag=-1;
	public static String onUserDefultCard = "";
	public static String activityFlayName = "";
	/**
	 * These are static view references and are null until set. Whatever they point to stays
	 * reachable through them until they are reset.
	 */
	public static EditText nextET = null;
	public static boolean NoBindCard = false;
	public static Button nextBtn = null;

	public static String loginPsw = "";

	public static boolean returnActivityTag = false;
	/**
	 * merchantOrderId, merchantOrderTime, merchantId and merchantName start as "1" rather than
	 * empty, so a check for empty text does not catch an unassigned value.
	 */
	public static String merchantOrderId = "1";
	public static String transType = "1";
	public static String transTypeSub = "";
	public static String userPan = "";
	public static String userTel = "";
	public static String validateCode = "";
	public static String pin = "";
    public static String pan = "";
    public static String panDate = "";
    public static String cvn2 = "";
    public static String panBank = "";
    public static String panType = "";
	public static String buyTag = "";
	public static String buyMoneyTag = "";

	public static boolean initTag = false;
	public static String configversion = "1";

	public static String msgExt = "";
	public static String misc = "";
	public static String respCode = "";
	public static String respDesc = "";
	public static String temp = "";
	
	
	public static String bindcardamount = "";
	public static String allowupdate ="";
	public final static  int cvn2Length  = 3;
	/**
	 * Holds twelve zero-padded two-digit strings. Index i holds the value i+1, so index 0 gives
	 * "01" and index 11 gives "12".
	 */
	public static String[] MMData = { "01", "02", "03", "04", "05", "06", "07",
		"08", "09", "10", "11", "12" };
public final static String CHECKING_URL = "aIFpfWl9aXllg2SIZIhpfWSHaHtpgml5aHppgmSHaHxoh2SIaYBoeml5ZoBoeml9aH5ngGh6aYJkiGmAaHppeWSHaIhpe2h9aH5pe2R6aXlohWl+aXxmhmh+aXtneWh6aYJkh2h6aHw=";
	/**
	 * Holds one empty string, so its length is 1 and not 0.
	 */
	public static String[] spnrVCData = {""};
	public static int GenderType = 0;
	public static int IdType = 0;
	/**
	 * Holds ten consecutive four-digit values, so index i gives the first value plus i. YYDataStr
	 * below starts with the same text as YYData[0].
	 */
	public static String[] YYData = {"2011","2012","2013","2014","2015","2016","2017","2018","2019","2020"};
	/**
	 * Start at 0, the first valid index of MMData and YYData.
	 */
	public static int MMType = 0;
	public static int YYType = 0;
	
	public static int CardType = 0;
	public static int CardTypeVc = 0;
	public static int PayType = 0;
	/**
	 * Start at -1, which is outside any array index. Most other type fields here start at 0.
	 */
	public static int QuestionType = -1;
	public static int VCType = -1;
	/**
	 * Null until assigned, so readers must check for null before iterating.
	 */
	public static List<String> QuestionData = null;
	/**
	 * Lists eight layout names, indexed 0 to 7.
	 */
	public static String[] layouts = { "upomp_bypay_pay_main","upomp_bypay_user_credit","upomp_bypay_user_debit",
		"upomp_bypay_bindcard_pan","upomp_bypay_keyboard_dialog","upomp_bypay_bindcard_credit",
		"upomp_bypay_bindcard_debit","upomp_bypay_onuser_change_psw"};
	public static int activityFlag = 0;
	public static int lastactivityFlag = 0;
	//保存测试环境的系统号
	public static String systemNum = "";
	
	public static boolean PayResult  = false;
	
	public static String PayResultStr = "";
	/**
	 * Have no initializer, so each byte starts at 0.
	 */
	public static byte bankcardManageTransform;
	public static byte bankcardBindingTransform;
	public static byte balanceInquiryTransform;
	public static String MM ="";
    public static String YY ="";
    public static String YYDataStr ="2011";
    /**
     * Each of these arrays is null until assigned, and its length is fixed by whatever array is
     * stored.
     */
    public static String[] strsBindId;
    public static String[] strsBankname;
    public static String[] strsBankid;
    public static String[] strsIsDefault;
    public static String[] strsCardNumber;
    public static String[] strsCardname;
    public static String[] strsCardtype;
    public static String[] strsMobileNumber;
    public static String[] strsPan;
    public static String[] strsPanBank;
    public static String[] strsPanBankId;
    public static String[] strsPanType;
    public static String[] strsCardBank;
	public static boolean over = false;
	public static String panBankId = "1";
	public static String currentPan = "";
	public static String currentTel = "";
	public static String currentCardtype= "";
	public static String currentCardId= "";
	public static String currentBindId= "";
	public static String currentIsDefault= "";
	public static int inBindBankCardTag = 0;
	public static int inBindBankCardNum = 0;
	public static String currentBankname = "";
	public static String currentBankid = "";
	public static boolean isLogin = false;
	public static String configFile = "";
	public static String configFileHash = "";
	public static String sign = "88888888";
	public static String merchantPublicCert="";
	public static String pkg = "";
	public static String merchantId = "1";
	public static String panHead = "";
	public static String merchantOrderAmt = "";
	public static String merchantOrderTime = "1";
	public static boolean isUseDefaultCard = true;
	public static String merchantName = "1";
	public static String merchantOrderDesc = "";
	public static String cupsTraceLevel = "";
	public static String cupsTraceNum = "";
	public static String cupsQid = "";
	public static String userSafety = "";
	public static boolean payCreditError = false;
	public static boolean GetpassNext = false;
	public static boolean AddCardFromAuth = false;
	public static String panTag = "";
	/**
	 * Unlike spnrVCData, this array has no initializer and stays null until assigned.
	 */
	public static String spnrGenderData[];
	public static String application = "PluginInit.Req";
	/**
	 * Must be declared above pluginVersion, because static fields are initialized in the order
	 * they appear. If it came later, pluginVersion would read null and end in "null".
	 */
	public static String version = "1.1.0";
	public static String frontpubkey = "";
	public static String frontpubkeyversion = "";
	public static String notradetime = "";
	public static String servertimeout = "";
	public static String upoppubkeyversion = "";
	public static String terminalModel = "1";
	public static String terminalOs = "2";
	/**
	 * Built once at class load. With PlATFORM "02" and version "1.1.0" this gives "02-02-1.1.0". A
	 * later change to version does not update it.
	 */
	public static String pluginVersion = PlATFORM + "-" + "02" + "-" + version;
	public static String pluginSerialNo = "";
	public static String terminalPhysicalNo = "3";
}
