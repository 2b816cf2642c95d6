/*
 * Wraps the caller's listener in a DateSlider listener that adds the string and index given at
 * construction, so each OK hands the caller the dialog, the date and both values.
 */
package com.app.jbop.dateslider;

import android.content.Context;

import java.util.Calendar;

/**
 * DateSlider whose listener also gets back which field the date is for and the passenger's index.
 */
public class DateSliderKAI extends DateSlider {

	public interface OnDateSetListener {
		public void onDateSet(DateSliderKAI view, Calendar selectedDate, String pYangDirubah, int Idx);
	}

	public DateSliderKAI(Context context, int layoutID, OnDateSetListener listener,
			Calendar initialTime, Calendar minTime, Calendar maxTime) {
		// Without those two values the listener gets null and 0.
		this(context, layoutID, listener, initialTime, minTime, maxTime, null, 0);
	}

	public DateSliderKAI(Context context, int layoutID, final OnDateSetListener listener,
			Calendar initialTime, Calendar minTime, Calendar maxTime, final String pDataYangDirubah,
			final int id) {
		super(context, layoutID, new DateSlider.OnDateSetListener() {
			@Override
			public void onDateSet(DateSlider view, Calendar selectedDate) {
				// The cast holds because DateSlider passes itself to its listener.
				listener.onDateSet((DateSliderKAI) view, selectedDate, pDataYangDirubah, id);
			}
		}, initialTime, minTime, maxTime);
	}
}
