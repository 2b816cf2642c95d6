/*
 * Opens DateSliderKAI with the alternative layout. The shorter constructor passes null bounds, and
 * the longest one forwards two extra values unchanged to the matching DateSliderKAI constructor.
 */
package com.app.jbop.dateslider;

import android.content.Context;

import com.app.jbop.R;

import java.util.Calendar;

public class AlternativeDateSliderKAI extends DateSliderKAI
{
    public AlternativeDateSliderKAI(Context context, OnDateSetListener listener, Calendar initialDate)
    {
        this(context, listener, initialDate, null, null);
    }

    public AlternativeDateSliderKAI(Context context, OnDateSetListener listener, Calendar initialDate, Calendar minDate, Calendar maxDate)
    {
        super(context, R.layout.dateslider_altdateslider, listener, initialDate, minDate, maxDate);
    }
   
    /**
     * pDataYangDirubah and id are not used here and go straight to DateSliderKAI.
     */
    public AlternativeDateSliderKAI(Context context, OnDateSetListener listener, Calendar initialDate, Calendar minDate, Calendar maxDate, String pDataYangDirubah, int id){
    	super(context, R.layout.dateslider_altdateslider, listener, initialDate, minDate, maxDate, pDataYangDirubah, id);
    }
    
}
