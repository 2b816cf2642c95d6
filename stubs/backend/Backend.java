package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server, which is not part of this source. It listens on 127.0.0.1
 * with a free port, reads the request from the form parameter "v" (a JSON object) and answers from
 * stubs/backend/data.json and the sessions it has handed out. A request without "v" (the app's
 * URL probe) gets "OK", and GET /logo.png the profile's logo.
 */
public class Backend {
	private static final Path DIR = Paths.get("stubs", "backend");

	private final HttpServer server;
	private final JSONObject data;
	/** Session (SS) to user id, from sign-in until sign-out. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** Inquiry answers by SWREF, each with the user it was made for (UID), until it is paid. */
	private final Map<String, JSONObject> inquiries = new ConcurrentHashMap<String, JSONObject>();
	/** Answers of the payments made, by SWREF, so that a resend (MTI 2220) gets the same answer. */
	private final Map<String, JSONObject> payments = new ConcurrentHashMap<String, JSONObject>();
	private long lastRef = 0;
	/** RC that the next payment gets instead of being made; set by a test's own call. */
	private volatile String failNext;

	private Backend() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	public static Backend start() throws IOException, JSONException {
		Backend backend = new Backend();
		backend.server.start();
		return backend;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The next payment is answered with this RC (for example "0068", pending) and is not made. */
	public void failNextPayment(String rc) {
		failNext = rc;
	}

	/** The user's balance now. */
	public String balance(String uid) throws JSONException {
		return user(uid).getString("BAL");
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		String v = formValue(exchange);
		try {
			if (v != null) {
				body = answer(new JSONObject(v)).toString().getBytes(StandardCharsets.UTF_8);
			} else if (exchange.getRequestURI().getPath().equals("/logo.png")) {
				body = Files.readAllBytes(DIR.resolve("logo.png"));
			} else {
				body = "OK".getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			body = ("{\"RC\":\"0030\",\"RCM\":\"" + e.getMessage().replace('"', '\'') + "\"}")
					.getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** "v" from the posted form, or else from the query string; null when neither has it. */
	private static String formValue(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (exchange.getRequestURI().getRawQuery() != null)
			form += "&" + exchange.getRequestURI().getRawQuery();
		for (String pair : form.split("&")) {
			if (pair.startsWith("v="))
				return URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
		}
		return null;
	}

	private JSONObject answer(JSONObject req) throws JSONException {
		String key = req.optString("MTI") + "/" + req.optString("PAN") + "/" + req.optString("PC");
		if (key.equals("2800/10000/001"))
			return signIn(req);
		String uid = sessions.get(req.optString("SS"));
		if (uid == null)
			return result("0011", "Your session has ended, please sign in again.");
		JSONObject user = user(uid);
		switch (key) {
		case "2800/10000/002":
			sessions.remove(req.getString("SS"));
			return result("0000", "Signed out.");
		case "2600/12000/120002":
			return profile(user);
		case "2200/11000/310000":
			return result("0000", "").put("BAL", user.getString("BAL"))
					.put("INFO", list(data.getJSONArray("info"), "INFO"));
		case "2600/14000/140001":
			return result("0000", "").put("SRCL", data.getJSONArray("ads").toString());
		case "2600/16000/":
			return result("0000", "").put("BM", list(data.getJSONArray("broadcast"), "BMMSG"));
		case "2100/99502/":
			return plnPrepaidInquiry(req, user);
		case "2600/99502/LDENOM":
			return result("0000", "").put("LIST", data.getJSONObject("pln").getJSONArray("denom").toString());
		case "2200/99502/":
		case "2220/99502/":
			return plnPrepaidPay(req, user);
		case "2100/99501/":
			return plnPostpaidInquiry(req, user);
		case "2200/99501/":
		case "2220/99501/":
			return plnPostpaidPay(req, user);
		case "2100/99504/":
			return plnNontaglisInquiry(req, user);
		case "2200/99504/":
		case "2220/99504/":
			return plnNontaglisPay(req, user);
		default:
			return result("0030", "Unknown request " + key + ".");
		}
	}

	/**
	 * Keeps an inquiry's answer under a new SWREF and gives it the request's ST and DT, which the
	 * payment carries back.
	 */
	private JSONObject inquiry(JSONObject req, JSONObject user, JSONObject answer) throws JSONException {
		String swref;
		synchronized (this) {
			swref = String.format("%012d", ++lastRef);
		}
		answer.put("SWREF", swref).put("ST", req.optString("ST")).put("DT", req.optString("DT"));
		inquiries.put(swref, new JSONObject(answer.toString()).put("UID", user.getString("UID")));
		return answer;
	}

	/** The open inquiry of the request's SWREF, when it was made for this user; else null. */
	private JSONObject inquiryOf(JSONObject req, JSONObject user) throws JSONException {
		JSONObject inquiry = inquiries.get(req.optString("SWREF"));
		return inquiry != null && inquiry.getString("UID").equals(user.getString("UID")) ? inquiry : null;
	}

	/**
	 * Pays the inquiry of the request's SWREF from the user's balance and records the transaction.
	 * The lines are its status rows ({CAPTION, DATA}): row 0 holds the phone number for phone
	 * credit, row 1 the customer number (the product code for vouchers). A resend (MTI 2220) of a
	 * payment already made gets the same answer again.
	 */
	private JSONObject pay(JSONObject req, JSONObject user, long amount, String module, JSONArray lines)
			throws JSONException {
		String swref = req.optString("SWREF");
		if (payments.containsKey(swref) && req.optString("MTI").equals("2220"))
			return payments.get(swref);
		if (inquiryOf(req, user) == null)
			return result("0012", "Transaction not found, please check again.");
		String rc = failNext;
		if (rc != null) {
			failNext = null;
			return result(rc, "Transaction is being processed.");
		}
		long balance = Long.parseLong(user.getString("BAL"));
		if (amount <= 0)
			return result("0013", "Invalid amount.");
		if (amount > balance)
			return result("0051", "Insufficient balance.");
		user.put("BAL", String.valueOf(balance - amount));
		inquiries.remove(swref);
		user.getJSONArray("transactions").put(new JSONObject().put("REF", swref).put("CODE", req.getString("PAN"))
				.put("MOD", module).put("AMT", String.valueOf(amount)).put("BAL", user.getString("BAL"))
				.put("TYPE", "D").put("TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
				.put("LINES", lines));
		JSONObject answer = result("0000", "Payment successful.").put("MTI", "2210").put("SWREF", swref)
				.put("PAYAMT", String.valueOf(amount));
		payments.put(swref, answer);
		return answer;
	}

	/** The user's transaction of the request's SWREF, or null. */
	private static JSONObject transaction(JSONObject req, JSONObject user) throws JSONException {
		JSONArray transactions = user.getJSONArray("transactions");
		for (int i = 0; i < transactions.length(); i++) {
			if (transactions.getJSONObject(i).getString("REF").equals(req.optString("SWREF")))
				return transactions.getJSONObject(i);
		}
		return null;
	}

	private JSONObject signIn(JSONObject req) throws JSONException {
		JSONObject user = user(req.optString("UID"));
		if (user == null || !md5(user.getString("PASSWORD")).equals(req.optString("PASW")))
			return result("0055", "Wrong user ID or password.");
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, user.getString("UID"));
		return result("0000", "Signed in.").put("SS", session);
	}

	private JSONObject profile(JSONObject user) throws JSONException {
		JSONObject answer = result("0000", "");
		for (String field : new String[] { "PH", "EM", "OTP", "LN", "REF", "RGBH1", "RGBH2", "DOB", "UNAME",
				"ADDRESS", "UTYPE" })
			answer.put(field, user.getString(field));
		return answer.put("REFLOGO", url() + user.getString("REFLOGO"));
	}

	private JSONObject user(String uid) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("UID").equals(uid))
				return users.getJSONObject(i);
		}
		return null;
	}

	private static JSONObject result(String rc, String rcm) throws JSONException {
		return new JSONObject().put("RC", rc).put("RCM", rcm);
	}

	/** The texts as the JSON text of an array of objects, each holding one text under the key. */
	private static String list(JSONArray texts, String key) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < texts.length(); i++)
			list.put(new JSONObject().put(key, texts.getString(i)));
		return list.toString();
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The entry of the PLN list (prepaid, postpaid, nontaglis) whose field (one of the keys) is the number. */
	private JSONObject plnCustomer(String list, String number, String... keys) throws JSONException {
		JSONArray customers = data.getJSONObject("pln").getJSONArray(list);
		for (int i = 0; i < customers.length(); i++) {
			for (String key : keys) {
				if (customers.getJSONObject(i).getString(key).equals(number.trim()))
					return customers.getJSONObject(i);
			}
		}
		return null;
	}

