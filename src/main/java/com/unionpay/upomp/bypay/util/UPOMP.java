/*
 * UPOMP keeps a static payResult flag and resets the shared static state held in GlobalInfo
 * between payment runs. getPayResult reads GlobalInfo.payResultXML and turns the empty string into
 * null, so callers get null until other code stores a non-empty result. init sets every field it
 * touches to a start value and installs a new ValidateButton. init1 resets a smaller set of
 * fields, and several of its start values differ from init's, such as transType, application,
 * version, sign, configversion and panBankId. Both methods clear payResult and payResultXML, so
 * getPayResult returns null right after either reset.
 */
package com.unionpay.upomp.bypay.util;

public class UPOMP {

	/**
	 * Both resets set this public flag back to false, and nothing in this class ever sets it to
	 * true.
	 */
	public static boolean payResult = false;
	public static String getPayResult(){
		// equals is called on payResultXML, so that field must not be null here. Both resets leave
		// it as "", never null.
		String result = GlobalInfo.payResultXML;
		// After init or init1 payResultXML is "", so this branch makes the method return null. Any
		// non-empty string is returned unchanged.
		if(result.equals("")){
			result = null;
		}
		return result;
		
	}
	/**
	 * 重新初始化全部全局变量
	 * */
	public static void init(){
		// Only the full reset clears Utils.contextTag.
		Utils.contextTag = false;
		GlobalInfo.activityId = "";
		
		GlobalInfo.isPreAuth = "";
		GlobalInfo.panHead = "";
		GlobalInfo.pan = "";
		GlobalInfo.authBindCardResult = false;
		// threadTag is reset to true, while most other boolean flags here are reset to false.
		GlobalInfo.threadTag = true;
		GlobalInfo.payUserOrOnUser = false;
		GlobalInfo.addCardFromAuthTag = 0;
		/**返回Activity判断标志*/
		GlobalInfo.returnActivityTag = false;
		// returnflag and payItflag start at -1, as do QuestionType and VCType below. A check
		// against 0 therefore does not match a freshly reset value.
		GlobalInfo.returnflag = -1;
		GlobalInfo.payItflag = -1;
		GlobalInfo.onUserDefultCard = "";
		GlobalInfo.activityFlayName = "";
		/**手机号码文本框*/
		GlobalInfo.nextET = null;
		GlobalInfo.NoBindCard = false;
		/**下一步按钮*/
		GlobalInfo.nextBtn = null;
		GlobalInfo.loginPsw = "";
		GlobalInfo.bindCardLength = 0;
		GlobalInfo.cardDefault = "";
		GlobalInfo.registerResult = "";

		/**网银支付余额查询相关参数*/
		GlobalInfo.cardBalanceStr = "";
		GlobalInfo.cardBalanceType=false;// 银行卡资金帐户余额类型：false：可用余额；true：实际余额
		GlobalInfo.cardBankType=false; // false：其他银行卡； true：工行卡；；；在cardBalanceType为false时才生效。
		GlobalInfo.cardBankStr="";
		
		GlobalInfo.addCardFlag = 0;
		/**最近一次支付的电话号码*/
		GlobalInfo.payTel = "";
		// Each full reset installs a new ValidateButton, so references kept to the previous
		// instance no longer match GlobalInfo.validateButton.
		GlobalInfo.validateButton = new ValidateButton();
		/** 网银支付结果的一个变量 */
		GlobalInfo.bindCardResult = "";
		GlobalInfo.isTouchEdable = true;
		
		/**增值卡标签*/
		GlobalInfo.valueCardTag = false;
		/**上次获取到的服务器端时间戳*/
		GlobalInfo.netTimestamp = "";
		/**专用于生成图片验证码的服务器端时间戳*/
		GlobalInfo.netTimestampForImg = "";
		/**服务器上次取到的时间戳*/
		GlobalInfo.netLastTimestamp = "";
		// Each full reset sets configKey0 to this fixed literal. init1 never assigns it, so it
		// keeps whatever value it had.
		GlobalInfo.configKey0 = "CONFIG_KEY0_PLACEHOLDER";
		/**需要清空*/
		GlobalInfo.bindCardPan = "";
		/**需要清空*/
		GlobalInfo.bindCardTel = "";
		/**PIN清空*/
		GlobalInfo.bindCardPin = "";
		/**PANDATE清空*/
		GlobalInfo.bindCardPanDate = "";
		/**CVN2清空*/
		GlobalInfo.bindCardCVN2 = "";
		/**BANK清空*/
		GlobalInfo.bindCardPanBank = "";
		/**PANTYPE清空*/
		GlobalInfo.bindCardPanType = "";
		/**MAC清空*/
		GlobalInfo.bindCardMac = "";
		/**卡为默认卡，需要清空*/
		GlobalInfo.bindCardDefault = "";
		/** 交易类型是否支持银行卡支付标志 0：不支持 1:支持 */
		GlobalInfo.SupportCardFlag = "1";

		// These constant-style fields are plain assignable statics, so a full reset writes their
		// fixed strings back. init1 writes back only SP_LOCAL_CONFIG.
		GlobalInfo.MAIN_USER_ONUSER = "useronuser";
		GlobalInfo.SP_LOCAL_CONFIG = "config";
		GlobalInfo.TELNUM_NORMAL = "telnormal";

		GlobalInfo.PAN_NORMAL = "pannormal";
		/**非正常支付号码*/
		GlobalInfo.payNormalTel = "";

		GlobalInfo.value_card = false;
		GlobalInfo.payResultXML = "";

		/*****************************服务管理模块变量*********************************/
		GlobalInfo.transType = "1";
		GlobalInfo.transTypeSub = "";
		/** 验证码 */
		GlobalInfo.validateCode = "";

		GlobalInfo.userPan = "";
		GlobalInfo.pan = "";
		GlobalInfo.userPan = "";
		GlobalInfo.userTel = "";
		/** 发卡行信息 */
		GlobalInfo.panBank = "";
		/** 银行卡类型信息 */
		GlobalInfo.panType = "";
		/** 密码 */
		GlobalInfo.pin = "";
		/** 卡有效日期 */
		GlobalInfo.panDate = "";
		/** 卡后三位CVN2 */
		GlobalInfo.cvn2 = "";
		/** 交易超时时间 */
		GlobalInfo.transTimeout = "";
		/** 交易服务器RSA公钥 */
		GlobalInfo.upoppubkey = "";
		/******************************* 客户端信息 *******************************/
		/** 客户端交易请求终端说明 */
		GlobalInfo.application = "PluginInit.Req";
		/** 版本号 */
		GlobalInfo.version = "1.1.0"; 
		
		GlobalInfo.allowupdate = "";
		GlobalInfo.bindcardamount = "";
		GlobalInfo.frontpubkey = "";
		GlobalInfo.frontpubkeyversion = "";
		GlobalInfo.notradetime = "";
		GlobalInfo.servertimeout = "";
		GlobalInfo.upoppubkeyversion = "";

		GlobalInfo.terminalModel = "1";
		GlobalInfo.terminalOs = "2";
		
		//插件版本号
		GlobalInfo.pluginVersion = "02-02-1.1.0";
		
		GlobalInfo.pluginSerialNo = "";
		GlobalInfo.terminalPhysicalNo = "3";
		GlobalInfo.configversion = "1";
		//既是sessionid，也是ssid
		GlobalInfo.sessionID = "";
		GlobalInfo.question = "";
		GlobalInfo.result = "";
		GlobalInfo.loginName = "";
		/** 用户登录密码的准备参数 */
		GlobalInfo.password = "";
		GlobalInfo.passwordLogin = "";
		GlobalInfo.loginTel = "";
		/** register上送参数 */
		GlobalInfo.mobileNumber_Pay = ""; 
		/** register上送参数 */
		GlobalInfo.addCardTelnum = "";
		GlobalInfo.gender = "";
		GlobalInfo.mobileMac = "";
		GlobalInfo.email = "";
		GlobalInfo.welcome = "";
		GlobalInfo.realName = "";
		GlobalInfo.certType = "";
		GlobalInfo.certId = "";
		// 扩展字段
		GlobalInfo.msgExt = "";
		// 其他参数
		GlobalInfo.misc = "";
		// 返回代码
		GlobalInfo.respCode = "";
		// 返回代码描述
		GlobalInfo.respDesc = "";
		// 临时字段
		GlobalInfo.temp = "";
		/**未知参数*/
		GlobalInfo.panBankId = "1";
		// 移动配置信息及MD5数据
		GlobalInfo.configFile = "";
		GlobalInfo.configFileHash = "";
		// 加密数据域
		GlobalInfo.sign = "88888888";
		/** 商家公钥证书 */
		GlobalInfo.merchantPublicCert = "";
		/** 当前位置 */
		GlobalInfo.currentPositon = 0;
		/** 包名 */
		GlobalInfo.pkg = "";
		/**
		 * 商家编号初始化为1
		 * */
		GlobalInfo.merchantId = "1";
		/** 此次商家交易的订单号 */
		GlobalInfo.merchantOrderId = "1";
		/** 此次商家交易的商品金额 */
		GlobalInfo.merchantOrderAmt = "";
		/** 此次商家交易的订单发送时间 */
		GlobalInfo.merchantOrderTime = "1";
		/** 标识 */
		GlobalInfo.buyMoneyTag = "";
		GlobalInfo.buyTag = "";
		/** 初始化成功标识 */
		GlobalInfo.initTag = false;
		/** 商家名称 */
		GlobalInfo.merchantName = "1";
		/** 商家描述 */
		GlobalInfo.merchantOrderDesc = "";
		/** 初始化 */
		GlobalInfo.cupsTraceLevel = "";
		/** 初始化 */
		GlobalInfo.cupsTraceNum = "";
		/** 初始化 */
		GlobalInfo.cupsQid = "";

		/**网银支付的发卡行列表参数*/
		GlobalInfo.bankList = null;
		GlobalInfo.bigOrSmallTag = false;

		GlobalInfo.GetpassNext = false;
		/** 从Auth跳转到AddCard的标签 */
		GlobalInfo.AddCardFromAuth = false;
		/** 整个支付流程是否结束 */
		GlobalInfo.over = false;
		/** 判断user */
		GlobalInfo.UserJudegeResult = null;

		/**后台的URL*/
		GlobalInfo.backEndUrl = "";

		// 网络状态：0：联网失败；1:初始化、在线支付；2：手机支付；
		GlobalInfo.netStatus = 1;
		GlobalInfo.currentPan = "";
		GlobalInfo.currentTel = "";
		GlobalInfo.currentCardtype = "";

		GlobalInfo.currentCardId = "";
		GlobalInfo.currentBindId = "";
		GlobalInfo.currentIsDefault = "";

		GlobalInfo.inBindBankCardTag = 0;
		GlobalInfo.inBindBankCardNum = 0;

		GlobalInfo.strsPanBankId = null;
		GlobalInfo.strsPanBank = null;
		GlobalInfo.strsPanType = null;
		GlobalInfo.strsBindId = null;
		GlobalInfo.strsPan = null;
		GlobalInfo.strsMobileNumber = null;
		GlobalInfo.strsIsDefault = null;
		GlobalInfo.strsCardname = null;
		GlobalInfo.strsCardtype = null;
		GlobalInfo.strsCardNumber = null;
		GlobalInfo.strsCardBank = null;
		GlobalInfo.currentBankname = "";
		GlobalInfo.currentBankid = "";
		GlobalInfo.strsBankname = null;
		GlobalInfo.strsBankid = null;
		/** 是否已登录 */
		GlobalInfo.isLogin = false;
		GlobalInfo.isUseDefaultCard = true;
		GlobalInfo.CardType = 0;
		GlobalInfo.CardTypeVc = 0;
		GlobalInfo.PayType = 0;
		GlobalInfo.QuestionType = -1;
		GlobalInfo.MMType = 0;
		GlobalInfo.YYType = 0;
		GlobalInfo.VCType = -1;
		GlobalInfo.activityFlag = 0;
		GlobalInfo.lastactivityFlag = 0;
		// Code that reads currentContext or currentActivity after a full reset must handle null
		// until something sets them again.
		GlobalInfo.currentContext = null;
		GlobalInfo.currentActivity = null;
		GlobalInfo.PayResult = false;
		GlobalInfo.PayResultStr = "";
		GlobalInfo.MM = "";
		GlobalInfo.YY = "";
		GlobalInfo.QuestionData = null;
		GlobalInfo.spnrGenderData = null;
		GlobalInfo.IdType = 0;

		// 网络状态 0：联网失败；1:在线支付；2：手机支付；
		GlobalInfo.netWorkClass = 0;

		// 多线程的时候再初始化
		GlobalInfo.taskExecutor = null;
		// 超时时间设为20s
		GlobalInfo.netTimeOut = 20000;
		// The network result holders and the current tasks are set to null. A later step that
		// reads them before a new request finishes will see null.
		GlobalInfo.netResult = null;
		/** 专用网络连接出参 */
		GlobalInfo.netResultForImg = null;

		/** 可控网络连接标志 */
		GlobalInfo.isCancelThread = false;
		/** 当前网络连接 */
		GlobalInfo.currentHttpTask = null;
		/** 专用验证码生成的网络连接 */
		GlobalInfo.currentImgHttpTask = null;

		GlobalInfo.systemNum = "";

		GlobalInfo.registerTransform = false;
		GlobalInfo.getpswTransform = false;
		GlobalInfo.bankcardManageTransform = 0;
		GlobalInfo.bankcardBindingTransform = 0;

		GlobalInfo.balanceInquiryTransform = 0;
		/** 是否正在请求validatebutton标志位 */
		GlobalInfo.validataButtonTag = true;
		/** 验证码的过期时间 */
		GlobalInfo.remainTime = 0;

		/** 信用卡输入错误标志 */
		GlobalInfo.payCreditError = false;
		/**安全隐私说明*/
		GlobalInfo.userSafety = "";
		
		/** 初始化结束返回标志 */
		payResult = false;
		GlobalInfo.payResultXML = "";
	}

