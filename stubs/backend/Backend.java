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
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
	/** Payments wait for it before they are answered; open unless a test holds them back. */
	private volatile CountDownLatch held = new CountDownLatch(0);
	/** Opens once a payment held back has come. */
	private volatile CountDownLatch came = new CountDownLatch(0);

	private Backend() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
		dateTransactions();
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
		release();
		server.stop(0);
	}

	/** The next payment is answered with this RC (for example "0068", pending) and is not made. */
	public void failNextPayment(String rc) {
		failNext = rc;
	}

	/** Payments are answered only after release, so that a test can act while one is under way. */
	public void hold() {
		held = new CountDownLatch(1);
		came = new CountDownLatch(1);
	}

	/** Waits until a payment held back since hold has come. */
	public void awaitHeldPayment() {
		try {
			came.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Answers the payments held back since hold. */
	public void release() {
		held.countDown();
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
		if (req.optString("PC").equals("BT"))
			return receipt(req, user);
		switch (key) {
		case "2800/10000/002":
			sessions.remove(req.getString("SS"));
			return result("0000", "Signed out.");
		case "2600/12000/120002":
			return profile(user);
		case "2600/12000/120003":
			return changePassword(req, user);
		case "2600/12000/120010":
			return editProfile(req, user);
		case "2200/11000/310000":
			return result("0000", "").put("BAL", user.getString("BAL"))
					.put("INFO", list(data.getJSONArray("info"), "INFO"));
		case "2600/14000/140001":
			return result("0000", "").put("SRCL", ads());
		case "2600/16000/":
			return result("0000", "").put("BM", list(data.getJSONArray("broadcast"), "BMMSG"));
		case "2600/13000/130001":
			return inbox(req, user);
		case "2604/99401/":
			return donationProducts(req);
		case "2100/99401/":
			return donationInquiry(req, user);
		case "2200/99401/":
		case "2220/99401/":
			return donationPayment(req, user);
		case "2604/76001/":
			return result("0000", "").put("RES", data.getJSONObject("topup").getJSONArray("destinations").toString());
		case "2100/76001/":
			return topupInquiry(req, user);
		case "2200/76001/220000":
			return topupPayment(req, user);
		case "2604/88001/880001":
		case "2604/88201/882001":
			return vouchers(req);
		case "2100/88001/":
		case "2100/88201/":
			return voucherInquiry(req, user);
		case "2200/88001/":
		case "2220/88001/":
		case "2200/88201/":
		case "2220/88201/":
			return voucherPayment(req, user);
		case "2600/15000/110001":
			return printerFormats();
		case "2600/15000/110002":
			return printerFormat(req);
		case "2600/60001/QBILLER":
			return result("0000", "").put("DETAIL", data.getJSONArray("genericbillers").toString());
		case "2600/84001/":
			return result("0000", "").put("LISTBILL", data.getJSONArray("billtypes").toString());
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
		case "2100/11003/310000":
			return points(user);
		case "2100/83001/380001":
			return trainStations();
		case "2100/83001/380002":
			return trainSchedule(req);
		case "2100/83001/380003":
			return trainBooking(req, user);
		case "2100/83001/380004":
			return trainInquiry(req, user);
		case "2200/83001/380004":
		case "2220/83001/380004":
			return trainPayment(req, user);
		case "2100/83001/380005":
			return trainSeatMap(req, user);
		case "2100/83001/380006":
			return trainSeatChange(req, user);
		case "2600/12000/TFAV":
			return favorites(req, user);
		case "2200/12000/ADDTFAV":
			return addFavorite(req, user);
		case "2400/12000/DELTFAV":
			return deleteFavorite(req, user);
		case "2200/11000/340000":
			return transactionList(req, user);
		default:
			if (req.optString("PC").equals("REM")) return mailReceipt(req, user);
			if (key.equals("2600/" + req.optString("PAN") + "/") && req.has("SWREF")) return status(req, user);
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
		try {
			came.countDown();
			held.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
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
		return find(user.getJSONArray("transactions"), "REF", req.optString("SWREF"));
	}

	/** Vouchers of the request's PAN whose name holds PRNAME (all of them for an empty name). */
	private JSONObject vouchers(JSONObject req) throws JSONException {
		String name = req.optString("PRNAME").replace("\\'", "'").toLowerCase();
		JSONArray products = data.getJSONObject("vouchers").getJSONArray(req.getString("PAN"));
		JSONArray found = new JSONArray();
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).getString("PRDETAIL").toLowerCase().contains(name))
				found.put(products.getJSONObject(i));
		}
		if (found.length() == 0)
			return result("0014", "No product matches \"" + req.optString("PRNAME") + "\".");
		return result("0000", "").put("SRCL", found.toString());
	}

	/** The product of PRCODE at its price; phone credit also needs a mobile number (08...). */
	private JSONObject voucherInquiry(JSONObject req, JSONObject user) throws JSONException {
		JSONObject product = find(data.getJSONObject("vouchers").getJSONArray(req.getString("PAN")), "PRCODE",
				req.optString("PRCODE"));
		if (product == null)
			return result("0014", "Unknown product " + req.optString("PRCODE") + ".");
		if (req.getString("PAN").equals("88001") && !req.optString("NOHP").matches("08[0-9]{8,11}"))
			return result("0014", "Unknown mobile number " + req.optString("NOHP") + ".");
		return inquiry(req, user, result("0000", "").put("PRCODE", product.getString("PRCODE"))
				.put("PRDETAIL", product.getString("PRDETAIL")).put("NOHP", req.optString("NOHP"))
				.put("AMT", product.getString("PRICE")));
	}

	/** Pays the voucher at the inquiry's price; every answer carries the MTI the app reads. */
	private JSONObject voucherPayment(JSONObject req, JSONObject user) throws JSONException {
		JSONObject inquiry = inquiryOf(req, user);
		JSONArray lines = new JSONArray();
		long amount = 0;
		if (inquiry != null) {
			amount = Long.parseLong(inquiry.getString("AMT"));
			lines = req.getString("PAN").equals("88001")
					? lines("Mobile number", inquiry.getString("NOHP"), "Product code", inquiry.getString("PRCODE"),
							"Price", inquiry.getString("AMT"))
					: lines("Voucher", inquiry.getString("PRDETAIL"), "Product code", inquiry.getString("PRCODE"),
							"Price", inquiry.getString("AMT"));
		}
		String module = req.getString("PAN").equals("88001") ? "Phone credit" : "Game voucher";
		JSONObject answer = pay(req, user, amount, module, lines);
		return answer.has("MTI") ? answer : answer.put("MTI", "2210");
	}

	private JSONObject signIn(JSONObject req) throws JSONException {
		JSONObject user = user(req.optString("UID"));
		if (user == null || !user.optString("PASW", md5(user.getString("PASSWORD"))).equals(req.optString("PASW")))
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
		return find(data.getJSONArray("users"), "UID", uid);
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
		return hex("MD5", text);
	}

	/** The text's digest by the algorithm, in lower-case hex. */
	private static String hex(String algorithm, String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The user's messages (section "messages" by UID, each sent DAYS days ago) whose day lies from
	 * FROM through UNTIL (yyyyMMdd), with their READ flag ("0" unread).
	 */
	private JSONObject inbox(JSONObject req, JSONObject user) throws JSONException {
		JSONArray messages = data.getJSONObject("messages").optJSONArray(user.getString("UID"));
		JSONArray srcl = new JSONArray();
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			Date sent = new Date(System.currentTimeMillis() - message.getLong("DAYS") * 86400000L);
			String day = new SimpleDateFormat("yyyyMMdd").format(sent);
			if (day.compareTo(req.getString("FROM")) >= 0 && day.compareTo(req.getString("UNTIL")) <= 0)
				srcl.put(new JSONObject().put("MSG", message.getString("MSG")).put("READ", message.getString("READ"))
						.put("TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sent)));
		}
		return result("0000", "").put("SRCL", srcl.toString());
	}

	/** The charity's hash code: it binds the products to the session that fetched them. */
	private static String charityHash(JSONObject req) {
		return md5(req.optString("SS") + req.optString("KODEBIL"));
	}

	private JSONObject donationProducts(JSONObject req) throws JSONException {
		JSONArray products = data.getJSONObject("donation").getJSONObject("products").optJSONArray(req.optString("KODEBIL"));
		if (products == null)
			return result("0014", "Unknown charity.");
		return result("0000", "").put("DETAIL", products.toString()).put("HASHCODE", charityHash(req));
	}

	/**
	 * A registered donor is found by ID; a new donor (NAME and PHONE) gets the next free ID,
	 * which the payment registers.
	 */
	private JSONObject donationInquiry(JSONObject req, JSONObject user) throws JSONException {
		JSONObject donation = data.getJSONObject("donation");
		JSONArray products = donation.getJSONObject("products").optJSONArray(req.optString("KODEBIL"));
		JSONObject product = products == null ? null : find(products, "PRODCODE", req.optString("PRODCODE"));
		if (product == null)
			return result("0014", "Unknown donation product.");
		if (!req.optString("HASHCODE").equals(charityHash(req)))
			return result("0014", "Invalid hash code, please open the page again.");
		JSONArray donors = donation.getJSONArray("donors");
		JSONObject donor;
		if (!req.optString("ID").isEmpty()) {
			donor = find(donors, "ID", req.optString("ID"));
			if (donor == null)
				return result("0014", "Donor ID " + req.optString("ID") + " is not registered.");
		} else if (req.optString("NAME").trim().isEmpty() || req.optString("PHONE").trim().isEmpty()) {
			return result("0014", "Name and phone number are required.");
		} else {
			donor = new JSONObject().put("ID", String.valueOf(7001001 + donors.length()))
					.put("NAME", req.getString("NAME").trim()).put("PHONE", req.getString("PHONE").trim());
		}
		long amt = Long.parseLong(product.getString("PRODPRICE"));
		long adm = Long.parseLong(donation.getString("ADM"));
		return inquiry(req, user, result("0000", "").put("ID", donor.getString("ID"))
				.put("NAME", donor.getString("NAME")).put("PHONE", donor.getString("PHONE"))
				.put("AMT", String.valueOf(amt)).put("ADM", String.valueOf(adm)).put("PAYAMT", String.valueOf(amt + adm))
				.put("FLAG", product.getString("FLAG")).put("PRODNAME", product.getString("PRODNAME")));
	}

	/** Pays the donation; a product with FLAG "0" takes the total the donor typed. */
	private JSONObject donationPayment(JSONObject req, JSONObject user) throws JSONException {
		JSONObject inquiry = inquiryOf(req, user);
		long amount = 0;
		if (inquiry != null && !inquiry.getString("FLAG").trim().equals("0"))
			amount = Long.parseLong(inquiry.getString("PAYAMT"));
		else if (req.optString("PAYAMT").matches("[0-9]{1,12}"))
			amount = Long.parseLong(req.optString("PAYAMT"));
		JSONObject answer = pay(req, user, amount, "Donation", inquiry == null ? null : lines("Name",
				inquiry.getString("NAME"), "Product, donor ID", req.optString("PRODCODE") + "," + inquiry.getString("ID"),
				"Product", inquiry.getString("PRODNAME")));
		JSONArray donors = data.getJSONObject("donation").getJSONArray("donors");
		if (answer.getString("RC").equals("0000") && inquiry != null && find(donors, "ID", inquiry.getString("ID")) == null)
			donors.put(new JSONObject().put("ID", inquiry.getString("ID")).put("NAME", inquiry.getString("NAME"))
					.put("PHONE", inquiry.getString("PHONE")));
		return answer;
	}

	/** The recipient of the destination (DESTBC) by ID type and ID, with the sender's PPID. */
	private JSONObject topupInquiry(JSONObject req, JSONObject user) throws JSONException {
		JSONObject topup = data.getJSONObject("topup");
		if (find(topup.getJSONArray("destinations"), "BID", req.optString("DESTBC")) == null)
			return result("0014", "Unknown destination.");
		JSONObject recipient = null;
		JSONArray recipients = topup.getJSONArray("recipients");
		for (int i = 0; i < recipients.length(); i++) {
			JSONObject r = recipients.getJSONObject(i);
			if (r.getString("BID").equals(req.optString("DESTBC")) && r.getString("R_IDTYPE").equals(req.optString("R_IDTYPE"))
					&& r.getString("R_ID").equals(req.optString("R_ID")))
				recipient = r;
		}
		if (recipient == null)
			return result("0014", "Recipient " + req.optString("R_ID") + " not found.");
		if (!req.optString("AMT").matches("[0-9]{1,12}") || Long.parseLong(req.optString("AMT")) <= 0)
			return result("0013", "Invalid amount.");
		long amt = Long.parseLong(req.getString("AMT"));
		long adm = Long.parseLong(topup.getString("ADM"));
		JSONObject answer = result("0000", "").put("AMT", String.valueOf(amt)).put("ADM", String.valueOf(adm))
				.put("PAYAMT", String.valueOf(amt + adm)).put("DESTBC", req.getString("DESTBC"))
				.put("MSG", req.optString("MSG")).put("S_PPID", user.getString("PPID"));
		for (String field : new String[] { "R_ID", "R_IDTYPE", "R_NAME", "R_ADDR", "R_PHONE", "R_EMAIL" })
			answer.put(field, recipient.getString(field));
		return inquiry(req, user, answer);
	}

	/** Pays the top-up when OTP is sha256(S_PPID + SWREF + the user's token). */
	private JSONObject topupPayment(JSONObject req, JSONObject user) throws JSONException {
		JSONObject inquiry = inquiryOf(req, user);
		if (inquiry == null)
			return pay(req, user, 0, "Amanah top-up", null);
		if (!req.optString("OTP").equals(sha256(inquiry.getString("S_PPID") + inquiry.getString("SWREF") + user.getString("TOKEN"))))
			return result("0055", "Wrong token.");
		return pay(req, user, Long.parseLong(inquiry.getString("PAYAMT")), "Amanah top-up",
				lines("Recipient", inquiry.getString("R_NAME"), "Recipient ID", inquiry.getString("R_ID")));
	}

	/** The first object of the list whose key holds the value, or null. */
	private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString(key).equals(value))
				return list.getJSONObject(i);
		}
		return null;
	}

	private static String sha256(String text) {
		return hex("SHA-256", text).toUpperCase();
	}

	/** The printer formats of data.json: LIST_PROFILE = [{PRINTER_ID, PROFILE_ID}]. */
	private JSONObject printerFormats() throws JSONException {
		JSONArray printers = data.getJSONArray("printers");
		JSONArray list = new JSONArray();
		for (int i = 0; i < printers.length(); i++)
			list.put(new JSONObject().put("PRINTER_ID", printers.getJSONObject(i).getString("PRINTER_ID"))
					.put("PROFILE_ID", printers.getJSONObject(i).getString("PROFILE_ID")));
		return result("0000", "").put("LIST_PROFILE", list.toString());
	}

	/** The bytes (hex, by commas) a printer format sends before and after a receipt. */
	private JSONObject printerFormat(JSONObject req) throws JSONException {
		JSONObject printer = find(data.getJSONArray("printers"), "PRINTER_ID", req.optString("PRINTER_ID"));
		if (printer == null)
			return result("0014", "Unknown printer format.");
		return result("0000", "").put("RES_PRE", printer.getString("PRE")).put("RES_POST", printer.getString("POST"));
	}

	/**
	 * The receipt of the user's transaction of the request's SWREF as Base64 text, lines by "\n":
	 * the user's name for receipts (REF), the module, reference and time, the transaction's status
	 * lines and its amount.
	 */
	private JSONObject receipt(JSONObject req, JSONObject user) throws JSONException {
		JSONObject transaction = transaction(req, user);
		if (transaction == null)
			return result("0014", "No transaction with reference " + req.optString("SWREF") + ".");
		StringBuilder text = new StringBuilder(user.getString("REF")).append('\n')
				.append(transaction.getString("MOD")).append('\n')
				.append("REF : ").append(transaction.getString("REF")).append('\n')
				.append("TIME : ").append(transaction.getString("TIME")).append('\n');
		JSONArray lines = transaction.getJSONArray("LINES");
		for (int i = 0; i < lines.length(); i++)
			text.append(lines.getJSONObject(i).getString("CAPTION")).append(" : ")
					.append(lines.getJSONObject(i).getString("DATA")).append('\n');
		text.append("AMOUNT : ").append(transaction.getString("AMT")).append('\n');
		return result("0000", "").put("RES",
				Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8)));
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
		JSONArray lines = lines("Biller", biller.getString("NAME"), "Customer", customer, "Name", inquiry.getString("NAME"),
				"Amount", String.valueOf(amount));
		JSONObject answer = pay(req, user, amount, biller.getString("NAME"), lines);
		if (answer.getString("RC").equals("0000")) {
			settle(biller.getJSONObject("customers").getJSONObject(customer), type, inquiry, amount);
			for (String key : new String[] { "BS", "NAME", "SUBID", "STUDENTSID", "AMT", "ADM", "MAJOR", "YEAR", "TOTALAMT" })
				if (inquiry.has(key) && !answer.has(key))
					answer.put(key, inquiry.get(key));
		}
		return answer.put("MTI", answer.optString("MTI", "2210"));
	}

	/**
	 * Settles a paid bill, as the PLN payments do: the phone bill's months and the water bill's
	 * periods of the inquiry, the tuition's bill type and the whole instalments that the amount
	 * (less the admin fee) covers are no longer owed; a generic biller's fixed bill (PAYTYPE 0) is paid.
	 */
	private static void settle(JSONObject customer, String type, JSONObject inquiry, long amount) throws JSONException {
		switch (type) {
		case "jastel":
		case "pdam":
			JSONArray owed = customer.getJSONArray(type.equals("jastel") ? "BILLS" : "PERIODS");
			for (int i = Integer.parseInt(inquiry.getString(type.equals("jastel") ? "BS" : "BILLSTATUS")); i > 0; i--)
				owed.remove(0);
			break;
		case "edukasi":
			customer.getJSONObject("BILLS").remove(inquiry.getString("BILLTYPE"));
			break;
		case "finance":
			long months = (amount - number(inquiry.getString("ADM"))) / number(customer.getString("INSTALLMENT"));
			for (String key : new String[] { "UNPAIDINSTALLMENT", "SISAPERIOD" })
				customer.put(key, String.valueOf(number(customer.getString(key)) - months));
			break;
		default:
			if (inquiry.getString("PAYTYPE").equals("0"))
				customer.put("PAID", true);
		}
	}

	/** Phone bill (Jastel): the customer is the area code and number together. */
	private JSONObject jastelInquiry(JSONObject req, JSONObject user, JSONObject biller) throws JSONException {
		String number = req.optString("KDAREA") + req.optString("NOPEL");
		JSONObject customer = biller.getJSONObject("customers").optJSONObject(number);
		if (customer == null)
			return result("0014", "Phone number " + number + " not found.");
		JSONArray months = customer.getJSONArray("BILLS");
		if (months.length() == 0)
			return result("0088", "The phone bill of " + number + " is already paid.");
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
		if (unpaid == 0)
			return result("0088", "The instalments of contract " + req.optString("SUBID") + " are already paid.");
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
		JSONObject type = find(data.getJSONArray("billtypes"), "BILLTYPE", req.getString("BILLTYPE"));
		String billname = type == null ? "" : type.getString("BILLNAME");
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
		if (periods.length() == 0)
			return result("0088", "The water bill of customer " + id + " is already paid.");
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
		if (customer.optBoolean("PAID"))
			return result("0088", "The bill of customer " + id + " is already paid.");
		long amt = number(customer.getString("AMT"));
		long adm = number(biller.getString("ADM"));
		return inquiry(req, user, result("0000", "").put("NAME", customer.getString("NAME"))
				.put("PAYTYPE", customer.getString("PAYTYPE")).put("AMTINFO", customer.getJSONArray("AMTINFO").toString())
				.put("DETAIL", customer.getJSONArray("DETAIL").toString()).put("IDINPUT", idinput.toString())
				.put("AMT", String.valueOf(amt)).put("ADM", String.valueOf(adm)).put("PAYAMT", String.valueOf(amt + adm)));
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

	/** A transaction's status lines {CAPTION, DATA} from caption, data pairs. */
	private static JSONArray lines(String... pairs) throws JSONException {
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
		// A meter without TOKEN in the data gets no AVAILABLE_TOKEN at all.
		JSONArray listed = customer.optJSONArray("TOKEN"), tokens = new JSONArray();
		for (int i = 0; listed != null && i < listed.length(); i++)
			tokens.put(new JSONObject().put("RPTOKEN", listed.getInt(i)));
		return inquiry(req, user, answer.put("AVAILABLE_TOKEN", listed == null ? null : tokens.toString()));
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
		JSONArray tokens = new JSONArray(inquiry.optString("AVAILABLE_TOKEN", "[]"));
		for (int i = 0; i < tokens.length(); i++)
			listed |= tokens.getJSONObject(i).getLong("RPTOKEN") == value;
		JSONArray denom = data.getJSONObject("pln").getJSONArray("denom");
		for (int i = 0; i < denom.length(); i++)
			listed |= denom.getJSONObject(i).getLong("VALUE") == value;
		if (!listed)
			return result("0013", "Invalid token value.");
		String token = String.format("%020d", new java.math.BigInteger(md5(inquiry.getString("MSN")
				+ inquiry.getString("SWREF")), 16).mod(java.math.BigInteger.TEN.pow(20)));
		JSONObject answer = pay(req, user, amount, "PLN PREPAID", lines("Name", inquiry.getString("NAME"),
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
		JSONObject answer = pay(req, user, inquiry.getLong("PAYAMT"), "PLN POSTPAID", lines("Name",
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
		JSONObject answer = pay(req, user, inquiry.getLong("PAYAMT"), "PLN NONTAGLIS", lines("Name",
				inquiry.getString("NAME"), "Registration number", inquiry.getString("REGISTRATIONNO"),
				"Transaction", inquiry.getString("TRANSNAME"), "Total", inquiry.getString("PAYAMT")));
		if (!answer.getString("RC").equals("0000"))
			return answer;
		plnCustomer("nontaglis", inquiry.getString("REGISTRATIONNO"), "REGISTRATIONNO").put("PAID", true);
		return answer.put("TRANSNAME", inquiry.getString("TRANSNAME"))
				.put("REGISTRATIONNO", inquiry.getString("REGISTRATIONNO"));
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

	/** Train stations (380001): every station is a departure (ORL) and a destination (DEL). */
	private JSONObject trainStations() throws JSONException {
		JSONArray stations = data.getJSONObject("kai").getJSONArray("stations");
		JSONArray orl = new JSONArray();
		JSONArray del = new JSONArray();
		for (int i = 0; i < stations.length(); i++) {
			JSONObject station = stations.getJSONObject(i);
			orl.put(new JSONObject().put("ORC", station.getString("code")).put("ORN", station.getString("name")));
			del.put(new JSONObject().put("DEC", station.getString("code")).put("DEN", station.getString("name")));
		}
		return result("0000", "").put("MPO", new JSONObject().put("ORL", orl).put("DEL", del));
	}

	/**
	 * Trains of the route on the date (380002), one CLD entry a class and one SCD entry a sub
	 * class with its fares and the seats still free that day. Trains run every day.
	 */
	private JSONObject trainSchedule(JSONObject req) throws JSONException {
		JSONObject mp = req.optJSONObject("MP");
		String orc = mp == null ? "" : mp.optString("ORC");
		String dec = mp == null ? "" : mp.optString("DEC");
		String dpd = mp == null ? "" : mp.optString("DPD");
		if (stationName(orc) == null || stationName(dec) == null || !isDate(dpd))
			return result("0014", "Unknown station or date.");
		JSONArray trains = data.getJSONObject("kai").getJSONArray("trains");
		JSONArray mpo = new JSONArray();
		for (int i = 0; i < trains.length(); i++) {
			JSONObject train = trains.getJSONObject(i);
			if (!train.getString("ORC").equals(orc) || !train.getString("DEC").equals(dec))
				continue;
			JSONArray cld = new JSONArray();
			JSONArray classes = train.getJSONArray("classes");
			for (int c = 0; c < classes.length(); c++) {
				JSONArray scd = new JSONArray();
				JSONArray subs = classes.getJSONObject(c).getJSONArray("SCD");
				for (int s = 0; s < subs.length(); s++) {
					JSONObject sub = subs.getJSONObject(s);
					scd.put(new JSONObject().put("SCI", sub.getString("SCI"))
							.put("SEA", String.valueOf(freeSeats(train, sub, dpd, "").length()))
							.put("PRA", sub.getString("PRA")).put("PRC", sub.getString("PRC")).put("PRI", sub.getString("PRI")));
				}
				cld.put(new JSONObject().put("CLI", classes.getJSONObject(c).getString("CLI")).put("SCD", scd));
			}
			mpo.put(new JSONObject().put("TRI", train.getString("TRI")).put("TRN", train.getString("TRN"))
					.put("DPD", dpd).put("DPT", train.getString("DPT")).put("ARD", arrival(train, dpd))
					.put("ART", train.getString("ART")).put("CLD", cld));
		}
		if (mpo.length() == 0)
			return result("0014", "No train runs from " + stationName(orc) + " to " + stationName(dec) + ".");
		return result("0000", "").put("MP", new JSONObject().put("DPD", dpd).put("DEC", dec).put("ORC", orc))
				.put("MPO", mpo);
	}

	/**
	 * Books the passengers on the train (380003): adults and children get the first free seats,
	 * each infant shares the seat of a seated passenger. The fares are summed by passenger type
	 * (PAT 1 adult, 2 child, 3 infant); the booking waits for its inquiry and payment.
	 */
	private JSONObject trainBooking(JSONObject req, JSONObject user) throws JSONException {
		JSONObject mp = req.optJSONObject("MP");
		JSONObject train = mp == null ? null : train(mp.optString("TRI"));
		JSONObject sub = train == null ? null : subclass(train, mp.optString("SCI"));
		if (sub == null || !train.getString("ORC").equals(mp.optString("ORC"))
				|| !train.getString("DEC").equals(mp.optString("DEC")) || !isDate(mp.optString("DPD")))
			return result("0014", "This train does not run on this route.");
		JSONArray pad = mp.optJSONArray("PAD");
		boolean complete = pad != null && pad.length() > 0 && pad.length() == mp.optInt("TOP")
				&& !mp.optString("CUN").trim().isEmpty() && !mp.optString("CUP").trim().isEmpty()
				&& !mp.optString("CUE").trim().isEmpty();
		JSONArray passengers = new JSONArray();
		JSONArray seated = new JSONArray();
		long amn = 0;
		for (int i = 0; complete && i < pad.length(); i++) {
			JSONObject p = pad.getJSONObject(i);
			String pat = p.optString("PAT");
			complete = pat.matches("[123]") && !p.optString("PAM").trim().isEmpty()
					&& (!pat.equals("1") || !p.optString("PAI").trim().isEmpty() && !p.optString("PAP").trim().isEmpty());
			if (!complete)
				break;
			amn += Long.parseLong(sub.getString(pat.equals("1") ? "PRA" : pat.equals("2") ? "PRC" : "PRI"));
			JSONObject passenger = new JSONObject().put("PAX", p.optString("PAX")).put("PAT", pat).put("PAM", p.getString("PAM"));
			passengers.put(passenger);
			if (!pat.equals("3"))
				seated.put(passenger);
		}
		if (!complete || seated.length() == 0)
			return result("0014", "Passenger data is incomplete.");
		JSONArray free = freeSeats(train, sub, mp.getString("DPD"), "");
		if (free.length() < seated.length())
			return result("0014", "Not enough seats left on this train.");
		for (int i = 0; i < seated.length(); i++)
			seat(seated.getJSONObject(i), free.getJSONObject(i));
		seatInfants(passengers, seated);

		JSONObject kai = data.getJSONObject("kai");
		long n;
		synchronized (this) {
			n = ++lastRef;
		}
		JSONObject booking = new JSONObject().put("UID", user.getString("UID")).put("GWR", String.format("%012d", n))
				.put("BOC", String.format("KB%04d", n)).put("BON", String.format("83001%08d", n))
				.put("TRI", train.getString("TRI")).put("SCI", sub.getString("SCI")).put("CLI", classOf(train, sub))
				.put("DPD", mp.getString("DPD")).put("CUN", mp.getString("CUN")).put("AMN", String.valueOf(amn))
				.put("AME", kai.getString("extrafee")).put("DIS", "0").put("PAD", passengers).put("PAID", false);
		kai.getJSONArray("bookings").put(booking);
		JSONArray seats = new JSONArray();
		for (int i = 0; i < passengers.length(); i++) {
			JSONObject p = passengers.getJSONObject(i);
			seats.put(new JSONObject().put("PAX", p.getString("PAX")).put("WAN", p.getString("WAN"))
					.put("SEC", p.getString("SEC")).put("SER", p.getString("SER")));
		}
		return result("0000", "Booked.").put("MP", new JSONObject().put("PAD", pad))
				.put("MPO", new JSONObject().put("GWR", booking.getString("GWR")).put("BOC", booking.getString("BOC"))
						.put("BON", booking.getString("BON")).put("AMN", booking.getString("AMN"))
						.put("AME", booking.getString("AME"))
						.put("AMT", String.valueOf(amn + Long.parseLong(booking.getString("AME"))))
						.put("DIS", "0").put("PAD", seats));
	}

	/** Inquiry of an unpaid booking (380004): its summary with the admin fee; SWR is the SWREF. */
	private JSONObject trainInquiry(JSONObject req, JSONObject user) throws JSONException {
		JSONObject booking = booking(req, user);
		if (booking == null)
			return result("0014", "Booking not found.");
		if (booking.getBoolean("PAID"))
			return result("0014", "This booking has already been paid.");
		JSONObject mpo = trainSummary(booking);
		JSONObject answer = inquiry(req, user, result("0000", "").put("MPO", mpo));
		mpo.put("SWR", answer.getString("SWREF"));
		return answer;
	}

	/**
	 * Pays the booking of the inquiry MP.SWR (2200, resent as 2220) through the payment core; the
	 * answer carries the booking's summary with BIR, the ticket's issue reference, and the MTI.
	 */
	private JSONObject trainPayment(JSONObject req, JSONObject user) throws JSONException {
		JSONObject payment = new JSONObject(req.toString()).put("SWREF",
				req.optJSONObject("MP") == null ? "" : req.getJSONObject("MP").optString("SWR"));
		JSONObject inquiry = inquiryOf(payment, user);
		JSONObject booking = null;
		long amount = 0;
		JSONArray lines = new JSONArray();
		if (inquiry != null) {
			booking = bookingOf(inquiry.getJSONObject("MPO").getString("BOC"));
			amount = Long.parseLong(inquiry.getJSONObject("MPO").getString("AMT"));
			JSONObject summary = trainSummary(booking);
			lines = lines("Name", booking.getString("CUN"), "Booking code", booking.getString("BOC"), "Train",
					summary.getString("TRN") + " (" + summary.getString("TRI") + ")", "Departure",
					summary.getString("DPD") + " " + summary.getString("DPT"), "Carriage", summary.getString("WGN"));
		}
		JSONObject answer;
		if (booking != null && booking.getBoolean("PAID"))
			answer = result("0014", "This booking has already been paid.");
		else
			answer = pay(payment, user, amount, "KAI", lines);
		if (booking != null && answer.getString("RC").equals("0000")) {
			booking.put("PAID", true);
			answer.put("MPO", trainSummary(booking).put("SWR", payment.getString("SWREF")).put("BIR", answer.getString("SWREF")));
		}
		if (!answer.has("MTI"))
			answer.put("MTI", String.valueOf(Integer.parseInt(req.getString("MTI")) + 10));
		return answer;
	}

	/**
	 * Seat map of an unpaid booking (380005): the carriages of its sub class, each with its seats
	 * by row (SER) and letter (SEC); SES "1" marks a seat that someone else holds.
	 */
	private JSONObject trainSeatMap(JSONObject req, JSONObject user) throws JSONException {
		JSONObject booking = booking(req, user);
		if (booking == null)
			return result("0014", "Booking not found.");
		if (booking.getBoolean("PAID"))
			return result("0014", "This booking has already been paid.");
		JSONObject train = train(booking.getString("TRI"));
		JSONObject sub = subclass(train, booking.getString("SCI"));
		JSONArray seats = seatMap(train, sub, booking.getString("DPD"), booking.getString("BOC"));
		JSONArray mpo = new JSONArray();
		JSONArray wans = sub.getJSONArray("WAN");
		for (int w = 0; w < wans.length(); w++) {
			JSONArray sed = new JSONArray();
			for (int i = 0; i < seats.length(); i++) {
				JSONObject seat = seats.getJSONObject(i);
				if (seat.getString("WAN").equals(wans.getString(w)))
					sed.put(new JSONObject().put("SER", seat.getString("SER")).put("SEC", seat.getString("SEC"))
							.put("SES", seat.getString("SES")));
			}
			mpo.put(new JSONObject().put("WAN", wans.getString(w)).put("WGN", booking.getString("CLI") + "-" + wans.getString(w))
					.put("SED", sed));
		}
		return result("0000", "").put("MPO", mpo);
	}

	/**
	 * Seat change of an unpaid booking (380006): MP.SED gives each seated passenger (PAX) a free
	 * seat; infants follow. The answer's SED holds the seated passengers' seats afterwards.
	 */
	private JSONObject trainSeatChange(JSONObject req, JSONObject user) throws JSONException {
		JSONObject booking = booking(req, user);
		if (booking == null)
			return result("0014", "Booking not found.");
		if (booking.getBoolean("PAID"))
			return result("0014", "This booking has already been paid.");
		JSONArray passengers = booking.getJSONArray("PAD");
		JSONArray seated = new JSONArray();
		for (int i = 0; i < passengers.length(); i++) {
			if (!passengers.getJSONObject(i).getString("PAT").equals("3"))
				seated.put(passengers.getJSONObject(i));
		}
		JSONArray sed = req.getJSONObject("MP").optJSONArray("SED");
		if (sed == null || sed.length() != seated.length())
			return result("0014", "Choose one seat for each passenger.");
		JSONObject train = train(booking.getString("TRI"));
		JSONArray free = freeSeats(train, subclass(train, booking.getString("SCI")), booking.getString("DPD"),
				booking.getString("BOC"));
		Map<String, JSONObject> chosen = new java.util.HashMap<String, JSONObject>();
		for (int i = 0; i < sed.length(); i++) {
			JSONObject pick = sed.getJSONObject(i);
			JSONObject seat = null;
			for (int f = 0; f < free.length(); f++) {
				JSONObject s = free.getJSONObject(f);
				if (s.getString("WAN").equals(pick.optString("WAN")) && s.getString("SER").equals(pick.optString("SER"))
						&& s.getString("SEC").equals(pick.optString("SEC")))
					seat = s;
			}
			if (seat == null || chosen.containsValue(seat))
				return result("0014", "Seat " + pick.optString("SER") + pick.optString("SEC") + " in carriage "
						+ pick.optString("WAN") + " is not available.");
			chosen.put(pick.optString("PAX"), seat);
		}
		for (int i = 0; i < seated.length(); i++) {
			if (!chosen.containsKey(seated.getJSONObject(i).getString("PAX")))
				return result("0014", "Choose one seat for each passenger.");
		}
		JSONArray seats = new JSONArray();
		for (int i = 0; i < seated.length(); i++) {
			JSONObject p = seated.getJSONObject(i);
			seat(p, chosen.get(p.getString("PAX")));
			seats.put(new JSONObject().put("PAX", p.getString("PAX")).put("WAN", p.getString("WAN"))
					.put("SER", p.getString("SER")).put("SEC", p.getString("SEC")));
		}
		seatInfants(passengers, seated);
		return result("0000", "Seats changed.").put("MPO", new JSONObject().put("GWR", booking.getString("GWR"))
				.put("BOC", booking.getString("BOC")).put("SED", seats));
	}

	/** A booking's summary for its inquiry and payment; PAM is the first passenger's name. */
	private JSONObject trainSummary(JSONObject booking) throws JSONException {
		JSONObject train = train(booking.getString("TRI"));
		JSONArray passengers = booking.getJSONArray("PAD");
		JSONArray sed = new JSONArray();
		StringBuilder wgn = new StringBuilder();
		for (int i = 0; i < passengers.length(); i++) {
			JSONObject p = passengers.getJSONObject(i);
			if (p.getString("PAT").equals("3"))
				continue;
			sed.put(new JSONObject().put("SER", p.getString("SER")).put("SEC", p.getString("SEC")).put("WAN", p.getString("WAN")));
			String carriage = booking.getString("CLI") + "-" + p.getString("WAN");
			if (!(", " + wgn + ", ").contains(", " + carriage + ", "))
				wgn.append(wgn.length() == 0 ? "" : ", ").append(carriage);
		}
		long amn = Long.parseLong(booking.getString("AMN"));
		long ame = Long.parseLong(booking.getString("AME"));
		long dis = Long.parseLong(booking.getString("DIS"));
		String ama = data.getJSONObject("kai").getString("admin");
		return new JSONObject().put("GWR", booking.getString("GWR")).put("BOC", booking.getString("BOC"))
				.put("BON", booking.getString("BON")).put("AMN", booking.getString("AMN")).put("AME", booking.getString("AME"))
				.put("AMA", ama).put("DIS", booking.getString("DIS"))
				.put("AMT", String.valueOf(amn + ame + Long.parseLong(ama) - dis)).put("TRI", train.getString("TRI"))
				.put("TRN", train.getString("TRN")).put("ORN", stationName(train.getString("ORC")))
				.put("DEN", stationName(train.getString("DEC"))).put("DPD", booking.getString("DPD"))
				.put("DPT", train.getString("DPT")).put("ARD", arrival(train, booking.getString("DPD")))
				.put("ART", train.getString("ART")).put("PAM", passengers.getJSONObject(0).getString("PAM"))
				.put("WGN", wgn.toString()).put("SED", sed);
	}

	/** The user's booking of the request's MP.BOC and MP.GWR, or null. */
	private JSONObject booking(JSONObject req, JSONObject user) throws JSONException {
		JSONObject mp = req.optJSONObject("MP");
		JSONObject booking = mp == null ? null : bookingOf(mp.optString("BOC"));
		return booking != null && booking.getString("GWR").equals(mp.optString("GWR"))
				&& booking.getString("UID").equals(user.getString("UID")) ? booking : null;
	}

	private JSONObject bookingOf(String boc) throws JSONException {
		return find(data.getJSONObject("kai").getJSONArray("bookings"), "BOC", boc);
	}

	private JSONObject train(String tri) throws JSONException {
		return find(data.getJSONObject("kai").getJSONArray("trains"), "TRI", tri);
	}

	private static JSONObject subclass(JSONObject train, String sci) throws JSONException {
		JSONArray classes = train.getJSONArray("classes");
		for (int c = 0; c < classes.length(); c++) {
			JSONArray subs = classes.getJSONObject(c).getJSONArray("SCD");
			for (int s = 0; s < subs.length(); s++) {
				if (subs.getJSONObject(s).getString("SCI").equals(sci))
					return subs.getJSONObject(s);
			}
		}
		return null;
	}

	private static String classOf(JSONObject train, JSONObject sub) throws JSONException {
		JSONArray classes = train.getJSONArray("classes");
		for (int c = 0; c < classes.length(); c++) {
			JSONArray subs = classes.getJSONObject(c).getJSONArray("SCD");
			for (int s = 0; s < subs.length(); s++) {
				if (subs.getJSONObject(s) == sub)
					return classes.getJSONObject(c).getString("CLI");
			}
		}
		return "";
	}

	private String stationName(String code) throws JSONException {
		JSONObject station = find(data.getJSONObject("kai").getJSONArray("stations"), "code", code);
		return station == null ? null : station.getString("name");
	}

	/** Whether the text is a date written yyyyMMdd. */
	private static boolean isDate(String text) {
		try {
			java.time.LocalDate.parse(text, java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
			return true;
		} catch (java.time.format.DateTimeParseException e) {
			return false;
		}
	}

	/** Arrival date (yyyyMMdd): the next day when the train arrives at an earlier time than it leaves. */
	private static String arrival(JSONObject train, String dpd) throws JSONException {
		if (train.getString("ART").compareTo(train.getString("DPT")) >= 0)
			return dpd;
		java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.BASIC_ISO_DATE;
		return java.time.LocalDate.parse(dpd, format).plusDays(1).format(format);
	}

	/**
	 * Every seat of the sub class on the date, carriage by carriage and row by row, with SES "1"
	 * when it is held: the first TAKEN seats of each carriage by other travellers, and the seats
	 * of the bookings other than boc.
	 */
	private JSONArray seatMap(JSONObject train, JSONObject sub, String dpd, String boc) throws JSONException {
		JSONObject kai = data.getJSONObject("kai");
		JSONArray bookings = kai.getJSONArray("bookings");
		JSONArray seats = new JSONArray();
		JSONArray wans = sub.getJSONArray("WAN");
		for (int w = 0; w < wans.length(); w++) {
			int n = 0;
			for (int row = 1; row <= kai.getInt("rows"); row++) {
				for (char column : kai.getString("columns").toCharArray()) {
					JSONObject seat = new JSONObject().put("WAN", wans.getString(w)).put("SER", String.valueOf(row))
							.put("SEC", String.valueOf(column));
					boolean held = n++ < sub.getInt("TAKEN");
					for (int b = 0; b < bookings.length() && !held; b++) {
						JSONObject booking = bookings.getJSONObject(b);
						if (booking.getString("BOC").equals(boc) || !booking.getString("TRI").equals(train.getString("TRI"))
								|| !booking.getString("SCI").equals(sub.getString("SCI")) || !booking.getString("DPD").equals(dpd))
							continue;
						JSONArray passengers = booking.getJSONArray("PAD");
						for (int p = 0; p < passengers.length(); p++) {
							JSONObject passenger = passengers.getJSONObject(p);
							held |= passenger.getString("WAN").equals(seat.getString("WAN"))
									&& passenger.getString("SER").equals(seat.getString("SER"))
									&& passenger.getString("SEC").equals(seat.getString("SEC"));
						}
					}
					seats.put(seat.put("SES", held ? "1" : "0"));
				}
			}
		}
		return seats;
	}

	private JSONArray freeSeats(JSONObject train, JSONObject sub, String dpd, String boc) throws JSONException {
		JSONArray seats = seatMap(train, sub, dpd, boc);
		JSONArray free = new JSONArray();
		for (int i = 0; i < seats.length(); i++) {
			if (seats.getJSONObject(i).getString("SES").equals("0"))
				free.put(seats.getJSONObject(i));
		}
		return free;
	}

	private static void seat(JSONObject passenger, JSONObject seat) throws JSONException {
		passenger.put("WAN", seat.getString("WAN")).put("SER", seat.getString("SER")).put("SEC", seat.getString("SEC"));
	}

	/** Infant number k shares the seat of seated passenger number k (round again when more). */
	private static void seatInfants(JSONArray passengers, JSONArray seated) throws JSONException {
		int k = 0;
		for (int i = 0; i < passengers.length(); i++) {
			if (passengers.getJSONObject(i).getString("PAT").equals("3"))
				seat(passengers.getJSONObject(i), seated.getJSONObject(k++ % seated.length()));
		}
	}

	/**
	 * Password change (120003): PO, PN and PNR are MD5 hex of the old, new and repeated password.
	 * The new one (kept as PASW) is what sign-in takes from then on.
	 */
	private JSONObject changePassword(JSONObject req, JSONObject user) throws JSONException {
		if (!user.optString("PASW", md5(user.getString("PASSWORD"))).equals(req.optString("PO")))
			return result("0055", "Your old password is wrong.");
		if (req.optString("PN").equals(md5("")))
			return result("0014", "The new password must not be empty.");
		if (!req.optString("PN").equals(req.optString("PNR")))
			return result("0014", "The new password and its confirmation differ.");
		user.put("PASW", req.getString("PN"));
		return result("0000", "Password changed.");
	}

	/**
	 * Profile edit (120010): name and e-mail are required, the birth date is empty or yyyy-MM-dd,
	 * the user type 00, 01 or 10 and the language 0 or 1. The user's profile keeps them.
	 */
	private JSONObject editProfile(JSONObject req, JSONObject user) throws JSONException {
		if (req.optString("NUNAME").isEmpty() || req.optString("NEM").isEmpty())
			return result("0014", "Name and e-mail must not be empty.");
		if (!req.optString("NDOB").isEmpty() && !isDate(req.optString("NDOB").replace("-", "")))
			return result("0014", "Invalid date of birth " + req.optString("NDOB") + ".");
		if (!req.optString("NUTYPE").matches("00|01|10") || !req.optString("NLN").matches("[01]"))
			return result("0014", "Invalid user type or language.");
		user.put("UNAME", req.getString("NUNAME")).put("PH", req.optString("NPH")).put("ADDRESS", req.optString("NADDRESS"))
				.put("EM", req.getString("NEM")).put("DOB", req.optString("NDOB")).put("UTYPE", req.getString("NUTYPE"))
				.put("LN", req.getString("NLN"));
		return result("0000", "Profile saved.");
	}

	/** The user's saved favourites (section "favorites", "saved" by UID); kept while the server runs. */
	private JSONArray savedFavorites(JSONObject user) throws JSONException {
		JSONObject saved = data.getJSONObject("favorites").getJSONObject("saved");
		if (!saved.has(user.getString("UID")))
			saved.put(user.getString("UID"), new JSONArray());
		return saved.getJSONArray(user.getString("UID"));
	}

	/**
	 * The label of a module (MNAME, a product PAN; finance and water billers by their first two
	 * digits) in the user's language (LN "0" Indonesian), or null when it cannot be a favourite.
	 */
	private String favoriteLabel(String mname, JSONObject user) throws JSONException {
		JSONObject labels = data.getJSONObject("favorites").getJSONObject("labels");
		JSONArray label = labels.optJSONArray(mname);
		if (label == null && mname.length() > 2)
			label = labels.optJSONArray(mname.substring(0, 2));
		return label == null ? null : label.getString(user.getString("LN").equals("0") ? 1 : 0);
	}

	/** The user's favourites from IDX (1 = the first) on, at most MAX, each with its module's label. */
	private JSONObject favorites(JSONObject req, JSONObject user) throws JSONException {
		JSONArray saved = savedFavorites(user);
		JSONArray srcl = new JSONArray();
		int from = Math.max(req.optInt("IDX", 1), 1) - 1;
		for (int i = from; i < saved.length() && i < from + req.optInt("MAX", 20); i++) {
			JSONObject favorite = new JSONObject(saved.getJSONObject(i).toString());
			srcl.put(favorite.put("MDESC", favoriteLabel(favorite.getString("MNAME"), user)));
		}
		return result("0000", "").put("SRCL", srcl.toString());
	}

	/** Saves a paid transaction (REF) of a module that has a label, with a note, once. */
	private JSONObject addFavorite(JSONObject req, JSONObject user) throws JSONException {
		JSONArray saved = savedFavorites(user);
		if (find(user.getJSONArray("transactions"), "REF", req.optString("REF")) == null)
			return result("0012", "Transaction not found, please check again.");
		if (favoriteLabel(req.optString("MNAME"), user) == null)
			return result("0014", "This payment cannot be saved as a favourite.");
		if (req.optString("DESC").trim().isEmpty())
			return result("0014", "Please enter a note.");
		if (find(saved, "REF", req.optString("REF")) != null)
			return result("0014", "This transaction is already in your favourites.");
		saved.put(new JSONObject().put("REF", req.getString("REF")).put("MNAME", req.getString("MNAME"))
				.put("DESC", req.getString("DESC").trim()).put("ID_INPUT", req.optString("ID_INPUT")));
		return result("0000", "Added to favourites.");
	}

	private JSONObject deleteFavorite(JSONObject req, JSONObject user) throws JSONException {
		JSONArray saved = savedFavorites(user);
		for (int i = 0; i < saved.length(); i++) {
			if (saved.getJSONObject(i).getString("REF").equals(req.optString("REF"))) {
				saved.remove(i);
				return result("0000", "Favourite deleted.");
			}
		}
		return result("0014", "Favourite not found.");
	}

	/**
	 * A seeded transaction dated DAYS days before today (at the time of day AT) gets its TIME, so
	 * that the seed stays within the history's default period.
	 */
	private void dateTransactions() throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONArray transactions = users.getJSONObject(i).getJSONArray("transactions");
			for (int j = 0; j < transactions.length(); j++) {
				JSONObject t = transactions.getJSONObject(j);
				if (t.has("DAYS"))
					t.put("TIME", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()
							- t.getLong("DAYS") * 86400000L)) + " " + t.getString("AT"));
			}
		}
	}

	/**
	 * The user's transactions whose day lies from FROM through UNTIL (yyyyMMdd), newest first, or
	 * with AGR "1" their totals by month and type (REF "Aggregated", TIME yyyyMM, no CODE). RES
	 * holds MAX rows from row IDX (every row for MAX 0), TOT the number of rows in all.
	 */
	private JSONObject transactionList(JSONObject req, JSONObject user) throws JSONException {
		String from = req.optString("FROM"), until = req.optString("UNTIL");
		if (!from.matches("[0-9]{8}") || !until.matches("[0-9]{8}") || !req.optString("IDX").matches("[0-9]{1,6}")
				|| !req.optString("MAX").matches("[0-9]{1,5}"))
			return result("0013", "Invalid period or page.");
		java.util.List<JSONObject> rows = new java.util.ArrayList<JSONObject>();
		JSONArray transactions = user.getJSONArray("transactions");
		for (int i = 0; i < transactions.length(); i++) {
			JSONObject t = transactions.getJSONObject(i);
			String day = t.getString("TIME").substring(0, 10).replace("-", "");
			if (day.compareTo(from) >= 0 && day.compareTo(until) <= 0)
				rows.add(t);
		}
		rows.sort((a, b) -> b.optString("TIME").compareTo(a.optString("TIME")));
		if (req.optString("AGR").equals("1"))
			rows = monthly(rows);
		int idx = Integer.parseInt(req.getString("IDX")), max = Integer.parseInt(req.getString("MAX"));
		JSONArray res = new JSONArray();
		for (int i = idx; i < rows.size() && (max == 0 || i < idx + max); i++)
			res.put(new JSONObject(rows.get(i), new String[] { "BAL", "AMT", "MOD", "TYPE", "REF", "CODE", "TIME" }));
		return result("0000", "").put("RES", res.toString()).put("TOT", String.valueOf(rows.size()));
	}

	/**
	 * Totals of the transactions (newest first) by month and type, newest month first; BAL is the
	 * balance after the month's last one.
	 */
	private static java.util.List<JSONObject> monthly(java.util.List<JSONObject> rows) throws JSONException {
		Map<String, JSONObject> months = new java.util.LinkedHashMap<String, JSONObject>();
		for (JSONObject t : rows) {
			String key = t.getString("TIME").substring(0, 7).replace("-", "") + t.getString("TYPE");
			JSONObject month = months.get(key);
			if (month == null)
				months.put(key, new JSONObject().put("BAL", t.getString("BAL")).put("AMT", t.getString("AMT"))
						.put("MOD", t.getString("TYPE").equals("D") ? "Total debit" : "Total credit")
						.put("TYPE", t.getString("TYPE")).put("REF", "Aggregated").put("CODE", "")
						.put("TIME", key.substring(0, 6)));
			else
				month.put("AMT", String.valueOf(month.getLong("AMT") + t.getLong("AMT")));
		}
		return new java.util.ArrayList<JSONObject>(months.values());
	}

	/** The status lines (SRCL, {CAPTION, DATA}) of the user's transaction of the request's SWREF. */
	private JSONObject status(JSONObject req, JSONObject user) throws JSONException {
		JSONObject transaction = transaction(req, user);
		if (transaction == null)
			return result("0014", "No transaction with reference " + req.optString("SWREF") + ".");
		return result("0000", "").put("SRCL", transaction.getJSONArray("LINES").toString());
	}

	/** E-mails the receipt of the user's transaction of the request's SWREF to the user's address. */
	private JSONObject mailReceipt(JSONObject req, JSONObject user) throws JSONException {
		if (transaction(req, user) == null)
			return result("0014", "No transaction with reference " + req.optString("SWREF") + ".");
		return result("0000", "The receipt has been sent to " + user.getString("EM") + ".");
	}
}
