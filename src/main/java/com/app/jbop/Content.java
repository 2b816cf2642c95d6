package com.app.jbop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Base activity that reapplies the stored language on create, resume and configuration change, and
 * that drives back navigation through Home.stack.
 */
public abstract class Content extends Activity
{
	protected Dialog customDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		init(this, this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);	
		init(this, this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		init(this, this);
 	}
		
	@Override
	public void onBackPressed() 
	{ 	
		try
		{
			InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE); 
			
			inputManager.hideSoftInputFromWindow(
		               getCurrentFocus().getWindowToken(), 
		               InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch(Exception e)
		{
					
		}
		
		// Pops the current page. Home.stack's last element is treated as the page on screen.
		if(!Home.stack.isEmpty())
		{	 		
			Home.stack.pop();
		}
		
		// When no page remains, the process is killed outright. The calls after killProcess are
		// not reached if the kill takes effect immediately.
		if(Home.stack.isEmpty()) 
		{
	 		System.gc();
	 		android.os.Process.killProcess(android.os.Process.myPid());	 		
	 		super.onBackPressed();	 		
	 		System.exit(0);
		}
		else
		{
			// Shows the page below the popped one.
			Home.movePage(Home.stack.lastElement());
		}
 	}
	
	@Override
	protected void onPause(){
		System.gc();
		super.onPause();
	}
	@Override
	protected void onStop(){
		System.gc();
		super.onStop();
	}
	@Override
	protected void onStart(){
		System.gc();
		super.onStart();
	}
	
	@Override
	protected void onDestroy(){
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		switch (item.getItemId()) 
		{		
			// Item 1 logs out and opens Login. Item 2 clears the same data and exits the process.
			case 1: 
				OpenData.clearUserAuth(this);
				OpenData.cleardataurl(this);
				Account.setSession("");
				Intent i = new Intent(this, Login.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(i);
				finish();
				
				break;
			
			case 2:
				OpenData.clearUserAuth(this);
				OpenData.cleardataurl(this);
				Account.setSession("");
				System.exit(0);
	
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Static so that any activity can reapply the language saved for the current user. Any failure
	 * leaves the current locale unchanged.
	 */
	public static void init(Activity act, ContextWrapper ctx) 
    {
		Resources res 					= ctx.getResources();
    	DisplayMetrics dm 				= res.getDisplayMetrics();
        Configuration conf 		= res.getConfiguration();
        
        try
        {
	        if(OpenData.loadLanguage(ctx, Account.getUsername(act, ctx)).equals("0"))
	        {
	        	conf.locale = Locale.US;
	        }
	        else
	        {
	        	conf.locale = Locale.ENGLISH;
	        }
	        res.updateConfiguration(conf, dm);
        }
        catch (Exception e) {}
        System.out.println("bahasa " + conf.locale);
    }
	
	/**
	 * Converts a yyyyMMdd date to a long form, for example "20240105" becomes "05 Januari 2024" in
	 * the Indonesian setting and "January 05, 2024" otherwise. Unparsable input is returned
	 * unchanged.
	 */
	public String getDate(String tanggal)
	{
		Resources res 			= getResources();
        Configuration conf = res.getConfiguration();
        SimpleDateFormat tFormatterMsg = new SimpleDateFormat("yyyyMMdd");
        
        try
        {
	        // Locale.US marks the Indonesian language setting
	        if(conf.locale == Locale.US)
	        {
	        	SimpleDateFormat tFormatterID = new SimpleDateFormat("dd MMMM yyyy", new Locale("id"));
	        	
	        	tanggal = tFormatterID.format(tFormatterMsg.parse(tanggal));	        
	        }
	        else
	        {
	        	SimpleDateFormat tFormatterEN = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
	        	
	        	tanggal = tFormatterEN.format(tFormatterMsg.parse(tanggal));
	        }
        }
        catch (ParseException e) 
        {
			e.printStackTrace();
		}
        
        return tanggal;
	}
	
}
