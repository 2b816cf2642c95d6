package com.app.jbop;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.jbop.model.Account;

import org.json.JSONArray;

/**
 * Shared state and views for PLN payment screens. Subclasses must assign hp and the views before
 * onHP runs.
 */
public class ContentPLN extends Content
{
	protected String st;
	protected String dt;
	protected String mti 			= "2200";
	
	protected String swref;
	
	protected String subid;
	protected String blth;
	protected String tbs;
	
	protected String name;
	protected String daya;
	protected String msn;			
	protected String adm;
	protected String trf;			
	protected String bs;
	protected String amt;
	protected String payamt;
	protected String hp;

	protected JSONArray available_token;
		
	protected TextView txtBLTH;
	protected TextView txtJumlahBulan;
	protected TextView txtTunggakan;
	protected TextView txtNamaPelanggan;
	protected TextView txtTarifDaya;
	protected TextView txtNoMeter;
	protected TextView txtTotalTagihan;
	protected TextView txtBiayaAdmin;
	protected TextView txtTotalBayar;
	protected EditText txtPayamt;
	protected TextView txtHP;
	protected TextView txtToken;
	
	protected EditText txtNoPelanggan;
	
	protected TextView txtJumlahBulanBerhasil;
	protected TextView txtIDPelangganBerhasil;
	
	protected TextView txtTotalBayarBerhasil;
	protected TextView txtEmail;
	
	protected TextView txtIDPel;
	protected EditText txtIDPelanggan;
	protected EditText txtInputTokenNumber;
	protected TextView txtKet;
	
	protected Button btnSMS;
	
	protected LinearLayout lyContentBerhasil;
	protected LinearLayout lyContent;
	protected LinearLayout lyNilaiToken;
	
	// Toggles sending the receipt by SMS; "-1" means no phone number selected
	public void onHP(View v)
	{
		// If hp is null this throws, so subclasses must start it at "-1" or at a number.
		if(hp.equals("-1"))
		{
			// Selecting uses the profile phone number loaded by Aplikasi.initDataProfile, which
			// may be empty.
			hp = Account.phone_number;
			txtKet.setVisibility(View.VISIBLE);
			btnSMS.setBackgroundResource(R.drawable.btncheckboxselect);
			txtHP.setVisibility(View.VISIBLE);
		}
		else
		{
			hp = "-1";
			txtKet.setVisibility(View.GONE);
			btnSMS.setBackgroundResource(R.drawable.btncheckboxnonselect);
			txtHP.setVisibility(View.GONE);
		}
		txtHP.setText(hp);
		
		// This keeps the "-1" sentinel from being shown to the user.
		if(hp.equals("-1")) 
		{
			txtHP.setText("");
		}
	}

}
