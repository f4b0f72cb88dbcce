/*
 * Stand-in for the payment plug-in's server (not the real one): a plain Java HTTP server on the JDK's
 * com.sun.net.httpserver, started by the tests and by the README's example on the address of the setting
 * upomp_bypay_server_url. It answers each request from what it is sent and what it keeps in memory
 * (sessions, its RSA key pair, the SMS and picture codes it sent, accounts and their bound cards), and
 * prints every SMS and picture code that it "sends".
 *
 * Wire format, mirrored from Utils.encode/decode: the body of each POST and of each reply is the Base64 of
 * a UTF-8 XML message <upomp application="X.Req">...</upomp>; the reply's application is X.Rsp and it
 * carries respCode (0000 for success) and respDesc. The picture code's reply is the Base64 of a PNG.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PayServer {

	/** Card number prefix, bank, kind of card (credit, debit or stored value). */
	private static final String[][] CARDS = {
		{ "4", "中国银行", "credit" }, { "5", "招商银行", "credit" }, { "6225", "招商银行", "debit" },
		{ "6222", "工商银行", "debit" }, { "6227", "建设银行", "debit" }, { "9", "银联储值卡", "stored" } };

	public static final class Account {
		public String loginName, password, mobileNumber, welcome, question, answer;
		public final List<Card> cards = new ArrayList<>();
	}

	public static final class Card {
		public String bindId, pan, panBank, panBankId, panType, mobileNumber;
		public boolean isDefault;
	}

	private static final class Session {
		Map<String, String> order;
		String imageCode;
		boolean paid;
	}

	private final HttpServer http;
	private final KeyPair keys;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, Integer> requests = new ConcurrentHashMap<>();
	private int serialNo, traceNo, bindNo;
	/** The merchant's pay mode setting sent at start: "" lets the buyer switch, "0" or "1" fixes card payment. */
	public volatile String panTag = "";

	/** @param address the plug-in's server address, e.g. http://127.0.0.1:18765/upomp */
	public PayServer(String address) throws Exception {
		URI uri = URI.create(address);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		http.createContext(uri.getPath(), this::handle);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** Runs the stand-in by itself: java standin.PayServer http://127.0.0.1:18765/upomp */
	public static void main(String[] args) throws Exception {
		new PayServer(args[0]).start();
		System.out.println("[stand-in] listening on " + args[0]);
	}

	/** The last SMS code sent to this phone, or null. */
	public String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The last picture code issued to this session, or null. */
	public String imageCode(String sessionId) {
		Session session = sessions.get(sessionId);
		return session == null ? null : session.imageCode;
	}

	public Account account(String loginName) {
		return accounts.get(loginName);
	}

	/** How many requests of this application (e.g. GetBankInfo.Req) arrived. */
	public int requests(String application) {
		return requests.getOrDefault(application, 0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			Map<String, String> req = parse(new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8));
			String app = req.get("application");
			requests.merge(app, 1, Integer::sum);
			String sessionId = exchange.getRequestHeaders().getFirst("sessionID");
			Session session = sessionId == null ? null : sessions.get(sessionId);
			String reply;
			synchronized (this) {
				if (app.equals("PluginInit.Req")) {
					reply = init(req);
				} else if (session == null) {
					reply = fail(app, "3022", "会话已超时");
				} else if (app.equals("ValidateImage.Req")) {
					reply = null;
				} else {
					reply = answer(app, req, session);
				}
			}
			answer = reply != null ? reply.getBytes(StandardCharsets.UTF_8) : image(sessionId, session);
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		byte[] out = Base64.getEncoder().encode(answer);
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private String answer(String app, Map<String, String> req, Session session) throws Exception {
		String code = req.getOrDefault("validateCode", "");
		if (!code.isEmpty() && !code.equalsIgnoreCase(session.imageCode)) {
			return fail(app, "2002", "图形验证码错误");
		}
		switch (app) {
		case "GetBankInfo.Req": {
			String[] card = card(req.get("pan"));
			if (card == null) {
				return fail(app, "2001", "无效的银行卡号");
			}
			String panType = card[2].equals("credit") ? "00" : card[2].equals("debit") ? "01" : "02";
			return ok(app, el("pan", req.get("pan")) + el("panBank", card[1]) + el("panType", panType));
		}
		case "GetMobileMac.Req": {
			String phone = req.get("mobileNumber");
			Account owner = find(phone);
			if ("6".equals(req.get("type")) && owner != null) {
				// a forgotten password's code goes to the account's current phone, not to the login name typed
				phone = owner.mobileNumber;
			}
			if (!phone.matches("1\\d{10}")) {
				return fail(app, "2005", "手机号码有误");
			}
			String sms = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(phone, sms);
			System.out.println("[stand-in] SMS code to " + phone + ": " + sms);
			return ok(app, el("secureInfo", "验证码已发送至" + phone.substring(0, 3) + "****" + phone.substring(7)));
		}
		case "PayByNormal.Req":
			return pay(app, req, session);
		case "UserLogin.Req": {
			Account account = find(req.get("loginName"));
			if (account == null || !account.password.equals(decrypt(req.get("password")))) {
				return fail(app, "4001", "用户名或密码错误");
			}
			return ok(app, el("loginName", account.loginName) + el("mobileNumber", account.mobileNumber)
					+ el("welcome", account.welcome));
		}
		case "UserExist.Req":
			return ok(app, el("isExist", find(req.get("mobileNumber")) != null ? "1" : "0"));
		case "UserRegister.Req": {
			String name = req.get("loginName");
			String password = decrypt(req.get("password"));
			if (find(name) != null) {
				return fail(app, "4002", "该手机号已注册");
			} else if (password == null) {
				return fail(app, "4004", "密码无法解密");
			}
			Account account = new Account();
			account.loginName = name;
			account.mobileNumber = name;
			account.password = password;
			account.welcome = req.get("welcome");
			account.question = req.get("question");
			account.answer = req.get("answer");
			accounts.put(name, account);
			return ok(app, el("loginName", name) + el("welcome", account.welcome));
		}
		case "SupportCard.Req": {
			StringBuilder list = new StringBuilder();
			Map<String, String[]> banks = new java.util.LinkedHashMap<>();
			for (String[] card : CARDS) {
				String[] support = banks.computeIfAbsent(card[1], k -> new String[] { "0", "0" });
				support[card[2].equals("credit") ? 0 : 1] = "1";
			}
			banks.forEach((bank, support) -> list.append("<supportCard>").append(el("panBank", bank))
					.append(el("creditCard", support[0])).append(el("debitCard", support[1])).append("</supportCard>"));
			return ok(app, list.toString());
		}
		}
		// the account's own requests
		Account account = find(req.get("loginName"));
		if (account == null) {
			return fail(app, "4003", "用户不存在");
		}
		switch (app) {
		case "GetBindCardList.Req":
			return ok(app, cardList(account));
		case "AuthBindCard.Req":
		case "BindBankCard.Req": {
			String pan = req.get("pan");
			String[] card = card(pan);
			String phone = app.equals("AuthBindCard.Req") ? account.mobileNumber : req.get("mobileNumber");
			if (app.equals("BindBankCard.Req") && !sms(phone, req.get("mobileMac"))) {
				return fail(app, "2003", "短信验证码错误");
			} else if (card == null) {
				return fail(app, "2001", "无效的银行卡号");
			} else if (!cardholder(card, pan, req)) {
				return fail(app, "2006", card[2].equals("credit") ? "有效期或CVN2错误" : "银行卡密码错误");
			}
			for (Card bound : account.cards) {
				if (bound.pan.equals(pan)) {
					return fail(app, "4005", "该卡已绑定");
				}
			}
			Card bound = new Card();
			bound.bindId = String.valueOf(++bindNo);
			bound.pan = pan;
			bound.panBank = card[1];
			bound.panBankId = card[0];
			bound.panType = card[2].equals("credit") ? "01" : "00";
			bound.mobileNumber = phone;
			account.cards.add(bound);
			if (account.cards.size() == 1 || "1".equals(req.get("isDefault"))) {
				makeDefault(account, bound);
			}
			return ok(app, el("idType", bound.panType));
		}
		case "DeleteBindCard.Req":
		case "SetDefaultCard.Req": {
			Card bound = null;
			for (Card c : account.cards) {
				if (c.bindId.equals(req.get("bindId"))) {
					bound = c;
				}
			}
			if (bound == null) {
				return fail(app, "4006", "银行卡不存在");
			} else if (app.equals("SetDefaultCard.Req")) {
				makeDefault(account, bound);
				return ok(app, cardList(account));
			}
			account.cards.remove(bound);
			if (bound.isDefault && !account.cards.isEmpty()) {
				makeDefault(account, account.cards.get(0));
			}
			return ok(app, "");
		}
		case "EditPass.Req": {
			String old = req.get("oldPassword");
			String password = decrypt(req.get("newPassword"));
			if (!sms(account.mobileNumber, req.get("mobileMac"))) {
				return fail(app, "2003", "短信验证码错误");
			} else if (!old.isEmpty() && !account.password.equals(decrypt(old))) {
				return fail(app, "4001", "原密码错误");
			} else if (password == null) {
				return fail(app, "4004", "密码无法解密");
			}
			// without the old password, the SMS code to the account's current phone resets the password
			account.password = password;
			return ok(app, "");
		}
		case "EditInfo.Req": {
			String phone = req.get("newMobileNumber");
			if (!account.password.equals(decrypt(req.get("password")))) {
				return fail(app, "4001", "登录密码错误");
			} else if (phone.equals(account.mobileNumber)) {
				return fail(app, "4007", "新手机号与原手机号相同");
			} else if (!sms(phone, req.get("mobileMac"))) {
				return fail(app, "2003", "短信验证码错误");
			}
			account.mobileNumber = phone;
			return ok(app, el("loginName", account.loginName) + el("newMobileNumber", phone));
		}
		default:
			return fail(app, "9001", "不支持的请求");
		}
	}

	private String init(Map<String, String> order) {
		String app = "PluginInit.Req";
		if (order.getOrDefault("merchantId", "").isEmpty()) {
			return fail(app, "1001", "订单缺少商户号");
		} else if (order.getOrDefault("merchantOrderId", "").isEmpty()) {
			return fail(app, "1001", "订单缺少订单号");
		} else if (!order.getOrDefault("merchantOrderTime", "").matches("\\d{14}")) {
			return fail(app, "1001", "订单时间有误");
		} else if (!order.getOrDefault("merchantOrderAmt", "").matches("[1-9]\\d*")) {
			return fail(app, "1001", "订单金额有误");
		}
		Session session = new Session();
		session.order = order;
		String id = Long.toHexString(random.nextLong());
		sessions.put(id, session);
		return ok(app, el("sessionID", id)
				+ el("upoppubkey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()))
				+ el("pluginSerialNo", String.valueOf(++serialNo)) + el("activityId", "")
				+ el("isPreAuth", "0") + el("transType", "1") + el("bindcardamount", "5")
				+ el("panHead", "") + el("panTag", panTag));
	}

	private String pay(String app, Map<String, String> req, Session session) throws Exception {
		String payType = req.get("payType");
		String pan = req.get("pan");
		String phone = req.get("mobileNumber");
		String[] card = card(pan);
		if (session.paid) {
			return fail(app, "5001", "订单已支付");
		} else if (!req.get("merchantOrderId").equals(session.order.get("merchantOrderId"))
				|| !req.get("merchantOrderAmt").equals(session.order.get("merchantOrderAmt"))) {
			return fail(app, "5002", "订单信息不符");
		} else if (card == null) {
			return fail(app, "2001", "无效的银行卡号");
		}
		if (payType.equals("2")) {
			Account account = find(req.get("loginName"));
			if (account == null || !account.password.equals(decrypt(req.get("password")))) {
				return fail(app, "4001", "用户名或密码错误");
			} else if (account.cards.stream().noneMatch(c -> c.pan.equals(pan))) {
				return fail(app, "4006", "银行卡不存在");
			}
		} else if (!cardholder(card, pan, req)) {
			return fail(app, "2006", card[2].equals("credit") ? "有效期或CVN2错误" : "银行卡密码错误");
		}
		if (!payType.equals("3") && !sms(phone, req.get("mobileMac"))) {
			return fail(app, "2003", "短信验证码错误");
		}
		session.paid = true;
		smsCodes.remove(phone == null ? "" : phone);
		String now = new SimpleDateFormat("MMddHHmmss").format(new Date());
		String trace = String.format("%06d", ++traceNo);
		return ok(app, el("payType", payType) + el("cupsQid", now + trace) + el("cupsTraceNum", trace)
				+ el("cupsTraceTime", now));
	}

	/** Whether the request proves the card: expiry and CVN2 for a credit card, the PIN block otherwise. */
	private boolean cardholder(String[] card, String pan, Map<String, String> req) throws Exception {
		if (card[2].equals("credit")) {
			String date = req.getOrDefault("panDate", "");
			String now = new SimpleDateFormat("yyMM").format(new Date());
			return date.matches("(0[1-9]|1[0-2])\\d\\d") && (date.substring(2) + date.substring(0, 2)).compareTo(now) >= 0
					&& req.getOrDefault("cvn2", "").matches("\\d{3}");
		}
		byte[] block = decryptBytes(req.getOrDefault("pin", ""));
		if (block == null || block.length != 8) {
			return false;
		}
		String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		StringBuilder pinField = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			pinField.append(String.format("%02X", (block[i] ^ Integer.parseInt(panField.substring(i * 2, i * 2 + 2), 16)) & 0xff));
		}
		int length = Character.digit(pinField.charAt(1), 16);
		return pinField.charAt(0) == '0' && length >= 4 && length <= 12
				&& pinField.toString().matches("0.\\d{" + length + "}F{" + (14 - length) + "}");
	}

	private boolean sms(String phone, String code) {
		return phone != null && code != null && code.equals(smsCodes.get(phone));
	}

	/** The row of CARDS for a Luhn-valid card number of 13 to 19 digits, or null. */
	private static String[] card(String pan) {
		if (pan == null || !pan.matches("\\d{13,19}")) {
			return null;
		}
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int d = pan.charAt(pan.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		if (sum % 10 != 0) {
			return null;
		}
		String[] found = null;
		for (String[] card : CARDS) {
			if (pan.startsWith(card[0]) && (found == null || card[0].length() > found[0].length())) {
				found = card;
			}
		}
		return found;
	}

	/** An account by login name or by its phone. */
	private Account find(String name) {
		if (name == null) {
			return null;
		}
		Account account = accounts.get(name);
		for (Account a : accounts.values()) {
			if (account == null && a.mobileNumber.equals(name)) {
				account = a;
			}
		}
		return account;
	}

	private static void makeDefault(Account account, Card card) {
		for (Card c : account.cards) {
			c.isDefault = c == card;
		}
	}

	/** The bound cards, the default card first. */
	private static String cardList(Account account) {
		StringBuilder list = new StringBuilder("<cardList>");
		List<Card> cards = new ArrayList<>(account.cards);
		cards.sort((a, b) -> Boolean.compare(b.isDefault, a.isDefault));
		for (Card c : cards) {
			list.append("<card>").append(el("bindId", c.bindId)).append(el("pan", c.pan))
					.append(el("panBank", c.panBank)).append(el("panBankId", c.panBankId))
					.append(el("panType", c.panType)).append(el("mobileNumber", c.mobileNumber))
					.append(el("isDefault", c.isDefault ? "1" : "0")).append("</card>");
		}
		return list.append("</cardList>").toString();
	}

	private byte[] image(String sessionId, Session session) throws IOException {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			code.append(letters.charAt(random.nextInt(letters.length())));
		}
		session.imageCode = code.toString();
		System.out.println("[stand-in] picture code for session " + sessionId + ": " + code);
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
		g.drawString(code.toString(), 8, 23);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}

	private String decrypt(String base64) throws Exception {
		byte[] plain = decryptBytes(base64);
		return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
	}

	private byte[] decryptBytes(String base64) throws Exception {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			return cipher.doFinal(Base64.getMimeDecoder().decode(base64));
		} catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/** The message's application attribute and the text of each element below the root. */
	private static Map<String, String> parse(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Map<String, String> values = new HashMap<>();
		values.put("application", root.getAttribute("application"));
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				values.put(n.getNodeName(), n.getTextContent().trim());
			}
		}
		return values;
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + (value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;"))
				+ "</" + name + ">";
	}

	private static String ok(String app, String body) {
		return message(app, "0000", "成功", body);
	}

	private static String fail(String app, String code, String desc) {
		return message(app, code, desc, "");
	}

	private static String message(String app, String code, String desc, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp application=\""
				+ app.replace(".Req", ".Rsp") + "\">" + el("respCode", code) + el("respDesc", desc) + body
				+ "</upomp>";
	}
}
