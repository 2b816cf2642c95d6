package com.app.jbop.page.kai;

import com.app.jbop.Content;

import java.util.List;

/**
 * Seat change of a train booking. Only what the build needs: the train tickets issue completes it.
 */
public class SeatBooking extends Content {
	/**
	 * The booked seats and the seats picked here; both are null while no seat change is open.
	 */
	public static List<String> ArrSED;
	public static List<String> ArrSEDPilih;
}
