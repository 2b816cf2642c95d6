/*
 * Opens DateSlider with the alternative layout. The shorter constructor passes null min and max
 * dates, so DateSlider alone decides how missing bounds behave.
 */
package com.app.jbop.dateslider;

import android.content.Context;

import com.app.jbop.R;

import java.util.Calendar;

public class AlternativeDateSlider extends DateSlider
{
    public AlternativeDateSlider(Context context, OnDateSetListener listener, Calendar initialDate)
    {
        this(context, listener, initialDate, null, null);
    }

    public AlternativeDateSlider(Context context, OnDateSetListener listener, Calendar initialDate, Calendar minDate, Calendar maxDate)
    {
        super(context, R.layout.dateslider_altdateslider, listener, initialDate, minDate, maxDate);
    }
}
