package com.app.jbop.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts for requests and for display.
 */
public class OpenDateTime {

	/**
	 * The request time sent as DT, e.g. "20240105143000".
	 */
	public static String getNow() {
		// Locale.US keeps the digits ASCII on any device. A new formatter per call means threads
		// share no formatter state.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/**
	 * Month name and year of a date that starts with yyyyMM, e.g. "202401" or "20240105" gives
	 * "January 2024". Unparsable input is returned unchanged.
	 */
	public static String getMonth(String tanggal) {
		try {
			// Input shorter than six characters throws here and is returned unchanged.
			Date date = new SimpleDateFormat("yyyyMM", Locale.US).parse(tanggal.substring(0, 6));
			// The month name comes in the device's default locale.
			return new SimpleDateFormat("MMMM yyyy").format(date);
		} catch (Exception e) {
			return tanggal;
		}
	}

	/**
	 * A time given as HHmm, e.g. "0830", as "08:30". Other input is returned unchanged.
	 */
	public static String getTime(String jam) {
		// Only exactly four digits match, so "830" is returned as it is.
		if (jam.matches("\\d{4}"))
			return jam.substring(0, 2) + ":" + jam.substring(2, 4);
		return jam;
	}
}
