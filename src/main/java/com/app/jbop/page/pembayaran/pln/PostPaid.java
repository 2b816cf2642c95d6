/*
 * Handles the PLN postpaid bill: onCek sends an inquiry with MTI 2100 for the entered customer ID
 * through ApiGetTask, and initData stores the reply's SWREF, NAME, BS, TBS, BLTH, AMT, PAYAMT,
 * ADM, ST and DT in inherited fields and shows the bill. onBayar asks for confirmation and then
 * starts BayarPostPaidTask, which sends those stored values back with MTI 2200, retries with MTI
 * 2220, and passes the final reply to initBalik. initBalik shows the paid view, a dialog that
 * forces a new login, or an error. A payment must therefore follow a successful inquiry, and
 * onCetak and onFavorite also reuse the stored swref.
 */
package com.app.jbop.page.pembayaran.pln;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.jbop.ContentPLN;
import com.app.jbop.Login;
import com.app.jbop.Print;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.page.favorite.AddFavorite;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;
import com.app.jbop.widget.BounceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostPaid extends ContentPLN {
	
	/**
	 * Label above the OTP field. initData replaces its text when Account.otp is "1".
	 */
	private TextView txtInputTokenText;
	/**
	 * Customer ID as typed at the last onCek with non-blank input. onFavorite sends it, so it
	 * stays empty until a lookup has been started.
	 */
	private String no_pelanggan = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.pembayaran_postpaid);
	
		txtIDPelanggan = (EditText) findViewById(R.id.txtIDPelanggan);
		txtNamaPelanggan = (TextView) findViewById(R.id.txtnamapelanggan);
		btnSMS = (Button) findViewById(R.id.btnSMS);
		
		txtKet = (TextView) findViewById(R.id.txtKet);
		lyContent = (LinearLayout) findViewById(R.id.lyContent);
		txtBiayaAdmin = (TextView) findViewById(R.id.txtbiayaadmin);
		txtTotalBayar = (TextView) findViewById(R.id.txttotalbayar);
		txtTotalTagihan = (TextView) findViewById(R.id.txtTotal);
		txtJumlahBulan = (TextView) findViewById(R.id.txtjumlahbulan);
		lyContentBerhasil = (LinearLayout) findViewById(R.id.lyContentBerhasil);
		txtTunggakan = (TextView) findViewById(R.id.txtTunggakan);
		txtInputTokenText = (TextView) findViewById(R.id.txtInputTokenText);
		
		txtBLTH = (TextView) findViewById(R.id.txtblth);
		txtEmail = (TextView) findViewById(R.id.txtEmail);
		// The email and phone fields start with the account's values, and the payment request
		// sends whatever they hold as NADREMAIL and NADRSMS.
		txtEmail.setText(Account.email);
		txtHP = (TextView)findViewById(R.id.txtHP);
		
		txtIDPel = (TextView) findViewById(R.id.txtIDPel);
		txtIDPelangganBerhasil = (TextView) findViewById(R.id.txtIDPelangganBerhasil);
		txtJumlahBulanBerhasil = (TextView) findViewById(R.id.txtjumlahbulanBerhasil);
		txtTotalBayarBerhasil = (TextView) findViewById(R.id.txttotalbayarberhasil);
		
		txtHP.setText(Account.phone_number);
		txtInputTokenNumber = (EditText) findViewById(R.id.txtInputToken);
		
		hp = "-1";
		
		lyContent.setVisibility(View.VISIBLE);
		lyContentBerhasil.setVisibility(View.GONE);
		txtTunggakan.setVisibility(View.GONE);
		
		onHP(null); onHP(null); 
		// The OTP field and its label are hidden when Account.otp is "0" or empty, and shown and
		// enabled otherwise.
		if (Account.otp.equals("0") | Account.otp.equals("") | Account.otp.equals(null)) {
			txtInputTokenNumber.setVisibility(View.GONE);
			((TextView)findViewById(R.id.txtInputTokenText)).setVisibility(View.GONE);
		} else {
			txtInputTokenNumber.setEnabled(true);
			txtInputTokenNumber.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txtInputTokenText)).setVisibility(View.VISIBLE);
		}
		
		// A "value" extra is put into the ID field and looked up straight away. The screen must be
		// started with an extras bundle, as PembayaranPLN does with its "id" extra, because
		// getExtras() is dereferenced here.
		if(getIntent().getExtras().getString("value")!=null){
			txtIDPelanggan.setText(getIntent().getExtras().getString("value"));
			onCek(null);
		}
		
		lyContent.setVisibility(View.GONE);
		mti = "2200";
		
		// Whether or not a lookup was started above, onCreate ends with both result panels and the
		// arrears line hidden and the OTP field empty.
		lyContent.setVisibility(View.GONE);
		lyContentBerhasil.setVisibility(View.GONE);
		txtTunggakan.setVisibility(View.GONE);
		txtInputTokenNumber.setText("");
	}

	@Override
	protected void onResume() {
		// This resets the inherited mti on every return to the screen. The payment task declares
		// its own mti, so this value is not the one doInBackground sends.
		mti = "2200";
		super.onResume();
	}
	
	public void onCek(View v){		
		// Blank or whitespace-only input shows a warning and sends nothing. The stored ID and
		// SUBID keep the untrimmed text.
		if(!txtIDPelanggan.getText().toString().trim().equals("")){
			lyContentBerhasil.setVisibility(View.GONE);
			
    		no_pelanggan = txtIDPelanggan.getText().toString();
			
			// Hiding the keyboard is best effort: getCurrentFocus may return null when no view has
			// focus, and the exception is swallowed.
			try{
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		    	inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}catch(Exception e){}
    		 
			// The whole request is one JSON object sent under the single form key "v". An
			// exception while filling it is ignored, and the partly filled object is still sent.
			Map<String,String> params = new HashMap<String,String>();
			JSONObject json = new JSONObject();
   	    	try {
				json.put("SIGN", "YOUR_SIGNATURE");
   	    		json.put("ST", OpenData.getST(this,this));
   	    		json.put("UID", Account.getUsername(this, this));
   	    		json.put("CC", "02");			
   	    		json.put("PAN", "99501");
   	    		json.put("DT", OpenDateTime.getNow());        
   	    		json.put("MTI", "2100");
   	    		json.put("SS", Account.getSession(this,this));
   	    		json.put("SUBID", txtIDPelanggan.getText().toString());
   	    	}catch(Exception e){}		
		
			params.put("v", json.toString());
    	    // The reply arrives in this ApiGetTask subclass's onProgressUpdate, which passes it
    	    // straight to initData.
    	    new ApiGetTask(PostPaid.this, getResources().getString(R.string.pleasewait), params,true){
    	    	@Override
    	    	protected void onProgressUpdate(String response) throws Exception {
    	    		initData(response);
    	    	}
    	    }.execute();			
		} 
		else {
			OpenDialog.showMessageOKDialog(PostPaid.this,getResources().getString(R.string.warning),getResources().getString(R.string.datatidakbolehkosong));
		}
	}
	
	public void onBayar(View v){ 
		try{
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
	    	inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){}
    	
		// The confirmation lists the ID, name and total as they are currently displayed, so it
		// reflects the last successful inquiry.
		String data = getResources().getString(R.string.idpel) + " : " + txtIDPelanggan.getText().toString() + "\n" +
    				  getResources().getString(R.string.nama) + " : " + txtNamaPelanggan.getText().toString() + "\n" +					  
    				  getResources().getString(R.string.totalbayar) + " : " + txtTotalBayar.getText().toString();
		
		final BounceDialog bd = new BounceDialog(PostPaid.this);			        
        bd.setMessage(getResources().getString(R.string.apakahakanpembayaran)+"\n\n"+data);
        bd.setTitle(getResources().getString(R.string.konfirmasi));		        
        bd.setPositiveButton(getResources().getString(R.string.ya), new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
		    	bd.dismiss();
		    	
		    	// Only the positive button starts the payment; the negative one just closes the
		    	// dialog.
		    	new BayarPostPaidTask().execute();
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
	
	public void initData(String response){
		try{
			JSONObject json = new JSONObject(response);
			// A missing key throws and jumps to the catch, which shows an error dialog. Fields
			// read before the failure keep their new values, and lyContent is not made visible.
			swref = json.getString("SWREF");
			System.out.println("SWERF : "+swref);
			name = json.getString("NAME");
			OpenString.insertBeforeCharacter(name);
			System.out.println("Nama : "+name);
			subid = json.getString("SUBID");
			bs = json.getString("BS");
			tbs = json.getString("TBS");
			blth = json.getString("BLTH");
			amt = json.getString("AMT");
			payamt = json.getString("PAYAMT");
			adm = json.getString("ADM");
			if(Account.otp.equals("1")){
				txtInputTokenText.setText(getResources().getString(R.string.masukanotp));
			}
			//buat transaksi
			st = json.getString("ST");
			dt = json.getString("DT");
			
			System.out.println("Json ok");
			
			txtNamaPelanggan.setText(name);
			// When more than four months are billed in total, the label reads "BS dari TBS"; for
			// example, BS 4 and TBS 6 show "4 dari 6". Otherwise only BS is shown.
			if(Integer.parseInt(tbs) > 4) {
				txtJumlahBulan.setText(bs + " dari " + Integer.parseInt(tbs));
			} else {
				txtJumlahBulan.setText(bs);
			}
			txtIDPel.setText(txtIDPelanggan.getText().toString());
			txtTotalTagihan.setText(OpenString.convertCurrency(amt,3,'.'));
			txtBiayaAdmin.setText(OpenString.convertCurrency(adm,3,'.'));
			txtTotalBayar.setText(OpenString.convertCurrency(payamt,3,'.'));
			
			// BLTH is itself JSON array text. Each entry goes through OpenDateTime.getMonth, and
			// entries are joined by newlines with no trailing one, so two entries give exactly two
			// lines.
			JSONArray bulan = new JSONArray(blth);
			System.out.println("Lewat");
			String temp = "";
			for(int i=0;i<bulan.length();i++){
				temp += OpenDateTime.getMonth(bulan.getString(i));
				if(i<bulan.length()-1)
				temp += "\n";
			}
			txtBLTH.setText(temp);
			txtInputTokenNumber.setText("");
			// The bill panel appears only after every earlier step has succeeded, so a partial or
			// failed reply never shows it.
			lyContent.setVisibility(View.VISIBLE);
			System.out.println("Lewat");
		}catch(Exception e){	
			String pesan;
			// The reply is parsed a second time to read RCM. Text that is not JSON, or that has no
			// RCM, falls back to the problemconnection string.
			try {
				JSONObject json = new JSONObject(response);
				pesan = json.getString("RCM");
			} catch (Exception e2) {
				pesan = getResources().getString(R.string.problemconnection);
			}
			
			OpenDialog.showMessageOKDialog(PostPaid.this,getResources().getString(R.string.warning),pesan);
		}
	}
	
	public void onShare(View v) {
		// Builds one targeted ACTION_SEND intent with the fixed promo text for each installed
		// text/plain activity that matches Constant.app. The first of these becomes the chooser's
		// main intent, and the rest are passed as EXTRA_INITIAL_INTENTS.
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
		// When no activity accepts text/plain at all, the method ends without showing anything.
		if (!resInfo.isEmpty()) {
		    for (ResolveInfo resolveInfo : resInfo) {
		        String packageName = resolveInfo.activityInfo.packageName;
		        System.out.println("Package name : "+packageName);
		        boolean found = false;
		        
		        for (String data : Constant.app) {
					// Matching uses lowercased package and class names, so a Constant.app entry
					// that contains uppercase letters can never match.
					if ((resolveInfo.activityInfo.packageName.toLowerCase().contains(data)) || (resolveInfo.activityInfo.name.toLowerCase().contains(data))) {
		                found = true;
		                break;
		            }
				}
		        
				if (found) {
		        	Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
		            targetedShareIntent.setType("text/plain");           
		            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, "Bayar-bayar mudah lewat BayarApp, cek http://www.bayarapp.example");
		            targetedShareIntent.setPackage(packageName);
		            targetedShareIntents.add(targetedShareIntent);
		        }
		    }
		    // no installed app matched the share list
		    if (targetedShareIntents.isEmpty()) {
		    	return;
		    }
		    // remove(0) takes the first match out of the list so the chooser does not offer it
		    // twice.
		    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
		    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		    startActivity(chooserIntent);
		}
	}
	
	public void onFavorite(View v) {
   		// The ID from the last onCek and the swref from the last inquiry reply are passed as they
   		// stand, even if no inquiry has succeeded.
   		Intent i = new Intent(this, AddFavorite.class);
   		i.putExtra("idinput", no_pelanggan);
   		i.putExtra("idinputview", no_pelanggan);
   		i.putExtra("module", getResources().getString(R.string.plnpostpaid));
   		i.putExtra("pan", "99501");
   		i.putExtra("ref", swref);
   		
        startActivity(i);
   	}
	
	public void onCetak(View v){
		// The print request carries MTI 2600, PC "BT" and the stored swref, and is handed to
		// Print.cetakStruk as the same single "v" entry.
		Map<String,String> params = new HashMap<String,String>();
		JSONObject json = new JSONObject();
   		try {
   			json.put("SIGN", "YOUR_SIGNATURE");    		
   			json.put("ST", OpenData.getST(this,this));
   			json.put("UID", Account.getUsername(this, this));
   			json.put("CC", "02");			
   			json.put("PAN", "99501");
   			json.put("SWREF", swref);
   			json.put("DT", OpenDateTime.getNow());        
   			json.put("MTI", "2600");
   			json.put("SS", Account.getSession(this,this));
   			json.put("PC", "BT");
   		}catch(Exception e){} 
   		params.put("v", json.toString()); 
   		Print.cetakStruk(this, params);
	}
	
	/**
	 * Sends the payment off the UI thread, making at most four attempts, and reports the last
	 * reply through initBalik. The constructor builds the inherited customDialog and onPreExecute
	 * shows it; cancelling the dialog cancels the task.
	 */
	private class BayarPostPaidTask extends AsyncTask<Void, Void, Void> {	
		/**
		 * Loop flag, cleared on success, after the last failed attempt, or in onCancelled. It is
		 * volatile because onCancelled writes it on the main thread while doInBackground reads it.
		 */
		private volatile boolean running = true;
		/**
		 * Holds the latest raw reply and this task's own mti, which shadows the activity's field.
		 * response starts empty, so onCancelled can tell whether any reply has arrived.
		 */
		private String response = "", mti;
		
		public BayarPostPaidTask(){
			customDialog = new Dialog(PostPaid.this, R.style.DialogBounceAnim);
			customDialog.setContentView(R.layout.custom_progress_dialog);
			// A touch outside the dialog cancels it, and the listener then calls cancel(true) on
			// the task.
			customDialog.setCanceledOnTouchOutside(true);
			
			customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	/*When user cancel out of the dialog*/
	            	cancel(true);
	            }
	        });
		}
		
		@Override
		protected void onCancelled() {
			running = false;
			try{customDialog.dismiss();}catch(Exception e){};
			// A reply that came before the cancel still shows its outcome.
			if (!response.isEmpty()) onPostExecute(null);
		}
		
		@Override
    	protected void onPreExecute() {			
    		customDialog.show();
    	}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			int tryConnect = 1;
			mti = "2200";
			
			while(running && !isCancelled()){
				Map<String,String> params = new HashMap<String,String>();
				JSONObject json = new JSONObject();
		   		try {
		   			json.put("SIGN", "YOUR_SIGNATURE");    		
		   			// ST and DT are the values from the inquiry reply, not fresh ones, and every
		   			// attempt sends the same SWREF and amounts.
		   			json.put("ST", st);
		   			json.put("UID", Account.getUsername(PostPaid.this, PostPaid.this));
		   			json.put("CC", "02");
		   			json.put("DT", dt);        
			   		json.put("MTI", mti);
		   			json.put("PAN", "99501");
		   			json.put("SS", Account.getSession(PostPaid.this,PostPaid.this));
		   			json.put("SUBID", txtIDPelanggan.getText().toString());
					json.put("SWREF", swref);
					json.put("BS", bs);
					json.put("NAME", name);
					json.put("TBS",tbs);
					json.put("BLTH",blth);
					json.put("ADM",adm);
					json.put("NADREMAIL", txtEmail.getText().toString());
					json.put("NADRSMS", txtHP.getText().toString());
					json.put("PAYAMT", payamt);
					json.put("AMT", amt);
		   			json.put("OTP", txtInputTokenNumber.getText().toString());
		   		}catch(Exception e){}
				
				params.put("v", json.toString());
				
				HttpRequest req = new HttpRequest(Constant.url,params,2);
				response = req.sendRequest();
				try {
					JSONObject jo = new JSONObject(response);
					String rc = jo.getString("RC");
					
					System.out.println("RC : "+rc);
					// RC 0068, 0063 or 0005, a reply that is not JSON, or one without RC all count
					// as failed attempts. Any other RC, including an error code, ends the loop and
					// is shown by initBalik.
					if(rc.equals("0068") | rc.equals("0063") | rc.equals("0005")){
						throw new Exception();
					}
					
					running = false;
				} catch (Exception e) {
					 // After the first failure the request switches to MTI 2220. For example,
					 // three failures followed by a 0000 reply means four requests, sent with
					 // 2200, 2220, 2220 and 2220.
					 if(tryConnect<4){
						 mti = "2220";
						 tryConnect += 1;
		            }
		            else{
		            	running = false;
		            	try{customDialog.dismiss();}catch(Exception e2){}
		            }
				}
			}
			
			return null;
		}
		
		@Override
    	protected void onPostExecute(Void result) {
    		initBalik(response);			
    		try{customDialog.dismiss();}catch(Exception e2){}
    	}
		
		public void initBalik(String response){
	    	String judul="";
	    	String pesan="";
	    	try {   
	    		JSONObject json = new JSONObject(response);				
	    		
	    		// Only RC 0000 fills the success view, and 0011 or 0014 lead to the logout dialog.
	    		// Every other code throws into the catch below.
	    		if(json.getString("RC").equals("0000")){
	    			int jumlahBulan = Integer.parseInt(json.getString("BS"));
	    			int totalBulan = Integer.parseInt(json.getString("TBS"));
	    			
	    			txtTunggakan.setVisibility(View.GONE);
	    			
	    			// Remaining arrears are TBS minus BS. For example, TBS 5 and BS 3 show the
	    			// tunggakananda text, then 2, then the bulanlagi text.
	    			if((totalBulan-jumlahBulan)!=0){
		    			txtTunggakan.setVisibility(View.VISIBLE);
		    			txtTunggakan.setText(getResources().getString(R.string.tunggakananda) + " " + (totalBulan-jumlahBulan) + " " + getResources().getString(R.string.bulanlagi));
		    		}
		    		
		    		lyContent.setVisibility(View.GONE);
		    		lyContentBerhasil.setVisibility(View.VISIBLE);
		    		
		    		txtIDPelangganBerhasil.setText(txtIDPelanggan.getText().toString());
		    		txtJumlahBulanBerhasil.setText(OpenString.convertCurrency(jumlahBulan+"",3,'.'));
		    		txtTotalBayarBerhasil.setText(OpenString.convertCurrency(json.getString("PAYAMT"),3,'.'));
		    		
		    		// Clearing the ID field readies the form for a new inquiry while the success
		    		// panel still shows the paid ID.
		    		txtIDPelanggan.setText("");
	    		}
	    		else if(json.getString("RC").equals("0011") | json.getString("RC").equals("0014")) {
	    			try {
						final BounceDialog bd = new BounceDialog(PostPaid.this);			        
				        bd.setMessage(json.getString("RCM"));
				        bd.setTitle(getResources().getString(R.string.warning));
				        // The dialog can only be closed with OK, which clears the stored auth and
				        // session, opens Login and finishes this screen.
				        bd.setCancelable(false);
				        bd.setPositiveButton("OK", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
				    		bd.dismiss();
				    		OpenData.clearUserAuth(PostPaid.this);
				    		Account.setSession("");
				    		Intent i = new Intent(PostPaid.this, Login.class);
				    		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);		    				
							startActivity(i);
							finish();
							bd.dismiss();
				    	}});         
				        bd.show();
					} catch (Exception e2) {}
					
				}else{
	    			throw new Exception();
	    		}
			} catch (Exception e) {
				try {
					JSONObject json = new JSONObject(response);
					String rc = json.getString("RC");
					// RC 0068, 0063 or 0005 show the generic transaksigagal text, other codes show
					// the reply's RCM, and a reply that cannot be parsed also falls back to
					// transaksigagal.
					if(rc.equals("0068") | rc.equals("0063") | rc.equals("0005")){
						judul=getResources().getString(R.string.error);
						pesan=getResources().getString(R.string.transaksigagal);
					}else if(!rc.equals("0000")){
						judul=getResources().getString(R.string.warning);
						pesan=json.getString("RCM");
					}
				} catch (Exception e2) {
					judul=getResources().getString(R.string.error);
					pesan=getResources().getString(R.string.transaksigagal);
				}
				
				OpenDialog.showMessageOKDialog(PostPaid.this, judul, pesan);
			}
		}
	}
}
