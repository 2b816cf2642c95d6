/*
 * Shows the user's reward points: on create, on resume and after a configuration change it looks
 * up the views and requests point data through ApiGetTask using the stored ST, username and
 * session. initDataPoin parses CURR_0, CURR_1 and PREV_BAL, keeps them in static fields, sums them
 * into a total, formats all four and labels the current month. Because onResume follows onCreate,
 * a fresh start issues the request from both methods.
 */
package com.app.jbop;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenString;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PoinDetail extends Content {
    private TextView txtPoinCurr;
    private TextView txtPoinLvl1;
    private TextView txtPoinPrev;
    private TextView txtPoinTotal;
    private TextView txtBulan;
    
    private TextView txtLinkInfoPoin;
    
    /**
     * Static values keep the last parsed points across instances of this screen.
     */
    public static String poinCurr;
    public static String poinLvl1;
    public static String poinPrev;
    public static String poinTotal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.poin_transaksi);
        init();
        onRefreshPoin();
    }

    public void init() {
        txtPoinCurr = (TextView)findViewById(R.id.txtPointRewardAnda);
        txtPoinLvl1 = (TextView)findViewById(R.id.txtPointRewardLevel1);
        txtPoinPrev = (TextView)findViewById(R.id.txtPointRewardBulanLalu);
        txtPoinTotal = (TextView)findViewById(R.id.txtPointRewardTotalSaatIni);
        txtBulan = (TextView)findViewById(R.id.txtBulanPoinReward);
        txtLinkInfoPoin = (TextView)findViewById(R.id.txtLinkInfoPoin);
    }
    
    @Override
	protected void onResume() 
	{
		try{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}catch(Exception x){}
		onRefreshPoin();
		super.onResume();
	}
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)  
    { 
    	
        super.onConfigurationChanged(newConfig);  
        // Setting the layout again creates new views, so init must rebind the fields and the data
        // must be reloaded into them.
        setContentView(R.layout.poin_transaksi);
        init();
        onRefreshPoin();
        
    }
    
    public void onRefreshPoin() {
    	Map<String, String> params = new HashMap<String, String>();
		// Same field layout as the login request, plus the session SS, with MTI 2100 and PC 310000
		// instead of the login codes.
		params.put("v",
				"{'SIGN':'YOUR_SIGNATURE','ST':'"+OpenData.getST(this, this)+"','UID':'"+Account.getUsername(this, this)+"','CC':'02','PAN':'11003','DT':'"+OpenDateTime.getNow()+"','SS':'"+Account.getSession(this, this)+"','MTI':'2100','PC':'310000'}");
		
		new ApiGetTask(this, getResources().getString(R.string.pleasewait), params,
				true) {
			@Override
			protected void onProgressUpdate(String response) throws Exception {
				PoinDetail.this.initDataPoin(response);
			}
		}.execute();
		
	}
	
    public void initDataPoin(String response) throws Exception 
	{
		JSONObject json = new JSONObject(response);
		
		poinCurr = json.getString("CURR_0");
		poinLvl1 = json.getString("CURR_1");
		poinPrev = json.getString("PREV_BAL");
		
		// Fields must be plain integer strings with no surrounding spaces, or parseInt throws
		// before any view is updated; e.g. "1500" + "250" + "1000" gives "2750".
		poinTotal = String.valueOf(Integer.parseInt(poinCurr) + Integer.parseInt(poinLvl1) + Integer.parseInt(poinPrev));
		
		// month part of the yyyyMMdd... timestamp
		String waktu = OpenDateTime.getNow();
		// For example, a timestamp whose fifth and sixth characters are '0' and '3' yields "03",
		// which convToMonth turns into R.string.maret.
		waktu = String.valueOf(waktu.charAt(4)) + String.valueOf(waktu.charAt(5));
		
		txtBulan.setText(convToMonth(waktu));
		txtPoinCurr.setText(OpenString.convertCurrency(poinCurr.trim(), 3, '.'));
		txtPoinLvl1.setText(OpenString.convertCurrency(poinLvl1.trim(), 3, '.'));
		txtPoinPrev.setText(OpenString.convertCurrency(poinPrev.trim(), 3, '.'));
		txtPoinTotal.setText(OpenString.convertCurrency(poinTotal.trim(), 3, '.'));
		// The listener is set again on every refresh, replacing the previous one.
		txtLinkInfoPoin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.rewards.example/point-reward-program/"));
                PoinDetail.this.startActivity(i);
            }
        });
	}
	
	/**
	 * Maps "01" to "12" to month name resources; any other input is returned unchanged. The result
	 * always carries a leading space.
	 */
	public String convToMonth(String month)
	{
		String bulan = month;
		
		if (month.equals("01"))
			bulan = getResources().getString(R.string.januari);
		else if (month.equals("02"))
			bulan = getResources().getString(R.string.februari);
		else if (month.equals("03"))
			bulan = getResources().getString(R.string.maret);
		else if (month.equals("04"))
			bulan = getResources().getString(R.string.april);
		else if (month.equals("05"))
			bulan = getResources().getString(R.string.mei);
		else if (month.equals("06"))
			bulan = getResources().getString(R.string.juni);
		else if (month.equals("07"))
			bulan = getResources().getString(R.string.juli);
		else if (month.equals("08"))
			bulan = getResources().getString(R.string.agustus);
		else if (month.equals("09"))
			bulan = getResources().getString(R.string.september);
		else if (month.equals("10"))
			bulan = getResources().getString(R.string.oktober);
		else if (month.equals("11"))
			bulan = getResources().getString(R.string.november);
		else if (month.equals("12"))
			bulan = getResources().getString(R.string.desember);
		
		return " "+bulan;
	}
}
