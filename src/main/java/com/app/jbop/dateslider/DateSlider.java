package com.app.jbop.dateslider;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import com.app.jbop.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Dialog for picking a date between optional limits; its title shows the date picked so far, and
 * OK passes that date to the listener.
 */
public class DateSlider extends Dialog {

	public interface OnDateSetListener {
		public void onDateSet(DateSlider view, Calendar selectedDate);
	}

	private final DatePicker picker;
	private final TextView title;

	/**
	 * Both limits are left open.
	 */
	public DateSlider(Context context, int layoutID, OnDateSetListener listener, Calendar initialTime) {
		this(context, layoutID, listener, initialTime, null, null);
	}

	/**
	 * A null minTime or maxTime leaves that side open.
	 */
	public DateSlider(Context context, int layoutID, final OnDateSetListener listener,
			Calendar initialTime, Calendar minTime, Calendar maxTime) {
		super(context);
		// A window feature has to be requested before setContentView adds content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutID);
		picker = (DatePicker) findViewById(R.id.dateSliderContainer);
		title = (TextView) findViewById(R.id.dateSliderTitleText);

		picker.init(initialTime.get(Calendar.YEAR), initialTime.get(Calendar.MONTH),
				initialTime.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int month, int day) {
						showTitle();
					}
				});
		// The picker's calendar refuses a lower limit later in the day than the date it shows, so
		// the lower limit counts from the start of its day.
		if (minTime != null)
			picker.setMinDate(startOfDay(minTime));
		if (maxTime != null)
			picker.setMaxDate(maxTime.getTimeInMillis());
		// The title is set once here, after the limits are applied; the listener covers only later
		// changes.
		showTitle();

		findViewById(R.id.dateSliderOkButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener gets the date showing when OK is tapped, and the dialog closes only
				// after it returns.
				listener.onDateSet(DateSlider.this, getTime());
				dismiss();
			}
		});
		findViewById(R.id.dateSliderCancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Only year, month and day are set, so the time of day stays that of the moment this runs.
	 */
	private Calendar getTime() {
		Calendar c = Calendar.getInstance();
		c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
		return c;
	}

	/**
	 * Works on a copy, so the caller's calendar keeps its time. Example: 5 Jan 14:30:15.250 gives
	 * 5 Jan 00:00:00.000.
	 */
	private static long startOfDay(Calendar time) {
		Calendar day = (Calendar) time.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	private void showTitle() {
		// Example: "05 January 2024", in the device's default locale.
		title.setText(new SimpleDateFormat("dd MMMM yyyy").format(getTime().getTime()));
	}
}
