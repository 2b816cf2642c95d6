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
			lines.put(new JSONObject().put("CAPTION", "Name").put("DATA", booking.getString("CUN")))
					.put(new JSONObject().put("CAPTION", "Booking code").put("DATA", booking.getString("BOC")))
					.put(new JSONObject().put("CAPTION", "Train").put("DATA", summary.getString("TRN") + " (" + summary.getString("TRI") + ")"))
					.put(new JSONObject().put("CAPTION", "Departure").put("DATA", summary.getString("DPD") + " " + summary.getString("DPT")))
					.put(new JSONObject().put("CAPTION", "Carriage").put("DATA", summary.getString("WGN")));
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
		JSONArray bookings = data.getJSONObject("kai").getJSONArray("bookings");
		for (int i = 0; i < bookings.length(); i++) {
			if (bookings.getJSONObject(i).getString("BOC").equals(boc))
				return bookings.getJSONObject(i);
		}
		return null;
	}

	private JSONObject train(String tri) throws JSONException {
		JSONArray trains = data.getJSONObject("kai").getJSONArray("trains");
		for (int i = 0; i < trains.length(); i++) {
			if (trains.getJSONObject(i).getString("TRI").equals(tri))
				return trains.getJSONObject(i);
		}
		return null;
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
		JSONArray stations = data.getJSONObject("kai").getJSONArray("stations");
		for (int i = 0; i < stations.length(); i++) {
			if (stations.getJSONObject(i).getString("code").equals(code))
				return stations.getJSONObject(i).getString("name");
		}
		return null;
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
}
