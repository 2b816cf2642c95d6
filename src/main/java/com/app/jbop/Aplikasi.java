package com.app.jbop;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.page.favorite.ListFavorite;
import com.app.jbop.page.pembayaran.Pembayaran;
import com.app.jbop.page.pembayaran.pln.PembayaranPLN;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that loads the user's profile on every resume and, only on the first resume after
 * launch, also fetches the balance and shows it in an info dialog.
 */
public class Aplikasi extends Content
{
	private TextView txtPayment;
	private TextView txtDeposit;
	// -9999 means the counter has not been read from the intent extras yet
	public static int counter 	= -9999;
	public static int goToMessage 	= 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		
		Bundle extra = getIntent().getExtras();
		// The check makes the counter come from the intent only once per process, because later
		// resumes or recreations keep the value already set. The extras must hold "counter" as a
		// decimal string, or parseInt and getExtras can throw here.
		if(counter == -9999) counter 	= Integer.parseInt(extra.getString("counter"));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		// Re-applies the stored language and inflates the layout again, with its labels.
		init();
	}
	
	private void init()
	{
		Resources res 				= getResources();
	    DisplayMetrics dm 			= res.getDisplayMetrics();
        Configuration conf 	= res.getConfiguration();
	   
        try
        {
	        // A stored language of "0" selects Locale.US, and any other value selects
	        // Locale.ENGLISH. Content.getDate treats Locale.US as the Indonesian setting.
	        if(OpenData.loadLanguage(this, Account.getUsername(this, this)).equals("0"))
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
        
        // The layout is set here rather than in onCreate, so it is rebuilt with the locale chosen
        // just above on every resume and configuration change.
        setContentView(R.layout.aplikasi);
		txtPayment 	= (TextView) findViewById(R.id.txtPembayaran);
		txtDeposit 	= (TextView) findViewById(R.id.txtDeposit);
	}

	
	@Override
	protected void onResume() 
	{
		// This must run before the request so that the wait dialog string is read in the stored
		// language.
		init();
		
		JSONObject json = new JSONObject();
        try { 
        	json.put( "SIGN" , "YOUR_SIGNATURE");
			json.put( "ST" , OpenData.getST(this, this));
			json.put( "UID" , Account.getUsername(this, this));
			json.put( "MTI" , "2600");
			json.put( "CC" , "02");
		    json.put( "DT" , OpenDateTime.getNow());
			json.put( "PAN" , "12000");
			json.put( "SS" , Account.getSession(this, this));
			json.put( "PC" , "120002");
		} 
        catch (Exception e) {	}
		
		Map<String,String> params = new HashMap<String, String>();
	    params.put("v", json.toString()); 
	     
	    // Each response goes to initDataProfile. On the first response while counter is 0, a second
	    // request for the balance is also started.
	    new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, false)
	    {
			@Override
			protected void onProgressUpdate(String response) throws Exception 
			{
				System.out.println("i: " + Aplikasi.counter );
				if(Aplikasi.counter == 0)
				{
					JSONObject json = new JSONObject();
			        try { 
			        	json.put( "SIGN" , "YOUR_SIGNATURE");
						json.put( "ST" , OpenData.getST(Aplikasi.this, Aplikasi.this));
						json.put( "UID" , Account.getUsername(Aplikasi.this, Aplikasi.this));
						json.put( "CC" , "02");
						json.put( "PAN" , "11000");
						json.put( "DT" , OpenDateTime.getNow());
						json.put( "SS" , Account.getSession(Aplikasi.this, Aplikasi.this));
						json.put( "MTI" , "2200");
						json.put( "PC" , "310000");
					} 
			        catch (Exception e) { }
				
					HashMap<String, String> params = new HashMap<String, String>();				
					params.put("v", json.toString());
					new ApiGetTask(Aplikasi.this, Aplikasi.this.getResources().getString(R.string.pleasewait), params, false)
		    		{
		    			@Override
		    			protected void onProgressUpdate(String response) throws Exception
		    			{
		    				Aplikasi.this.initDataSaldo(response);
		    				
		    			}
		    		}.execute();
					
					// Setting counter to 1 after the balance request makes it run at most once until
					// something resets counter to 0.
					Aplikasi.counter = 1;
					
				}
					// This runs for every response, including the one that started the balance
					// request.
					Aplikasi.this.initDataProfile(response);
			}
	    }.execute();
		
		super.onResume();
	}
	
	
	public void onPembayaran(View v)
	{
		Intent i = new Intent(this, Pembayaran.class);
		i.putExtra("id", "pembayaran");		
		
		Home.stack.push(i);					
		Home.movePage(i);
	}
	
	public void onDonasi(View v)
	{
		Intent i = new Intent(this, Donasi.class);
		i.putExtra("id", "donasi");		

		Home.stack.push(i);					
		Home.movePage(i);
	}
	
	public void onPLN(View v)
	{
		Intent i = new Intent(this, PembayaranPLN.class);
		i.putExtra("id", "pln");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		
		Home.stack.push(i);					
		Home.movePage(i);
	}
	
	public void onAmanah(View v)
	{
		Intent i = new Intent(this, AmanahTopup.class);
		i.putExtra("id", "amanahtopup");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		
		Home.stack.push(i);					
		Home.movePage(i);
	}
		
	/**
	 * Copies profile fields from the response into Account and Home and applies the server-chosen
	 * language. Any missing key throws a JSONException to the caller.
	 */
	public void initDataProfile(String response)throws Exception
	{
		JSONObject json = new JSONObject(response);
		
		// The server sends the text "null" when there is no phone number, and it is stored as an
		// empty string.
		if(!json.getString("PH").equals("null"))
		{
			Account.phone_number = json.getString("PH");
		}
		else
		{
			Account.phone_number = "";
		}
		Account.email = json.getString("EM");
		Account.otp = json.getString("OTP");
		
		Resources res 					= this.getResources();
    	DisplayMetrics dm 				= res.getDisplayMetrics();
        Configuration conf 		= res.getConfiguration();
        
        if(json.getString("LN").equals("0"))
        {
			conf.locale = Locale.US;
		}
		else
		{
			conf.locale = Locale.ENGLISH;
		}
        res.updateConfiguration(conf, dm);
        // Persisting LN lets init and Content.init pick the same locale on later screens.
        OpenData.saveLanguage(this, Account.getUsername(this, this), json.getString("LN"));
        
        Home.REF 			= json.getString("REF");
        Home.REF_LOGO 		= json.getString("REFLOGO");
        Home.LN 			= json.getString("LN");
        
        Home.setSubTitle(json.getString("REF"));
		System.out.println("logo: " + json.getString("REFLOGO"));
		Home.setLogoHeader(json.getString("REFLOGO"), this);
		Home.setBackgroundHeader(json.getString("RGBH1"));
		Home.setBackgroundSubHeader(json.getString("RGBH2"));
		
		
		// Clears the one-shot flag before hiding the keyboard. If getCurrentFocus is null the NPE
		// is swallowed, and the flag stays cleared.
		if(goToMessage == 1)
		{
			goToMessage = 0;
			try
			{
				InputMethodManager inputManager = (InputMethodManager)
	                getSystemService(Context.INPUT_METHOD_SERVICE); 
				
				inputManager.hideSoftInputFromWindow(
			               getCurrentFocus().getWindowToken(), 
			               InputMethodManager.HIDE_NOT_ALWAYS);
			}
			catch(Exception e){}
		}
		
	}
	
	/**
	 * Stores the formatted balance for Beranda and shows it together with every INFO line from the
	 * response in one dialog.
	 */
	public void initDataSaldo(String response)throws Exception
	{
		JSONObject json = new JSONObject(response);
		
		Beranda.saldo = OpenString.convertCurrency(json.getString("BAL").trim(),3, '.');
		try 
        {
        	// INFO is itself a JSON array encoded as a string. If it is missing or malformed, the
        	// catch below skips the dialog, but the label updates after it still run.
        	JSONArray jarray = new JSONArray(json.getString("INFO"));
        	
        	String tInfo = "";
        	for(int i = 0; i < jarray.length(); i ++)
        	{
        	
        	JSONObject jo = jarray.getJSONObject(i);
        	
        	// Each entry is prefixed with a newline, so the text starts with a line break. For two
        	// entries "a" and "b", the result is "\na\nb".
        	tInfo = tInfo + "\n" + jo.getString("INFO");
        	
        	}
        	
        	OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.info), getResources().getString(R.string.sisasaldo) + ": " + OpenString.convertCurrency(json.getString("BAL").trim(),3, '.') + "\n" + tInfo);
        }catch(Exception e){}
		
		// These are refreshed here, after the response, because the server may just have changed
		// the locale.
		Home.initText();
		txtPayment.setText(getResources().getString(R.string.pembayaran));
		txtDeposit.setText(getResources().getString(R.string.deposit));	
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unbindDrawables(findViewById(R.id.aplikasiRootView));
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	// Releases drawable callbacks and child views recursively to free memory
	private void unbindDrawables(View view) 
	{
		try
		{
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
		
		} 
		catch (Exception e) 
		{
		}
	}
	
	public void onFavorite(View v)
	{
		Intent i = new Intent(this, ListFavorite.class);
		i.putExtra("id", "favorite");		

		Home.stack.push(i);					
		Home.movePage(i);
	}
}
