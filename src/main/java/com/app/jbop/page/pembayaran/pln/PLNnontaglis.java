/*
 * Runs one payment flow with PAN 99504. onCek sends an MTI 2100 inquiry for the entered
 * registration number, and initData stores the reply in the receipt fields and shows the detail
 * panel. onBayar confirms and starts BayarPostPaidTask, which posts those stored fields as the
 * payment and lets initBalik show the success panel or a message. The receipt fields are the state
 * shared between steps, so payment, favorite and print all depend on an earlier inquiry reply.
 * onCetak sends an MTI 2600 print request for the stored SWREF, and onShare offers a fixed text to
 * selected apps.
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

import com.app.jbop.Content;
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

import org.json.JSONObject;

public class PLNnontaglis extends Content {
	private TextView txtKet, txtNamaPelanggan, txtNoRegistrasi, txtBiayaAdmin, txtTotalBayar, txtTransaksi, txtTransaksiBerhasil, txtBesarTagihan, txtInputTokenText, txtNoRegistrasiBerhasil;
	private EditText txtInputTokenNumber;
	/**
	 * Progress dialog of the latest BayarPostPaidTask; each new task replaces it in its
	 * constructor.
	 */
	protected Dialog customDialog;
	private EditText txtIDPelanggan; 
	private LinearLayout lyContent, lyContentBerhasil;
	/**
	 * hp is "-1" while SMS delivery is off and otherwise holds the phone number shown in txtHP.
	 * no_pelanggan keeps the ID from the last inquiry for onFavorite.
	 */
	private String hp, no_pelanggan = "";
	private Button btnSMS;
	private TextView txtEmail, txtHP;

	// Temporary data utk struk
	private String swref, name, payamt, adm, st, dt, registrationno, bill, transname;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.pembayaran_plnnontaglis);
		
		// Get komponen dari layout
		
		txtIDPelanggan = (EditText) findViewById(R.id.txtIDPelanggan);
		txtNamaPelanggan = (TextView) findViewById(R.id.txtnamapelanggan);
		txtNoRegistrasi = (TextView) findViewById(R.id.txtnoregristrasintag);
		btnSMS = (Button) findViewById(R.id.btnSMS);
		txtKet = (TextView) findViewById(R.id.txtKet);
		lyContent = (LinearLayout) findViewById(R.id.lyContent);
		txtBiayaAdmin = (TextView) findViewById(R.id.txtbiayaadmin);
		txtTotalBayar = (TextView) findViewById(R.id.txttotalbayar);

		lyContentBerhasil = (LinearLayout) findViewById(R.id.lyContentBerhasil);
		txtTransaksiBerhasil = (TextView) findViewById(R.id.txttransaksiBerhasil);
		txtTransaksi = (TextView) findViewById(R.id.txttransaksi);
		txtBesarTagihan = (TextView) findViewById(R.id.txtbesartagihan);
		txtEmail = (TextView) findViewById(R.id.txtEmail);
		txtInputTokenText = (TextView) findViewById(R.id.txtInputTokenText);

		txtEmail.setText(Account.email);

		txtHP = (TextView) findViewById(R.id.txtHP);
		txtNoRegistrasiBerhasil = (TextView) findViewById(R.id.txtnoregristrasiberhasil);
		txtHP.setText(Account.phone_number);
		txtInputTokenNumber = (EditText) findViewById(R.id.txtInputToken);

		hp = "-1";
		lyContent.setVisibility(LinearLayout.VISIBLE);
		lyContentBerhasil.setVisibility(LinearLayout.GONE);
		txtTransaksiBerhasil.setVisibility(TextView.GONE);
		// The two calls toggle SMS on and back off, so the page opens with hp at "-1", the
		// checkbox unselected and txtKet and txtHP hidden. The one exception is a stored phone
		// number that is itself "-1".
		onHP(null);
		onHP(null);
		// The OTP input and its label show only when Account.otp is neither "0" nor empty; when
		// hidden, the payment sends an empty OTP.
		if(Account.otp.equals("0")|Account.otp.equals("")|Account.otp.equals(null)){
			txtInputTokenNumber.setVisibility(EditText.GONE);
			((TextView) findViewById(R.id.txtInputTokenText)).setVisibility(TextView.GONE);
		}else{
			txtInputTokenNumber.setEnabled(true);
			txtInputTokenNumber.setVisibility(EditText.VISIBLE);
			((TextView) findViewById(R.id.txtInputTokenText)).setVisibility(TextView.VISIBLE);
		}
		// A caller can pass the registration number as the "value" extra, which fills the field
		// and runs the inquiry at once. getExtras() must not be null here, so the page has to be
		// opened with extras.
		if(getIntent().getExtras().getString("value")!=null){
			txtIDPelanggan.setText(getIntent().getExtras().getString("value"));
			onCek(null);
		}
	}

	@Override
	protected void onResume() {
		// Each resume hides both panels, resets mti and clears the OTP, so the detail panel shows
		// again only when an inquiry reply reaches initData.
		lyContent.setVisibility(LinearLayout.GONE);
		mti="2200";
		lyContent.setVisibility(LinearLayout.GONE);
		lyContentBerhasil.setVisibility(LinearLayout.GONE);
		txtInputTokenNumber.setText("");
		super.onResume();
	}

	/**
	 * The page's payment MTI, reset on resume. Each payment task keeps its own, reset to 2200 at
	 * its start and changed to 2220 for resends.
	 */
	private String mti="2200";

	public void onCek(View v) {
		// Only the trimmed text is checked for emptiness; the untrimmed text is what gets sent and
		// kept in no_pelanggan.
		if (!txtIDPelanggan.getText().toString().trim().equals("")){
			lyContentBerhasil.setVisibility(LinearLayout.GONE);

			//closing soft keyboard
			try
			{
				// getCurrentFocus() can be null when nothing has focus, and the surrounding try
				// keeps that from stopping the inquiry.
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			catch(Exception e){}

			no_pelanggan = txtIDPelanggan.getText().toString();
			Map<String, String> params = new HashMap<String, String>();
			// The inquiry carries MTI 2100 with the current ST, session and registration number,
			// and its reply supplies every field of the later payment request.
			JSONObject json = new JSONObject();
			try {
				json.put("SIGN", "YOUR_SIGNATURE");
				json.put("ST", OpenData.getST(this, this));
				json.put("UID", Account.getUsername(this, this));
				json.put("CC", "02");
				json.put("PAN", "99504");
				json.put("DT", OpenDateTime.getNow());
				json.put("MTI", "2100"); // 2100
				json.put("SS", Account.getSession(this, this));
				json.put("REGISTRATIONNO", txtIDPelanggan.getText().toString());
			} catch (Exception ex) {}
			params.put("v", json.toString());
			// ApiGetTask hands the reply to onProgressUpdate, which passes it to initData; any
			// exception initData throws goes back to ApiGetTask.
			new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {
				@Override
				protected void onProgressUpdate(String response) throws Exception {
					initData(response);
				}
			}.execute();
		} else
			OpenDialog.showMessageOKDialog(PLNnontaglis.this, getResources().getString(R.string.warning), getResources().getString(R.string.datatidakbolehkosong));
	}

	public void onHP(View v) {
		// Toggles SMS delivery. Switching on copies Account.phone_number into hp and shows it;
		// switching off clears txtHP, so the payment sends an empty NADRSMS.
		if (hp.equals("-1")) {
			hp = Account.phone_number;
			txtKet.setVisibility(TextView.VISIBLE);
			btnSMS.setBackgroundResource(R.drawable.btncheckboxselect);
			txtHP.setVisibility(TextView.VISIBLE);
		} else {
			hp = "-1";
			txtKet.setVisibility(TextView.GONE);
			btnSMS.setBackgroundResource(R.drawable.btncheckboxnonselect);
			txtHP.setVisibility(TextView.GONE);
		}
		txtHP.setText(hp);
		if (hp.equals("-1")) txtHP.setText("");
	}

	public void onBayar(View v) {
		//closing soft keyboard
		try
		{
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch(Exception e){}

		// The confirmation text is built from what the views show now: the ID field, plus the name
		// and total set by the last inquiry.
		String data = getResources().getString(R.string.idpel) + " : " + txtIDPelanggan.getText().toString() + "\n" +
				getResources().getString(R.string.nama) + " : " + txtNamaPelanggan.getText().toString() + "\n" +
				getResources().getString(R.string.totalbayar) + " : " + txtTotalBayar.getText().toString();
		final BounceDialog bd = new BounceDialog(PLNnontaglis.this);
		bd.setMessage(getResources().getString(R.string.apakahakanpembayaran) + "\n\n" + data);
		bd.setTitle(getResources().getString(R.string.konfirmasi));
		bd.setPositiveButton(getResources().getString(R.string.ya), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bd.dismiss();
				// The payment uses only values stored by initData, so it needs a completed inquiry
				// first.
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


	public void initData(String response) throws Exception {
		// A reply missing any key throws from getString before lyContent is made visible, so the
		// detail panel stays hidden.
		JSONObject json = new JSONObject(response);
		swref = json.getString("SWREF");
		name = json.getString("NAME");
		OpenString.insertBeforeCharacter(name);
		payamt = json.getString("PAYAMT");
		adm = json.getString("ADM");
		if(Account.otp.equals("1"))txtInputTokenText.setText(getResources().getString(R.string.masukanotp));
		st = json.getString("ST");
		dt = json.getString("DT");

		registrationno = json.getString("REGISTRATIONNO");
		bill = json.getString("BILL");
		transname = json.getString("TRANSNAME");

		txtNamaPelanggan.setText(name);
		txtNoRegistrasi.setText(registrationno);
		txtTransaksi.setText(transname);
		txtBesarTagihan.setText(OpenString.convertCurrency(bill, 3, '.'));
		txtBiayaAdmin.setText(OpenString.convertCurrency(adm, 3, '.'));
		// The second setText replaces the first, so the total shows PAYAMT rather than BILL.
		txtTotalBayar.setText(OpenString.convertCurrency(bill, 3, '.'));
		txtTotalBayar.setText(OpenString.convertCurrency(payamt, 3, '.'));
		lyContent.setVisibility(LinearLayout.VISIBLE);
	}

	public void onShare(View v) {
		// Offers a fixed text only to apps whose lowercased package or activity name contains an
		// entry of Constant.app; when none match, nothing happens.
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {

				String packageName = resolveInfo.activityInfo.packageName;
				System.out.println("Package name : "+packageName);
				boolean found = false;
				for (String data : Constant.app) {
					if (resolveInfo.activityInfo.packageName.toLowerCase().contains(data)
							|| resolveInfo.activityInfo.name.toLowerCase().contains(data)) {
						found = true;
						break;
					}
				}
				if (found) {
					Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, "Bayar-bayar mudah lewat BayarKu, cek http://www.bayarku.example");
					targetedShareIntent.setPackage(packageName);
					targetedShareIntents.add(targetedShareIntent);
				}
			}
			if (targetedShareIntents.isEmpty()) return;
			// The first match becomes the chooser's main target and the rest are added as initial
			// intents, so each matched app appears once.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
			startActivity(chooserIntent);
		}
	}

	public void onFavorite(View v) {
		// Saves the last inquiry's ID and SWREF as a favorite; before any inquiry, no_pelanggan is
		// empty and swref is null.
		Intent i = new Intent(PLNnontaglis.this, AddFavorite.class);
		i.putExtra("idinput", no_pelanggan);
		i.putExtra("idinputview", no_pelanggan);
		i.putExtra("module", getResources().getString(R.string.plnnontaglis));
		i.putExtra("pan", "99504");
		i.putExtra("ref", swref);
		startActivity(i);
	}

	public void onCetak(View v) {
		// Print.cetakStruk receives a request with MTI 2600, the stored SWREF and PC set to "BT".
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "YOUR_SIGNATURE");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("PAN", "99504");
			json.put("SWREF", swref);
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2600");
			json.put("SS", Account.getSession(this, this));
			json.put("PC", "BT");
		} catch (Exception ex) {}
		params.put("v", json.toString());
		Print.cetakStruk(this, params);
	}


	/**
	 * Sends the payment on a background thread and repeats it with MTI 2220 while the reply
	 * signals failure. initBalik then shows the outcome on the UI thread.
	 */
	private class BayarPostPaidTask extends AsyncTask<Void, Void, Void> {
		private volatile boolean running = true;
		private String response="", mti;
		/** The OTP as typed when the payment starts; resends keep it after onResume clears the field. */
		private final String otp = txtInputTokenNumber.getText().toString();

		/**
		 * Touching outside the dialog calls cancel(true), which interrupts the running request and
		 * leads to onCancelled instead of onPostExecute.
		 */
		public BayarPostPaidTask() {
			customDialog = new Dialog(PLNnontaglis.this, R.style.DialogBounceAnim);
			customDialog.setContentView(R.layout.custom_progress_dialog);
			customDialog.setCanceledOnTouchOutside(true);
			customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected void onCancelled() {
			// Runs once doInBackground has ended; its loop stops after the current request.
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
			// Each run starts with MTI 2200 and counts the first attempt as 1.
			mti="2200";
			int tryConnect=1;
			// Kirim ulang dengan MTI 2220 (maks. 3 kali) bila RC menunjukkan gagal/timeout
			while (running && !isCancelled()) {
				Map<String, String> params = new HashMap<String, String>();
				JSONObject json = new JSONObject();
				try {
					json.put("SIGN", "YOUR_SIGNATURE");
					// ST, DT, SWREF, amounts and names are sent exactly as the inquiry returned
					// them; only MTI changes between attempts.
					json.put("ST", st);
					json.put("UID", Account.getUsername(PLNnontaglis.this, PLNnontaglis.this));
					json.put("CC", "02");
					json.put("PAN", "99504");
					json.put("DT", dt);
					json.put("MTI", mti); 
					json.put("SS", Account.getSession(PLNnontaglis.this, PLNnontaglis.this));
					json.put("SWREF", swref);
					json.put("NAME", name);
					json.put("ADM", adm);
					json.put("NADREMAIL", txtEmail.getText().toString());
					json.put("NADRSMS", txtHP.getText().toString());
					json.put("PAYAMT", payamt);
					json.put("REGISTRATIONNO", registrationno);
					json.put("TRANSNAME", transname);
					json.put("BILL", bill);
					json.put("OTP", otp);
				} catch (Exception ex) {}
				params.put("v", json.toString());
				HttpRequest req = new HttpRequest(Constant.url, params, 2);
				response = req.sendRequest();
				System.out.println("Response Bayar Post Paid : "+mti+response);
				try {
					// A reply with RC 0068, 0063 or 0005, one that is not JSON, or one without RC
					// all reach the catch and count as a failed attempt.
					String rc = new JSONObject(response).getString("RC");
					System.out.println("RC : "+ rc);
					if (rc.equals("0068")|rc.equals("0063")|rc.equals("0005"))
						throw new Exception();
					running=false;
				} catch (Exception e) {
					// Trace: failures on requests 1, 2 and 3 set MTI 2220 and raise tryConnect to
					// 2, 3 and 4. A failure on request 4 ends the loop, so at most four requests
					// go out and the last reply is kept.
					if(tryConnect<4){
						mti = "2220";
						tryConnect++;
					}else{
						running=false;
						try {
							customDialog.dismiss();
						} catch (Exception ignored) {}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// response holds the last reply received, whatever its RC.
			initBalik(response);
			try {customDialog.dismiss();} catch (Exception ignored) {}
		}

		public void initBalik(String response) {
			String judul = "", pesan  = "";
			try {
				JSONObject json = new JSONObject(response);
				// Only RC 0000 with TRANSNAME and REGISTRATIONNO present shows the success panel
				// and clears the ID field. Any other reply falls to the catch, which reads RC
				// again to choose the message.
				if (json.getString("RC").equals("0000")) {
					txtTransaksiBerhasil.setText(json.getString("TRANSNAME"));
					txtTransaksiBerhasil.setVisibility(TextView.VISIBLE);
					lyContent.setVisibility(LinearLayout.GONE);
					lyContentBerhasil.setVisibility(LinearLayout.VISIBLE);
					
					txtNoRegistrasiBerhasil.setText(json.getString("REGISTRATIONNO"));
					
					txtIDPelanggan.setText("");
				} else throw new Exception();
			} catch (Exception e) {
				try {
					JSONObject json = new JSONObject(response);
					String rc = json.getString("RC");
					// The three codes that trigger resends end with the generic failure text.
					if (rc.equals("0068")|rc.equals("0063")|rc.equals("0005")) {
						judul = getResources().getString(R.string.error);
						pesan = getResources().getString(R.string.transaksigagal);
					} else if (rc.equals("0000")|rc.equals("0011")|rc.equals("0014")) {
						// RC 0011 or 0014 shows RCM and signs the user out; 0000 leaves the texts empty.
						if(json.getString("RC").equals("0011")|json.getString("RC").equals("0014")){
							pesan = json.getString("RCM");
							final BounceDialog bd = new BounceDialog(PLNnontaglis.this);
							bd.setMessage(pesan);
							bd.setTitle(getResources().getString(R.string.warning));
							bd.setCancelable(false);
							bd.setPositiveButton("OK",new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									bd.dismiss();
									OpenData.clearUserAuth(PLNnontaglis.this);
									Account.setSession("");
									// Signing out clears stored auth and the session, opens Login
									// and finishes this page. The dialog cannot be cancelled, so
									// OK is the only way out.
									Intent i=new Intent(PLNnontaglis.this,Login.class);
									i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									startActivity(i);
									finish();
									bd.dismiss();
								}
							});
							bd.show();
							// Returning here skips the shared message dialog below.
							return;
						}
					} else {
						judul = getResources().getString(R.string.warning);
						pesan = json.getString("RCM");
					}
				} catch (Exception ex) {
					// A reply that is not JSON, lacks RC, or lacks RCM on the warning path gets
					// the generic failure text.
					judul = getResources().getString(R.string.error);
					pesan = getResources().getString(R.string.transaksigagal);
				}
				OpenDialog.showMessageOKDialog(PLNnontaglis.this, judul, pesan);
			}
		}
	}
}
