/*
 * Runs a generic bill payment screen in steps, each sending a JSON message under the parameter key
 * "v" and reacting to the reply. onCreate asks for the biller list. Picking a biller fetches its
 * input labels, which become label and text field pairs. onLanjut sends the filled values as an
 * inquiry and, when the reply's RC is "0000", fills the confirmation panel with amounts, details
 * and the echoed inputs. onKonfirmasi checks the entered amount against limits from that inquiry,
 * asks for confirmation and then runs BayarGPTask, which sends the payment with retries and
 * switches the panel to its result. Inquiry state kept in fields (biller_select, jarrIdInput, amt,
 * adm, swref and others) is reused by the payment request and by onCetak, so a successful inquiry
 * must come first.
 */
package com.app.jbop.page.pembayaran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.jbop.Content;
import com.app.jbop.Print;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.model.DetailBiller;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenEditText;
import com.app.jbop.utils.OpenString;
import com.app.jbop.widget.BounceDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericPayment extends Content {

	private TextView txtCmbJenisBiller, txtGenericPayment, txtTagihan,
			txtAdmin, txtDeskripsi, txtBayarText, txtKet;
	private EditText txtBayarInput, txtEmail, txtHP, txtOTP;
	private Button btnLanjut, btnKonfirmasi, btnKembali, btnKembaliKonf, btnCetak,
			btnSMS;
	private LinearLayout lyAda, lyBerhasil, lyTopup, lyContent, lyContentInq, lySMSLabel;
	private TextView txtBayarTextBerhasil, txtCekEmail, txtEmailGPLabel, txtOTPLabel;
	private Dialog customDialog;

	/**
	 * BillerId and BillerName are parallel arrays filled from the biller list reply. The index
	 * chosen in showFilterBiller selects the entry in both.
	 */
	private String[] BillerId = null;
	private String[] BillerName = null;
	/**
	 * LblLabel, LblLength, LblMand and LblType are parallel per-field arrays from the label reply.
	 * Only LblLabel is read later, to title each echoed input in the confirmation panel and the
	 * popup.
	 */
	private String[] LblLabel = null;
	private String[] LblLength = null;
	private String[] LblMand = null;
	private String[] LblType = null;
	/**
	 * Holds the same field definitions. Its index matches the id given to each generated EditText,
	 * which is how loopQuestions finds whether a field is mandatory. Being static, it is shared by
	 * every instance of this activity.
	 */
	public static Vector<DetailBiller> dbl;
	/**
	 * Static index into BillerId. It stays 0 until a biller is picked and keeps its value across
	 * instances, while BillerId belongs to each instance.
	 */
	private static int biller_select = 0;
	/**
	 * Values typed into the generated fields, in field order. It is rebuilt on each onLanjut and
	 * sent again as IDINPUT with the payment.
	 */
	JSONArray jarrIdInput;

	/**
	 * amt and adm are kept already formatted by OpenString.convertCurrency, while amtinfo, detail
	 * and idinput keep the raw reply text. amt, amtinfo, name, paytype, adm, detail and swref are
	 * sent back by BayarGPTask. payamt only seeds the amount field, and idinput only feeds the
	 * displays.
	 */
	private String amt = "", amtinfo = "";
	private String name;
	private String paytype;
	private String adm;
	private String payamt;
	private String detail;
	private String idinput;
	private String swref;
	private ScrollView scroll;
	/**
	 * Phone number for the SMS receipt, or "-1" when the SMS option is off. onHPGP toggles it.
	 */
	public String hp = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.pembayaran_generic_payment);

		btnKonfirmasi = (Button) findViewById(R.id.btnKonfirmasi);
		btnKembali = (Button) findViewById(R.id.btnKembali);
		btnKembaliKonf = (Button) findViewById(R.id.btnKembaliKonf);
		btnCetak = (Button) findViewById(R.id.btnCetak);
		lyAda = (LinearLayout) findViewById(R.id.lyAda);
		lyBerhasil = (LinearLayout) findViewById(R.id.lyBerhasil);
		lyTopup = (LinearLayout) findViewById(R.id.lyTopup);
		lyContent = (LinearLayout) findViewById(R.id.lyContent);
		lyContentInq = (LinearLayout) findViewById(R.id.lyContentInq);
		lySMSLabel = (LinearLayout) findViewById(R.id.lySMSLabel);
		txtGenericPayment = (TextView) findViewById(R.id.txtGenericPayment);
		txtTagihan = (TextView) findViewById(R.id.txtTagihan);
		txtAdmin = (TextView) findViewById(R.id.txtAdmin);
		txtDeskripsi = (TextView) findViewById(R.id.txtDeskripsi);
		txtBayarText = (TextView) findViewById(R.id.txtBayarText);
		txtBayarTextBerhasil = (TextView) findViewById(R.id.txtBayarTextBerhasil);
		txtCekEmail = (TextView) findViewById(R.id.txtCekEmail);
		txtEmailGPLabel = (TextView) findViewById(R.id.txtEmailGPLabel);
		txtOTPLabel = (TextView) findViewById(R.id.txtOTPLabel);
		txtBayarInput = (EditText) findViewById(R.id.txtBayarInput);
		txtOTP = (EditText) findViewById(R.id.txtOTP);
		txtEmail = (EditText) findViewById(R.id.txtEmailGP);
		btnLanjut = (Button) findViewById(R.id.btnLanjut);
		btnSMS = (Button) findViewById(R.id.btnSMS);
		txtKet = (TextView) findViewById(R.id.txtKetGP);
		txtCmbJenisBiller = (TextView) findViewById(R.id.txtCmbJenisBiller);
		txtHP = (EditText) findViewById(R.id.txtHPGP);
		scroll = (ScrollView) findViewById(R.id.scroll);

		lyAda.setVisibility(View.GONE);
		lyBerhasil.setVisibility(View.GONE);
		lyTopup.setVisibility(View.VISIBLE);

		// onBiller starts the biller list request. The field list stays empty until a biller is
		// picked.
		onBiller();
		jarrIdInput = new JSONArray();
		lyContent.removeAllViews();

		// Forcing hp to "-1" and toggling twice leaves the SMS option off. The first call turns it
		// on with Account.phone_number, and the second turns it off, hides the field and clears
		// it.
		hp = "-1";
		txtHP.setText("");
		onHPGP(null);
		onHPGP(null);
	}
	
	/**
	 * Toggles the SMS receipt option and is also used as a click handler. Turning it on copies
	 * Account.phone_number into the field and shows it. The payment later sends whatever text the
	 * field holds, so an edited number is used, and an empty one is sent when the option is off.
	 */
	public void onHPGP(View v) {
		if (hp.equals("-1")) {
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
		
		// When the option is off, hp is "-1", so the field is emptied right after instead of
		// showing that marker.
		if(hp.equals("-1")){
			txtHP.setText("");
		}
	}

	/**
	 * Requests the biller list with PC "QBILLER", and the reply is handed to initDataBiller.
	 * Exceptions while building the message are only printed, so a partly built message is still
	 * sent.
	 */
	public void onBiller() {
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "SIGNATURE_PLACEHOLDER");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2600");
			json.put("PAN", "60001");
			json.put("PC", "QBILLER");
			json.put("SS", Account.getSession(this, this));
			json.put("GROUP", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("v", json.toString());
		new ApiGetTask(this, getResources().getString(R.string.pleasewait), params,
				true) {
			@Override
			protected void onProgressUpdate(String response) throws Exception {
				initDataBiller(response);
			}
		}.execute();
	}

	/**
	 * Reads DETAIL as text and parses it as an array whose elements are each parsed again as
	 * objects with CODE and NAME. A missing key or bad JSON throws out of the reply handler before
	 * the arrays are complete. The picker label is then reset to its prompt.
	 */
	public void initDataBiller(String response) throws Exception {
		System.out.println("Response: " + response);
		JSONObject json = new JSONObject(response);
		String res = json.getString("DETAIL");
		JSONArray jarray = new JSONArray(res);

		BillerId = new String[jarray.length()];
		BillerName = new String[jarray.length()];

		for (int i = 0; i < jarray.length(); i++) {
			String data = jarray.getString(i);
			JSONObject jo = new JSONObject(data);
			BillerId[i] = jo.getString("CODE");
			BillerName[i] = jo.getString("NAME");
		}
		txtCmbJenisBiller.setText(getResources().getString(R.string.pilihbiller));
	}

	/**
	 * Requests the input labels for the chosen biller code with PC "QLABEL". kode travels as PAN,
	 * and the reply goes to initDataPraInq.
	 */
	public void onPraInq(String kode) {
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "SIGNATURE_PLACEHOLDER");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("MTI", "2600");
			json.put("DT", OpenDateTime.getNow());
			json.put("PAN", kode);
			json.put("SS", Account.getSession(this, this));
			json.put("PC", "QLABEL");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("v", json.toString());
		new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {
			@Override
			protected void onProgressUpdate(String response) throws Exception {
				initDataPraInq(response);
			}
		}.execute();
	}

	/**
	 * Rebuilds the field definitions and then the form, appending one label and one EditText per
	 * entry to lyContent in reply order.
	 */
	public void initDataPraInq(String response) throws Exception {
		System.out.println("Response: " + response);
		JSONObject json = new JSONObject(response);
		String res = json.getString("DETAIL");
		JSONArray jarray = new JSONArray(res);

		LblLabel = new String[jarray.length()];
		LblLength = new String[jarray.length()];
		LblMand = new String[jarray.length()];
		LblType = new String[jarray.length()];

		Vector<DetailBiller> vdb = new Vector<DetailBiller>();

		for (int i = 0; i < jarray.length(); i++) {
			String data = jarray.getString(i);
			JSONObject jo = new JSONObject(data);
			LblLabel[i] = jo.getString("LABEL");
			LblLength[i] = jo.getString("LENGTH");
			LblMand[i] = jo.getString("MANDATORY");
			LblType[i] = jo.getString("TYPE");

			DetailBiller db = new DetailBiller();
			db.mandatory = jo.getString("MANDATORY");
			db.label = jo.getString("LABEL");
			// LENGTH must be an integer string. Otherwise parseInt throws and the form is not
			// built.
			db.length = Integer.parseInt(jo.getString("LENGTH"));
			db.type = jo.getString("TYPE");
			vdb.add(db);
		}
		dbl = vdb;

		for (int i = 0; i < dbl.size(); i++) {
			DetailBiller biller = dbl.get(i);
			TextView label = new TextView(this);
			EditText edittext = new EditText(this);
			String mandatory = "";

			// MANDATORY "0" marks an optional field. Any other value appends the required-field
			// text to the label.
			if (biller.mandatory.equals("0")) {
				mandatory = "";
			} else {
				mandatory = getResources().getString(R.string.wajibdiisi);
			}

			label.setTextColor(getResources().getColor(R.color.warnalabel));
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			label.setText(biller.label + " " + mandatory);

			// A length of 0 or less leaves the field without a maximum length.
			if (biller.length > 0) {
				OpenEditText.setMaxLength(edittext, biller.length);
			}
			// The id is the index into dbl. loopQuestions depends on it, so ids must stay in step
			// with dbl order.
			edittext.setId(i);
			edittext.setSingleLine();
			edittext.setGravity(Gravity.LEFT);
			edittext.setBackground(getResources().getDrawable(R.drawable.bgedittext));
			edittext.setText("");

			lyContent.addView(label);
			lyContent.addView(edittext);

		}
		// Lanjut is shown only once the fields exist.
		btnLanjut.setVisibility(View.VISIBLE);
	}

	/**
	 * Set by loopQuestions when a mandatory field is empty. onLanjut resets it before each pass.
	 */
	private boolean cekIdInput = false;

	/**
	 * Walks only the direct children of parent and handles only EditText, so labels are skipped
	 * and values land in jarrIdInput in on-screen order. It keeps appending after an empty
	 * mandatory field, so the array gets one entry for every field.
	 */
	private void loopQuestions(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof EditText) {
				EditText et = (EditText) child;

				// Empty inputs are sent as "-"; an empty mandatory one stops the inquiry
				if (et.getText().toString().equals("")) {
					if (!dbl.get(et.getId()).mandatory.equals("0"))
						cekIdInput = true;
					jarrIdInput.put("-");
				} else {
					jarrIdInput.put(et.getText().toString());
				}
			}
		}
	}

	/**
	 * Sends the inquiry (MTI 2100) for the picked biller with the collected inputs. detail,
	 * jarrIdInput and the flag are reset first, so a previous attempt leaves nothing behind.
	 */
	public void onLanjut(View v) {
		cekIdInput = false;
		detail = "";
		jarrIdInput = new JSONArray();
		loopQuestions(lyContent);
		// A single empty mandatory field blocks the request with a warning.
		if (cekIdInput == true) {
			OpenDialog.showMessageOKDialog(this,
					getResources().getString(R.string.warning),
					getResources().getString(R.string.datatidakbolehkosong));
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("SIGN", "SIGNATURE_PLACEHOLDER");
				json.put("ST", OpenData.getST(this, this));
				json.put("UID", Account.getUsername(this, this));
				json.put("CC", "02");
				json.put("MTI", "2100");
				json.put("DT", OpenDateTime.getNow());
				// biller_select indexes BillerId, so the list must be loaded and a biller picked.
				json.put("PAN", BillerId[biller_select]);
				json.put("IDINPUT", jarrIdInput);
				json.put("SS", Account.getSession(this, this));
			} catch (Exception e) {
				e.printStackTrace();
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("v", json.toString());
			new ApiGetTask(this, getResources().getString(R.string.transfer), params,
					true) {
				@Override
				protected void onProgressUpdate(String response) throws Exception {
					System.out.println("Response inq : " + response);
					JSONObject json = new JSONObject(response);
					
					// Only RC "0000" opens the confirmation panel. Any other RC shows RCM in a
					// warning and leaves the form as it is.
					if (json.getString("RC").equals("0000")) {
						lyTopup.setVisibility(View.GONE);
						amt = OpenString.convertCurrency(json.getString("AMT").trim(), 3, '.');
						amtinfo = json.getString("AMTINFO");
						name = json.getString("NAME");
						paytype = json.getString("PAYTYPE");
						adm = OpenString.convertCurrency(json.getString("ADM").trim(), 3, '.');
						payamt = json.getString("PAYAMT");
						detail = json.getString("DETAIL");
						idinput = json.getString("IDINPUT");
						swref = json.getString("SWREF");

						String datapaytype = "Pembayaran ";

						// AMTINFO is a JSON array of limits whose meaning depends on PAYTYPE. "0"
						// locks the amount field, "1" treats the last element as Max and the
						// earlier ones as Min, and any other value treats every element as Min.
						JSONArray jarrPaytype = new JSONArray(amtinfo);
						if (paytype.equals("0")) {
							txtBayarInput.setEnabled(false);
							datapaytype = "";
						} else {
							if (paytype.equals("1")) {
								txtBayarInput.setEnabled(true);
								for (int j = 0; j < jarrPaytype.length(); j++) {
									String data = jarrPaytype.getString(j);
									// Example with AMTINFO ["10000","500000"]: j = 0 gives Min1 =
									// 10000, and j = 1 is the last element, so it gives Max1 =
									// 500000. With more than two entries, Min1 keeps the one just
									// before the last.
									if (j + 1 == jarrPaytype.length()) {
										datapaytype += "Max "	+ OpenString.convertCurrency(data.trim(), 3, '.') + "\n";
										Max1 = Integer.parseInt(data);
									} else {
										datapaytype += "Min " + OpenString.convertCurrency(data.trim(), 3, '.') + ", ";
										Min1 = Integer.parseInt(data);
									}
								}
							} else {
								txtBayarInput.setEnabled(true);
								// Min2 ends as the last element, while each element still adds its
								// own Min line to the text.
								for (int j = 0; j < jarrPaytype.length(); j++) {
									String data = jarrPaytype.getString(j);
									datapaytype += "Min " + OpenString.convertCurrency(data.trim(), 3, '.') + "\n";
									Min2 = Integer.parseInt(data);
								}
							}
						}
						txtBayarText.setText(datapaytype + "*Total Tagihan = 1");
						
						System.out.println("Response TEST");

						// The field detail keeps the raw DETAIL text for the payment request. This
						// local of the same name builds the display text as LABEL: VALUE lines
						// joined by newlines, with none after the last line.
						JSONArray jarrDet = new JSONArray(detail);
						String detail = "";
						for (int j = 0; j < jarrDet.length(); j++) {
							String data = jarrDet.getString(j);
							JSONObject jo = new JSONObject(data);
							String label = jo.getString("LABEL");
							String value = jo.getString("VALUE");
							if (j + 1 == jarrDet.length()) {
								detail += label + ": " + value;
							} else {
								detail += label + ": " + value + "\n";
							}
						}
						txtDeskripsi.setText(detail);

						JSONArray jarrIdinp = new JSONArray(idinput);
						String data = "";
						for (int i = 0; i < jarrIdinp.length(); i++) {
							String item = jarrIdinp.getString(i);
							if (i + 1 == jarrIdinp.length()) {
								data += item;
							} else {
								data += item + ", ";
							}
						}
						lyContentInq.removeAllViews();
						// Pairs each label from the label reply with the echoed IDINPUT value at
						// the same index. The reply must therefore carry at least as many inputs
						// as there are labels; otherwise getString throws before lyAda is made
						// visible, while lyTopup is already hidden.
						for (int i = 0; i < LblLabel.length; i++) {
							TextView label = new TextView(GenericPayment.this);
							TextView value = new TextView(GenericPayment.this);

							label.setTextColor(getResources().getColor(
									R.color.warnalabel));
							label.setTextSize(18);
							label.setText(LblLabel[i]);
							label.setTypeface(null, Typeface.BOLD);

							value.setTextColor(getResources().getColor(
									R.color.warnalabel));
							value.setTextSize(18);
							value.setText(jarrIdinp.getString(i));

							lyContentInq.addView(label);
							lyContentInq.addView(value);
						}

						txtBayarTextBerhasil.setText(payamt);
						txtTagihan.setText(amt);
						txtAdmin.setText(adm);
						// The amount field starts at PAYAMT and the email field at Account.email,
						// and both can be edited before confirming.
						txtBayarInput.setText(payamt);
						txtEmail.setText(Account.email);

						lyAda.setVisibility(View.VISIBLE);
						txtGenericPayment.setText(getResources().getString(R.string.pembayaranuntuk));
						txtBayarTextBerhasil.setVisibility(View.GONE);
						txtBayarInput.setVisibility(View.VISIBLE);
						txtBayarText.setVisibility(View.VISIBLE);
						txtEmailGPLabel.setVisibility(View.VISIBLE);
						txtEmail.setVisibility(View.VISIBLE);
						btnCetak.setVisibility(View.GONE);
						txtCekEmail.setVisibility(View.GONE);
						lySMSLabel.setVisibility(View.VISIBLE);
						btnKonfirmasi.setVisibility(View.VISIBLE);
						btnKembali.setVisibility(View.VISIBLE);
						btnKembaliKonf.setVisibility(View.GONE);
						// Posted so the scroll runs after layout has measured the newly shown
						// panel.
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.fullScroll(View.FOCUS_DOWN);
							}
						});
					} else {
						Log.i("RC : ", "RC : " + json.getString("RC"));
						OpenDialog.showMessageOKDialog(
								GenericPayment.this,
								GenericPayment.this.getResources().getString(R.string.warning),
								json.getString("RCM"));
					}
				}
			}.execute();
		}
	}

	public void onKonfirmasi(View v) {
		// An empty field, non-digit text or a value beyond int range counts as 0 for the checks.
		int txtbayar = 0;
		try {
			txtbayar = Integer.parseInt(txtBayarInput.getText().toString());
		} catch (NumberFormatException e) {
		}
		// PAYTYPE "2" needs at least Min2, "1" needs a value from Min1 to Max1 inclusive, and any
		// other value confirms without a check. Example with Min1 = 10000 and Max1 = 500000: 5000
		// and 600000 bring the warning, while 10000 and 500000 go on to the popup.
		if(paytype.equals("2")){
			if (txtbayar < Min2) {
				OpenDialog.showMessageOKDialog(this,	getResources().getString(R.string.warning),	"Minimal pembayaran " + Min2);
			} else {
				KonfirmasiPopup();
			}
		}else if(paytype.equals("1")){
			if (txtbayar >= Min1 && txtbayar <= Max1) {
				KonfirmasiPopup();
			} else {
				OpenDialog.showMessageOKDialog(this,getResources().getString(R.string.warning),
						getResources().getString(R.string.minbayar) + " " + Min1 + "\n"+
						getResources().getString(R.string.maxbayar) + " " + Max1);
			}
		}else{
			KonfirmasiPopup();
		}
	}

	/**
	 * Builds the confirmation text from each label and its echoed input, a blank line, and the
	 * total from the amount field. BayarGPTask starts only when the user answers yes. An
	 * unparsable idinput is printed and no popup appears.
	 */
	private void KonfirmasiPopup() {
		try {
			JSONArray jarrIdinp = new JSONArray(idinput);
			String label = "";

			for (int i = 0; i < LblLabel.length; i++) {
				label += LblLabel[i] + " : " + jarrIdinp.getString(i) + "\n";
			}

			final String data = label
					+ "\n"
					+ getResources().getString(R.string.totalbayar)
					+ " : "
					+ OpenString.convertCurrency(txtBayarInput.getText()
							.toString(), 3, '.');

			final BounceDialog bd = new BounceDialog(this);
			bd.setMessage(getResources().getString(R.string.apakahakanpembayaran) + "\n\n"
					+ data);
			bd.setTitle(getResources().getString(R.string.konfirmasi));
			bd.setPositiveButton(getResources().getString(R.string.ya),
					new View.OnClickListener() {
						public void onClick(View v) {
							bd.dismiss();
							// A new task is created on every confirmation, since an AsyncTask can
							// be executed only once.
							new BayarGPTask().execute();
						}
					});
			bd.setNegativeButton(getResources().getString(R.string.tidak),
					new View.OnClickListener() {
						public void onClick(View v) {
							bd.dismiss();
						}
					});
			bd.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Goes back to the input form. The inquiry fields keep their values until the next onLanjut.
	 */
	public void onKembali(View v) {
		lyAda.setVisibility(View.GONE);
		lyTopup.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the editable confirmation state: buttons, amount, email, OTP and SMS controls are
	 * shown again and the result views hidden.
	 */
	public void onKembaliKonf(View v) {
		btnKonfirmasi.setVisibility(View.VISIBLE);
		btnKembali.setVisibility(View.VISIBLE);
		btnKembaliKonf.setVisibility(View.GONE);
		txtGenericPayment.setText(getResources().getString(R.string.pembayaranuntuk));
		txtBayarTextBerhasil.setVisibility(View.GONE);
		txtBayarInput.setVisibility(View.VISIBLE);
		txtBayarText.setVisibility(View.VISIBLE);
		txtEmail.setVisibility(View.VISIBLE);
		txtOTP.setVisibility(View.VISIBLE);
		txtHP.setVisibility(View.VISIBLE);
		txtCekEmail.setVisibility(View.GONE);
		btnCetak.setVisibility(View.GONE);
		
		// As in onCreate, the double toggle leaves SMS off with an empty number, overriding the
		// visibility set just above.
		hp = "-1";		
		txtHP.setText("");
		onHPGP(null);
		onHPGP(null);
		
		lySMSLabel.setVisibility(View.VISIBLE);
		txtEmailGPLabel.setVisibility(View.VISIBLE);
		txtOTPLabel.setVisibility(View.VISIBLE);
		scroll.post(new Runnable() {
			@Override
			public void run() {
				scroll.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Limits from inquiries. They start at 0, and each keeps its old value when a later inquiry
	 * uses another PAYTYPE.
	 */
	int Max1, Min1, Min2;

	/**
	 * Lists BillerName in a dialog. Choosing an entry stores its index, shows its name, asks for
	 * its labels and clears the old biller's fields.
	 */
	public void showFilterBiller(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.tujuan) + " :  ");
		builder.setItems(BillerName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				txtCmbJenisBiller.setText(BillerName[which]);
				biller_select = which;
				onPraInq(BillerId[which]);
				lyContent.removeAllViews();
			}
		});
		builder.show();
	}

	/**
	 * Asks Print.cetakStruk for the receipt of the payment identified by SWREF from the inquiry,
	 * with PC "BT". Errors while building the message are ignored.
	 */
	public void onCetak(View v) {
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "SIGNATURE_PLACEHOLDER");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("PAN", BillerId[biller_select]);
			json.put("SWREF", swref);
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2600");
			json.put("SS", Account.getSession(this, this));
			json.put("PC", "BT");
		} catch (Exception e) {
		}
		params.put("v", json.toString());
		Print.cetakStruk(this, params);
	}

	/**
	 * Sends the payment in the background behind a progress dialog, retrying on the RCs the loop
	 * treats as retryable. It then hands the last reply to initBalik from onPostExecute, which
	 * AsyncTask runs on the UI thread.
	 */
	private class BayarGPTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Loop flag, cleared when a final reply arrives, when retries run out, or when the task is
		 * cancelled.
		 */
		private volatile boolean running = true;
		/**
		 * Text of the last reply, empty until the first send returns.
		 */
		private String response = "";

		/**
		 * The dialog is stored in the activity's customDialog field, and cancelling it (including
		 * by a touch outside) cancels the task.
		 */
		public BayarGPTask() {
			customDialog = new Dialog(GenericPayment.this, R.style.DialogBounceAnim);
			customDialog.setContentView(R.layout.custom_progress_dialog);
			customDialog.setCanceledOnTouchOutside(true);

			customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					BayarGPTask.this.cancel(true);
				}
			});
		}

		@Override
		protected void onCancelled() {
			// Stops the retry loop at its next check.
			running = false;
			try {
				customDialog.dismiss();
			} catch (Exception e) {
			}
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
			String mti = "2200";
			// On an unreadable response or a retryable RC, resend up to three times with MTI 2220
			while (running && !isCancelled()) {

				Map<String, String> params = new HashMap<String, String>();
				JSONObject json = new JSONObject();

				try {
					json.put("SIGN", "SIGNATURE_PLACEHOLDER");
					json.put("ST", OpenData.getST(GenericPayment.this, GenericPayment.this));
					json.put("UID", Account.getUsername(GenericPayment.this, GenericPayment.this));
					json.put("CC", "02");
					json.put("MTI", mti);
					json.put("DT", OpenDateTime.getNow());
					json.put("PAN", BillerId[biller_select]);
					json.put("IDINPUT", jarrIdInput);
					json.put("AMT", amt);
					json.put("AMTINFO", amtinfo);
					json.put("SWREF", swref);
					json.put("NAME", name);
					json.put("DETAIL", detail);
					json.put("ADM", adm);
					json.put("PAYTYPE", paytype);
					// PAYAMT is the amount as typed now, not the inquiry's PAYAMT. The SMS number
					// is empty when the option is off.
					json.put("PAYAMT", txtBayarInput.getText().toString());
					json.put("NADREMAIL", txtEmail.getText().toString());
					json.put("NADRSMS", txtHP.getText().toString());
					json.put("OTP", txtOTP.getText().toString());
					json.put("SS", Account.getSession(GenericPayment.this, GenericPayment.this));

				} catch (Exception e) {
				}
				params.put("v", json.toString());
				HttpRequest hr = new HttpRequest(Constant.url, params, 2);
				
				response = hr.sendRequest(Constant.timeOutGp);
				try {
					System.out.println("Response pay" + response);
					JSONObject json1 = new JSONObject(response);
					String rc = json1.getString("RC");
					// Any of these RCs goes to the catch block, just like a reply that is not JSON
					// or has no RC. Every other RC ends the loop.
					if (rc.equals("0068") | rc.equals("0063") | rc.equals("0005")){
						throw new Exception();
					}else{
						running = false;
					}
				} catch (Exception e) {
					// tryConnect starts at 1, so the loop sends one request with MTI 2200 and then
					// at most three more with MTI 2220, four sends in all. After the last send the
					// loop ends, and response keeps the last reply, even if it is a retryable RC.
					if (tryConnect < 4) {
						mti = "2220";
						tryConnect++;
					} else {
						running = false;
						try {
							customDialog.dismiss();
						} catch (Exception exc) {
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			initBalik(response);
			try {
				customDialog.dismiss();
			} catch (Exception e) {
			}
		}

		/**
		 * Shows the outcome of the payment reply. RCM and MTI are read before the RC branches, so
		 * a reply missing either one, even with RC "0000", ends in the generic failure message.
		 */
		public void initBalik(String response) {
			try {
				customDialog.dismiss();
			} catch (Exception e) {
			}
			try {
				JSONObject json = new JSONObject(response);
				String rc = json.getString("RC");
				String rcm = json.getString("RCM");
				String mti = json.getString("MTI");
				// On success the panel switches to its result view: the amount is shown as text,
				// the inputs are hidden, and the print button and email note appear.
				if (rc.equals("0000")) {
					btnKonfirmasi.setVisibility(View.GONE);
					btnKembali.setVisibility(View.VISIBLE);
					btnKembaliKonf.setVisibility(View.GONE);
					txtGenericPayment.setText(getResources().getString(R.string.pembayaranberhasil));
					txtBayarTextBerhasil.setText(OpenString.convertCurrency(json.getString("PAYAMT").trim(),
							3, '.'));
					txtBayarTextBerhasil.setVisibility(View.VISIBLE);
					txtBayarInput.setVisibility(View.GONE);
					txtBayarText.setVisibility(View.GONE);
					txtEmail.setVisibility(View.GONE);
					txtOTP.setVisibility(View.GONE);
					txtHP.setVisibility(View.GONE);
					txtCekEmail.setVisibility(View.VISIBLE);
					btnCetak.setVisibility(View.VISIBLE);
					lySMSLabel.setVisibility(View.GONE);
					txtEmailGPLabel.setVisibility(View.GONE);
					txtOTPLabel.setVisibility(View.GONE);
				} else if (rc.equals("0068") | rc.equals("0063")
						| rc.equals("0005")) {
					// For the retryable RCs, a reply MTI of 2110 shows the server's RCM. Any other
					// MTI shows a generic failure message.
					if (mti.equals("2110")) {
						OpenDialog.showMessageOKDialog(
								GenericPayment.this,
								getResources().getString(R.string.warning),
								rcm);
					}else{
						OpenDialog.showMessageOKDialog(
								GenericPayment.this,
								getResources().getString(R.string.error),
								getResources()
										.getString(R.string.transaksigagal));
					}
					lyBerhasil.setVisibility(View.GONE);
				} else if (!rc.equals("0000")) {
					lyBerhasil.setVisibility(View.GONE);
					OpenDialog.showMessageOKDialog(GenericPayment.this,
							getResources().getString(R.string.warning), rcm);
				}
			} catch (Exception e) {
				OpenDialog.showMessageOKDialog(
						GenericPayment.this,
						getResources().getString(R.string.error),
						getResources().getString(R.string.transaksigagal));
			}
		}
	}
}
