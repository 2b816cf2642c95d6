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
			return result("0000", "").put("SRCL", ads());
		case "2600/16000/":
			return result("0000", "").put("BM", list(data.getJSONArray("broadcast"), "BMMSG"));
		case "2100/11003/310000":
			return points(user);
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

	/** The ads as the JSON text of an array; an image ad's IMGURL names a file this server serves. */
	private String ads() throws JSONException {
		JSONArray ads = new JSONArray(data.getJSONArray("ads").toString());
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			if (ad.has("IMGURL"))
				ad.put("IMGURL", url() + ad.getString("IMGURL"));
		}
		return ads.toString();
	}

	/** The user's reward points: this month's, level 1's and last month's (none: 0). */
	private JSONObject points(JSONObject user) throws JSONException {
		JSONObject points = data.getJSONObject("points").optJSONObject(user.getString("UID"));
		JSONObject answer = result("0000", "");
		for (String field : new String[] { "CURR_0", "CURR_1", "PREV_BAL" })
			answer.put(field, points == null ? "0" : points.getString(field));
		return answer;
	}

	/** The user's balance becomes this, as a top-up made elsewhere would leave it. */
	public void setBalance(String uid, String balance) throws JSONException {
		user(uid).put("BAL", balance);
	}
}
