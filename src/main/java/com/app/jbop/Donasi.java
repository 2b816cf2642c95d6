/*
 * Runs a charity donation screen: it loads the charities, then their products, asks the server for
 * a donation inquiry and submits the payment. onCreate reads an optional comma-separated "value"
 * extra and calls onRefresh, whose reply picks a charity and calls downloadProductList, which may
 * call onCek straight away. onCek stores the inquiry's SWREF, ST, DT, AMT and ADM in fields that
 * BayarTask later sends back unchanged. Every request is one JSON object put under the single
 * parameter "v". Choosing another charity or product, or switching mode, hides lyContent so an
 * inquiry that no longer matches the form cannot be paid.
 */
package com.app.jbop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Badan;
import com.app.jbop.model.Constant;
import com.app.jbop.model.Product;
import com.app.jbop.page.favorite.AddFavorite;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;
import com.app.jbop.widget.BounceDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Donasi extends Content {
	private Button btnTerdaftar, btnBaru;
	private TextView txtViewIdDonatur,txtCmbBadan, txtCmbProduct, txtKet, txtInputTokenText;
	private Drawable imgSelect, imgNonSelect;
	private EditText txtDonatur, txtPhone, txtEmail, txtHP;
	private LinearLayout lyBaru, lyContent , lyBerhasil;
	private Vector<Badan> badan;
	private String[] badan_name;
	/**
	 * badan_select and produk_select are indices into badan and product; mode holds terdaftar or
	 * baru and starts as terdaftar (0).
	 */
	private int badan_select = 0, produk_select = 0, mode = 0;
	private Button btnSMS;
	private Vector<Product> product;
	private String[] product_name;
	private TextView txtID, txtNamaPelanggan, txtTeleponContent, txtJumlah, txtBiayaAdmin;
	private EditText txtTotal;
	/**
	 * These are the two values of mode; the one donor field is read as an ID or as a name
	 * depending on which is set.
	 */
	private final int terdaftar = 0, baru = 1;
	/**
	 * hp is "-1" while SMS notification is off and the phone number otherwise; swref, st, dt, amt
	 * and adm come from the last successful inquiry; hashcode comes from the product list reply;
	 * otp_sc is sent as it stands.
	 */
	private String hashcode = "", swref, st, dt, amt, adm, hp = "", mti, otp_sc = "";
	private EditText txtInputTokenNumber;
	private TextView txtInputTokenNumberText;
	/**
	 * Each BayarTask constructor creates this dialog, so it stays null until the first payment,
	 * which is why every dismiss of it sits in a try.
	 */
	protected Dialog customDialog;
	/**
	 * The charity code and product code passed in through the "value" extra; empty strings mean no
	 * preselection.
	 */
	private String prcode = "", prselected = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donasi);
		btnTerdaftar = (Button) findViewById(R.id.btnTerdaftar);
		btnBaru = (Button) findViewById(R.id.btnBaru);
		txtViewIdDonatur = (TextView) findViewById(R.id.txtViewIdDonatur);
		txtDonatur = (EditText) findViewById(R.id.txtIdDonatur);
		lyBaru = (LinearLayout) findViewById(R.id.lyBaru);
		txtCmbBadan = (TextView) findViewById(R.id.txtCmbBadan);
		txtCmbProduct = (TextView) findViewById(R.id.txtCmbProduk);
		txtPhone = (EditText) findViewById(R.id.txtTelepon);
		btnSMS = (Button) findViewById(R.id.btnSMS);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtHP = (EditText) findViewById(R.id.txtHP);
		txtKet = (TextView) findViewById(R.id.txtKet);
		txtInputTokenText = (TextView) findViewById(R.id.txtInputTokenText);
		lyContent = (LinearLayout) findViewById(R.id.lyContent);
		txtID = (TextView) findViewById(R.id.txtID);
		txtNamaPelanggan = (TextView) findViewById(R.id.txtnamapelanggan);
		txtTeleponContent = (TextView) findViewById(R.id.txtTeleponContent);
		txtJumlah = (TextView) findViewById(R.id.txtjumlah);
		txtBiayaAdmin = (TextView) findViewById(R.id.txtbiayaadmin);
		txtTotal = (EditText) findViewById(R.id.txtTotal);
		lyBerhasil = (LinearLayout) findViewById(R.id.lyBerhasil);
		txtInputTokenNumber = (EditText) findViewById(R.id.txtInputToken);
		txtInputTokenNumberText = (TextView) findViewById(R.id.txtInputTokenText);
		
		// txtHP is filled here, but onHP(null) below clears it again: hp starts as "", so the
		// first toggle turns SMS off.
		txtHP.setText(Account.phone_number);
		imgSelect = getResources().getDrawable(R.drawable.btnradiobuttonselect);
		imgNonSelect = getResources().getDrawable(R.drawable.btnradiobuttonnonselect);	
		onHP(null);
		
		// A stored OTP setting of "0" or "" hides the token field and its label; any other value
		// shows the field enabled.
		if(Account.otp.equals("0")|Account.otp.equals("")|Account.otp.equals(null)){
			txtInputTokenNumber.setVisibility(View.GONE);
			txtInputTokenNumberText.setVisibility(View.GONE);
		}
		else{
			txtInputTokenNumber.setEnabled(true);
			txtInputTokenNumber.setVisibility(View.VISIBLE);
			txtInputTokenNumberText.setVisibility(View.VISIBLE);
		}
		
		produk_select = 0;
		prcode = "";
		prselected = "";
		// The extra is split on commas and its first three parts are read as charity code, product
		// code and donor ID, the same order onFavorite uses for "idinput"; for example "A1,P2,123"
		// preselects charity A1 and product P2 and puts 123 in the donor field.
		if(getIntent().getExtras().getString("value")!=null){
			String[] data = getIntent().getExtras().getString("value").split(",");
			System.out.println("donasi data: "+Arrays.toString(data));
			prcode = data[0];
			prselected = data[1];
			txtDonatur.setText(data[2]);
		}
		
		// Ambil daftar badan amal
		onRefresh();
	}
	
	/**
	 * Toggles SMS notification, with "-1" meaning off. From the initial "", the first call
	 * switches hp to "-1" and hides txtKet and txtHP; the next call sets hp to
	 * Account.phone_number and shows them. While off the field is left empty, so BayarTask sends
	 * an empty NADRSMS.
	 */
	public void onHP(View v) {
		if(hp.equals("-1")){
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
		txtHP.setText(hp);
		if(hp.equals("-1"))
			txtHP.setText("");
	}
	
	/**
	 * Requests the charity list and, in the reply, rebuilds badan and badan_name. It picks the
	 * entry whose CODE equals prcode, taking the last one if several match; with no match
	 * badan_select keeps its current value, 0 at start. It then chains into downloadProductList
	 * for that charity, and it also hides the success panel and clears the OTP field.
	 */
	public void onRefresh() {
		lyBerhasil.setVisibility(View.GONE);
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
			json.put("SS", Account.getSession(this, this));
			json.put("PC", "000001");
			json.put("BILLID", "99401");
		} catch (Exception e) { }
		params.put("v", json.toString());
		
		new ApiGetTask(Donasi.this, getResources().getString(R.string.pleasewait), params, true) {
			protected void onProgressUpdate(String response) throws Exception {
				// Ambil daftar badan amal
				badan = new Vector<Badan>();
				JSONObject json = new JSONObject(response);
				JSONArray jArray = new JSONArray(json.getString("DETAIL"));
				Badan b;
				badan_name = new String[jArray.length()];
				Log.i("JArray", "" + jArray.length());
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jo = jArray.getJSONObject(i);
					b = new Badan();
					b.name = jo.getString("NAME");
					badan_name[i] = jo.getString("NAME");
					b.code = jo.getString("CODE");
					badan.add(b);
					
					if(prcode.equals(b.code))
						badan_select = i;
				}
				// An empty DETAIL array makes this get throw out of onProgressUpdate before any
				// product request is sent.
				txtCmbBadan.setText(badan.get(badan_select).name);
				
				// Ambil daftar produk untuk donasi
				downloadProductList(badan.get(badan_select).code);
			}
		}.execute();
		txtInputTokenNumber.setText("");
		super.onResume();
	}
	
	/**
	 * Requests the products of the given charity code. The reply rebuilds product and
	 * product_name, resets produk_select to 0 and then moves it to the last product whose PRODCODE
	 * equals prselected. It also stores the reply's HASHCODE, which the inquiry and payment
	 * requests send.
	 */
	public void downloadProductList(String code) {
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "SIGNATURE_PLACEHOLDER");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("PAN", "99401");
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2604");
			json.put("SS", Account.getSession(this, this));
			json.put("KODEBIL", code);
		} catch (Exception e) { }
		params.put("v", json.toString());
		
		new ApiGetTask(Donasi.this, getResources().getString(R.string.pleasewait), params, true) {
			protected void onProgressUpdate(String response) throws Exception {
				product = new Vector<Product>();
				JSONObject json = new JSONObject(response);
				JSONArray jArray = new JSONArray(json.getString("DETAIL"));
				Product p;
				product_name = new String[jArray.length()];
				produk_select = 0;
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jo = jArray.getJSONObject(i);
					p = new Product();
					p.PRODCODE = jo.getString("PRODCODE");
					p.DESC = jo.getString("DESC");
					p.PRODNAME = jo.getString("PRODNAME");
					product_name[i] = jo.getString("PRODNAME");
					p.PRODPRICE = jo.getString("PRODPRICE");
					p.FLAG = jo.getString("FLAG");
					product.add(p);
					if(prselected.equals(p.PRODCODE)){
						produk_select = i;
					}	
				}
				// A charity without products leaves none chosen.
				if (product.isEmpty()) {
					txtCmbProduct.setText("");
					return;
				}
				// When no PRODCODE matches prselected, the first product is chosen.
				txtCmbProduct.setText(product.get(produk_select).PRODNAME);
				// hashcode is read only after the empty check, so a charity with no products keeps
				// the previous hashcode.
				hashcode = json.getString("HASHCODE");
				
				// A FLAG of "0" after trimming makes the total editable and black; any other flag
				// greys it out and disables it. onShowProduk applies the same rule on manual
				// selection.
				txtTotal.setEnabled(false);
				txtTotal.setTextColor(Color.parseColor("#ACACAC"));
				if(product.get(produk_select).FLAG.trim().equals("0")) {
					txtTotal.setEnabled(true);
					txtTotal.setTextColor(Color.parseColor("#000000"));		
				}
				// jika dibuka dengan data awal, langsung cek
				if(!(prcode.equals(""))){
					onCek(null);	
				}
			}
		}.execute();
	}
	
	/**
	 * Registered-donor mode: the shared donor field takes a phone-type ID, and the new-donor
	 * section and any shown inquiry are hidden. BayarTask's onPostExecute calls this to reset the
	 * form after every payment attempt.
	 */
	public void onTerdaftar(View v) {
		mode = terdaftar;
		txtDonatur.setText("");
		txtDonatur.setInputType(InputType.TYPE_CLASS_PHONE);
		btnTerdaftar.setCompoundDrawablesWithIntrinsicBounds(imgSelect, null, null, null);
		btnBaru.setCompoundDrawablesWithIntrinsicBounds(imgNonSelect, null, null, null);
		txtViewIdDonatur.setText(getResources().getString(R.string.iddonatur));
		lyBaru.setVisibility(View.GONE);
		lyContent.setVisibility(View.GONE);
	}
	
	/**
	 * New-donor mode: the same donor field now holds a name, prefilled from the account together
	 * with the phone field, and onCek sends both as NAME and PHONE instead of ID.
	 */
	public void onBaru(View v) {
		mode = baru;
		txtDonatur.setText(Account.username);
		txtPhone.setText(Account.phone_number);
		txtDonatur.setInputType(InputType.TYPE_CLASS_TEXT);
		btnTerdaftar.setCompoundDrawablesWithIntrinsicBounds(imgNonSelect, null, null, null);
		btnBaru.setCompoundDrawablesWithIntrinsicBounds(imgSelect, null, null, null);
		txtViewIdDonatur.setText(getResources().getString(R.string.nama));
		lyBaru.setVisibility(View.VISIBLE);
		lyContent.setVisibility(View.GONE);
	}
	
	/**
	 * Picking a charity hides the current inquiry and reloads products, which resets the product
	 * choice; badan_name is only set once onRefresh's reply has arrived.
	 */
	public void onShowBadan(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.badan) + " :  ");
		builder.setItems(badan_name, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				badan_select = which;
				txtCmbBadan.setText(badan.get(badan_select).name);
				lyContent.setVisibility(View.GONE);
				downloadProductList(badan.get(badan_select).code);
			}
		});
		builder.show();
	}

	/**
	 * Picking a product hides the current inquiry because its SWREF and amounts belong to the
	 * previously chosen product.
	 */
	public void onShowProduk(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.produk) + " :  ");
		builder.setItems(product_name, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				produk_select = which;
				txtCmbProduct.setText(product.get(produk_select).PRODNAME);
				txtTotal.setEnabled(false);
				txtTotal.setTextColor(Color.parseColor("#ACACAC"));
				if(product.get(produk_select).FLAG.trim().equals("0")) {
					txtTotal.setEnabled(true);
					txtTotal.setTextColor(Color.parseColor("#000000"));
				}
				lyContent.setVisibility(View.GONE);
			}
		});
		builder.show();
	}
	
	/**
	 * Sends the inquiry only when the donor field is non-blank and products are loaded; otherwise
	 * it shows a warning.
	 */
	public void onCek(View v) {
		if (!(txtDonatur.getText().toString().trim().equals("")) 
			&& product != null && product.size() > 0) {
			
			try {   
				// getCurrentFocus can return null when no view has focus, and the empty catch
				// keeps that from stopping the inquiry.
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) { }
			
			// In terdaftar mode only ID is filled; in baru mode only NAME and PHONE are filled;
			// the other keys go out as empty strings.
			String id, name, phone;
			if (mode == terdaftar)
				id = txtDonatur.getText().toString();
			else
				id = "";

			if (mode == baru)
				name = txtDonatur.getText().toString();
			else
				name = "";

			if (mode == baru)
				phone = txtPhone.getText().toString();
			else
				phone = "";
			
			Map<String, String> params = new HashMap<String, String>();
			JSONObject json = new JSONObject();
			try {
				json.put("SIGN", "SIGNATURE_PLACEHOLDER");
				json.put("ST", OpenData.getST(this, this));
				json.put("UID", Account.getUsername(this, this));
				json.put("CC", "02");
				json.put("PAN", "99401");
				json.put("DT", OpenDateTime.getNow());
				json.put("MTI", "2100");
				json.put("SS", Account.getSession(this, this));
				json.put("PRODCODE", product.get(produk_select).PRODCODE);
				json.put("ID", id);
				json.put("NAME", name);
				json.put("PHONE", phone);
				// The hash code that came with the product list, as the payment request sends it.
				json.put("HASHCODE", hashcode);
				json.put("KODEBIL", badan.get(badan_select).code);
			} catch (Exception e) { }
			params.put("v", json.toString());
			
			new ApiGetTask(Donasi.this, getResources().getString(R.string.pleasewait), params, true) {		
				protected void onProgressUpdate(String response) throws Exception {
					JSONObject json = new JSONObject(response);
					String rc = json.getString("RC");
					String rcm = json.getString("RCM");
					// RC 0014 shows the server's message and only 0000 fills the inquiry fields.
					// Any other code is left to ApiGetTask, which shows RCM or signs out (0011).
					if (rc.trim().equals("0014")) {
						// tampilkan pesan error dari server
						try {
							// customDialog is null until a payment task has been created, and the
							// catch covers that case.
							customDialog.dismiss();
						} catch (Exception e) { }
						OpenDialog.showMessageOKDialog(Donasi.this, getResources().getString(R.string.error), 
								rcm);
					} else if (rc.trim().equals("0000")) {
						txtID.setText(json.getString("ID"));
						txtNamaPelanggan.setText(json.getString("NAME"));
						txtTeleponContent.setText(json.getString("PHONE"));
						// The shown amounts go through OpenString.convertCurrency. txtTotal keeps
						// the raw PAYAMT string instead, because BayarTask sends that text back as
						// PAYAMT and the user may edit it when FLAG is "0".
						txtJumlah.setText(OpenString.convertCurrency(json.getString("AMT"), 3, '.'));
						txtBiayaAdmin.setText(OpenString.convertCurrency(json.getString("ADM"), 3, '.'));
						txtTotal.setText(json.getString("PAYAMT"));
						swref = json.getString("SWREF");
						
						// OTP
						if (Account.otp.equals("1")){
							txtInputTokenText.setText(getResources().getString(R.string.masukanotp));
						}
						
						// These reply values are kept so that the payment reuses the inquiry's ST
						// and DT rather than fresh ones.
						st = json.getString("ST");
						dt = json.getString("DT");
						amt = json.getString("AMT");
						adm = json.getString("ADM");
						txtEmail.setText(Account.email);
						lyContent.setVisibility(View.VISIBLE);
					} else throw new Exception();
				}
			}.execute();
		} else {
			OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.warning), 
					getResources().getString(R.string.datatidakbolehkosong));
		}
	}
	
	/**
	 * Asks for confirmation, showing the inquiry's ID and name and the formatted total; only the
	 * "ya" button starts a BayarTask, and "tidak" just closes the dialog.
	 */
	public void onBayar(View v) {
		try {   
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) { }
		String data = 
				getResources().getString(R.string.iddonatur) +" : "+txtID.getText().toString()+"\n"+
				getResources().getString(R.string.nama) + " : " + txtNamaPelanggan.getText().toString() + "\n" +
						getResources().getString(R.string.jumlah) + " : "+
						OpenString.convertCurrency(txtTotal.getText().toString(), 3, '.');
		final BounceDialog bd = new BounceDialog(Donasi.this);
		bd.setMessage(getResources().getString(R.string.apakahakanpembayaran)+"\n\n"+data);
		bd.setTitle(getResources().getString(R.string.konfirmasi));
		bd.setPositiveButton(getResources().getString(R.string.ya), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bd.dismiss();
				new BayarTask().execute();
			}
			
		});
		bd.setNegativeButton(getResources().getString(R.string.tidak), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bd.dismiss();
				return;
			}
			
		});
		bd.show();
	}
	
	/**
	 * Sends the payment off the UI thread behind customDialog. Touching outside the dialog cancels
	 * the task, and cancel(true) also interrupts the background thread if it is running.
	 */
	private class BayarTask extends AsyncTask<Void, Void, Void>{
		private volatile boolean running = true;
		private String response = "";
		public BayarTask() {
			customDialog = new Dialog(Donasi.this, R.style.DialogBounceAnim);
			customDialog.setContentView(R.layout.custom_progress_dialog);
			customDialog.setCanceledOnTouchOutside(true);
			customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					BayarTask.this.cancel(true);
				}
				
			});
		}
		
		@Override
		protected void onCancelled() {
			// Runs once doInBackground has ended; its loop stops at its next check after the user
			// cancels.
			running = false;
			customDialog.dismiss();
			// A reply that came before the cancel still shows its outcome.
			if (!response.isEmpty()) onPostExecute(null);
		}
		
		@Override
		protected void onPreExecute() {
			customDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... param) {
			// mti is reset for every task, so a new payment starts with 2200 even after an earlier
			// one ended on retries.
			mti = "2200";
			// percobaan pertama ditambah paling banyak 3 kali ulang dengan MTI 2220
			int tryConnect = 1;
			// Trace: a reply with RC 0068, 0063 or 0005, or one without a parseable RC, goes to
			// the catch. tryConnect then moves 1→2→3→4 with MTI 2220, and a failure at 4 ends the
			// loop, so at most four requests are sent with no pause between them. Any other RC,
			// success or not, ends the loop at once.
			while (running && !isCancelled()) {
				Map<String, String> params = new HashMap<String, String>();
				JSONObject json = new JSONObject();
				try {
					json.put("SIGN", "SIGNATURE_PLACEHOLDER");
					json.put("ST", st);
					json.put("UID", Account.getUsername(Donasi.this, Donasi.this));
					json.put("CC", "02");
					json.put("PAN", "99401");
					json.put("DT", dt);
					json.put("MTI", mti);
					json.put("SS", Account.getSession(Donasi.this, Donasi.this));
					json.put("SWREF", swref);
					json.put("ADM", adm);
					// The view values are read again on each attempt, and ID, NAME and PHONE come
					// from the inquiry's displayed reply, not from the donor field.
					json.put("NADREMAIL", txtEmail.getText().toString());
					json.put("NADRSMS", txtHP.getText().toString());
					json.put("PAYAMT", txtTotal.getText().toString());
					json.put("AMT", amt);
					json.put("OTP", txtInputTokenNumber.getText().toString());
					json.put("OTP_SC", otp_sc);
					json.put("PRODCODE", product.get(produk_select).PRODCODE);
					json.put("ID", txtID.getText().toString());
					json.put("NAME", txtNamaPelanggan.getText().toString());
					json.put("PHONE", txtTeleponContent.getText().toString());
					json.put("HASHCODE", hashcode);
					json.put("KODEBIL", badan.get(badan_select).code);
				} catch (Exception e) { }
				params.put("v", json.toString());
				HttpRequest req = new HttpRequest(Constant.url, params, 2);
				// response always holds the latest reply, which onPostExecute or onCancelled reads
				// after the loop.
				response = req.sendRequest();
				try {
					JSONObject json_response = new JSONObject(response);
					String rc = json_response.getString("RC");
					if(rc.equals("0068")|rc.equals("0063")|rc.equals("0005")) {
						throw new Exception();
					} else {
						running = false;
					}
				} catch (Exception e) {
					if (tryConnect < 4) {
						mti = "2220";
						tryConnect++;
					} else {
						running = false;
						try {
							customDialog.dismiss();
						} catch (Exception ex) { }
					}
				}
			}
			return null;
		}
		/**
		 * Parses the last reply. RC 0000 clears the donor and phone fields and shows the success
		 * panel; another RC shows its RCM; an unparseable reply shows the generic failure message.
		 * In every case onTerdaftar then resets the form.
		 */
		protected void onPostExecute(Void result) {
			try {
				customDialog.dismiss();
			} catch (Exception e) { }
			try {
				JSONObject json = new JSONObject(response);
				if (json.getString("RC").equals("0000")) {
					lyContent.setVisibility(View.GONE);
					txtPhone.setText("");
					txtDonatur.setText("");
					lyBerhasil.setVisibility(View.VISIBLE);
				} else {
					OpenDialog.showMessageOKDialog(
							Donasi.this, 
							getResources().getString(R.string.warning), 
							json.getString("RCM"));
				}
			} catch(Exception e) {
				lyBerhasil.setVisibility(View.GONE);
				OpenDialog.showMessageOKDialog(
						Donasi.this, 
						getResources().getString(R.string.error), 
						getResources().getString(R.string.transaksigagal));
			}
			onTerdaftar(null);
		}
	}
	
	/**
	 * On destroy, the view tree is detached from its drawables before garbage collection is
	 * requested.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.donasiRootView));
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	// Melepas callback drawable dan semua child view secara rekursif
    private void unbindDrawables(View view) {
         if (view.getBackground() != null) {
              view.getBackground().setCallback(null);
         }
         // Children are visited before removeAllViews, because after removal getChildCount would
         // be 0 and the subtree would be skipped.
         if (view instanceof ViewGroup) {
              for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                   unbindDrawables(((ViewGroup) view).getChildAt(i));
              }
              ((ViewGroup) view).removeAllViews();
         }
    }
    
	/**
	 * Offers a text share only to apps whose package or activity name, lowercased, contains one of
	 * the entries of Constant.app. Each match gets its own ACTION_SEND intent bound to its
	 * package.
	 */
	public void onShare(View v)
	{
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
	    if (!resInfo.isEmpty()){
	        for (ResolveInfo resolveInfo : resInfo) {
	            String packageName = resolveInfo.activityInfo.packageName;
	            System.out.println("Package name : "+packageName);
	            boolean found = false;
	            for(String data:Constant.app) {
	            	if(resolveInfo.activityInfo.packageName.toLowerCase().contains(data)||resolveInfo.activityInfo.name.toLowerCase().contains(data)) {
	            		found = true;
	            		break;
	            	}
	            }
	            
	            if (found) {
	                Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
	                targetedShareIntent.setType("text/plain");
	                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, "Bayar-bayar mudah lewat PayApp, " +
					"cek http://www.payapp.example");
	                targetedShareIntent.setPackage(packageName);
	                targetedShareIntents.add(targetedShareIntent);
	            }
	        }
	        if (!targetedShareIntents.isEmpty()) {
	            // The first match becomes the chooser's main intent and is removed from the list
	            // so it is not listed twice among EXTRA_INITIAL_INTENTS; with no match nothing is
	            // started.
	            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
	            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
	            startActivity(chooserIntent);
	        }
	    }
	}
	
	/**
	 * The "idinput" value joins charity code, product code and the inquiry's ID with commas, the
	 * same three parts onCreate splits from its "value" extra. It needs both lists loaded and
	 * passes the SWREF of the last inquiry as "ref".
	 */
	public void onFavorite(View v) {
		Intent i = new Intent(this, AddFavorite.class);
		i.putExtra("idinput", 
				badan.get(badan_select).code + "," +
				product.get(produk_select).PRODCODE + "," +
				txtID.getText().toString());
		//untuk mendapatkan view idinput gabungan (yg disimpan tidak spt diatas)
		i.putExtra("idinputview", txtID.getText().toString());
		i.putExtra("module", getResources().getString(R.string.donasi));
		i.putExtra("pan", "99401");
		i.putExtra("ref", swref);
		startActivity(i);
	}
	
	/**
	 * Builds a receipt request carrying the last inquiry's SWREF with MTI 2600 and PC "BT", and
	 * hands it to Print.cetakStruk.
	 */
	public void onCetak(View v) {
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try { 
			json.put("SIGN", "SIGNATURE_PLACEHOLDER");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("PAN", "99401");
			json.put("SWREF", swref);
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2600");
			json.put("SS", Account.getSession(this, this));
			json.put("PC", "BT");
		} catch (Exception e) { }
		params.put("v", json.toString());
		Print.cetakStruk(this, params);
	}
}
