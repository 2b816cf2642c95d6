package com.app.jbop.dateslider.timeview;

import com.app.jbop.dateslider.TimeObject;

public interface TimeView
{
    /**
     * A view showing a time range with a start time,
     * an end time and a text for it.
     */

    public long getStartTime();
    public long getEndTime();
    public String getTimeText();
    
    /**
     * Copies start, end and text from a TimeObject.
     */
    public void setVals(TimeObject mtimeObject);
    public void setVals(TimeView mtimeView);
    /**
     * Marks whether the shown time lies outside the allowed range.
     */
    public boolean isOutOfBounds();
    public void setOutOfBounds(boolean value);
    

    
}
