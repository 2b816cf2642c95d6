package com.app.jbop;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.jbop.model.StatusTransaksi;

import java.util.Vector;

/**
 * Shows the caption and data pairs of the static vst list, which must be filled before this screen
 * resumes.
 */
public class ListTransaksiStatus extends Content
{
	private LinearLayout lyContent;
	public static Vector<StatusTransaksi> vst;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.saldo_transaksi_list_status);
		
		lyContent 	= (LinearLayout) findViewById(R.id.lyContent);
	}
	
	@Override
	protected void onResume()
	{
		
		// This clears the rows from the previous resume so entries are not added twice.
		try{
			lyContent.removeAllViews();
			}catch(Exception e){ }
		
		// Throws NullPointerException if vst was never assigned.
		for(int i = 0; i < vst.size(); i ++)
		{
			StatusTransaksi st = vst.get(i);
			
			TextView caption 	= new TextView(this);
			TextView data 			= new TextView(this);
			
			caption.setTextColor(Color.BLACK);
			caption.setTypeface(null, Typeface.BOLD);
			caption.setTextSize(20);
			caption.setPadding(5	, 2, 5, 2);
			
			data.setTextSize(18);
			data.setTextColor(Color.BLACK);
			data.setPadding(20, 0, 5, 10);
			
			caption.setText(st.caption + " : ");
			data.setText(st.data);
			
			lyContent.addView(caption);
			lyContent.addView(data);
		}
		
		super.onResume();
	}
}
