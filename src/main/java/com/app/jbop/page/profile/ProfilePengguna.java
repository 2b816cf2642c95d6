/*
 * Shows the signed-in user's profile on one screen and lets the user edit either the profile or
 * the password. onResume calls init, which resets the screen to read-only and fills the fields
 * from a cached server response or from a new ApiGetTask request; initDataProfile parses that JSON
 * into the views. The static MODE field holds one of NONE, EDIT_PROFILE or EDIT_PASSWORD.
 * editProfile and showLayoutPassword switch it and refuse to enter one edit mode while the other
 * is active. onSave builds the request that matches MODE, and initDataEditProfile or
 * initDataEditPassword reports the result in a dialog. Views and the context live in static fields
 * so the static toggles can reach them, so onCreate must run before any of them.
 */
package com.app.jbop.page.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.jbop.Content;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.dateslider.AlternativeDateSlider;
import com.app.jbop.dateslider.DateSlider;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;
import com.app.jbop.widget.BounceDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ProfilePengguna extends Content {

	/**
	 * Edit modes stored in MODE. onEN, onINA and onShowUserType act only in EDIT_PROFILE, and
	 * onSave sends nothing in NONE.
	 */
	private static final int NONE = 0;
	private static final int EDIT_PROFILE = 1;
	private static final int EDIT_PASSWORD = 2;
	private static int MODE = NONE;
	private static ScrollView scrollView;

	private static EditText txtUsername;
	private static EditText txtEmail;
	private static EditText txtPhoneNumber;
	private static EditText txtAddress;
	private static TextView txtDateOfBirth;
	private static TextView txtCmb;
	public static LinearLayout lyUbahPassword;
	private static TextView txtOld;
	private static TextView txtNew;
	private static TextView txtKonfirmasi;
	private static Context ctx;

	/**
	 * Index shared by the parallel arrays usertype and kodeusertype. For example, index 1 pairs
	 * the subscription label with code "01", which is sent as NUTYPE.
	 */
	private static int combo_select = 0;
	/**
	 * The reference is final but the elements are not; onCreate replaces these defaults with
	 * localized strings.
	 */
	private final String[] usertype = { "Personal Free",
			"Personal Subcscription", "Corporate" };
	private final String[] kodeusertype = { "00", "01", "10" };

	private static Button btnId;
	private static Button btnEn;
	/**
	 * Language flag, "0" or "1". It decides which language button is drawn as selected and is sent
	 * as NLN; nlnTemp keeps the server's value so a change can be detected after saving.
	 */
	private static String nln = "0";
	private String nlnTemp = "";
	public static LinearLayout lyBottom;

	ProgressDialog dialog = null;
	int serverResponseCode = 0;

	private Calendar calTglLahir;
	/**
	 * tglLahir is always yyyyMMdd for the date slider; tglLahirDb is what is sent as NDOB: the
	 * server's DOB as received, a yyyy-MM-dd string built from the slider, or empty.
	 */
	private String tglLahir;
	private String tglLahirDb;

	private boolean delete = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_profilepengguna);
		scrollView = (ScrollView) findViewById(R.id.scrollView);

		txtUsername = (EditText) findViewById(R.id.txtUsername);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPhoneNumber = (EditText) findViewById(R.id.txtPhone);
		txtAddress = (EditText) findViewById(R.id.txtAddress);
		txtDateOfBirth = (TextView) findViewById(R.id.txtDateofBirth);
		lyUbahPassword = (LinearLayout) findViewById(R.id.lyChangePassword);
		txtOld = (TextView) findViewById(R.id.txtOldPassword);
		txtNew = (TextView) findViewById(R.id.txtNewPassword);
		txtKonfirmasi = (TextView) findViewById(R.id.txtKonfirmasiPassword);
		txtCmb = (TextView) findViewById(R.id.txtCmb);
		btnId = (Button) findViewById(R.id.btnID);
		btnEn = (Button) findViewById(R.id.btnEN);
		lyBottom = (LinearLayout) findViewById(R.id.lyBottom);
		MODE = NONE;
		// Static methods need this context to build their warning dialogs and read resources.
		ctx = this;
		usertype[0] = getResources().getString(R.string.personalfree);
		usertype[1] = getResources().getString(R.string.personalsubscription);
		usertype[2] = getResources().getString(R.string.corporate);
	}

	/**
	 * Sets nln to "1" and marks the EN button selected; clicks outside EDIT_PROFILE are ignored,
	 * so the flag stays fixed while the fields are read-only.
	 */
	public void onEN(View v) {
		if (MODE == EDIT_PROFILE) {
			nln = "1";
			btnEn.setBackgroundResource(R.drawable.btnradiobuttonselect);
			btnId.setBackgroundResource(R.drawable.btnradiobuttonnonselect);
		}
	}

	/**
	 * Counterpart of onEN: sets nln to "0" and marks the ID button selected, again only in
	 * EDIT_PROFILE.
	 */
	public void onINA(View v) {
		if (MODE == EDIT_PROFILE) {
			nln = "0";
			btnEn.setBackgroundResource(R.drawable.btnradiobuttonnonselect);
			btnId.setBackgroundResource(R.drawable.btnradiobuttonselect);
		}
	}

	/**
	 * The chosen row index is stored in combo_select, and onSave later maps it to a code through
	 * kodeusertype.
	 */
	public void onShowUserType(View v) {
		if (MODE == EDIT_PROFILE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.usertype));
			builder.setItems(usertype, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					txtCmb.setText(usertype[which]);
					combo_select = which;
				}
			});
			builder.show();
		}
	}

	/**
	 * Builds one multipart/form-data part: the boundary line, a Content-Disposition header, a
	 * blank line, the value, then CRLF. For example, boundary "B", key "a" and int 5 give
	 * "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n5\r\n".
	 */
	public static class HttpUtil {
		public static String getRequestParameter(String boundary, String key,
				String value) {
			return _getRequestParameterImpl(boundary, key, value);
		}

		public static String getRequestParameter(String boundary, String key,
				int value) {
			return _getRequestParameterImpl(boundary, key, String.valueOf(value));
		}

		public static String _getRequestParameterImpl(String boundary,
				String key, String value) {
			String s = "Content-Disposition: form-data; name=\"" + key + "\"";

			return "--" + boundary + "\r\n" + s + "\r\n" + "\r\n" + value + "\r\n";
		}
	}

	/**
	 * Puts the screen into view mode, then loads the profile. A cached response skips the network.
	 * A fetched response is parsed, and then it replaces the cache.
	 */
	public void init() {
		if (nln.equals("0")) {
			btnId.setBackgroundResource(R.drawable.btnradiobuttonselectinactive);
			btnEn.setBackgroundResource(R.drawable.btnradiobuttonnonselect);
		} else {
			btnId.setBackgroundResource(R.drawable.btnradiobuttonnonselect);
			btnEn.setBackgroundResource(R.drawable.btnradiobuttonselectinactive);
		}
		// This call already hides lyUbahPassword and sets MODE to NONE, so the next two lines
		// repeat that state.
		showLayoutPassword(false);
		lyUbahPassword.setVisibility(View.GONE);
		MODE = NONE;
		String response = OpenData.getSavedResponse(this);
		if(response == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("v", "{'SIGN':'YOUR_SIGNATURE','ST':'"+OpenData.getST(this, this)+"','UID':'"+ Account.getUsername(this, this)+"','MTI':'2600','CC':'02','DT':'"+ OpenDateTime.getNow()+"','PAN':'12000','SS':'"+Account.getSession(this, this)+"','PC':'120002'}");
			new ApiGetTask(ProfilePengguna.this, getResources().getString(R.string.pleasewait), params, true){
				@Override
				protected void onProgressUpdate(String response) throws Exception {
					initDataProfile(response);
					OpenData.clearSavedResponse(ProfilePengguna.this);
					OpenData.saveResponse(ProfilePengguna.this, response);
				}
			}.execute();
		} else {
			// A cached response that fails to parse is only printed, and the fields may be left
			// partly filled.
			try {
				initDataProfile(response);
			} catch(Exception e) {
				System.out.println("SHARED PREF EXCEPTION "+e.toString());
			}
		}
	}

	/**
	 * Cancels either edit mode. Both calls end with lyBottom hidden and MODE set to NONE.
	 */
	public void onBatal(View v) {
		showLayoutPassword(false);
		editProfile(false);
	}

	@Override
	protected void onResume() {
		// Calling init here reloads the fields, from the cache when one exists, each time the
		// screen returns to the foreground.
		init();
		super.onResume();
	}

	/**
	 * Opens the password panel with cleared fields, or hides it. Opening is refused with a warning
	 * while the profile is being edited; hiding always resets MODE to NONE.
	 */
	public static void showLayoutPassword(boolean show) {
		if (show) {
			if (MODE == EDIT_PROFILE) {
				OpenDialog.showMessageOKDialog(ctx, ctx.getResources().getString(R.string.warning),
						ctx.getResources().getString(R.string.andaberadamodeprofile));
			} else {
				lyUbahPassword.setVisibility(View.VISIBLE);
				MODE = EDIT_PASSWORD;
				lyBottom.setVisibility(View.VISIBLE);
				txtOld.setText("");
				txtNew.setText("");
				txtKonfirmasi.setText("");
			}
		} else {
			lyUbahPassword.setVisibility(View.GONE);
			lyBottom.setVisibility(View.GONE);
			MODE = NONE;
		}
	}

	private static final void focusOnButtons() {
		// Posting the scroll, even with zero delay, runs it on a later turn of the main loop
		// instead of inline.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, scrollView.getBottom());
			}
		}, 0);
	}

	/**
	 * Enables the profile fields and draws the language buttons in their active form, or disables
	 * the fields and draws the inactive form. Enabling is refused with a warning while the
	 * password is being edited.
	 */
	public static void editProfile(boolean show) {
		if (show) {
			if (MODE == EDIT_PASSWORD) {
				OpenDialog.showMessageOKDialog(ctx, ctx.getResources().getString(R.string.warning),
						ctx.getResources().getString(R.string.andaberadamodepassword));
			} else {
				txtCmb.setEnabled(true);
				txtCmb.setTextColor(Color.BLACK);
				txtUsername.setEnabled(true);
				txtAddress.setEnabled(true);
				txtPhoneNumber.setEnabled(true);
				txtDateOfBirth.setEnabled(true);
				txtDateOfBirth.setTextColor(Color.BLACK);
				txtEmail.setEnabled(true);
				MODE = EDIT_PROFILE;
				lyBottom.setVisibility(View.VISIBLE);
				if (nln.equals("0")) {
					btnId.setBackgroundResource(R.drawable.btnradiobuttonselect);
					btnEn.setBackgroundResource(R.drawable.btnradiobuttonnonselect);
				} else {
					btnId.setBackgroundResource(R.drawable.btnradiobuttonnonselect);
					btnEn.setBackgroundResource(R.drawable.btnradiobuttonselect);
				}
			}
		} else {
			txtCmb.setEnabled(false);
			txtCmb.setTextColor(Color.GRAY);
			txtUsername.setEnabled(false);
			txtAddress.setEnabled(false);
			txtPhoneNumber.setEnabled(false);
			txtDateOfBirth.setEnabled(false);
			txtDateOfBirth.setTextColor(Color.GRAY);
			txtEmail.setEnabled(false);
			lyBottom.setVisibility(View.GONE);
			if (nln.equals("0")) {
				btnId.setBackgroundResource(R.drawable.btnradiobuttonselectinactive);
				btnEn.setBackgroundResource(R.drawable.btnradiobuttonnonselect);
			} else {
				btnId.setBackgroundResource(R.drawable.btnradiobuttonnonselect);
				btnEn.setBackgroundResource(R.drawable.btnradiobuttonselectinactive);
			}
			MODE = NONE;
		}
	}

	/**
	 * Sends the request that matches MODE. Passwords are trimmed and passed through OpenString.md5
	 * before sending. Profile text fields go through JSONObject.quote, which wraps them in double
	 * quotes and escapes them; tglLahirDb, the type code and nln are placed inside single quotes
	 * as they are.
	 */
	public void onSave(View v) {
		if (MODE == EDIT_PASSWORD) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("v",
					"{'SIGN':'YOUR_SIGNATURE','ST':'"
							+ OpenData.getST(this, this)
							+ "','UID':'" + Account.getUsername(this, this)
							+ "','MTI':'2600','CC':'02','DT':'"
							+ OpenDateTime.getNow() + "','PAN':'12000','SS':'"
							+ Account.getSession(this, this)
							+ "','PC':'120003','PO':'"
							+ OpenString.md5(txtOld.getText().toString().trim())
							+ "','PN':'"
							+ OpenString.md5(txtNew.getText().toString().trim())
							+ "','PNR':'"
							+ OpenString.md5(txtKonfirmasi.getText().toString().trim())
							+ "'}");
			new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {
				@Override
				protected void onProgressUpdate(String response) throws Exception {
					initDataEditPassword(response);
				}
			}.execute();
		} else if (MODE == EDIT_PROFILE) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("v",
					"{'SIGN':'YOUR_SIGNATURE','ST':'"
							+ OpenData.getST(this, this)
							+ "','UID':'" + Account.getUsername(this, this)
							+ "','MTI':'2600','CC':'02','DT':'"
							+ OpenDateTime.getNow()
							+ "','PAN':'12000','SS':'"
							+ Account.getSession(this, this)
							+ "','PC':'120010','NUNAME':"+JSONObject.quote(txtUsername.getText().toString().trim())+
								",'NPH':"+JSONObject.quote(txtPhoneNumber.getText().toString().trim()) +
								",'NADDRESS':"+JSONObject.quote(txtAddress.getText().toString().trim()) +
								",'NEM':"+JSONObject.quote(txtEmail.getText().toString().trim()) +
								",'NDOB':'"+tglLahirDb +
								"','NUTYPE':'"+kodeusertype[combo_select] +
								"','NLN':'"+nln+
							"'}");
			new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {
				@Override
				protected void onProgressUpdate(String response) throws Exception {
					initDataEditProfile(response);
					// Clearing the cache forces the next init to fetch fresh data instead of
					// showing the values from before the save.
					OpenData.clearSavedResponse(ProfilePengguna.this);
				}
			}.execute();
		}
	}

	/**
	 * RC "0000" means success. The language is then saved for the user, and pressing OK leaves
	 * edit mode. If nln differs from the value loaded from the server, a second dialog offers to
	 * exit the process now or to go back. Any other RC shows the server's RCM text and clears the
	 * password fields.
	 */
	public void initDataEditProfile(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		String pesan;
		String judul;
		String rc = json.getString("RC");
		if (rc.equals("0000")) {
			OpenData.saveLanguage(this, Account.getUsername(this, this), nln);
			pesan = getResources().getString(R.string.datadirubah);
			judul = getResources().getString(R.string.sukses);
			final BounceDialog bd = new BounceDialog(this);
			bd.setMessage(pesan);
			bd.setTitle(judul);
			bd.setPositiveButton("OK", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lyUbahPassword.setVisibility(View.GONE);
					editProfile(false);
					// a changed language needs a restart to take effect
					if (!nlnTemp.equals(nln)) {

						final BounceDialog bdm = new BounceDialog(ProfilePengguna.this);
						bdm.setMessage(ctx.getResources().getString(R.string.ubahbahasamessage));
						bdm.setTitle(ctx.getResources().getString(R.string.konfirmasi));

						bdm.setPositiveButton(ctx.getResources().getString(R.string.ubahbahasamessagenow) ,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										bdm.dismiss();
										System.exit(0);
									}
								});

						bdm.setNegativeButton(ctx.getResources().getString(R.string.ubahbahasamessagelater),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										bdm.dismiss();
										onBackPressed();
									}
								});
						bdm.show();
					}
					bd.dismiss();
				}
			});
			bd.show();
		} else {
			pesan = json.getString("RCM");
			judul = getResources().getString(R.string.warning);
			txtOld.setText("");
			txtNew.setText("");
			txtKonfirmasi.setText("");
			txtOld.setFocusable(true);
			try {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// getCurrentFocus can return null. The empty catch absorbs the resulting exception
				// so that the message dialog is still shown.
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
			}
			OpenDialog.showMessageOKDialog(this, judul, pesan);

		}

	}

	/**
	 * Unlike the profile handler, the dialog is shown in both branches. Success also closes the
	 * password panel, and failure clears the three password fields.
	 */
	public void initDataEditPassword(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		String pesan;
		String judul;
		String rc = json.getString("RC");
		if (rc.equals("0000")) {
			pesan = getResources().getString(R.string.passworddiubah);
			judul = getResources().getString(R.string.sukses);
			showLayoutPassword(false);
		} else {
			pesan = json.getString("RCM");
			judul = getResources().getString(R.string.warning);
			txtOld.setText("");
			txtNew.setText("");
			txtKonfirmasi.setText("");
			txtOld.setFocusable(true);
			try {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
			}
		}
		OpenDialog.showMessageOKDialog(this, judul, pesan);
	}

	/**
	 * Fills every field from the profile JSON and resets nln, nlnTemp and combo_select to the
	 * server's values. Missing keys make getString throw, and the exception passes to the caller.
	 */
	public void initDataProfile(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		String uid = Account.getUsername(this, this);
		Calendar c2 = Calendar.getInstance();
		Calendar cMinBorn = Calendar.getInstance();
		DateFormat df = new SimpleDateFormat("yyyyMMdd");
		// latest selectable birth date: 17 years ago
		cMinBorn.set(Calendar.YEAR, c2.get(Calendar.YEAR) - 17);

		DateFormat df1 = new SimpleDateFormat("yyyyMMdd");
		String DOB = json.getString("DOB");
		// When there is no DOB, the slider opens at the cutoff date and nothing is sent as NDOB
		// until the user picks a date.
		if (DOB.equals("null") || DOB.equals("")) {
			tglLahir = df1.format(cMinBorn.getTime());
			tglLahirDb = "";
			txtDateOfBirth.setText("");
		} else {
			// Expects separators at indexes 4 and 7. For example, "1990-05-17" becomes tglLahir
			// "19900517", and the view shows "17" followed by the month from
			// OpenDateTime.getMonth.
			tglLahir = DOB.substring(0, 4) + DOB.substring(5, 7)
					+ DOB.substring(8, 10);
			tglLahirDb = DOB;
			txtDateOfBirth.setText(tglLahir.substring(6, 8) + " "
					+ OpenDateTime.getMonth(tglLahir));
		}

		calTglLahir = cMinBorn;

		txtDateOfBirth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// Calendar months start at 0. For "19900517" this gives year 1990, month 4 (May),
				// day 17, while a month of "00" is mapped to 11.
				c.set(Integer.parseInt(tglLahir.substring(0, 4)), Integer.parseInt(tglLahir.substring(4, 6)) - 1 == -1 ? 11
						: Integer.parseInt(tglLahir.substring(4, 6)) - 1,
						Integer.parseInt(tglLahir.substring(6, 8)));

				// cMinBorn, the cutoff date computed above, is passed to the slider along with the
				// current date.
				AlternativeDateSlider dateSlider = new AlternativeDateSlider(ProfilePengguna.this, mDateListener, c, null,
						cMinBorn);
				dateSlider.show();
			}
		});
		txtUsername.setText(json.getString("UNAME"));

		// The server sends the text "null" for an empty field, and it is shown as blank.
		if (json.getString("PH").equals("null")) {
			txtPhoneNumber.setText("");
		} else {
			txtPhoneNumber.setText(json.getString("PH"));
		}
		if (json.getString("ADDRESS").equals("null")) {
			txtAddress.setText("");
		} else {
			txtAddress.setText(json.getString("ADDRESS"));
		}

		txtEmail.setText(json.getString("EM"));

		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();

		// The LN value sets the locale of the app's resources and is also saved for this username.
		if (json.getString("LN").equals("0")) {
			conf.locale = Locale.US;
		} else {
			conf.locale = Locale.ENGLISH;
		}
		res.updateConfiguration(conf, dm);
		OpenData.saveLanguage(this, Account.getUsername(this, this), json.getString("LN"));



		// Maps the type code to a label and index. An unknown code leaves txtCmb and combo_select
		// as they were.
		String utype = json.getString("UTYPE");
		if (utype.equals("00")) {
			txtCmb.setText(usertype[0]);
			combo_select = 0;
		} else if (utype.equals("01")) {
			txtCmb.setText(usertype[1]);
			combo_select = 1;
		} else if (utype.equals("10")) {
			txtCmb.setText(usertype[2]);
			combo_select = 2;
		}
		txtCmb.setEnabled(false);

		String ln = json.getString("LN");
		// Kept so initDataEditProfile can tell after saving whether the language was changed.
		nlnTemp = ln;
		if (ln.equals("0")) {
			nln = "0";
			btnId.setBackgroundResource(R.drawable.btnradiobuttonselectinactive);
			btnEn.setBackgroundResource(R.drawable.btnradiobuttonnonselect);
		} else {
			nln = "1";
			btnId.setBackgroundResource(R.drawable.btnradiobuttonnonselect);
			btnEn.setBackgroundResource(R.drawable.btnradiobuttonselectinactive);
		}
	}

	/**
	 * Stores the picked date in both forms. For example, 17 May 1990 gives tglLahir "19900517" and
	 * tglLahirDb "1990-05-17". The Calendar rebuilt from the string formats back to the same
	 * value.
	 */
	public DateSlider.OnDateSetListener mDateListener = new DateSlider.OnDateSetListener() {

		@Override
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			Calendar c = Calendar.getInstance();
			DateFormat df1 = new SimpleDateFormat("yyyyMMdd");
			tglLahir = df1.format(selectedDate.getTime());
			txtDateOfBirth.setText(tglLahir.substring(6, 8) + " "
					+ OpenDateTime.getMonth(tglLahir));
			tglLahirDb = tglLahir.substring(0, 4) + "-"
					+ tglLahir.substring(4, 6) + "-" + tglLahir.substring(6, 8);
			c.set(Integer.parseInt(tglLahir.substring(0, 4)),
					Integer.parseInt(tglLahir.substring(4, 6)) - 1 == -1 ? 11
							: Integer.parseInt(tglLahir.substring(4, 6)) - 1,
					Integer.parseInt(tglLahir.substring(6, 8)));
			calTglLahir = c;
			tglLahir = df1.format(c.getTime());
		}
	};


}
