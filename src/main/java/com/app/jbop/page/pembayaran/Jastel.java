/*
 * Runs one screen for looking up and paying a bill, where the user picks one of the four entries
 * in produk and enters either an area code plus number or a single customer number. onCek starts
 * GetJastelTask, which sends an inquiry with MTI 2100. initDataJastel then parses the reply into
 * the shared string fields and shows the bill panel. onBayar asks for confirmation and starts
 * BayarJastelTask, which sends those same fields back with MTI 2200, resends with 2220 when
 * needed, and ends in initBalik, which shows either the success panel or an error dialog.
 * onFavorite, onCetak and the payment all read the fields filled by the last parsed inquiry, so an
 * inquiry must come first.
 */
package com.app.jbop.page.pembayaran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.jbop.Content;
import com.app.jbop.Print;
import com.app.jbop.R;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.page.favorite.AddFavorite;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenEditText;
import com.app.jbop.utils.OpenString;
import com.app.jbop.widget.BounceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Jastel extends Content {

	private TextView txtBiayaAdmin, txtTotalBayar, txtJumlahBulan, txtIDPelangganBerhasil,
	txtTunggakan, txtBLTH, txtNamaPelanggan, txtEmail, txtHP, txtCmb;
	private EditText txtNoTelp, txtKodeArea;
	private LinearLayout lyContent, lyContentBerhasil;
	private TextView txtJumlahBulanBerhasil, txtTotalBayarBerhasil,
	txtTotalTagihan, txtKodeAreaNoTelp, txtTextIDPelangganBerhasil;
	private Button btnSMS;
	/**
	 * Except hp, these fields are filled by initDataJastel from the inquiry reply and sent back
	 * unchanged in the payment request; they stay null until a reply has been parsed. hp holds the
	 * phone number for the SMS notice, or "-1" when that option is off.
	 */
	private String swref, name, kdarea, nopel, blth, adm, 
			payamt, dt, st, amt, bs, hp;
	private TextView txtKet;
	/**
	 * Both task constructors assign this field, so it always refers to the progress dialog of the
	 * most recently constructed task.
	 */
	private Dialog customDialog;
	/**
	 * combo_select indexes this array. Indexes 0 and 1 take an area code plus a number of at most
	 * 9 characters, while 2 and 3 hide the area code and allow a customer number of up to 13.
	 */
	private String[] produk = {"Fix Line Telephone", "Flexi Postpaid", "Speedy", "Telkom Vision"};
	public int combo_select = 0;
	private EditText txtInputTokenNumber;
	private TextView txtInputTokenNumberText, txtInputTokenText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.pembayaran_jastel);
		
		txtKodeArea = (EditText)findViewById(R.id.txtKodeArea);
		txtNoTelp = (EditText)findViewById(R.id.txtNoTelp);
		txtNamaPelanggan = (TextView)findViewById(R.id.txtnamapelanggan);
		btnSMS = (Button)findViewById(R.id.btnSMS);
		txtKet = (TextView)findViewById(R.id.txtKet);
		lyContent = (LinearLayout)findViewById(R.id.lyContent);
		txtBiayaAdmin = (TextView)findViewById(R.id.txtbiayaadmin);
		txtTotalBayar = (TextView)findViewById(R.id.txttotalbayar);
		txtTotalTagihan = (TextView)findViewById(R.id.txtTotal);
		txtJumlahBulan = (TextView)findViewById(R.id.txtjumlahbulan);
		lyContentBerhasil = (LinearLayout)findViewById(R.id.lyContentBerhasil);
		txtTunggakan = (TextView)findViewById(R.id.txtTunggakan);
		txtBLTH = (TextView)findViewById(R.id.txtblth);
		txtEmail = (TextView)findViewById(R.id.txtEmail);
		txtEmail.setText(Account.email);
		txtHP = (TextView)findViewById(R.id.txtHP);
		txtInputTokenText = (TextView)findViewById(R.id.txtInputTokenText);
		txtHP.setText(Account.phone_number);
		txtCmb = (TextView)findViewById(R.id.txtCmb);
		txtKodeAreaNoTelp = (TextView)findViewById(R.id.txtKodeAreaNoTelp);
		txtIDPelangganBerhasil = (TextView)findViewById(R.id.txtIDPelangganBerhasil);
		txtJumlahBulanBerhasil = (TextView)findViewById(R.id.txtjumlahbulanBerhasil);
		txtTotalBayarBerhasil = (TextView)findViewById(R.id.txttotalbayarberhasil);
		
		txtTextIDPelangganBerhasil = (TextView)findViewById(R.id.txtTextIDPelangganBerhasil);
		
		txtInputTokenNumber = (EditText)findViewById(R.id.txtInputToken);
		txtInputTokenNumberText = (TextView)findViewById(R.id.txtInputTokenText);

		// hp starts at "-1", and onHP is then called twice. The first call switches the SMS option
		// on and the second switches it back off, so the screen opens with the option off and
		// txtHP empty.
		hp = "-1";
		txtKodeArea.setText("");
		txtNoTelp.setText("");
		lyContent.setVisibility(View.GONE);
		lyContentBerhasil.setVisibility(View.GONE);
		txtTunggakan.setVisibility(View.GONE);
		onHP(null);
		onHP(null);
		
		// The token input is hidden when Account.otp is "0" or empty. The single | evaluates all
		// three tests every time.
		if(Account.otp.equals("0")|Account.otp.equals("")|Account.otp.equals(null)){
			txtInputTokenNumber.setVisibility(View.GONE);
			txtInputTokenNumberText.setVisibility(View.GONE);	
		}else{
			txtInputTokenNumber.setEnabled(true);
			txtInputTokenNumber.setVisibility(View.VISIBLE);
			txtInputTokenNumberText.setVisibility(View.VISIBLE);
		}
		
		combo_select=0;
		txtCmb.setText(produk[combo_select]);
		txtKodeAreaNoTelp.setText(getResources().getString(R.string.kodeareanotelp));
		txtKodeArea.setVisibility(View.VISIBLE);
		
		// setMaxLength returns the edit text, which is stored back into the field. The same
		// pattern recurs wherever the product changes.
		txtNoTelp = OpenEditText.setMaxLength(txtNoTelp, 9);
		txtInputTokenNumber.setText("");
		
		// The "value" extra is comma separated with the product index first, in the same layout
		// onFavorite writes. For example, "0,021,1234567" selects index 0 with area "021" and
		// number "1234567", while "2,98765" has only two parts and gives an empty area and number
		// "98765".
		if(getIntent().getExtras().getString("value")!=null){
			String[] data=getIntent().getExtras().getString("value").split(",");
			System.out.println("telkom data: "+data);
			txtKodeArea.setText(data.length>2?data[1]:"");
			combo_select = Integer.parseInt(data[0]);
			txtCmb.setText(produk[combo_select]);
			
			if(combo_select<2) {
				txtKodeAreaNoTelp.setText(getResources().getString(R.string.kodeareanotelp));
				txtKodeArea.setVisibility(View.VISIBLE);
				txtNoTelp = OpenEditText.setMaxLength(txtNoTelp, 9);
			}
			else {
				txtKodeAreaNoTelp.setText(getResources().getString(R.string.nopelanggan));
				txtKodeArea.setVisibility(View.GONE);
				txtKodeArea.setText("");
				txtNoTelp = OpenEditText.setMaxLength(txtNoTelp, 13);
			}
			
			txtNoTelp.setText(data.length>2?data[2]:data[1]);
			// Prefilled input triggers the inquiry immediately, without the user pressing check.
			onCek(null);
		}
	}
	
	/**
	 * Shows the product list. Choosing an entry reconfigures the input fields exactly as onCreate
	 * does for the same index, but it leaves any bill already on screen as it is.
	 */
	public void showProduk(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.produk) + " :  ");
		builder.setItems(produk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				txtCmb.setText(produk[which]);
				combo_select = which;
				
				if(combo_select<2) {
					txtKodeAreaNoTelp.setText(getResources().getString(R.string.kodeareanotelp));
					txtKodeArea.setVisibility(View.VISIBLE);
					txtNoTelp = OpenEditText.setMaxLength(txtNoTelp, 9);
				}
				else {
					txtKodeAreaNoTelp.setText(getResources().getString(R.string.nopelanggan));
					txtKodeArea.setVisibility(View.GONE);
					txtKodeArea.setText("");
					txtNoTelp = OpenEditText.setMaxLength(txtNoTelp, 13);
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Toggles the SMS notice. The value shown in txtHP is sent as NADRSMS in the payment, and it
	 * is empty when the option is off.
	 */
	public void onHP(View v){
		if(hp.equals("-1")){
			hp = Account.phone_number;
			txtKet.setVisibility(View.VISIBLE);
			btnSMS.setBackgroundResource(R.drawable.btncheckboxselect);
			txtHP.setVisibility(View.VISIBLE);
		}else {
			hp = "-1";
			txtKet.setVisibility(View.GONE);
			btnSMS.setBackgroundResource(R.drawable.btncheckboxnonselect);
			txtHP.setVisibility(View.GONE);
		}
		
		txtHP.setText(hp);
		if(hp.equals("-1"))
			txtHP.setText("");
	}
	
	public void onBayar(View v){
		// getCurrentFocus can return null when no view has focus, so any failure while hiding the
		// keyboard is ignored.
		try{
			InputMethodManager inputManager = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){}
		
		
		// The summary is read from the text views that initDataJastel filled, not from the raw
		// fields, so it shows the formatted amounts and month lines.
		String data = getResources().getString(R.string.namapelanggan) + " : " + txtNamaPelanggan.getText().toString() + "\n" +
					getResources().getString(R.string.blth) + " : " + txtBLTH.getText().toString() + "\n" + 
					getResources().getString(R.string.jumlahbulan) + " : " + txtJumlahBulan.getText().toString() + "\n" + 
					getResources().getString(R.string.totalbayar) + " : " + txtTotalBayar.getText().toString();
		final BounceDialog bd = new BounceDialog(this);
		bd.setMessage(getResources().getString(R.string.apakahakanpembayaran) + "\n\n" + data);
		bd.setTitle(getResources().getString(R.string.konfirmasi));
		bd.setPositiveButton(getResources().getString(R.string.ya), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bd.dismiss();
				// Payment only starts from the positive button; the negative button just closes
				// the dialog.
				new BayarJastelTask().execute();
			}
		});
		bd.setNegativeButton(getResources().getString(R.string.tidak), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bd.dismiss();
			}
		});
		bd.show();
	}
    
    public void onCek(View v) {
    	// A blank or whitespace-only number sends no request. The request itself sends the
    	// untrimmed text.
    	if(!txtNoTelp.getText().toString().trim().equals("")) {
	    	// The success panel from an earlier payment is hidden before the new inquiry runs.
	    	lyContentBerhasil.setVisibility(View.GONE);
			try{
				InputMethodManager inputManager = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
			}catch(Exception e){}
			new GetJastelTask().execute();
    	}
    }
    
    /**
     * Parses the inquiry reply. A missing key or a non-JSON reply jumps to the catch block, and
     * fields read before the failing key keep their new values.
     */
    public void initDataJastel(String response){
		try{
			JSONObject json = new JSONObject(response);
			swref = json.getString("SWREF");
			name = json.getString("NAME");
			OpenString.insertBeforeCharacter(name);
			System.out.println("Nama : " + name);
			kdarea = json.getString("KDAREA");
			nopel = json.getString("NOPEL");
			bs = json.getString("BS");
			blth = json.getString("BLTH");
			amt = json.getString("AMT");
			payamt = json.getString("PAYAMT");
			adm = json.getString("ADM");
			// When Account.otp is "1", the token label is switched to the OTP prompt.
			if(Account.otp.equals("1"))
				txtInputTokenText.setText(getResources().getString(R.string.masukanotp));
			st = json.getString("ST");
			dt = json.getString("DT");
			System.out.println("Json ok");

			txtNamaPelanggan.setText(name);
			txtJumlahBulan.setText(bs);
			txtTotalTagihan.setText(OpenString.convertCurrency(amt, 3, '.'));
			txtBiayaAdmin.setText(OpenString.convertCurrency(adm, 3, '.'));
			txtTotalBayar.setText(OpenString.convertCurrency(payamt, 3, '.'));
			lyContentBerhasil.setVisibility(View.GONE);
			txtTunggakan.setVisibility(View.GONE);
			// BLTH is itself a JSON array encoded in a string. Each entry is converted by
			// OpenDateTime.getMonth and put on its own line, so two entries give two lines with no
			// trailing newline.
			JSONArray bulan = new JSONArray(blth);
			String temp = "";
			for(int i=0; i<bulan.length();i++){
				temp += OpenDateTime.getMonth(bulan.getString(i));
				if(i<bulan.length()-1)
					temp += "\n";
			}
			txtBLTH.setText(temp);
			// The bill panel becomes visible only after every key has been read and the views
			// filled.
			lyContent.setVisibility(View.VISIBLE);
			
		}
		catch(Exception e) {
			System.out.println(e.getMessage());
			e.getMessage();
			// The error text is taken from RCM when the reply is JSON carrying that key;
			// otherwise, including an empty reply, the connection-problem text is shown.
			String pesan;
			try{
				JSONObject a = new JSONObject(response);								
				pesan = a.getString("RCM");
			}catch(Exception err){
				pesan = getResources().getString(R.string.problemconnection);
			}		
			OpenDialog.showMessageOKDialog(Jastel.this, getResources().getString(R.string.warning),  pesan);
		}
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// unbindDrawables is applied from the layout's root view so the whole view tree is
		// detached.
		unbindDrawables(findViewById(R.id.pembayaranJastelRootView));
	    System.gc();
		Runtime.getRuntime().gc();
	}
	
	/**
	 * Walks the tree depth first, clearing each background's callback and emptying each group only
	 * after all its children have been processed.
	 */
	private void unbindDrawables(View view) {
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
	
	/**
	 * Offers the share text only to send targets whose package name or activity name, lowercased,
	 * contains an entry of Constant.app.
	 */
	public void onShare(View v) {
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		List<ResolveInfo> resInfo = this.getPackageManager()
				.queryIntentActivities(shareIntent, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				System.out.println("Package name : " + packageName);
				Boolean found = false;
				for (String data : Constant.app) {

					if (resolveInfo.activityInfo.packageName.toLowerCase()
							.contains(data)
							|| resolveInfo.activityInfo.name.toLowerCase()
									.contains(data)) {
						found = true;
						break;
					}
				}
				if (found) {

					Intent targetedShareIntent = new Intent(
							Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");
					targetedShareIntent
							.putExtra(
									Intent.EXTRA_TEXT,
									"Bayar-bayar mudah lewat ExamplePay, cek http://www.examplepay.example");
					targetedShareIntent.setPackage(packageName);
					targetedShareIntents.add(targetedShareIntent);
				}
			}

			// The first matching intent becomes the chooser's main target and the rest are passed
			// as extra initial intents. If nothing matches, no chooser opens.
			if (!targetedShareIntents.isEmpty()) {
				Intent chooserIntent = Intent.createChooser(
						targetedShareIntents.remove(0), "Select app to share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetedShareIntents.toArray(new Parcelable[] {}));
				startActivity(chooserIntent);
			}
		}
	}

	/**
	 * idinput uses the same layout the "value" extra parsing in onCreate expects. For example,
	 * index 0 with kdarea "021" and nopel "123" gives "0,021,123", and an empty kdarea gives
	 * "0,123".
	 */
	public void onFavorite(View v) {
		Intent i = new Intent(this, AddFavorite.class);
		i.putExtra("idinput", combo_select+","+(kdarea.equals("")?"":kdarea+",")
				+nopel);
		i.putExtra("idinputview", nopel);
		i.putExtra("module", getResources().getString(R.string.jastel));
		i.putExtra("pan", "89000");
		i.putExtra("ref", swref);
		startActivity(i);
	}

	/**
	 * Requests a receipt with MTI 2600 for the transaction identified by swref. A failing put is
	 * swallowed, so the request is sent with whatever keys were added before it.
	 */
	public void onCetak(View v) {
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "SIGNATURE_PLACEHOLDER");
			json.put("ST", OpenData.getST(Jastel.this, Jastel.this));
			json.put("UID", Account.getUsername(Jastel.this, Jastel.this));
			json.put("CC", "02");
			json.put("PAN", "89000");
			json.put("SWREF", swref);
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2600");
			json.put("SS", Account.getSession(Jastel.this, Jastel.this));
			json.put("PC", "BT");
		} catch (Exception e) {
		}
		params.put("v", json.toString());
		Print.cetakStruk(this, params);
	}
	
	/**
	 * Runs the bill inquiry off the UI thread. Cancelling the progress dialog calls cancel(true),
	 * and AsyncTask then runs onCancelled instead of onPostExecute, so no reply is parsed.
	 */
	private class GetJastelTask extends AsyncTask<Void, Void, Void>
	{
		private volatile boolean running = true;
		private String response = "";	
		
		public GetJastelTask()
		{
			customDialog = new Dialog(Jastel.this, R.style.DialogBounceAnim);
			customDialog.setContentView(R.layout.custom_progress_dialog);
			customDialog.setCanceledOnTouchOutside(true);
			customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					GetJastelTask.this.cancel(true);
				}
			});
		}
		@Override
		protected void onCancelled() {
			running = false;
			try {
				customDialog.dismiss();
			} catch (Exception e) {
			}			
		}
		
		@Override
		protected void onPreExecute (){
			customDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {			
			// running is set to false after the first request, so the loop body runs exactly once
			// per execution.
			while(running == true)
			{				
				Map<String, String> params = new HashMap<String, String>();
				JSONObject json = new JSONObject();
				try {
					json.put("SIGN", "SIGNATURE_PLACEHOLDER");
					json.put("ST", OpenData.getST(Jastel.this, Jastel.this));
					json.put("UID", Account.getUsername(Jastel.this, Jastel.this));
					json.put("CC", "02");
					json.put("DT", OpenDateTime.getNow());
					json.put("MTI", "2100");
					json.put("PAN", "89000");
					json.put("SS", Account.getSession(Jastel.this, Jastel.this));
					// The typed number and area code are read at send time, so they reflect the
					// inputs as they are when the background work starts.
					json.put("NOPEL", txtNoTelp.getText().toString());
					json.put("KDAREA", txtKodeArea.getText().toString());
					json.put("SVCTYPE", "001001");
				} catch (Exception e) {}
									
				params.put("v", json.toString());
					
				HttpRequest req = new HttpRequest(Constant.url, params, 2);						
				response = req.sendRequest();
				running = false;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// The reply is passed on even when empty; initDataJastel then shows the
			// connection-problem message.
			initDataJastel(response);
			try {
				customDialog.dismiss();
			} catch (Exception e) {}			
		}
	}
	
	/**
	 * Sends the payment with the fields stored from the inquiry. mti starts as 2200 and switches
	 * to 2220 for every resend.
	 */
	private class BayarJastelTask extends AsyncTask<Void, Void, Void>
	{
		private volatile boolean running = true;
		private String response = "", mti = "2200";	
		public BayarJastelTask()
		{
			customDialog = new Dialog(Jastel.this, R.style.DialogBounceAnim);
			customDialog.setContentView(R.layout.custom_progress_dialog);
			customDialog.setCanceledOnTouchOutside(true);
			customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					BayarJastelTask.this.cancel(true);
				}
			});
		}
		@Override
		protected void onCancelled() {
			running = false;
			try {
				customDialog.dismiss();
			} catch (Exception e) {
			}			
			// A reply that came before the cancel still shows its outcome.
			if (!response.isEmpty()) onPostExecute(null);
		}
		
		@Override
		protected void onPreExecute (){
			customDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {			
			// tryConnect counts the attempts. Failures at attempts 1 to 3 trigger a resend, and a
			// failure at attempt 4 stops the loop, so at most four requests are sent.
			int tryConnect = 1;
			// Checking isCancelled lets a cancelled dialog stop further resends once the request
			// already in progress returns.
			while(running == true && !isCancelled())
			{				
				Map<String, String> params = new HashMap<String, String>();
				JSONObject json = new JSONObject();
				try {
					json.put("SIGN", "SIGNATURE_PLACEHOLDER");
					json.put("ST", OpenData.getST(Jastel.this, Jastel.this));
					json.put("UID", Account.getUsername(Jastel.this, Jastel.this));
					json.put("CC", "02");
					// DT reuses the inquiry's timestamp rather than the current time, unlike the
					// inquiry and print requests.
					json.put("DT", dt);
					json.put("MTI", mti);
					json.put("PAN", "89000");
					json.put("SS", Account.getSession(Jastel.this, Jastel.this));
					json.put("SWREF", swref);
					json.put("KDAREA", kdarea);
					json.put("BS", bs);
					json.put("NAME", name);
					json.put("NOPEL", nopel);
					json.put("BLTH", blth);
					json.put("ADM", adm);
					json.put("NADREMAIL", txtEmail.getText().toString());
					// NADRSMS is empty when the SMS option is off, because onHP clears txtHP in
					// that state.
					json.put("NADRSMS", txtHP.getText().toString());
					json.put("PAYAMT", payamt);
					json.put("AMT", amt);
					json.put("SVCTYPE", "001001");
					json.put("OTP", txtInputTokenNumber.getText().toString());
				} catch (Exception e) {}
									
				params.put("v", json.toString());
					
				HttpRequest req = new HttpRequest(Constant.url, params, 2);						
				response = req.sendRequest();
				System.out.println("Response Bayar Jastel : " + response);
				try{
					JSONObject a = new JSONObject(response);								
					String rc = a.getString("RC");
					// These three codes are treated like an unreadable reply and go to the resend
					// branch. Any other readable RC ends the loop, whether it signals success or
					// failure.
					if(rc.equals("0068")|rc.equals("0063")|rc.equals("0005"))
						throw new Exception();
					running = false;
				}catch(Exception o){
					// on these codes or an unreadable response, resend up to three times with MTI 2220
					if(tryConnect<4){
						mti = "2220";
						tryConnect++;
					}else {
						// After the fourth failed attempt the loop ends with the last response
						// kept, and initBalik then reports it.
						running = false;
						try {
							customDialog.dismiss();
						} catch (Exception e) {}
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// initBalik decides between the success panel and an error dialog based on the final
			// response.
			initBalik(response);
			try {
				customDialog.dismiss();
			} catch (Exception e) {}			
		}
		
		/**
		 * With RC "0000", the bill panel is swapped for the success panel and the inputs are
		 * cleared afterwards, so the next check starts blank. Any other outcome goes to the catch
		 * block and shows a dialog.
		 */
		public void initBalik(String response) {
			String pesan = "", judul = "";
			JSONObject json;
			try {
				json = new JSONObject(response);
				if (json.getString("RC").equals("0000"))
				{
					txtTunggakan.setVisibility(View.GONE);
					
					lyContent.setVisibility(View.GONE);
					lyContentBerhasil.setVisibility(View.VISIBLE);
					// With an area code, the ID is shown as area and number joined by a hyphen,
					// for example "021-1234567". A blank area code switches the label to the
					// customer-number text and shows the number alone.
					txtIDPelangganBerhasil.setText(txtKodeArea.getText().toString() + "-" + txtNoTelp.getText().toString());
					txtTextIDPelangganBerhasil.setText(getResources().getString(R.string.notelp));
					if(txtKodeArea.getText().toString().trim().equals("")) {
						txtTextIDPelangganBerhasil.setText(getResources().getString(R.string.nopelanggan));
						txtIDPelangganBerhasil.setText(txtNoTelp.getText().toString());
					}
					txtJumlahBulanBerhasil.setText(OpenString.convertCurrency(json.getString("BS"), 3, '.'));
					txtTotalBayarBerhasil.setText(OpenString.convertCurrency(json.getString("PAYAMT"), 3, '.'));
					
					txtNoTelp.setText("");
					txtKodeArea.setText("");
				}else
					throw new Exception();
			}
			catch(Exception e) {
				try {
					json = new JSONObject(response);
					String rc = json.getString("RC");
					// These three codes, like an unreadable reply, produce the generic
					// transaction-failed text. Any other code except "0000" shows the server's RCM
					// under a warning title.
					if(rc.equals("0068")|rc.equals("0063")|rc.equals("0005")) {
						judul = getResources().getString(R.string.error);
						pesan = getResources().getString(R.string.transaksigagal);
					}
					else if(!rc.equals("0000")) {
						judul = "Warning!";
						pesan = json.getString("RCM");	
					}
				}catch (Exception o) {
					judul = getResources().getString(R.string.error);
					pesan = getResources().getString(R.string.transaksigagal);
				}
				OpenDialog.showMessageOKDialog(Jastel.this, judul, pesan);
			}
		}
	}
}
