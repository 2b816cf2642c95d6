/*
 * A transfer screen that works in two server round trips: an inquiry, then a confirmation. On each
 * resume it loads the destination list (BID and BNAME pairs) and the current balance through
 * ApiGetTask requests. onLanjut checks the form and sends the inquiry. When the reply's RC is
 * 0000, it keeps the reply's fields in instance fields and shows the confirmation panel.
 * onKonfirmasi sends those same fields back with the hashed token and shows the reference on
 * success, while the two selection dialogs set the static indexes onLanjut reads for the
 * destination code and the id type code.
 */
package com.app.jbop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmanahTopup extends Content {

	private EditText txtIdTujuan, txtJumlah, txtPesan, txtInputTokenNumber;
	private TextView txtNama, txtSaldo, txtSaldoSebelum, txtSaldoSesudah,
			txtInputTokenText, txtNominalKirim, txtTransfer, txtJenisID,
			txtID, txtAlamat, txtEmail, txtPesanKonfirm, txtBiaya, txtTotal,
			txtReferensi, txtReferensiText, txtOTPKirim, txtCekEmail, txtCmbJenisID,txtCmbTujuan;
	Button btnKonfirmasi, btnKembali, btnKembaliKonf;
	private ScrollView scroll;
	/**
	 * lyTopup holds the entry form and lyAda the confirmation panel, and the handlers swap them;
	 * lyBerhasil is only hidden in onCreate.
	 */
	private LinearLayout lyBerhasil, lyTopup, lyAda;
	/**
	 * Labels indexed by dialog position; the server code for each label is kept separately in
	 * jenisid_select.
	 */
	private String[] jenisId = { "PPID", "USERID", "VA" };
	/**
	 * Fields of the last successful inquiry reply, which onKonfirmasi sends back unchanged, so
	 * onLanjut must have filled them first; amt starts empty and the rest start null.
	 */
	private String st, dt, amt = "", destbc, r_id, r_idtype, s_ppid, adm, payamt,
			swref, r_name, r_addr, r_phone, r_email, msg;
	/**
	 * Static, so the selections outlive a single activity instance; onCreate sets jenisid_select
	 * back to 1 and initDataBank sets tujuan_select back to 0. jenisid_select holds a server code,
	 * tujuan_select a list position.
	 */
	private static int jenisid_select = 0,tujuan_select=0;
	/**
	 * Parallel arrays filled by initDataBank: position i of tujuanName is the label shown and
	 * position i of tujuanId the DESTBC code sent. Both stay null until the first bank reply
	 * arrives.
	 */
	private String[] tujuanId,tujuanName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, because Android rejects window
		// features requested after content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.amanah_topup);

		btnKonfirmasi = (Button) findViewById(R.id.btnKonfirmasi);
		btnKembali = (Button) findViewById(R.id.btnKembali);
		btnKembaliKonf = (Button) findViewById(R.id.btnKembaliKonf);
		txtJumlah = (EditText) findViewById(R.id.txtJumlah);
		txtPesan = (EditText) findViewById(R.id.txtPesan);
		txtIdTujuan = (EditText) findViewById(R.id.txtIDTujuan);
		txtNama = (TextView) findViewById(R.id.txtNama);
		lyAda = (LinearLayout) findViewById(R.id.lyAda);
		lyBerhasil = (LinearLayout) findViewById(R.id.lyBerhasil);
		lyTopup = (LinearLayout) findViewById(R.id.lyTopup);
		txtSaldoSebelum = (TextView) findViewById(R.id.txtsaldosebelum);
		txtSaldoSesudah = (TextView) findViewById(R.id.txtsaldosesudah);
		txtSaldo = (TextView) findViewById(R.id.txtSaldo);
		txtInputTokenNumber = (EditText) findViewById(R.id.txtInputToken);
		txtInputTokenText = (TextView) findViewById(R.id.txtInputTokenText);
		txtNominalKirim = (TextView) findViewById(R.id.txtNominal);
		txtTransfer = (TextView) findViewById(R.id.txtTransfer);
		txtJenisID = (TextView) findViewById(R.id.txtJenisID);
		txtID = (TextView) findViewById(R.id.txtID);
		txtAlamat = (TextView) findViewById(R.id.txtAlamat);
		txtEmail = (TextView) findViewById(R.id.txtEmail);
		txtPesanKonfirm = (TextView) findViewById(R.id.txtPesanKonfirm);
		txtBiaya = (TextView) findViewById(R.id.txtBiaya);
		txtTotal = (TextView) findViewById(R.id.txtTotal);
		txtReferensiText = (TextView) findViewById(R.id.txtReferensiText);
		txtReferensi = (TextView) findViewById(R.id.txtReferensi);
		txtOTPKirim = (TextView) findViewById(R.id.txtOTPKirim);
		txtCekEmail = (TextView) findViewById(R.id.txtCekEmail);
		txtCmbJenisID = (TextView) findViewById(R.id.txtCmbJenisID);
		// Code 1 matches the PPID label set on the next line, following the position-to-code
		// mapping in showFilterJenisID.
		jenisid_select=1;
		txtCmbJenisID.setText(jenisId[0]);
		txtCmbTujuan = (TextView) findViewById(R.id.txtCmbTujuan);
		scroll = (ScrollView) findViewById(R.id.scroll);
		
		// Start on the entry form with the confirmation panel hidden.
		lyAda.setVisibility(View.GONE);
		lyBerhasil.setVisibility(View.GONE);
		lyTopup.setVisibility(View.VISIBLE);
		txtOTPKirim.setVisibility(View.VISIBLE);
		
	}
	@Override
	protected void onResume() {
		// The destination list and the balance are requested on every resume, before
		// super.onResume. Each run resets the destination selection to the first entry.
		this.onBank();
		this.onRefresh();
		super.onResume();			
	}
	
	/**
	 * Requests the destination list; the reply reaches initDataBank through the task's
	 * onProgressUpdate.
	 */
	public void onBank() {
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "YOUR_SIGNATURE");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2604");
			json.put("PAN", "76001");
			json.put("SS", Account.getSession(this, this));
			
		} catch (Exception ko) {
			ko.printStackTrace();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("v", json.toString());

		new ApiGetTask(this, this.getResources().getString(R.string.pleasewait), params, true) {
					
					@Override
					protected void onProgressUpdate(String response)
							throws Exception {
						initDataBank(response);	
					}
				}.execute();
	}	
	/**
	 * Rebuilds both destination arrays from RES, read as text and parsed as a JSON array of
	 * objects with BID and BNAME. For a two-entry reply, tujuanId gets both BIDs in order and the
	 * label shows the first BNAME. A missing key or malformed JSON throws out of this method; an
	 * empty array passes the loop but throws at tujuanName[0].
	 */
	public void initDataBank(String response) throws Exception {
		System.out.println("Response: " + response);
		String res;
		JSONObject json = new JSONObject(response);
		res = json.getString("RES");
		JSONArray jarray = new JSONArray(res);
		tujuanId = new String[jarray.length()];
		tujuanName = new String[jarray.length()];
		
		for (int i = 0; i < jarray.length(); i++) {
			JSONObject jo = jarray.getJSONObject(i);		
			tujuanId[i]=jo.getString("BID");
			tujuanName[i]=jo.getString("BNAME");
		}
		tujuan_select=0;
		txtCmbTujuan.setText(tujuanName[tujuan_select]);
	}	
	/**
	 * Requests the balance; it shares MTI 2200 with onKonfirmasi's request and differs from it in
	 * PAN and PC.
	 */
	public void onRefresh() {
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "YOUR_SIGNATURE");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("PAN", "11000");
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2200");
			json.put("SS", Account.getSession(this, this));
			json.put("PC", "310000");
		} catch (Exception e) {

		}
		params.put("v", json.toString());

		new ApiGetTask(this,
				this.getResources().getString(R.string.pleasewait), params,
				true) {

			@Override
			protected void onProgressUpdate(String response) throws Exception {
				initData(response);
			}

		}.execute();
	}

	/**
	 * Shows BAL, trimmed and then formatted by OpenString.convertCurrency, after the saldoterakhir
	 * text.
	 */
	public void initData(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		String saldo = OpenString.convertCurrency(
				json.getString("BAL").trim(), 3, '.');
		txtSaldo.setText(this.getResources().getString(R.string.saldoterakhir)
				+ saldo);
	}
	/**
	 * Sends the inquiry for the entered transfer. Nothing is sent when the id or the amount is
	 * empty, or when the destination list has not arrived yet.
	 */
	public void onLanjut(View v) {
		if (txtIdTujuan.getText().toString().equals("")
				| txtIdTujuan.getText().toString().equals(null)
				| txtJumlah.getText().toString().equals("")
				| txtJumlah.getText().toString().equals(null)
				| tujuanId == null) {
			OpenDialog.showMessageOKDialog(this, this.getResources().getString(
					R.string.warning), this.getResources().getString(
					R.string.datatidakbolehkosong));

		} else {
			Map<String, String> params = new HashMap<String, String>();
			JSONObject json = new JSONObject();
			try {
				json.put("SIGN", "YOUR_SIGNATURE");
				json.put("ST", OpenData.getST(this, this));
				json.put("UID", Account.getUsername(this, this));
				json.put("CC", "02");
				json.put("PAN", "76001");
				json.put("DT", OpenDateTime.getNow());
				json.put("MTI", "2100");
				json.put("SS", Account.getSession(this, this));
				// tujuanId is loaded by initDataBank; without onBank's reply the form counts as
				// incomplete above.
				json.put("DESTBC",tujuanId[tujuan_select]);
				// jenisid_select is 0, 1 or 2, so R_IDTYPE is "00", "01" or "02".
				json.put("R_IDTYPE", "0"+jenisid_select);
				json.put("R_ID", txtIdTujuan.getText().toString().trim());
				// Dots are removed, so an amount typed as 1.500.000 is sent as 1500000.
				json.put("AMT", txtJumlah.getText().toString().trim().replace(".", ""));
				// Each newline becomes a backslash followed by the letter n, so a two-line message
				// travels as one line.
				json.put("MSG", txtPesan.getText().toString().replaceAll(
						"[\n]", "\\\\n"));
			} catch (Exception e) {
			}
			params.put("v", json.toString());
			new ApiGetTask(this, this.getResources().getString(
					R.string.transfer), params, true) {

				@Override
				protected void onProgressUpdate(String response)
						throws Exception {
					System.out.println("Response : " + response);
					JSONObject json = new JSONObject(response);
					// Any result code other than 0000 throws before a view changes, so the form
					// stays as it was.
					if(json.getString("RC").equals("0000")) {
						// The reply fields are kept here for onKonfirmasi, which echoes them back.
						lyTopup.setVisibility(View.GONE);
						st = json.getString("ST");
						dt = json.getString("DT");
						amt = json.getString("AMT");
						destbc = json.getString("DESTBC");
						msg = json.getString("MSG");
						r_id = json.getString("R_ID");
						r_idtype = json.getString("R_IDTYPE");
						s_ppid = json.getString("S_PPID");
						adm = json.getString("ADM");
						payamt = json.getString("PAYAMT");
						swref = json.getString("SWREF");
						r_name = json.getString("R_NAME");
						r_addr = json.getString("R_ADDR");
						r_phone = json.getString("R_PHONE");
						r_email = json.getString("R_EMAIL");
		
						// R_IDTYPE must have at least two characters; its second character is the
						// code of showFilterJenisID, so "01" shows jenisId[0] (PPID), "02" USERID
						// and "00" VA.
						int num = Integer.parseInt(r_idtype.substring(1, 2));
						txtJenisID.setText(jenisId[(num + 2) % 3]);
						txtID.setText(r_id);
						txtNama.setText(r_name);
						txtAlamat.setText(r_addr);
						txtEmail.setText(r_email);
						txtPesanKonfirm.setText(msg);
						txtNominalKirim.setText(OpenString.convertCurrency(amt, 3,
								'.'));
						txtBiaya.setText(OpenString.convertCurrency(adm, 3,
								'.'));
						txtTotal.setText(OpenString.convertCurrency(payamt, 3,
								'.'));
						// Resets the confirmation panel to its pre-confirm look and clears any
						// token or reference left from an earlier round.
						txtInputTokenText.setVisibility(View.VISIBLE);
						txtInputTokenNumber.setVisibility(View.VISIBLE);
						txtReferensiText.setVisibility(View.GONE);
						txtReferensi.setVisibility(View.GONE);
						txtOTPKirim.setVisibility(View.VISIBLE);
						txtCekEmail.setVisibility(View.GONE);
						txtInputTokenNumber.setText("");
						txtReferensi.setText("");
						lyAda.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after layout has measured the newly shown
						// panel, which brings its end into view.
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.fullScroll(ScrollView.FOCUS_DOWN);
							}
						});
					} else {
						throw new Exception();
					}

				}
			}.execute();
		}	
	}
	/**
	 * Confirms the transfer by resending the stored inquiry fields plus the token hash. ST and DT
	 * come from the inquiry reply rather than fresh values, so this call has to follow a
	 * successful onLanjut.
	 */
	public void onKonfirmasi(View v) {
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "YOUR_SIGNATURE");
			json.put("ST", st);
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("PAN", "76001");
			json.put("DT", dt);
			json.put("MTI", "2200");
			json.put("SS", Account.getSession(this, this));
			json.put("PC", "220000");
			json.put("AMT", amt);
			json.put("R_ID", r_id);
			json.put("R_IDTYPE", r_idtype);
			json.put("DESTBC", destbc);
			json.put("S_PPID", s_ppid);
			json.put("ADM", adm);
			json.put("PAYAMT", payamt);
			json.put("SWREF", swref);
			json.put("R_NAME", r_name);
			json.put("R_ADDR", r_addr);
			json.put("R_PHONE", r_phone);
			json.put("R_EMAIL", r_email);
			// msg holds the reply's text, so its newlines are escaped again the same way as in
			// onLanjut.
			json.put("MSG", msg.replaceAll("[\n]", "\\\\n"));
			// DESTNAME is the R_NAME that onLanjut put on the confirmation panel.
			json.put("DESTNAME",txtNama.getText().toString());
			// the token is sent hashed together with the sender id and the switch reference
			json.put("OTP",OpenString.sha256(s_ppid + swref
					+ txtInputTokenNumber.getText().toString()));
			
		} catch (Exception e) {
		}
		params.put("v", json.toString());
		new ApiGetTask(this, this.getResources().getString(R.string.pleasewait),
				params, true) {

			@Override
			protected void onProgressUpdate(String response) throws Exception {
				System.out.println("Response : " + response);
				JSONObject json = new JSONObject(response);
				// On 0000 the token entry gives way to the SWREF reference and btnKembaliKonf
				// replaces the other two buttons; any other code throws and leaves the panel
				// unchanged.
				if(json.getString("RC").equals("0000")) {
					txtTransfer.setText(AmanahTopup.this.getResources()
							.getString(R.string.transaksiberhasil));
					txtInputTokenNumber.setVisibility(View.GONE);
					txtInputTokenText.setVisibility(View.GONE);
					txtOTPKirim.setVisibility(View.GONE);
					btnKonfirmasi.setVisibility(View.GONE);
					txtReferensi.setVisibility(View.VISIBLE);
					txtReferensiText.setVisibility(View.VISIBLE);
					txtCekEmail.setVisibility(View.VISIBLE);
					txtReferensi.setText(json.getString("SWREF"));
					btnKembali.setVisibility(View.GONE);
					btnKonfirmasi.setVisibility(View.GONE);
					btnKembaliKonf.setVisibility(View.VISIBLE);
				} else {
					throw new Exception();
				}

			}
		}.execute();		
	}

	/**
	 * Returns to the form; the stored inquiry fields stay until the next onLanjut overwrites them.
	 */
	public void onKembali(View v) {
		lyAda.setVisibility(View.GONE);
		lyTopup.setVisibility(View.VISIBLE);
	}

	/**
	 * Puts the confirmation panel back in its pre-confirm state after a success. The panel itself
	 * stays visible, and the token field keeps its text until onLanjut clears it.
	 */
	public void onKembaliKonf(View v) {
		txtInputTokenNumber.setVisibility(View.VISIBLE);
		txtInputTokenText.setVisibility(View.VISIBLE);
		txtOTPKirim.setVisibility(View.VISIBLE);
		btnKonfirmasi.setVisibility(View.VISIBLE);
		txtReferensi.setVisibility(View.GONE);
		txtReferensiText.setVisibility(View.GONE);
		txtCekEmail.setVisibility(View.GONE);
		btnKembali.setVisibility(View.VISIBLE);
		btnKonfirmasi.setVisibility(View.VISIBLE);
		btnKembaliKonf.setVisibility(View.GONE);
		txtTransfer.setText(this.getResources().getString(R.string.transaksi));
	}

	
	/**
	 * Lets the user pick an id type and stores its server code for the next inquiry.
	 */
	public void showFilterJenisID(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.tujuan) + " :  ");
		builder.setItems(jenisId, new DialogInterface.OnClickListener() {
			// Positions map to codes 0 to 1, 1 to 2 and 2 to 0, that is (which + 1) % 3, so
			// picking VA makes onLanjut send R_IDTYPE "00".
			public void onClick(DialogInterface dialog, int which) {
				txtCmbJenisID.setText(jenisId[which]);
				// the id type code sent to the server differs from the list position
				if (which==0) {
					jenisid_select = 1;
					System.out.println("pilihan " + jenisId[which]);
					System.out.println("code " + which);
					System.out.println("id select " + jenisid_select);
				} else if (which==1) {
					jenisid_select = 2;
					System.out.println("pilihan " + jenisId[which]);
					System.out.println("code " + which);
					System.out.println("id select " + jenisid_select);
				} else if (which==2) {
					jenisid_select = 0;
					System.out.println("pilihan " + jenisId[which]);
					System.out.println("code " + which);
					System.out.println("id select " + jenisid_select);
				}
				
			}
		});
		builder.show();
	}
	/**
	 * Lets the user pick a destination by label; the chosen position then indexes tujuanId in
	 * onLanjut, which works because both arrays come from the same initDataBank call.
	 */
	public void showFilterTujuan(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.tujuan) + " :  ");
		builder.setItems(tujuanName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				txtCmbTujuan.setText(tujuanName[which]);
				tujuan_select=which;
			}
		});
		builder.show();
	}

}
