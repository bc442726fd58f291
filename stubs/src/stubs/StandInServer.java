package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN, not the real services: one small HTTP server on 127.0.0.1 that plays both remote services
 * the SDK calls, the quick-login service under /umc and the verification service under /gy.
 * Every answer is computed from the request and the data files in stubs/data: registered apps, and
 * subscribers (IMSI to phone). Phone scrips, tokens and SMS codes are random, remembered, and redeemed
 * once. Sent SMS land in an inbox that the example and tests read as the phone's owner would.
 *
 * Risk-check rule (/gy/v1/af/check/login|register): a request passes when it names a phone or an
 * account, its operating time is at least 1000 ms, and it saw at least one click or key press; a
 * registration also needs a password of six characters or more. Anything else is rejected.
 */
public class StandInServer {

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> umcApps = new ConcurrentHashMap<>();// appid -> appkey
	private final Map<String, String[]> gyApps = new ConcurrentHashMap<>();// appid -> settings
	private final Map<String, String[]> subscribers = new ConcurrentHashMap<>();// imsi -> phone, wap
	private final Map<String, String> scrips = new ConcurrentHashMap<>();// phonescrip -> phone
	private final Map<String, String> tokens = new ConcurrentHashMap<>();// token -> phone
	private final Map<String, String> smsCodes = new ConcurrentHashMap<>();// phone -> code
	private final Map<String, String> gyUsers = new ConcurrentHashMap<>();// uid -> imsi
	private final Map<String, String> gyCodeTypes = new ConcurrentHashMap<>();// phone -> verify type of the code
	private final Map<String, List<String>> inbox = new ConcurrentHashMap<>();
	/** Everything the SDK reported: quick-login logs and verification events. */
	public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