	/**
	 * 重新初始化部分全局变量
	 * */
	public static void init1() {
		// Partial reset. Unlike init it leaves untouched Utils.contextTag, GlobalInfo.validateButton, the
		// bindCard* fields, userPan, userTel, panBank, panType, currentPan, currentTel, cupsQid,
		// bankList, taskExecutor, currentHttpTask and isUseDefaultCard, so those keep their last
		// values.
		GlobalInfo.NoBindCard = false;
		// As in init, threadTag goes back to true and the return flags go back to -1.
		GlobalInfo.threadTag = true;
		/** (static)返回Activity判断标志 */
		GlobalInfo.returnActivityTag = false;
		GlobalInfo.returnflag = -1;
		GlobalInfo.payItflag = -1;

		/** activity名称 */
		GlobalInfo.activityFlayName = "";
		GlobalInfo.activityFlag = 0;
		GlobalInfo.lastactivityFlag = 0;
		/** 判断整个流程是否结束 */
		GlobalInfo.over = false;

		/** 服务器端获取到的时间戳 */
		GlobalInfo.netTimestamp = "";
		/** 服务器端上次获取到的时间戳 */
		GlobalInfo.netLastTimestamp = "";

		/** SP本地配置文件标志 */
		GlobalInfo.SP_LOCAL_CONFIG = "config";

		/** 支付结果返回标志 */
		payResult = false;
		// init1 clears the result XML in the middle of the method rather than at the end. The
		// effect is the same for getPayResult, which returns null afterwards.
		GlobalInfo.payResultXML = "";

		/** 服务管理模块变量 */
		GlobalInfo.transType = "";
		GlobalInfo.transTypeSub = "";
		/** 验证码 */
		GlobalInfo.validateCode = "";

		GlobalInfo.pan = "";
		/** 密码 */
		GlobalInfo.pin = "";
		/** 卡有效日期 */
		GlobalInfo.panDate = "";
		/** 卡后三位CVN2 */
		GlobalInfo.cvn2 = "";
		/** 交易超时时间 */
		GlobalInfo.transTimeout = "";
		/** 交易服务器RSA公钥 */
		GlobalInfo.upoppubkey = "";

		/** 客户端交易请求终端说明 */
		GlobalInfo.application = "";
		// With version at "1.0.0" and application at "", the client info fields differ from what
		// init sets.
		GlobalInfo.version = "1.0.0";
		GlobalInfo.value_card = false;
		GlobalInfo.allowupdate = "";
		GlobalInfo.bindcardamount = "";
		GlobalInfo.frontpubkey = "";
		GlobalInfo.frontpubkeyversion = "";
		GlobalInfo.notradetime = "";
		GlobalInfo.servertimeout = "";
		GlobalInfo.upoppubkeyversion = "";
		GlobalInfo.addCardFromAuthTag = 0;
		GlobalInfo.AddCardFromAuth = false;

		GlobalInfo.terminalModel = "1";
		GlobalInfo.terminalOs = "2";
		/** 插件版本号 */
		GlobalInfo.pluginVersion = "02-02-1.1.0";

		/** 插件序号 */
		GlobalInfo.pluginSerialNo = "";
		GlobalInfo.terminalPhysicalNo = "3";
		// configversion becomes "" here, while init sets it to "1".
		GlobalInfo.configversion = "";

		/** session */
		GlobalInfo.sessionID = "";
		GlobalInfo.question = "";
		GlobalInfo.result = "";
		GlobalInfo.loginName = "";
		/** 用户登录密码的准备参数 */
		GlobalInfo.password = "";
		GlobalInfo.passwordLogin = "";
		GlobalInfo.loginTel = "";
		GlobalInfo.gender = "";
		GlobalInfo.mobileMac = "";
		GlobalInfo.email = "";
		GlobalInfo.welcome = "";
		GlobalInfo.realName = "";
		GlobalInfo.certType = "";
		GlobalInfo.certId = "";
		/** 扩展字段 */
		GlobalInfo.msgExt = "";
		/** 其他参数 */
		GlobalInfo.misc = "";
		/** 返回代码 */
		GlobalInfo.respCode = "";
		/** 返回代码描述 */
		GlobalInfo.respDesc = "";
		/** 临时字段 */
		GlobalInfo.temp = "";
		// panBankId becomes "" here, while init sets it to "1".
		GlobalInfo.panBankId = "";

		/** 移动配置信息及MD5数据 */
		GlobalInfo.configFile = "";
		GlobalInfo.configFileHash = "";

		/** 加密数据域 */
		GlobalInfo.sign = "";
		/** 当前位置 */
		GlobalInfo.currentPositon = 0;
		/** 包名 */
		GlobalInfo.pkg = "";

		/** 商家编号 */
		GlobalInfo.merchantId = "1";
		/** 此次商家交易的订单号 */
		GlobalInfo.merchantOrderId = "1";
		/** 此次商家交易的商品金额 */
		GlobalInfo.merchantOrderAmt = "";
		/** 此次商家交易的订单发送时间 */
		GlobalInfo.merchantOrderTime = "1";
		/** 标识 */
		GlobalInfo.buyMoneyTag = "";
		GlobalInfo.buyTag = "";
		/** 初始化成功标识 */
		GlobalInfo.initTag = false;
		/** 商家名称 */
		GlobalInfo.merchantName = "1";
		/** 商家描述 */
		GlobalInfo.merchantOrderDesc = "";

		/** 初始化 */
		GlobalInfo.cupsTraceLevel = "";
		/** 初始化 */
		GlobalInfo.cupsTraceNum = "";

		// Only the card type, id, bind id and default flag of the current card are cleared.
		// currentPan and currentTel keep their values.
		GlobalInfo.currentCardtype = "";
		GlobalInfo.currentCardId = "";
		GlobalInfo.currentBindId = "";
		GlobalInfo.currentIsDefault = "";

		GlobalInfo.inBindBankCardTag = 0;
		GlobalInfo.inBindBankCardNum = 0;

		GlobalInfo.QuestionType = -1;
		GlobalInfo.PayType = 0;
		GlobalInfo.isLogin = false;

		// 网络状态：0：联网失败；1:初始化、在线支付；2：手机支付
		GlobalInfo.netStatus = 1;

		// The parallel card and bank arrays are all set to null, so code that lists bound cards
		// must check for null before it reads them.
		GlobalInfo.strsPanBankId = null;
		GlobalInfo.strsPanBank = null;
		GlobalInfo.strsPanType = null;
		GlobalInfo.strsBindId = null;
		GlobalInfo.strsPan = null;
		GlobalInfo.strsMobileNumber = null;
		GlobalInfo.strsIsDefault = null;
		GlobalInfo.strsCardname = null;
		GlobalInfo.strsCardtype = null;
		GlobalInfo.strsCardNumber = null;
		GlobalInfo.strsCardBank = null;
		GlobalInfo.currentBankname = "";
		GlobalInfo.currentBankid = "";
		GlobalInfo.strsBankname = null;
		GlobalInfo.strsBankid = null;

	}

}