	/** Status lines {CAPTION, DATA} of a PLN transaction from caption, data pairs. */
	private static JSONArray plnLines(String... pairs) throws JSONException {
		JSONArray lines = new JSONArray();
		for (int i = 0; i < pairs.length; i += 2)
			lines.put(new JSONObject().put("CAPTION", pairs[i]).put("DATA", pairs[i + 1]));
		return lines;
	}

	/** Prepaid inquiry by meter number (MSN) or customer id (SUBID): the token values it can buy. */
	private JSONObject plnPrepaidInquiry(JSONObject req, JSONObject user) throws JSONException {
		JSONObject customer = plnCustomer("prepaid", req.optString("NOPEL"), "MSN", "SUBID");
		if (customer == null)
			return result("0014", "Customer number " + req.optString("NOPEL") + " is not registered.");
		JSONObject answer = result("0000", "");
		for (String field : new String[] { "NAME", "SUBID", "MSN", "TRF", "DAYA", "ADM" })
			answer.put(field, customer.getString(field));
		JSONArray tokens = new JSONArray();
		for (int i = 0; i < customer.getJSONArray("TOKEN").length(); i++)
			tokens.put(new JSONObject().put("RPTOKEN", customer.getJSONArray("TOKEN").getInt(i)));
		return inquiry(req, user, answer.put("AVAILABLE_TOKEN", tokens.toString()));
	}