	public StandInServer(int port) throws IOException {
		for (String[] row : rows("umc_apps.txt")) {
			umcApps.put(row[0], row[1]);
		}
		for (String[] row : rows("gy_apps.txt")) {
			gyApps.put(row[0], row);
		}
		for (String[] row : rows("subscribers.txt")) {
			subscribers.put(row[0], new String[]{row[1], row[2]});
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The SMS the phone got, newest last. */
	public List<String> inbox(String phone) {
		return inbox.getOrDefault(phone, new ArrayList<>());
	}

	/** What the app's own server does with a token: redeem it, once, for the phone number. */
	public String redeemToken(String token) {
		return tokens.remove(token);
	}

	/**
	 * The network's side of delivery: an SMS as a 3GPP SMS-DELIVER PDU (UCS-2 text), the form in which
	 * the phone's radio hands it to Android in the "pdus" extra of SMS_RECEIVED.
	 */
	public static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);// no service centre address
		pdu.write(0x04);// SMS-DELIVER, no more messages
		pdu.write(from.length());
		pdu.write(0x81);
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00);// protocol identifier
		pdu.write(0x08);// UCS-2
		pdu.writeBytes(new byte[]{0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00});// time stamp
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	private static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs/data", file))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.trim().split("\\s+"));
			}
		}
		return rows;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String reply;
		String type = "application/json; charset=utf-8";
		try {
			if (path.equals("/umc/terms")) {
				reply = "<html><body><h3>号码服务条款</h3><p>本服务使用您的本机号码完成登录。</p></body></html>";
				type = "text/html; charset=utf-8";
			} else {
				JSONObject req = new JSONObject(read(exchange.getRequestBody()));
				reply = (path.startsWith("/umc/") ? umc(path.substring(4), req) : gy(path.substring(3), req)).toString();
			}
		} catch (Exception e) {
			reply = "{\"resultCode\":\"103102\",\"code\":10008,\"desc\":" + JSONObject.quote(String.valueOf(e)) + "}";
			exchange.sendResponseHeaders(400, 0);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		if (exchange.getResponseCode() == -1) {
			exchange.sendResponseHeaders(200, bytes.length);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private String randomHex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			sb.append(String.format("%02x", random.nextInt(256)));
		}
		return sb.toString();
	}

	private static JSONObject umcResult(String code, String desc) throws Exception {
		return new JSONObject().put("resultCode", code).put("desc", desc);
	}

	private JSONObject umc(String path, JSONObject req) throws Exception {
		if (path.equals("/log")) {
			reports.add(req);
			return umcResult("103000", "成功");
		}
		if (!req.optString("appkey").equals(umcApps.get(req.optString("appid")))) {
			return umcResult("103101", "appid或appkey错误");
		}
		switch (path) {
			case "/getPhone": {
				String[] sub = subscribers.get(req.optString("imsi"));
				if (sub == null || (req.optString("authtype").equals("3") && sub[1].equals("no"))) {
					return umcResult("103111", "取号失败");
				}
				String scrip = randomHex(16);
				scrips.put(scrip, sub[0]);
				return umcResult("103000", "成功").put("phonescrip", scrip)
						.put("securityphone", sub[0].substring(0, 3) + "****" + sub[0].substring(7))
						.put("openId", Integer.toHexString((req.optString("appid") + sub[0]).hashCode()));
			}
			case "/getToken": {
				String phone = scrips.remove(req.optString("phonescrip"));
				return phone == null ? umcResult("103119", "phonescrip无效") : token(phone);
			}
			case "/sendSms":
				return sendCode(req.optString("phonenumber")) ? umcResult("103000", "成功") : umcResult("103108", "手机号错误");
			case "/smsLogin": {
				String phone = req.optString("phonenumber");
				String code = smsCodes.get(phone);
				if (code == null || !code.equals(req.optString("smscode"))) {
					return umcResult("103109", "验证码错误");
				}
				smsCodes.remove(phone);
				return token(phone);
			}
			default:
				return umcResult("103102", "未知接口");
		}
	}

	private JSONObject token(String phone) throws Exception {
		String token = randomHex(24);
		tokens.put(token, phone);
		return umcResult("103000", "成功").put("token", token);
	}

	private boolean sendCode(String phone) {
		if (!phone.matches("1\\d{10}")) {
			return false;
		}
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		inbox.computeIfAbsent(phone, p -> new CopyOnWriteArrayList<>()).add("【验证】您的验证码是" + code + "，5分钟内有效。");
		return true;
	}

	private static JSONObject gyResult(int code, String msg) throws Exception {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	private JSONObject gy(String path, JSONObject req) throws Exception {
		String[] app = gyApps.get(req.optString("appid"));
		if (app == null) {
			return gyResult(10001, "appid未注册");
		}
		if (path.equals("/v1/init")) {
			String uid = randomHex(12);
			gyUsers.put(uid, req.getJSONObject("device").optString("imsi"));
			return gyResult(10000, "初始化成功").put("uid", uid).put("umcAppid", app[1]).put("umcAppkey", app[2])
					.put("smsInterval", Long.parseLong(app[3])).put("cloudInterval", Long.parseLong(app[4]))
					.put("dailyLimit", Integer.parseInt(app[5]));
		}
		if (path.equals("/v1/event")) {
			reports.add(req);
			return gyResult(0, "ok");
		}
		String imsi = gyUsers.get(req.optString("uid"));
		if (imsi == null) {
			return gyResult(40009, "uid无效");
		}
		String phone = req.optString("phone");
		switch (path) {
			case "/v1/verify": {
				String[] sub = subscribers.get(imsi);
				boolean own = sub != null && sub[0].equals(phone);
				String type = req.optString("type");
				if (type.equals("1")) {
					return own ? gyResult(21001, "云验证通过") : gyResult(90001, "云验证失败");
				}
				if (type.equals("0") && own) {
					return gyResult(20001, "云验证通过");
				}
				gyCodeTypes.put(phone, type);
				if (type.equals("0")) {
					return sendCode(phone) ? gyResult(20002, "云验证未通过，短信已发送") : gyResult(90006, "云验证失败，发送短信失败");
				}
				return sendCode(phone) ? gyResult(22001, "短信已发送") : gyResult(90003, "短信发送失败");
			}
			case "/v1/sms/verify": {
				String code = smsCodes.get(phone);
				if (code == null || !code.equals(req.optString("code"))) {
					return gyResult(90002, "短信验证失败");
				}
				smsCodes.remove(phone);
				return "0".equals(gyCodeTypes.remove(phone)) ? gyResult(20003, "短信验证通过") : gyResult(22002, "短信验证通过");
			}
			case "/v1/af/check/login":
			case "/v1/af/check/register": {
				String reason = null;
				if (req.optString("pn").isEmpty() && req.optString("account").isEmpty()) {
					reason = "缺少账号或手机号";
				} else if (req.optLong("operatingTime", 0) < 1000) {
					reason = "操作过快";
				} else if (req.optLong("clickCount", 0) + req.optLong("keyCount", 0) == 0) {
					reason = "无点击或按键";
				} else if (path.endsWith("register") && req.optString("pwd").length() < 6) {
					reason = "密码过短";
				}
				return reason == null ? gyResult(0, "通过") : gyResult(30001, reason);
			}
			default:
				return gyResult(10008, "未知接口");
		}
	}
}
