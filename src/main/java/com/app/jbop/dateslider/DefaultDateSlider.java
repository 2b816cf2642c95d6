/*
 * Opens DateSlider with the default layout. The constructor without bounds calls DateSlider's
 * four-argument constructor directly instead of passing null min and max dates.
 */
package com.app.jbop.dateslider;

import android.content.Context;

import com.app.jbop.R;

import java.util.Calendar;

/**************************************************
 * A basic DateSlider using the default layout.
 **************************************************
 */
public class DefaultDateSlider extends DateSlider
{
    public DefaultDateSlider(Context context, OnDateSetListener listener, Calendar initialDate, Calendar minDate, Calendar maxDate)
    {
        super(context, R.layout.dateslider_defaultdateslider, listener, initialDate, minDate, maxDate);
    }

    public DefaultDateSlider(Context context, OnDateSetListener listener, Calendar initialDate)
    {
        super(context, R.layout.dateslider_defaultdateslider, listener, initialDate);
    }
}
