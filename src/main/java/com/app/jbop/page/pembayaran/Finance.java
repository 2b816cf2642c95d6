/*
 * Runs a financing-instalment payment screen. On start it loads the biller list from the server.
 * If the launch extra "value" holds biller code, registration number and months, separated by
 * commas in the same order onFavorite writes them, and that code is in the list, the biller is
 * selected and the inquiry runs at once. The inquiry in onCek fills the detail form and keeps the
 * server's reference, timestamps, PAN and bill fields in activity fields. BayarFinanceTask later
 * sends these back with the current text of the form, and its final reply shows either the success
 * panel or a message dialog. From there the user can share, save a favourite or request a receipt.
 */
package com.app.jbop.page.pembayaran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.jbop.Content;
import com.app.jbop.Print;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Badan;
import com.app.jbop.model.Constant;
import com.app.jbop.page.favorite.AddFavorite;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;
import com.app.jbop.widget.BounceDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Finance extends Content{

	private EditText txtHP;
	private EditText txtEmail;
	private EditText txtNoRegistrasi;
	private EditText txtJumlahBulan;
	private EditText txtBayar;
	/**
	 * Created by each BayarFinanceTask; its callbacks dismiss it inside try blocks, so a second
	 * dismiss does no harm.
	 */
	private Dialog customDialog;
	private Button btnSMS;
	private TextView txtNama;
	private TextView txtNoPolisi;
	private TextView txtKendaraan;
	private TextView txtTotalAngsur;
	private TextView txtSisaAngsuran;
	private TextView txtJatuhTempo;
	private TextView txtMin;
	private TextView txtMax;
	private TextView txtSisaPeriod;
	private TextView txtNoRegistrasiBerhasil;
	private TextView txtBillerBerhasil;
	private TextView txtBayarBerhasil;
	private TextView txtNamaBerhasil;
	private TextView txtCmbBiller;
	private TextView txtKet;
	private TextView txtInputTokenText;
	private TextView txtInputTokenNumberText;
	private String pan;
	private String swref;
	/**
	 * Both come from the inquiry reply and are echoed in every payment request instead of fresh
	 * values.
	 */
	private String st,dt;
	/**
	 * "-1" marks the SMS option as off; when it is on, this holds Account.phone_number.
	 */
	private String hp = "";
	/**
	 * Parallel to biller by index and used as the items of the biller picker.
	 */
	private String[] biller_name;
	/**
	 * Filled from the inquiry reply and reused by the payment, the favourite and the receipt; null
	 * until an inquiry reply is parsed.
	 */
	private String subid,duedate,adm,billqnt;
	/**
	 * Index into both biller and biller_name; it changes only on a code match in the biller list
	 * or a pick in the dialog.
	 */
	private int biller_select = 0;
	private Vector<Badan> biller;
	private LinearLayout lyContentBerhasil;
	private LinearLayout lyContent;
	private EditText txtInputTokenNumber;
	/**
	 * Message type of the next payment request; it is left at "2220" after a resend until the next
	 * payment resets it.
	 */
	private String mti = "2200";
	/**
	 * Biller code to preselect from the launch extra; a successful inquiry replaces it with the
	 * chosen biller's code.
	 */
	private String dataBillcode = "";
	private String billerBerhasil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pembayaran_finance);
		
		btnSMS = (Button) findViewById(R.id.btnSMS);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtHP = (EditText) findViewById(R.id.txtHP);
		txtKet = (TextView) findViewById(R.id.txtKet);
		txtNoRegistrasi = (EditText) findViewById(R.id.txtNoRegristrasi);
		txtJumlahBulan = (EditText) findViewById(R.id.txtJumlahBulan);
		txtCmbBiller = (TextView) findViewById(R.id.txtCmbBiller);
		lyContent = (LinearLayout) findViewById(R.id.lyContent);
		txtNama = (TextView) findViewById(R.id.txtNama);
		txtKendaraan = (TextView) findViewById(R.id.txtkendaraan);
		txtNoPolisi = (TextView) findViewById(R.id.txtnopolisi);
		txtTotalAngsur = (TextView) findViewById(R.id.txttotalangsur);
		txtSisaPeriod = (TextView) findViewById(R.id.txtsisaperios);
		txtJatuhTempo = (TextView) findViewById(R.id.txtjatuhtempo);
		txtSisaAngsuran = (TextView) findViewById(R.id.txtsisaangsuran);
		txtBayar = (EditText) findViewById(R.id.txtBayar);
		txtInputTokenText = (TextView) findViewById(R.id.txtInputTokenText);
		txtMax = (TextView) findViewById(R.id.txtmaxbayar);
		txtMin = (TextView) findViewById(R.id.txtminbayar);
		lyContentBerhasil = (LinearLayout) findViewById(R.id.lyContentBerhasil);
		txtNoRegistrasiBerhasil = (TextView) findViewById(R.id.txtnoregristrasi);
		txtBayarBerhasil = (TextView) findViewById(R.id.txtBayarBerhasil);
		txtNamaBerhasil = (TextView) findViewById(R.id.txtnamaberhasil);
		txtBillerBerhasil = (TextView) findViewById(R.id.txtBiller);
		txtInputTokenNumber = (EditText)findViewById(R.id.txtInputToken);
		txtInputTokenNumberText = (TextView) findViewById(R.id.txtInputTokenText);
		
		hp = "-1";
		lyContent.setVisibility(View.GONE);
		txtHP.setText(Account.phone_number);
		
		// hp is "-1" here, so the first call turns SMS on and the second turns it off again,
		// hiding txtHP and clearing its text; the screen opens with SMS unselected.
		onHP(null);
		onHP(null);
		
		lyContentBerhasil.setVisibility(View.GONE);
		
		// The month count defaults to 1; the focus listener restores 1 when the field is left
		// empty, and onCek does the same.
		txtJumlahBulan.setText("1");
		
		txtJumlahBulan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					if(txtJumlahBulan.getText().toString().trim().equals(""))
						txtJumlahBulan.setText("1");
				}
			}
		});
		
		// the OTP input is only shown when OTP is enabled for the account
		if(!(Account.otp.equals("0") | Account.otp.equals("") | Account.otp.equals(null)))
		{
			txtInputTokenNumber.setEnabled(true);
			txtInputTokenNumber.setVisibility(View.VISIBLE);
			txtInputTokenNumberText.setVisibility(View.VISIBLE);
		}else
		{
			txtInputTokenNumber.setVisibility(View.GONE);
			txtInputTokenNumberText.setVisibility(View.GONE);
		}
		
		// Example "B01,7788,2" sets registration 7788, biller code B01 and 2 months; "B01,7788"
		// sets the first two, then throws on index 2 and keeps the default of 1 month.
		if(getIntent().getExtras().getString("value") != null) {
			try {
				String[] data = getIntent().getExtras().getString("value").split(",");
				txtNoRegistrasi.setText(data[1]);
				dataBillcode = data[0];
				txtJumlahBulan.setText(data[2]);
			} catch (Exception e) {
				
			}
		}
		
		lyContentBerhasil.setVisibility(View.GONE);
		txtInputTokenNumber.setText("");
		// Loaded last because its reply may call onCek, which reads the fields prepared above.
		onLoadBillerCode();
	}
	
	/**
	 * Requests the biller list with MTI 2600 and PC "000001", then rebuilds biller and biller_name
	 * from the reply's DETAIL array on each call.
	 */
	public void onLoadBillerCode() {
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "SIGNATURE_PLACEHOLDER");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("PAN", "01000");
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2600");
			json.put("PC", "000001");
			json.put("BILLID", "86");
		}catch(Exception e) {}
		params.put("v", json.toString());
		new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true){
			@Override
			protected void onProgressUpdate(String response) throws Exception {
				// next becomes true only when a code equals dataBillcode; if several match, the
				// last index wins.
				boolean next = false;
				biller = new Vector<Badan>();
				JSONObject json = new JSONObject(response);
				JSONArray jArray = new JSONArray(json.getString("DETAIL")); 
				biller_name = new String[jArray.length()];
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jo = jArray.getJSONObject(i);
					Badan b = new Badan();
					b.name = jo.getString("NAME");
					biller_name[i] = jo.getString("NAME");
					b.code = jo.getString("CODE");
					biller.add(b);
					if(b.code.equals(dataBillcode)) {
						next = true;
						biller_select = i;
					}
				}
				// Without a match biller_select keeps its previous value, which is 0 on the first
				// load.
				txtCmbBiller.setText(biller.get(biller_select).name);
				if(next) onCek(null);
			}
		}.execute();
		// The next payment starts from "2200" again.
		mti = "2200";
	}
	
	/**
	 * Sends the inquiry for the selected biller and registration number, and on a usable reply
	 * fills the detail form and stores the values the payment needs.
	 */
	public void onCek(View v){
		lyContentBerhasil.setVisibility(View.GONE);
		if(txtJumlahBulan.getText().toString().trim().equals(""))
			txtJumlahBulan.setText("1");
		// Needs a non-empty registration number and a loaded biller list; otherwise only the
		// warning dialog appears.
		if(!txtNoRegistrasi.getText().toString().trim().equals("") && biller != null && biller.size() > 0) {
			try 
			{ 
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {}
			pan = biller.get(biller_select).code;
			// Keeps the last five characters of the biller code as PAN; code "XY00123" gives
			// "00123".
			pan = pan.substring(pan.length()-5, pan.length());
			
			Map<String, String> params = new HashMap<String, String>();
			JSONObject json = new JSONObject();
			try {
				json.put("SIGN", "SIGNATURE_PLACEHOLDER");
				json.put("ST", OpenData.getST(this, this));
				json.put("UID", Account.getUsername(this, this));
				json.put("CC", "02");
				json.put("DT", OpenDateTime.getNow());
				json.put("MTI", "2100");
				json.put("PAN", pan);
				json.put("SS", Account.getSession(this, this));
				json.put("SUBID", txtNoRegistrasi.getText().toString());
				json.put("BILLQNT", txtJumlahBulan.getText().toString());
			}catch(Exception e) {}
			params.put("v", json.toString());
			
			new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true){
				@Override
				protected void onProgressUpdate(String response) throws Exception {
					JSONObject json = new JSONObject(response);
					String rc = json.getString("RC");
					String rcm = json.getString("RCM"); 

					// Only RC 0014 is handled as a failure here; any other RC fills the form and
					// shows lyContent.
					if(rc.trim().equals("0014")) {
						OpenDialog.showMessageOKDialog(Finance.this, getResources().getString(R.string.error), rcm);
					} else {
						txtNama.setText(json.getString("NAME"));
						txtKendaraan.setText(json.getString("MEREK"));
						txtNoPolisi.setText(json.getString("CARNUMBER"));
						txtTotalAngsur.setText(json.getString("TENOR"));
						txtSisaAngsuran.setText(json.getString("UNPAIDINSTALLMENT"));
						txtMax.setText(json.getString("MAXAMT"));
						txtMin.setText(json.getString("MINAMT"));
						txtBayar.setText(json.getString("PAYAMT"));
						txtSisaPeriod.setText(json.getString("SISAPERIOD"));
						swref = json.getString("SWREF");
						st = json.getString("ST");
						dt = json.getString("DT");
						if(Account.otp.equals("1")) {
							txtInputTokenText.setText(getResources().
									getString(R.string.masukanotp));
						}
						subid = json.getString("SUBID");
						duedate = json.getString("DUEDATE");
						// The PAN from the reply replaces the one derived from the biller code,
						// and the payment, favourite and receipt all use it.
						pan = json.getString("PAN");
						adm = json.getString("ADM");
						billqnt = json.getString("BILLQNT");
						// The biller name and code are captured at inquiry time. Picking another
						// biller afterwards changes neither the success screen nor the favourite.
						billerBerhasil = txtCmbBiller.getText().toString();
						dataBillcode = biller.get(biller_select).code;
						
						// DUEDATE arrives as yyyyMMdd and is shown as dd/MM/yyyy; if it cannot be
						// parsed, the fields set above stay filled but lyContent is not shown.
						SimpleDateFormat sdfSource = new SimpleDateFormat("yyyyMMdd"); 
						Date sdate = sdfSource.parse(duedate);
						
						SimpleDateFormat sdfDestination = new SimpleDateFormat("dd/MM/yyyy"); 
						txtJatuhTempo.setText(sdfDestination.format(sdate));
						
						txtEmail.setText(Account.email);
						
						lyContent.setVisibility(View.VISIBLE);
					}
					
				}
			}.execute();
		} else {
			OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.warning), 
					getResources().getString(R.string.datatidakbolehkosong));
		}
	}
	
	/**
	 * Toggles the SMS option, using hp as the state; the button background and the visibility of
	 * txtHP and txtKet follow it.
	 */
	public void onHP(View v) {
		if(hp.equals("-1")) {
			hp = Account.phone_number;
			txtKet.setVisibility(View.VISIBLE);
			btnSMS.setBackgroundResource(R.drawable.btncheckboxselect);
			txtHP.setVisibility(View.VISIBLE);
		} else {
			hp = "-1";
			txtKet.setVisibility(View.GONE);
			btnSMS.setBackgroundResource(R.drawable.btncheckboxnonselect);
			txtHP.setVisibility(View.GONE);
		}
		// txtHP ends up holding the account phone or an empty string, and the payment sends that
		// text as NADRSMS.
		txtHP.setText(hp);
		if(hp.equals("-1"))
			txtHP.setText("");
	}
	
	/**
	 * A pick changes only the index and the label; the form keeps the previous inquiry's data
	 * until onCek runs again.
	 */
	public void onShowBiller(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.biller) + " :  ");
		builder.setItems(biller_name, new DialogInterface.OnClickListener()  {
		           public void onClick(DialogInterface dialog, int which) {
		        	   biller_select = which;
		        	   txtCmbBiller.setText(biller.get(biller_select).name);
		           }
		});
		builder.show();
	}
	
	/**
	 * Asks for confirmation with a summary built from the current text of the views, and starts
	 * BayarFinanceTask only when the user taps the positive button.
	 */
	public void onBayar(View v) {
		try 
		{ 
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {}
		
		String data = getResources().getString(R.string.noregristrasi) 
				+ " : " + txtNoRegistrasi.getText().toString() + "\n" 
				+ getResources().getString(R.string.nama) + " : " 
				+ txtNama.getText().toString() + "\n" 
				+ getResources().getString(R.string.jumlahbulan) + " : " 
				+ txtJumlahBulan.getText().toString() + "\n" 
				+ getResources().getString(R.string.totalbayar) + " : " 
				+ OpenString.convertCurrency(txtBayar.getText().toString(), 3, '.');
		final BounceDialog bd = new BounceDialog(this);
		bd.setMessage(getResources().getString(R.string.apakahakanpembayaran) + "\n\n" + data);
		bd.setTitle(getResources().getString(R.string.konfirmasi));
		bd.setPositiveButton(getResources().getString(R.string.ya),new View.OnClickListener() {
			public void onClick(View v) {
				bd.dismiss();
				new BayarFinanceTask().execute();
			}
		});
		bd.setNegativeButton(getResources().getString(R.string.tidak),new View.OnClickListener() {
			public void onClick(View v) {
				bd.dismiss();
			}
		});
		bd.show();
	}
	
	/**
	 * Sends the payment off the UI thread, resends as MTI 2220 on the retry codes or on an
	 * unreadable reply, and shows the final outcome on the UI thread.
	 */
	private class BayarFinanceTask extends AsyncTask<Void, Void, Void> {
		/**
		 * volatile because onCancelled writes it on the UI thread while the loop in doInBackground
		 * reads it.
		 */
		private volatile boolean running = true;
		/**
		 * Holds the latest reply; it stays "" until the first request returns, which lets
		 * onCancelled tell whether any reply arrived.
		 */
		private String response = "";
		
		public BayarFinanceTask() {
			// Built in the constructor on the calling thread, so the dialog exists before
			// onPreExecute shows it.
			customDialog = new Dialog(Finance.this, R.style.DialogBounceAnim);
			customDialog.setContentView(R.layout.custom_progress_dialog);
			customDialog.setCanceledOnTouchOutside(true);
			customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	// Cancelling the progress dialog cancels the task. AsyncTask then calls
	            	// onCancelled instead of onPostExecute, which shows a reply that already came.
	            	cancel(true);
	            }
	        });
		}
		
		@Override
        protected void onCancelled() {
            // Runs once doInBackground has ended; its loop exits at its next check instead of
            // starting another attempt.
            running = false;
            try{customDialog.dismiss();}
            catch(Exception e){}
            // A reply that came before the cancel still shows its outcome.
            if (!response.isEmpty()) onPostExecute(null);
        }
		
        @Override
        protected void onPreExecute() {
        	customDialog.show();
        }

        @Override
        protected Void doInBackground(Void... param) {
        	int tryConnect = 1;
        	// Resets the shared mti, so a payment after an earlier resend starts with 2200 again.
        	mti = "2200";
        	// The first request goes out as MTI 2200. RC 0068, 0063 or 0005, or a response that is
        	// not JSON with an RC, resends the same payload as MTI 2220. tryConnect starts at 1
        	// and allows three resends, so at most four requests go out in total.
        	while(running && !isCancelled()) {
	        	// The payload is rebuilt on each pass from the stored inquiry values and the
	        	// current view text, so a resend differs only in MTI.
	        	Map<String, String> params = new HashMap<String, String>();
				JSONObject json = new JSONObject();
				try {
					json.put("SIGN", "SIGNATURE_PLACEHOLDER");
					json.put("ST", st);
					json.put("UID", Account.getUsername(Finance.this, Finance.this));
					json.put("CC", "02");
					json.put("DT", dt);
					json.put("MTI", mti);
					json.put("SS", Account.getSession(Finance.this, Finance.this));
					json.put("SWREF", swref);
					json.put("NAME", txtNama.getText().toString());
					json.put("ADM", adm);
					json.put("NADREMAIL", txtEmail.getText().toString());
					json.put("NADRSMS", txtHP.getText().toString());
					json.put("PAYAMT", txtBayar.getText().toString());
					json.put("MINAMT", txtMin.getText().toString());
					json.put("SUBID", subid);
					json.put("TENOR", txtTotalAngsur.getText().toString());
					json.put("SISAPERIOD", txtSisaPeriod.getText().toString());
					json.put("CARNUMBER", txtNoPolisi.getText().toString());
					json.put("UNPAIDINSTALLMENT", txtSisaAngsuran.getText().toString());
					json.put("BILLQNT", billqnt);
					json.put("MEREK", txtKendaraan.getText().toString());
					json.put("MAXAMT", txtMax.getText().toString());
					json.put("PAN", pan);
					json.put("DUEDATE", duedate);
					json.put("OTP", txtInputTokenNumber.getText().toString());
				}catch(Exception e) {}
				params.put("v", json.toString());
				HttpRequest req = new HttpRequest(Constant.url, params,2);
				// Overwritten on every attempt; after the loop it holds the last reply, whether or
				// not it parses.
				response = req.sendRequest();
				System.out.println("Response Bayar Finance : " + mti + response);
				try {
					JSONObject json1 = new JSONObject(response);
					String rc = json1.getString("RC");
					System.out.println("RC : " + rc);
					// These three codes throw into the catch so that they share the resend path
					// with unreadable replies.
					if(rc.equals("0068") | rc.equals("0063") | rc.equals("0005")) {
						throw new Exception();
					} else {
						// Any other RC, failures included, ends the loop and is left for initBalik
						// to judge.
						running = false;
					}
				} catch(Exception e) {
					// retry as advice (MTI 2220) up to three more times
					if (tryConnect < 4){
						mti = "2220";
						tryConnect++;						
					}else{
						running = false;
						
						try{customDialog.dismiss();}
			            catch(Exception ex){}
					}
				}
        	}
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	// The outcome is shown before the progress dialog is dismissed; onCancelled calls this
        	// with null, which is never read.
        	initBalik(response);
        	try{customDialog.dismiss();}
            catch(Exception e){}
        }
        
        /**
         * Only RC "0000" counts as success. Name, registration number and amount come from the
         * reply, and the biller label comes from billerBerhasil, set at inquiry time.
         */
        public void initBalik(String response) {
    		try {
    			JSONObject json = new JSONObject(response);
    			if(!json.getString("RC").equals("0000")) throw new Exception();
    			txtNamaBerhasil.setText(json.getString("NAME"));
    			txtNoRegistrasiBerhasil.setText(json.getString("SUBID"));
    			txtBillerBerhasil.setText(billerBerhasil);
    			txtBayarBerhasil.setText(OpenString.convertCurrency(json.getString("PAYAMT"), 3, '.'));

    			lyContentBerhasil.setVisibility(View.VISIBLE);
    			lyContent.setVisibility(View.GONE);
    		} catch(Exception e) {
    			System.out.println("Error : " + e.getMessage());
    			e.printStackTrace();
    			String judul = "";
    			String pesan = "";
    			// A retry code that is still there after the last attempt gets the generic failure
    			// text, any other non-success code shows the server's RCM as a warning, and an
    			// unreadable reply gets the generic failure text.
    			try {
					JSONObject json = new JSONObject(response);
					String rc = json.getString("RC");
					if(rc.equals("0068") | rc.equals("0063") | rc.equals("0005")) {
						judul = getResources().getString(R.string.error);
						pesan = getResources().getString(R.string.transaksigagal);
					} else if(!rc.equals("0000")) {
						judul = getResources().getString(R.string.warning);
						pesan = json.getString("RCM");
					}
				} catch(Exception e1) {
					judul = getResources().getString(R.string.error);
					pesan = getResources().getString(R.string.transaksigagal);
				}
    			OpenDialog.showMessageOKDialog(Finance.this, judul, pesan);
    		}
    	}
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Walks the root view to release drawable callbacks and child views before asking for a
		// garbage collection.
		unbindDrawables(findViewById(R.id.pembayaranFinanceRootView));
	    System.gc();
	    Runtime.getRuntime().gc();
	}
	
	/**
	 * Depth first: it clears each view's background callback, then recurses into the children of a
	 * ViewGroup.
	 */
	private void unbindDrawables(View view)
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
	
	/**
	 * Offers a fixed share text only to apps whose package or activity name contains an entry of
	 * Constant.app.
	 */
	public void onShare(View v) {
		final List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");

	    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
	    if (!resInfo.isEmpty()){
	        for (ResolveInfo resolveInfo : resInfo) {
	            String packageName = resolveInfo.activityInfo.packageName;
	            System.out.println("Package name : " + packageName);
	            boolean found = false;
	            // The names are lowercased before the comparison but the entries are not, so only
	            // lowercase entries can match.
	            for(String data : Constant.app) {
	            	if (resolveInfo.activityInfo.packageName.toLowerCase().contains(data) || 
	                        resolveInfo.activityInfo.name.toLowerCase().contains(data) ) {
	            		found = true;
	            		break;
	            	}
	            }
	            if(found) {
	            	Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
		            targetedShareIntent.setType("text/plain");
		            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, "Bayar-bayar mudah lewat SampleWallet, cek http://www.samplewallet.example");
		            targetedShareIntent.setPackage(packageName);
		            targetedShareIntents.add(targetedShareIntent);
	            }
          }
	        // With no matching app the method returns without any feedback.
	        if (targetedShareIntents.isEmpty()) {
	        	return;
	        }
	    	// The first matching intent becomes the chooser's target and the rest go in as initial
	    	// intents, so each matched app appears once.
	    	Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
	        startActivity(chooserIntent);
	    }
	}
	
	public void onFavorite(View v) {
		Intent i = new Intent(Finance.this,AddFavorite.class);
		// Writes biller code, registration number and months, separated by commas, which is the
		// layout onCreate splits from the "value" extra.
		i.putExtra("idinput", dataBillcode + "," + subid + "," + billqnt);
		i.putExtra("idinputview", subid);
		i.putExtra("module", getResources().getString(R.string.finance));
		
		i.putExtra("pan",pan);
		i.putExtra("ref",swref);
		startActivity(i);
	}

	/**
	 * Builds a receipt request with MTI 2600 and PC "BT", taking PAN and SWREF from the last
	 * inquiry but fresh ST and DT, and passes it to Print.cetakStruk.
	 */
	public void onCetak(View v){
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "SIGNATURE_PLACEHOLDER");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("PAN", pan);
			json.put("SWREF", swref);
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2600");
			json.put("SS", Account.getSession(this, this));
			json.put("PC", "BT");
		} catch(Exception e) {}
		params.put("v", json.toString());
		
		Print.cetakStruk(this, params);
	}

}
