package com.app.jbop;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;

import com.app.jbop.model.Constant;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls for messages from the last month and posts one notification with the unread count.
 */
public class BroadcastReceiverMessage extends BroadcastReceiver
{
	public static String startDate = "";
	public static String endDate 	= "";
	public static String st 		= "";
	public static String uid 		= "";
	public static String session 	= "";
	NotificationManager nm;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Credentials come from the "uservioss" preferences, while ST must come with the broadcast
		// intent.
		SharedPreferences pref = context.getSharedPreferences("uservioss", Context.MODE_PRIVATE);
		
		
		session = pref.getString("session", "");
		uid = pref.getString("username", "");
    	st 		= intent.getStringExtra("st");
		
    	Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        	
        endDate 	= dateFormat.format(cal.getTime());
            	  	  
        // The window runs from one calendar month before today through today, both in yyyyMMdd
        // form.
        cal.add(Calendar.MONTH, -1);
        startDate 	= dateFormat.format(cal.getTime());

    	
    	Map<String,String> params = new HashMap<String, String>();
		// The request body is built by string concatenation with single quotes. A value containing
		// a quote would break the payload.
		params.put("v", "{'SIGN':'YOUR_SIGNATURE','ST':'"+st+"','UID':'"+uid+"','MTI':'2600','CC':'02','DT':'"+OpenDateTime.getNow()+"','PAN':'13000','SS':'"+session+"','PC':'130001','FROM':'" + startDate + "','UNTIL':'" + endDate + "','IDX':'0','MAX':'0','FILTERLABEL':''}");
		
		try
    	{    		
    		// This is a blocking network call made inside onReceive. Any failure is swallowed by
    		// the catch below, so no notification is posted.
    		String response = new HttpRequest(Constant.url, params, 2).sendRequest();
    		
    		JSONObject json = new JSONObject(response);
    		
    		json.getString("RC");
    		String srcl = json.getString("SRCL");
    		
    		JSONArray jarray = new JSONArray(srcl);
    		
    		int n = 0;
			if(jarray.length() > 0)
			{
				// count unread messages
				for(int i = 0; i < jarray.length(); i ++)
        		{
        		
        		JSONObject jo = jarray.getJSONObject(i);
        		
        		// Only entries whose READ is the string "0" count as unread.
        		if(jo.getString("READ").equals("0")) n++;
        		}
				
				if(n > 0)
				{
					nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					
					CharSequence from 		= "EasyPay";
					CharSequence message 	= n + " New Message";
					
					Intent in = new Intent(context, Home.class);
					
					in.putExtra("id", 1);
					
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, in, 0);
					
					Notification notif = new Notification(R.drawable.iconnotif, n + " New Message", System.currentTimeMillis());
					
					notif.setLatestEventInfo(context, from, message, contentIntent);
					
					notif.flags = Notification.FLAG_AUTO_CANCEL;
					
					// It always uses ID 1, so a new count replaces the earlier notification
					// instead of stacking.
					nm.notify(1, notif);
					
					((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
				}
			}
    	}
    	catch(Exception e)
    	{
    	
    	}
	}


};
