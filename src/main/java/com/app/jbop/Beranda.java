package com.app.jbop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenString;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Home screen showing the balance, which is refreshed from the server on every resume.
 */
public class Beranda extends Content
{
	public static String saldo = "";
	private TextView txtSaldo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.beranda);
		
		txtSaldo = (TextView) findViewById(R.id.txtSaldo);			
	}
	
	@Override
	protected void onResume()
	{
		// Shows the cached balance right away while the refresh request runs.
		txtSaldo.setText(Beranda.saldo);
		
		// Shrinks the font for long amounts, so 14–17 characters use size 35 and 18 or more use
		// size 30. A shorter value keeps whatever size is already set, including a size a longer
		// earlier value had set.
		if(Beranda.saldo.length() > 17)
		{
			txtSaldo.setTextSize(30);
		}
		else if(Beranda.saldo.length() > 13)
		{
			txtSaldo.setTextSize(35);
		}
		// This passes null because onRefresh ignores its View argument and is also wired as a
		// click handler.
		onRefresh(null);
		
		super.onResume();
	}
	
	public void onLaporan(View v)
	{
		Intent i = new Intent(this, ListTransaksi.class);
		i.putExtra("id", "listtransaksi");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Home.stack.push(i);					
		Home.movePage(i);
	}
	public void onLaporanPoin(View v)
	{
		Intent i = new Intent(this, PoinDetail.class);
		i.putExtra("id", "aplikasi");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Home.stack.push(i);					
		Home.movePage(i);
	}
	public void onRefresh(View v)
	{
		onRefreshSaldo();
	}
	public void initDataSaldo(String response)throws Exception
	{
		JSONObject json = new JSONObject(response);
		
		// BAL is trimmed and then formatted by convertCurrency with arguments 3 and '.'. The
		// resulting string is also shared with Aplikasi through the static field.
		Beranda.saldo = OpenString.convertCurrency(json.getString("BAL").trim(),3, '.');
		txtSaldo.setText(Beranda.saldo);
		
		
		// Same length thresholds as onResume, and a shorter value likewise keeps the current size.
		if(Beranda.saldo.length() > 17)
		{
			txtSaldo.setTextSize(30);
		}
		else if(Beranda.saldo.length() > 13)
		{
			txtSaldo.setTextSize(35);
		}

		
	}
	
	public void onRefreshSaldo()
	{
		Map<String,String> params = new HashMap<String, String>();
        
		JSONObject json = new JSONObject();
        try { 
        	json.put( "SIGN" , "YOUR_SIGNATURE");
			json.put( "ST" , OpenData.getST(this, this));
			json.put( "UID" , Account.getUsername(this, this));
			json.put( "CC" , "02");
			json.put( "PAN" , "11000");
			json.put( "DT" , OpenDateTime.getNow());
			json.put( "MTI" , "2200");
			json.put( "SS" , Account.getSession(this, this));
			json.put( "PC" , "310000");
		} 
        catch (Exception e) { }
		
		params.put("v", json.toString());
		
		
		// Unlike the requests in Aplikasi, this one passes true as the last argument.
		new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true)
		{
			@Override
			protected void onProgressUpdate(String response) throws Exception 
			{
				Beranda.this.initDataSaldo(response);
			}
		}.execute();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unbindDrawables(findViewById(R.id.berandaRootView));
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	// Releases drawable callbacks and child views recursively to free memory
	private void unbindDrawables(View view) 
	{	
		if (view.getBackground() != null) 
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) 
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
}
