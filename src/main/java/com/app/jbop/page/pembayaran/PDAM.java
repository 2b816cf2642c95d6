/*
 * Runs a bill payment screen: it fetches the list of billers, looks up a customer's bill, confirms
 * and pays it, then shows a receipt panel with share, favourite and print actions. onCreate wires
 * the views and calls onLoadBillerCode, whose reply can start onCek by itself when the screen was
 * opened with a saved biller, customer and bill string. onCek sends the inquiry, and initData
 * keeps the reply's reference fields (subid, swref, st, dt, amounts, detail, billid, bs) in
 * activity fields. onBayar then confirms and starts BayarPostPaidTask, which sends those same
 * fields back, so a payment depends on a prior successful inquiry. Two panels trade visibility:
 * lyContent holds the bill form and lyContentBerhasil the success receipt.
 */
package com.app.jbop.page.pembayaran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.page.favorite.AddFavorite;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.widget.BounceDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PDAM extends Content{
	private LinearLayout lyContent,lyContentBerhasil;
	private EditText txtEmail,txtHP,txtIdTagihan;
	private TextView txtIDPelanggan,txtIDPelangganContent,txtSemester,txtNamaPelanggan,txtBiayaAdminBerhasil,txtTagihanDetail,txtBillId,txtIdPelangganBerhasil,
		txtNamaPelangganBerhasil,txtBayarBerhasil,txtTahun,txtTagihan,txtAdmin,txtBayar,txtTotalTagihanBerhasil,txtInputTokenText,txtCmbBiller;
	private EditText txtInputTokenNumber;
	private Button btnSMS;
	private TextView txtKet;
	private String st,dt,swref,adm,amt,payamt,subid,mti,detail,billid,bs,hp,totalamt;
	/**
	 * Defaults shown until the biller list reply replaces both arrays; entries at the same index
	 * belong together.
	 */
	private String[] biller_name  = {"AETRA","Palyja"};
	private String[] biller_code  = {"87001","87002"};
	/**
	 * Index into biller_name and biller_code, set by the biller dialog or by a match against
	 * dataBillcode.
	 */
	private int biller_select 	  = 0;
	/**
	 * Biller code taken from the launch extra; while empty no list entry can match it, because
	 * every parsed code is a non-empty number string.
	 */
	private String dataBillcode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
		 this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		 this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		 setContentView(R.layout.pembayaran_pdam);
		 txtIdPelangganBerhasil		 = (TextView) findViewById(R.id.txtIDPelangganBerhasil);
		 txtNamaPelangganBerhasil	 = (TextView) findViewById(R.id.txtNamaPelangganBerhasil);
		 txtBiayaAdminBerhasil		 = (TextView) findViewById(R.id.txtBiayaAdminBerhasil);
		 txtBayarBerhasil			 = (TextView) findViewById(R.id.txtBayarBerhasil);
		 txtIDPelanggan				 = (EditText) findViewById(R.id.txtIDPelanggan);
		 txtIDPelangganContent		 = (TextView) findViewById(R.id.txtIDPelangganContent);
		 txtBillId					 = (TextView) findViewById(R.id.txtBillIDContent);
		 txtNamaPelanggan			 = (TextView) findViewById(R.id.txtnamapelanggan);
		 btnSMS						 = (Button) findViewById(R.id.btnSMS);
		 txtKet				         = (TextView) findViewById(R.id.txtKet);
		 txtInputTokenText			 = (TextView) findViewById(R.id.txtInputTokenText);
		 lyContent					 = (LinearLayout) findViewById(R.id.lyContent);
		 txtTagihan					 = (TextView) findViewById(R.id.txtTagihan);
		 txtBayar					 = (TextView) findViewById(R.id.txtBayar);
		 txtAdmin					 = (TextView) findViewById(R.id.txtAdmin);
		 txtTagihan					 = (TextView) findViewById(R.id.txtTagihan);
		 lyContentBerhasil			 = (LinearLayout) findViewById(R.id.lyContentBerhasil);
		 txtEmail					 = (EditText) findViewById(R.id.txtEmail);
		 txtIdTagihan                = (EditText) findViewById(R.id.txtIDTagihan);
		 txtEmail.setText(Account.email);
		 txtTahun					 = (TextView) findViewById(R.id.txtTahun);
		 txtSemester				 = (TextView) findViewById(R.id.txtSemester);
		 txtTagihanDetail			 = (TextView) findViewById(R.id.txtTagihanDetail);
		 txtHP						 = (EditText) findViewById(R.id.txtHP);
		 txtCmbBiller                = (TextView) findViewById(R.id.txtCmbBiller);
		 txtHP.setText(Account.phone_number);
		 txtInputTokenNumber		 = (EditText) findViewById(R.id.txtInputToken);
		 txtTotalTagihanBerhasil	 = (TextView) findViewById(R.id.txtTotalTagihanBerhasil);
		 
		 // Starting at "-1" tells the onHP toggle that the SMS option is off.
		 hp 				  = "-1";
		 
		 lyContent.setVisibility(View.VISIBLE);
		 lyContentBerhasil.setVisibility(View.GONE);
		 // Two toggles end with hp back at "-1", the phone field emptied and hidden, the hint
		 // hidden and the checkbox drawn unselected, overwriting the phone number set above.
		 onHP(null);
		 onHP(null);
	
		 biller_select = 0;
		 txtCmbBiller.setText(biller_name[biller_select]);
		 lyContentBerhasil.setVisibility(View.GONE);
		 
		 // The OTP field and its label are shown only when Account.otp holds something other than
		 // "0" or an empty string.
		 if (Account.otp.equals("0")|Account.otp.equals("")|Account.otp.equals(null))
		 {
			 txtInputTokenNumber.setVisibility(View.GONE);
			 txtInputTokenText = (TextView)findViewById(R.id.txtInputTokenText);
			 txtInputTokenText.setVisibility(View.GONE);
		 }
		 else
		 {
			 txtInputTokenNumber.setEnabled(true);
			 txtInputTokenNumber.setVisibility(View.VISIBLE);
			 txtInputTokenText = (TextView)findViewById(R.id.txtInputTokenText);
			 txtInputTokenText.setVisibility(View.VISIBLE);
		 }
		 
		 if (getIntent().getExtras().getString("value")!=null)
		 {
			try{
				// Expected order is biller code, customer id, bill id, the same order onFavorite
				// writes into idinput. A shorter string throws inside the try and keeps what was
				// already set, e.g. "87001,123" fills the customer id and dataBillcode but leaves
				// the bill id empty.
				String []data = getIntent().getExtras().getString("value").split(",");
				txtIDPelanggan.setText(data[1]);
				dataBillcode = data[0];
				txtIdTagihan.setText(data[2]);
			}catch(Exception e){
			}
		 }
		 
		 onLoadBillerCode();
	}
	
	/**
	 * Toggles the SMS receipt: hp holds either "-1" (off) or the account phone number (on), and
	 * the phone field, hint and checkbox drawable follow it. When off the field is emptied, and
	 * its text is what the payment sends as NADRSMS.
	 */
	public void onHP(View v) 
	{
		if (hp.equals("-1")) 
		{
			hp 				  = Account.phone_number;
			txtKet.setVisibility(View.VISIBLE);
			btnSMS.setBackgroundResource(R.drawable.btncheckboxselect);
			txtHP.setVisibility(View.VISIBLE);
		} 
		else 
		{
			hp 				  = "-1";
			txtKet.setVisibility(View.GONE);
			btnSMS.setBackgroundResource(R.drawable.btncheckboxnonselect);
			txtHP.setVisibility(View.GONE);
		}
		txtHP.setText(hp);
		if (hp.equals("-1")) txtHP.setText("");
	}
	
	/**
	 * Asks the server for the biller list, hiding both panels and clearing the OTP field while it
	 * waits; this request uses fixed PAN and BILLID values rather than the current selection.
	 */
	public void onLoadBillerCode()
	{
		lyContent.setVisibility(View.GONE);
		mti 		  = "2200";
		lyContent.setVisibility(View.GONE);
		lyContentBerhasil.setVisibility(View.GONE);
		txtInputTokenNumber.setText("");
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			 json.put("SIGN", "YOUR_SIGNATURE");
			 json.put("ST", OpenData.getST(this,this));
			 json.put("UID", Account.getUsername(this,this));
			 json.put("CC", "02");
			 json.put("PAN", "01000");
			 json.put("DT", OpenDateTime.getNow());
			 json.put("SS", Account.getSession(this,this));
			 json.put("MTI", "2600");
			 json.put("PC", "000001");
			 json.put("BILLID", "87");
		} catch (Exception e) {
		}
		params.put("v", json.toString());
		new ApiGetTask(this,getResources().getString(R.string.pleasewait), params, true) 
		{
			@Override
			 protected void onProgressUpdate(String response) throws Exception {
				boolean next = false;
				JSONObject json     = new JSONObject(response);
				JSONArray jArray    = new JSONArray(json.getString("DETAIL"));
				biller_name = new String[jArray.length()];
				biller_code = new String[jArray.length()];
				for(int i=0;i<jArray.length();i++){
					JSONObject jo = jArray.getJSONObject(i);
					biller_name[i]=jo.getString("NAME");
					// Parsing and re-stringing drops leading zeros, so a returned "087001" is
					// stored as "87001" and can equal a code read from the launch extra.
					biller_code[i]=""+Integer.parseInt(jo.getString("CODE"));
					if (biller_code[i].equals(dataBillcode))
					{
						next = true;
						biller_select = i;
					}
				}
				// With no match biller_select keeps its previous value, which is 0 on a fresh
				// screen.
				txtCmbBiller.setText(biller_name[biller_select]);
				// Only a match with the launch extra runs the inquiry by itself; otherwise the
				// form stays hidden until the user checks a bill and initData shows it.
				if (next)
				{
					onCek(null);
				}
			}
		}.execute();
	}
	
	/**
	 * Lists the current biller_name array; the chosen position becomes biller_select, which later
	 * requests use to pick the PAN from biller_code.
	 */
	public void onShowBiller(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PDAM.this);
		builder.setTitle(getResources().getString(R.string.badan)+" :  ");
		builder.setItems(biller_name, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	biller_select = which;
		    	txtCmbBiller.setText(biller_name[biller_select]);
		    }
		});
		builder.show();
	}
	
	/**
	 * Sends the bill inquiry for the typed customer id and bill id under the selected biller code
	 * and hands the reply to initData; a blank customer id shows a warning and sends nothing.
	 */
	public void onCek(View v) 
	{
		if (!txtIDPelanggan.getText().toString().trim().equals("")){
			lyContentBerhasil.setVisibility(View.GONE);
			try{
				// getCurrentFocus returns null when no view has focus; the try absorbs that so the
				// request still goes out.
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}catch(Exception e){
			}
			Map<String, String> params = new HashMap<String, String>();
			JSONObject json = new JSONObject();
			try {
				 json.put("SIGN", "YOUR_SIGNATURE");
				 json.put("ST", OpenData.getST(this,this));
				 json.put("UID", Account.getUsername(this,this));
				 json.put("CC", "02");
				 json.put("DT", OpenDateTime.getNow());
				 json.put("MTI", "2100");
				 json.put("PAN", biller_code[biller_select]);
				 json.put("SS", Account.getSession(this,this));
				 json.put("SUBID", txtIDPelanggan.getText().toString());
				 json.put("BILLID", txtIdTagihan.getText().toString());
			} catch (Exception e) {
			}
			params.put("v", json.toString());
			new ApiGetTask(this,getResources().getString(R.string.pleasewait), params, true) {
				@Override
				protected void onProgressUpdate(String response) throws Exception {
					initData(response);
				}
			}.execute();
		} else {
			OpenDialog.showMessageOKDialog(this,getResources().getString(R.string.warning), getResources().getString(R.string.datatidakbolehkosong));
		}
	}
	
	/**
	 * Asks for confirmation, listing the customer id, bill id and amount from the last inquiry
	 * plus the typed OTP when OTP is enabled; only the Yes button starts BayarPostPaidTask.
	 */
	public void onBayar(View v)
	{
		try{
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){
		}
		String data = getResources().getString(R.string.idpel)+" : "+txtIDPelangganContent.getText().toString()+
					  "\n"+getResources().getString(R.string.idtagihan)+" : "+billid+
					  "\n"+getResources().getString(R.string.totalbayar)+" : "+payamt+"\n"+
					  (Account.otp.equals("0")|Account.otp.equals("")|Account.otp.equals(null)?"":getResources().getString(R.string.tokennumber)+" : "+txtInputTokenNumber.getText().toString());
		
		final BounceDialog bd = new BounceDialog(this);
		bd.setMessage(getResources().getString(R.string.apakahakanpembayaran)+"\n\n"+data);
		bd.setTitle(getResources().getString(R.string.konfirmasi));
		bd.setPositiveButton(getResources().getString(R.string.ya), new OnClickListener() {
			@Override
			public void onClick(View v) {
				bd.dismiss();
				new BayarPostPaidTask().execute();
			}
	    });
		bd.setNegativeButton(getResources().getString(R.string.tidak), new OnClickListener() {
			@Override
			public void onClick(View v) {
				bd.dismiss();
			}
	    });
	    bd.show();
	}
	
	
	/**
	 * Sends the payment in the background behind the shared progress dialog and passes the last
	 * reply to initBalik.
	 */
	private class BayarPostPaidTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Last reply received; stays empty until the first request returns, which onCancelled
		 * checks before showing an outcome.
		 */
		private String response = "";
		/**
		 * Loop flag, cleared on a final reply, after the last attempt or on cancel.
		 */
		private volatile boolean running = true;
		
		@Override
		protected void onCancelled() {
			running = false;
			try{
				customDialog.dismiss();
			}catch(Exception e){
			}
			// A reply that came before the cancel still shows its outcome.
			if (!response.isEmpty()) onPostExecute(null);
	    }
		
		/**
		 * Builds a new progress dialog for each task; a touch outside it or the back key cancels
		 * it and so fires the listener below.
		 */
		public BayarPostPaidTask() {
			customDialog = new Dialog(PDAM.this,R.style.DialogBounceAnim);
	    	customDialog.setContentView(R.layout.custom_progress_dialog);
			customDialog.setCanceledOnTouchOutside(true);
	    	customDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the task; the loop only sees this
						// at its next check, so a request already sent still finishes.
						cancel(true);
					}
				});
			}
		
		@Override
		protected void onPreExecute() {	
			customDialog.show();
		}
		@Override
		protected Void doInBackground(Void... param) {
			// Counts attempts: the first request is MTI 2200 and tryConnect runs 1 to 4, so at
			// most three repeats with MTI 2220 follow it, four requests in all.
			int tryConnect = 1;
			// Reset so each payment starts with the first-request MTI even if an earlier task left
			// the repeat value in the shared field.
			mti 		  = "2200";
			while(running && !isCancelled()){
				Map<String, String> params = new HashMap<String, String>();
				JSONObject json = new JSONObject();
				try {
					 json.put("SIGN", "YOUR_SIGNATURE");
					 // ST and DT come from the inquiry reply, not fresh values, so the payment
					 // refers back to that inquiry.
					 json.put("ST", st);
					 json.put("UID",Account.getUsername(PDAM.this,PDAM.this));
					 json.put("CC", "02");
					 json.put("DT", dt);
					 json.put("MTI", mti);
					 json.put("PAN", biller_code[biller_select]);
					 json.put("BILLID", billid);
					 json.put("SS",Account.getSession(PDAM.this,PDAM.this));
					 json.put("SWREF", swref);
					 json.put("SUBID", subid);
					 json.put("BILLSTATUS", bs);
					 // Name, email, phone and OTP are read from the views again on each attempt.
					 json.put("NAME", txtNamaPelanggan.getText().toString());
					 json.put("DETAIL", detail);
					 json.put("TOTALAMT", totalamt);
					 json.put("ADM", adm);
					 json.put("NADREMAIL", txtEmail.getText().toString());
					 json.put("NADRSMS", txtHP.getText().toString());
					 json.put("PAYAMT", payamt);
					 json.put("AMT", amt);
					 json.put("OTP", txtInputTokenNumber.getText().toString());
				} catch (Exception e) {
				}
				params.put("v", json.toString());
				HttpRequest req = new HttpRequest(Constant.url, params,2);
				response = req.sendRequest();
				System.out.println("Response Bayar Post Paid : "+mti+response);
				try{
					String rc  = new JSONObject(response).getString("RC");
					System.out.println("RC : "+rc);
					// These three codes, a reply that is not JSON, or one without RC go to the
					// catch and are retried; any other RC, success or not, ends the loop after
					// that request.
					if (rc.equals("0068")|rc.equals("0063")|rc.equals("0005"))
					{
						throw new Exception();
					}
					else
					{
						running = false;
					}
				}catch(Exception e){
					// retry as a repeat request (MTI 2220) up to three more times
					if (tryConnect<4)
					{
						mti = "2220";
						tryConnect++;
					}
					else
					{
						// After the fourth request the loop stops with the last reply still held
						// in response for initBalik.
						running = false;
						try{
							customDialog.dismiss();
						}catch(Exception ex){
						}
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			initBalik(response);
			try{
				customDialog.dismiss();
			}catch(Exception e)
			{
			}
		}
		
		/**
		 * Turns the reply into the receipt panel on RC "0000", or into a dialog otherwise: the
		 * retry codes and unreadable replies get the generic failure text, and other codes get the
		 * server's RCM under a warning title.
		 */
		public void initBalik(String response)
		{
			String judul,pesan;
			judul = "";
			pesan = "";
			try{
				JSONObject json = new JSONObject(response);
				String rc = json.getString("RC");
				if (rc.equals("0000"))
				{
					txtNamaPelangganBerhasil.setText(json.getString("NAME"));
					txtIdPelangganBerhasil.setText(json.getString("SUBID"));
					txtBiayaAdminBerhasil.setText(json.getString("ADM"));
					txtBayarBerhasil.setText(json.getString("PAYAMT"));
					txtTotalTagihanBerhasil.setText(json.getString("TOTALAMT"));
					lyContentBerhasil.setVisibility(View.VISIBLE);
					lyContent.setVisibility(View.GONE);				
				}
				else
				{
					// Non-success codes are routed into the catch so the dialog text is chosen in
					// one place.
					throw new Exception();
				}
			}catch(Exception e)
			{
				try{
					JSONObject json = new JSONObject(response);
					String rc = json.getString("RC");
					if (rc.equals("0068")|rc.equals("0063")|rc.equals("0005"))
					{
						judul = getResources().getString(R.string.error);
						pesan = getResources().getString(R.string.transaksigagal);
					}
					else if (!rc.equals("0000"))
					{
						judul = getResources().getString(R.string.warning);
						pesan = json.getString("RCM");						
					}
				}catch(Exception ex)
				{
					judul = getResources().getString(R.string.error);
					pesan = getResources().getString(R.string.transaksigagal);
				}
				
				OpenDialog.showMessageOKDialog(PDAM.this,judul,pesan);
			}
		}
	}
	
	/**
	 * Applies an inquiry reply. RCM must be present in every reply because it is read before RC is
	 * checked. RC "0014" shows RCM as an error and leaves the earlier inquiry state untouched; any
	 * other RC is read as a bill, filling the form and the fields the payment resends. A missing
	 * key or bad period throws into the catch, which shows RCM if present or a connection warning,
	 * and fields set before the throw keep their new values.
	 */
	public void initData(String response)
	{
		try{
			JSONObject json = new JSONObject(response);
			String rc = json.getString("RC");
			String rcm = json.getString("RCM");
			if (rc.trim().equals("0014"))
			{
				OpenDialog.showMessageOKDialog(this,getResources().getString(R.string.error), rcm);
			}
			else
			{
				txtIDPelangganContent.setText(json.getString("SUBID"));
				subid = json.getString("SUBID");
				txtNamaPelanggan.setText(json.getString("NAME"));
				txtTagihan.setText(json.getString("TOTALAMT"));
				txtAdmin.setText(json.getString("ADM"));
				txtBayar.setText(json.getString("PAYAMT"));
				swref = json.getString("SWREF");
				st    = json.getString("ST");
				dt    = json.getString("DT");
				adm   = json.getString("ADM");
				amt   = json.getString("AMT");
				if (Account.otp.equals("1"))
				{
					txtInputTokenText.setText(getResources().getString(R.string.masukanotp));
				}
				payamt= json.getString("PAYAMT");
				detail= json.getString("DETAIL");
				billid= json.getString("BILLID");
				txtBillId.setText(billid);
				bs    = json.getString("BILLSTATUS");
				totalamt = json.getString("TOTALAMT");
				
				// Cleared first because the loop below appends to these three views.
				txtTahun.setText("");
	            txtTagihanDetail.setText("");
	            txtSemester.setText("");
	            
	            JSONArray jArray= new JSONArray(detail);
	            for (int i=0; i < jArray.length(); i++) {
	            	JSONObject jos = jArray.getJSONObject(i);
	            	// BILLPERIOD is year then month, e.g. "202403" becomes "Mar 2024"; the month
	            	// name follows the device's default locale.
	            	SimpleDateFormat sdfSource = new SimpleDateFormat("yyyyMM");
	                Date sdate = sdfSource.parse(jos.getString("BILLPERIOD"));
	                SimpleDateFormat sdfDestination = new SimpleDateFormat("MMM yyyy");
	                // Each row adds a leading newline, so the trims after the loop remove only the
	                // blank first line and the three views stay aligned row by row.
	                txtTahun.setText(txtTahun.getText()+"\n"+sdfDestination.format(sdate));
	            	txtTagihanDetail.setText(txtTagihanDetail.getText()+"\n"+jos.getString("AMT"));
	                txtSemester.setText(txtSemester.getText()+"\n"+jos.getString("PENALTY"));
	            }
	            txtTahun.setText(txtTahun.getText().toString().trim());
	            txtTagihanDetail.setText(txtTagihanDetail.getText().toString().trim());
	            txtSemester.setText(txtSemester.getText().toString().trim());
	            
	            txtEmail.setText(Account.email);
				lyContent.setVisibility(View.VISIBLE);
				lyContentBerhasil.setVisibility(View.GONE);				
			}
		}catch(Exception e)
		{
			String pesan;
			try{
				JSONObject json = new JSONObject(response);
				pesan = json.getString("RCM");
			}catch(Exception ex)
			{
				pesan = getResources().getString(R.string.problemconnection);
			}
			
			OpenDialog.showMessageOKDialog(this,getResources().getString(R.string.warning),pesan);
		}
	}
	
	/**
	 * Offers a share chooser limited to installed text/plain targets whose package or activity
	 * name contains one of the Constant.app strings. The first match becomes the chooser's main
	 * intent and the rest are added as initial intents; with no match nothing is shown.
	 */
	public void onShare(View v) {
		
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(shareIntent, 0);
		if (!resInfo.isEmpty())
		{
			for (ResolveInfo resolveInfo : resInfo) 
			{
				String packageName = resolveInfo.activityInfo.packageName;
				System.out.println("Package name : "+packageName);
				boolean found = false;
				for (String data : Constant.app)
				{
					// Both names are lowercased before the substring test, while the Constant.app
					// entries are compared as they are.
					if (resolveInfo.activityInfo.packageName.toLowerCase().contains(data) || resolveInfo.activityInfo.name.toLowerCase().contains(data))
					{
						found = true;
						break;
					}
				}
				if (found)
				{
					Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, "Bayar-bayar mudah lewat ExampleWallet, cek http://www.examplewallet.example");
					targetedShareIntent.setPackage(packageName);
					targetedShareIntents.add(targetedShareIntent);
				}
			}
			if (!targetedShareIntents.isEmpty())
			{
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
				startActivity(chooserIntent);
			}
        }
	}
    
	/**
	 * Opens AddFavorite with biller code, customer id and bill id joined by commas, the format
	 * onCreate splits from its value extra; subid, billid and swref come from the last inquiry.
	 */
	public void onFavorite(View v) {  
	    Intent i = new Intent(this, AddFavorite.class);
	    i.putExtra("idinput", biller_code[biller_select]+","+subid+","+billid);
	    i.putExtra("idinputview", subid);
	    i.putExtra("module", getResources().getString(R.string.pdam));
	    i.putExtra("pan", biller_code[biller_select]);
	    i.putExtra("ref", swref);
	    startActivity(i);
  }
	
	
	/**
	 * Builds a print request tied to the last inquiry's swref and the selected biller, with a
	 * fresh ST, time and session, and leaves sending and printing to Print.cetakStruk.
	 */
	public void onCetak(View v){
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			 json.put("SIGN", "YOUR_SIGNATURE");
			 json.put("ST", OpenData.getST(this,this));
			 json.put("UID", Account.getUsername(this,this));
			 json.put("CC", "02");
			 json.put("PAN", biller_code[biller_select]);
			 json.put("SWREF", swref);
			 json.put("DT", OpenDateTime.getNow());
			 json.put("MTI", "2600");
			 json.put("SS", Account.getSession(this,this));
			 json.put("PC", "BT");
		} catch (Exception e) {
		}
		params.put("v", json.toString());
		Print.cetakStruk(this, params);
	}
}