	/**
	 * Prepaid payment: PAYAMT is the admin fee plus one of the inquiry's token values or of the
	 * denominations (else RC 0013); the answer holds the 20-digit token, made from MSN and SWREF.
	 */
	private JSONObject plnPrepaidPay(JSONObject req, JSONObject user) throws JSONException {
		JSONObject inquiry = inquiryOf(req, user);
		if (inquiry == null)
			return pay(req, user, 0, "PLN PREPAID", null);
		long amount = req.optLong("PAYAMT"), value = amount - inquiry.getLong("ADM");
		boolean listed = false;
		JSONArray tokens = new JSONArray(inquiry.getString("AVAILABLE_TOKEN"));
		for (int i = 0; i < tokens.length(); i++)
			listed |= tokens.getJSONObject(i).getLong("RPTOKEN") == value;
		JSONArray denom = data.getJSONObject("pln").getJSONArray("denom");
		for (int i = 0; i < denom.length(); i++)
			listed |= denom.getJSONObject(i).getLong("VALUE") == value;
		if (!listed)
			return result("0013", "Invalid token value.");
		String token = String.format("%020d", new java.math.BigInteger(md5(inquiry.getString("MSN")
				+ inquiry.getString("SWREF")), 16).mod(java.math.BigInteger.TEN.pow(20)));
		JSONObject answer = pay(req, user, amount, "PLN PREPAID", plnLines("Name", inquiry.getString("NAME"),
				"Meter number", req.optString("NOPEL"), "Tariff/power", inquiry.getString("TRF") + "/"
						+ inquiry.getString("DAYA"), "Token value", String.valueOf(value), "Token", token));
		return answer.getString("RC").equals("0000") ? answer.put("TOKEN", token) : answer;
	}

