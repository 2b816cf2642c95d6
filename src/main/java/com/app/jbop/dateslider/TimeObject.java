/*
 * Immutable value that pairs a label with the start and end times of one range, in the form
 * TimeView.setVals accepts.
 */
package com.app.jbop.dateslider;

public class TimeObject
{
   public final long startTime, endTime;
   public final CharSequence text;
   
   public TimeObject(CharSequence text, long startTime, long endTime)
   {
       this.text = text;
       this.startTime = startTime;
       this.endTime = endTime;
   }
}
