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
		if (key.equals("2600/01000/000001"))
			return billers(req);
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
		case "2600/60001/QBILLER":
			return result("0000", "").put("DETAIL", data.getJSONArray("genericbillers").toString());
		case "2600/84001/":
			return result("0000", "").put("LISTBILL", data.getJSONArray("billtypes").toString());
		default:
			if (biller(req) != null) return bill(req, user, biller(req));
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

	/**
	 * A list of billers (PAN 01000, PC 000001) by the request's BILLID, from data.json's "billers";
	 * it is public, so it is answered without a session (Finance asks for it without one).
	 */
	private JSONObject billers(JSONObject req) throws JSONException {
		JSONArray list = data.getJSONObject("billers").optJSONArray(req.optString("BILLID"));
		if (list == null)
			return result("0014", "Unknown biller group " + req.optString("BILLID") + ".");
		return result("0000", "").put("DETAIL", list.toString());
	}

	/**
	 * The biller of the request's PAN in data.json's "bills" (phone, finance, tuition, water and
	 * generic billers), when the request is its inquiry (2100), payment (2200, 2220) or input
	 * labels (QLABEL); else null.
	 */
	private JSONObject biller(JSONObject req) throws JSONException {
		String mti = req.optString("MTI");
		if (!mti.equals("2100") && !mti.equals("2200") && !mti.equals("2220") && !req.optString("PC").equals("QLABEL"))
			return null;
		return data.getJSONObject("bills").optJSONObject(req.optString("PAN"));
	}

	private JSONObject bill(JSONObject req, JSONObject user, JSONObject biller) throws JSONException {
		if (req.optString("PC").equals("QLABEL"))
			return result("0000", "").put("DETAIL", biller.getJSONArray("LABELS").toString());
		String type = biller.getString("TYPE");
		if (req.getString("MTI").equals("2100")) {
			switch (type) {
			case "jastel":
				return jastelInquiry(req, user, biller);
			case "finance":
				return financeInquiry(req, user, biller);
			case "edukasi":
				return edukasiInquiry(req, user, biller);
			case "pdam":
				return pdamInquiry(req, user, biller);
			default:
				return genericInquiry(req, user, biller);
			}
		}
		JSONObject inquiry = inquiryOf(req, user);
		if (inquiry == null)
			return pay(req, user, 0, null, null);
		long amount = Long.parseLong(inquiry.getString("PAYAMT"));
		if (type.equals("finance") || type.equals("generic") && !inquiry.getString("PAYTYPE").equals("0"))
			amount = number(req.optString("PAYAMT"));
		if (type.equals("finance") && (amount < number(inquiry.getString("MINAMT")) || amount > number(inquiry.getString("MAXAMT"))))
			return result("0013", "The amount must be between " + inquiry.getString("MINAMT") + " and "
					+ inquiry.getString("MAXAMT") + ".");
		String customer = type.equals("jastel") ? inquiry.getString("KDAREA") + inquiry.getString("NOPEL")
				: type.equals("generic") ? new JSONArray(inquiry.getString("IDINPUT")).getString(0)
				: inquiry.optString("SUBID", inquiry.optString("STUDENTSID"));
		JSONArray lines = new JSONArray().put(line("Biller", biller.getString("NAME"))).put(line("Customer", customer))
				.put(line("Name", inquiry.getString("NAME"))).put(line("Amount", String.valueOf(amount)));
		JSONObject answer = pay(req, user, amount, biller.getString("NAME"), lines);
		if (answer.getString("RC").equals("0000")) {
			for (String key : new String[] { "BS", "NAME", "SUBID", "STUDENTSID", "AMT", "ADM", "MAJOR", "YEAR", "TOTALAMT" })
				if (inquiry.has(key) && !answer.has(key))
					answer.put(key, inquiry.get(key));
		}
		return answer.put("MTI", answer.optString("MTI", "2210"));
	}

	/** Phone bill (Jastel): the customer is the area code and number together. */
	private JSONObject jastelInquiry(JSONObject req, JSONObject user, JSONObject biller) throws JSONException {
		String number = req.optString("KDAREA") + req.optString("NOPEL");
		JSONObject customer = biller.getJSONObject("customers").optJSONObject(number);
		if (customer == null)
			return result("0014", "Phone number " + number + " not found.");
		JSONArray months = customer.getJSONArray("BILLS");
		JSONArray blth = new JSONArray();
		for (int i = 0; i < months.length(); i++)
			blth.put(months.getJSONObject(i).getString("BLTH"));
		long amt = sum(months, "AMT");
		long adm = number(biller.getString("ADM")) * months.length();
		return inquiry(req, user, result("0000", "").put("NAME", customer.getString("NAME"))
				.put("KDAREA", req.optString("KDAREA")).put("NOPEL", req.optString("NOPEL"))
				.put("BS", String.valueOf(months.length())).put("BLTH", blth.toString()).put("AMT", String.valueOf(amt))
				.put("ADM", String.valueOf(adm)).put("PAYAMT", String.valueOf(amt + adm)));
	}

	/** Finance instalments: BILLQNT months of the contract SUBID; the payment may be any amount from one month to all unpaid ones. */
	private JSONObject financeInquiry(JSONObject req, JSONObject user, JSONObject biller) throws JSONException {
		JSONObject customer = biller.getJSONObject("customers").optJSONObject(req.optString("SUBID"));
		if (customer == null)
			return result("0014", "Contract " + req.optString("SUBID") + " not found.");
		long months = number(req.optString("BILLQNT"));
		long unpaid = number(customer.getString("UNPAIDINSTALLMENT"));
		if (months < 1 || months > unpaid)
			return result("0014", "Choose 1 to " + unpaid + " months.");
		long installment = number(customer.getString("INSTALLMENT"));
		long adm = number(biller.getString("ADM"));
		JSONObject answer = result("0000", "").put("SUBID", req.getString("SUBID")).put("PAN", req.getString("PAN"))
				.put("ADM", String.valueOf(adm)).put("BILLQNT", String.valueOf(months))
				.put("PAYAMT", String.valueOf(installment * months + adm)).put("MINAMT", String.valueOf(installment + adm))
				.put("MAXAMT", String.valueOf(installment * unpaid + adm));
		for (String key : new String[] { "NAME", "MEREK", "CARNUMBER", "TENOR", "UNPAIDINSTALLMENT", "SISAPERIOD", "DUEDATE" })
			answer.put(key, customer.getString(key));
		return inquiry(req, user, answer);
	}

	/** Tuition: the student's bill of the chosen BILLTYPE, one DETAIL line a semester. */
	private JSONObject edukasiInquiry(JSONObject req, JSONObject user, JSONObject biller) throws JSONException {
		String id = req.optString("STUDENTSID");
		JSONObject student = biller.getJSONObject("customers").optJSONObject(id);
		if (student == null)
			return result("0014", "Student id " + id + " not found.");
		JSONArray lines = student.getJSONObject("BILLS").optJSONArray(req.optString("BILLTYPE"));
		if (lines == null)
			return result("0014", "Student " + id + " has no unpaid bill of this type.");
		String billname = "";
		JSONArray types = data.getJSONArray("billtypes");
		for (int i = 0; i < types.length(); i++)
			if (types.getJSONObject(i).getString("BILLTYPE").equals(req.getString("BILLTYPE")))
				billname = types.getJSONObject(i).getString("BILLNAME");
		long amt = sum(lines, "BILLAMOUNT");
		long adm = number(biller.getString("ADM"));
		JSONObject answer = result("0000", "").put("STUDENTSID", id).put("PAN", req.getString("PAN"))
				.put("BILLTYPE", req.getString("BILLTYPE")).put("BILLNAME", billname).put("DETAIL", lines.toString())
				.put("AMT", String.valueOf(amt)).put("ADM", String.valueOf(adm)).put("PAYAMT", String.valueOf(amt + adm));
		for (String key : new String[] { "NAME", "MAJOR", "FACULTY", "YEAR" })
			answer.put(key, student.getString(key));
		return inquiry(req, user, answer);
	}

	/** Water bill (PDAM): the customer's unpaid periods; a BILLID other than "", "0" or the customer's own is unknown. */
	private JSONObject pdamInquiry(JSONObject req, JSONObject user, JSONObject biller) throws JSONException {
		String id = req.optString("SUBID");
		JSONObject customer = biller.getJSONObject("customers").optJSONObject(id);
		if (customer == null)
			return result("0014", "Customer id " + id + " not found.");
		String billid = req.optString("BILLID");
		if (!billid.equals("") && !billid.equals("0") && !billid.equals(customer.getString("BILLID")))
			return result("0014", "Bill id " + billid + " not found for customer " + id + ".");
		JSONArray periods = customer.getJSONArray("PERIODS");
		long amt = sum(periods, "AMT");
		long total = amt + sum(periods, "PENALTY");
		long adm = number(biller.getString("ADM")) * periods.length();
		return inquiry(req, user, result("0000", "").put("SUBID", id).put("NAME", customer.getString("NAME"))
				.put("BILLID", customer.getString("BILLID")).put("BILLSTATUS", String.valueOf(periods.length()))
				.put("DETAIL", periods.toString()).put("AMT", String.valueOf(amt)).put("TOTALAMT", String.valueOf(total))
				.put("ADM", String.valueOf(adm)).put("PAYAMT", String.valueOf(total + adm)));
	}

	/** Generic biller: the customer is the first IDINPUT; PAYTYPE 0 pays the bill, 1 and 2 an amount within AMTINFO. */
	private JSONObject genericInquiry(JSONObject req, JSONObject user, JSONObject biller) throws JSONException {
		JSONArray idinput = req.optJSONArray("IDINPUT");
		String id = idinput == null ? "" : idinput.optString(0);
		JSONObject customer = biller.getJSONObject("customers").optJSONObject(id);
		if (customer == null)
			return result("0014", "Customer " + id + " not found.");
		long amt = number(customer.getString("AMT"));
		long adm = number(biller.getString("ADM"));
		return inquiry(req, user, result("0000", "").put("NAME", customer.getString("NAME"))
				.put("PAYTYPE", customer.getString("PAYTYPE")).put("AMTINFO", customer.getJSONArray("AMTINFO").toString())
				.put("DETAIL", customer.getJSONArray("DETAIL").toString()).put("IDINPUT", idinput.toString())
				.put("AMT", String.valueOf(amt)).put("ADM", String.valueOf(adm)).put("PAYAMT", String.valueOf(amt + adm)));
	}

	private static JSONObject line(String caption, String value) throws JSONException {
		return new JSONObject().put("CAPTION", caption).put("DATA", value);
	}

	/** The digits as a number; 0 for anything else. */
	private static long number(String text) {
		return text.matches("\\d{1,15}") ? Long.parseLong(text) : 0;
	}

	private static long sum(JSONArray items, String key) throws JSONException {
		long sum = 0;
		for (int i = 0; i < items.length(); i++)
			sum += number(items.getJSONObject(i).getString(key));
		return sum;
	}
}