	/** Postpaid inquiry: the customer's oldest unpaid months, at most 4 (BS) of all unpaid (TBS). */
	private JSONObject plnPostpaidInquiry(JSONObject req, JSONObject user) throws JSONException {
		JSONObject customer = plnCustomer("postpaid", req.optString("SUBID"), "SUBID");
		if (customer == null)
			return result("0014", "Customer number " + req.optString("SUBID") + " is not registered.");
		JSONArray bills = customer.getJSONArray("BILLS");
		if (bills.length() == 0)
			return result("0088", "The bills of customer " + req.optString("SUBID") + " are already paid.");
		int months = Math.min(bills.length(), 4);
		JSONArray blth = new JSONArray();
		long amt = 0;
		for (int i = 0; i < months; i++) {
			blth.put(bills.getJSONObject(i).getString("BLTH"));
			amt += bills.getJSONObject(i).getLong("AMT");
		}
		long adm = customer.getLong("ADM") * months;
		return inquiry(req, user, result("0000", "").put("NAME", customer.getString("NAME"))
				.put("SUBID", customer.getString("SUBID")).put("BS", String.valueOf(months))
				.put("TBS", String.valueOf(bills.length())).put("BLTH", blth.toString())
				.put("AMT", String.valueOf(amt)).put("ADM", String.valueOf(adm)).put("PAYAMT", String.valueOf(amt + adm)));
	}

	/** Postpaid payment of the inquiry's months, which are then no longer unpaid. */
	private JSONObject plnPostpaidPay(JSONObject req, JSONObject user) throws JSONException {
		JSONObject inquiry = inquiryOf(req, user);
		if (inquiry == null)
			return pay(req, user, 0, "PLN POSTPAID", null);
		JSONObject answer = pay(req, user, inquiry.getLong("PAYAMT"), "PLN POSTPAID", plnLines("Name",
				inquiry.getString("NAME"), "Customer ID", inquiry.getString("SUBID"), "Months",
				inquiry.getString("BLTH"), "Total", inquiry.getString("PAYAMT")));
		if (!answer.getString("RC").equals("0000"))
			return answer;
		JSONArray bills = plnCustomer("postpaid", inquiry.getString("SUBID"), "SUBID").getJSONArray("BILLS");
		for (int i = 0; i < inquiry.getInt("BS"); i++)
			bills.remove(0);
		return answer.put("BS", inquiry.getString("BS")).put("TBS", inquiry.getString("TBS"));
	}

	/** Non-taglis inquiry (new connection, more power, ...) by registration number. */
	private JSONObject plnNontaglisInquiry(JSONObject req, JSONObject user) throws JSONException {
		String number = req.optString("REGISTRATIONNO");
		JSONObject registration = plnCustomer("nontaglis", number, "REGISTRATIONNO");
		if (registration == null)
			return result("0014", "Registration number " + number + " is not registered.");
		if (registration.optBoolean("PAID"))
			return result("0088", "Registration number " + number + " is already paid.");
		JSONObject answer = result("0000", "");
		for (String field : new String[] { "REGISTRATIONNO", "NAME", "TRANSNAME", "BILL", "ADM" })
			answer.put(field, registration.getString(field));
		return inquiry(req, user, answer.put("PAYAMT",
				String.valueOf(registration.getLong("BILL") + registration.getLong("ADM"))));
	}

	/** Non-taglis payment; the registration is then paid. */
	private JSONObject plnNontaglisPay(JSONObject req, JSONObject user) throws JSONException {
		JSONObject inquiry = inquiryOf(req, user);
		if (inquiry == null)
			return pay(req, user, 0, "PLN NONTAGLIS", null);
		JSONObject answer = pay(req, user, inquiry.getLong("PAYAMT"), "PLN NONTAGLIS", plnLines("Name",
				inquiry.getString("NAME"), "Registration number", inquiry.getString("REGISTRATIONNO"),
				"Transaction", inquiry.getString("TRANSNAME"), "Total", inquiry.getString("PAYAMT")));
		if (!answer.getString("RC").equals("0000"))
			return answer;
		plnCustomer("nontaglis", inquiry.getString("REGISTRATIONNO"), "REGISTRATIONNO").put("PAID", true);
		return answer.put("TRANSNAME", inquiry.getString("TRANSNAME"))
				.put("REGISTRATIONNO", inquiry.getString("REGISTRATIONNO"));
	}
}
