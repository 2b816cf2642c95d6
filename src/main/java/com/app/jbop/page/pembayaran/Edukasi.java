/*
 * Runs the payment of an education bill: it loads the bill types and institutions, looks up a
 * student's bill, then pays it after the user confirms. onResume fills the two pick lists with two
 * concurrent requests, and the chooser dialogs store the chosen indexes. onCek needs both lists
 * loaded first; it sends the student number and fills the details panel and the fields the payment
 * will send back. onBayar confirms and then starts BayarEdukasiTask, which sends the payment off
 * the main thread with retries and shows either the success panel or an error dialog.
 */
package com.app.jbop.page.pembayaran;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.jbop.Content;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Badan;
import com.app.jbop.model.Constant;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Edukasi extends Content {
	private Button btnSMS;
	private LinearLayout lyContent,lyContentBerhasil;
	private EditText txtInputTokenNumber,txtEmail,txtHP,txtNim;
	private TextView txtInputTokenNumberText,txtKet,txtNama,txtNIMContent,txtTagihan,txtBayar,txtAdmin,txtProdi,txtAngkatan;
	private TextView txtNamaBerhasil,txtTagihanBerhasil,txtBayarBerhasil,txtAdminBerhasil,txtProdiBerhasil,txtAngkatanBerhasil,txtNimBerhasil;
	private TextView txtCmbUniversitas,txtCmbTagihan,txtTahun,txtSemester,txtTagihanDetail;
	/**
	 * hp holds either the marker "-1", meaning the SMS option is off, or the phone number shown
	 * when it is on. swref through year are filled only by a successful onCek and are sent back
	 * unchanged by the payment task.
	 */
	private String hp = "",swref,st,dt,pan,adm,amt,payamt,detail,billname,billtype,major,faculty,studentid,year;
    /**
     * Index into universitas and universitas_name. It is kept across resumes, so a reload shows
     * the same position again.
     */
    private int universitas_select = 0;
	private int tagihan_select = 0;
    /**
     * Page-level MTI value. BayarEdukasiTask has its own mti field, so the retry loop never reads
     * or changes this one.
     */
    private String mti = "2200";
	/**
	 * Each Badan pairs a display name with a code. universitas_name and tagihan_name hold the same
	 * names in the same order for the chooser dialogs, so a dialog index also indexes the Vector.
	 */
	private Vector<Badan> universitas,tagihan;
    private String[] universitas_name,tagihan_name;
    /**
     * Shared with BayarEdukasiTask, whose constructor replaces it for each payment attempt.
     */
    private ProgressDialog progressDialog ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.pembayaran_edukasi);

		btnSMS = (Button)findViewById(R.id.btnSMS);
		txtEmail = (EditText)findViewById(R.id.txtEmail);
		txtHP = (EditText)findViewById(R.id.txtHP);
		txtKet = (TextView)findViewById(R.id.txtKet);
		txtNim = (EditText)findViewById(R.id.txtNIM);
		txtCmbUniversitas = (TextView)findViewById(R.id.txtCmbUniversitas);
		lyContent = (LinearLayout)findViewById(R.id.lyContent);
		txtNama = (TextView)findViewById(R.id.txtNama);
		txtNIMContent = (TextView)findViewById(R.id.txtNIMContent);
		txtTagihan = (TextView)findViewById(R.id.txtTagihan);
		txtBayar = (TextView)findViewById(R.id.txtBayar);
		txtAdmin = (TextView)findViewById(R.id.txtAdmin);
		txtProdi = (TextView)findViewById(R.id.txtProdi);
		lyContentBerhasil = (LinearLayout)findViewById(R.id.lyContentBerhasil);
		txtAngkatan = (TextView)findViewById(R.id.txtAngkatan);
		txtNamaBerhasil = (TextView)findViewById(R.id.txtNamaBerhasil);
		txtTagihanBerhasil = (TextView)findViewById(R.id.txtTagihanBerhasil);
		txtBayarBerhasil = (TextView)findViewById(R.id.txtBayarBerhasil);
		txtAdminBerhasil = (TextView)findViewById(R.id.txtAdminBerhasil);
		txtProdiBerhasil = (TextView)findViewById(R.id.txtProdiBerhasil);
		txtAngkatanBerhasil = (TextView)findViewById(R.id.txtAngkatanBerhasil);
		txtNimBerhasil = (TextView)findViewById(R.id.txtNIMBerhasil);
		txtCmbTagihan = (TextView)findViewById(R.id.txtCmbTipeTagihan);
		txtTahun = (TextView)findViewById(R.id.txtTahun);
		txtSemester = (TextView)findViewById(R.id.txtSemester);
		txtTagihanDetail = (TextView)findViewById(R.id.txtTagihanDetail);
		
		txtInputTokenNumber = (EditText)findViewById(R.id.txtInputToken);
		txtInputTokenNumberText = (TextView)findViewById(R.id.txtInputTokenText);

		// Starts from the "off" marker before the two toggles below.
		hp = "-1";
		lyContent.setVisibility(View.GONE);
		txtHP.setText(Account.phone_number);
		// The two onHP calls cancel out. The first switches SMS on with the account phone, and the
		// second switches it off again, so the page opens with the option unchecked and txtHP
		// empty and hidden.
		onHP(null);
		onHP(null);
        lyContentBerhasil.setVisibility(View.GONE);
		
		// The token field is shown only when the account has an OTP setting other than "0" or
		// empty. Its text goes into the OTP slot of the payment request either way.
		if (Account.otp.equals("0") | Account.otp.equals("") | Account.otp.equals(null))
		{
			txtInputTokenNumber.setVisibility(View.GONE);
			txtInputTokenNumberText.setVisibility(View.GONE);
		}
		else
		{
			txtInputTokenNumber.setEnabled(true);
			txtInputTokenNumber.setVisibility(View.VISIBLE);
			txtInputTokenNumberText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
        // Hides the previous success panel whenever the page comes back to the foreground.
        lyContentBerhasil.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<String, String>();
        // This request returns the bill-type list under LISTBILL. The university request below
        // runs at the same time, and the two can finish in either order.
        params.put("v","{'SIGN':'YOUR_SIGNATURE','ST':'"+OpenData.getST(this,this)+"','UID':'"+Account.getUsername(this,this)+"','CC':'02','PAN':'84001','DT':'"+OpenDateTime.getNow()+"','SS':'"+Account.getSession(this,this)+"','MTI':'2600'}");
        new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true){
            @Override
            @SuppressWarnings("rawtypes")
            protected void onProgressUpdate(final String response) throws Exception{
                tagihan = new Vector();
                JSONObject json = new JSONObject(response);
                JSONArray jArray = new JSONArray(json.getString("LISTBILL"));
                tagihan_name = new String[jArray.length()];
                for(int i=0; i<jArray.length(); i++){
                    JSONObject jo = jArray.getJSONObject(i);
                    Badan b = new Badan();
                    b.name = jo.getString("BILLNAME");
                    tagihan_name[i] = jo.getString("BILLNAME");
                    b.code = jo.getString("BILLTYPE");
                    tagihan.add(b);
                }

                // Shows the entry at the kept selection index. On the first load this is index 0.
                txtCmbTagihan.setText(tagihan.get(tagihan_select).name);
            }
        }.execute();

        // Clears any token typed earlier so it is not sent with a new payment.
        txtInputTokenNumber.setText("");
        Map<String, String> params1 = new HashMap<String, String>();
        // This request asks for the institution list, which comes back under DETAIL with NAME and
        // CODE for each entry.
        params1.put("v","{'SIGN':'YOUR_SIGNATURE','ST':'"+OpenData.getST(this,this)+"','UID':'"+Account.getUsername(this,this)+"','CC':'02','PAN':'01000','DT':'"+OpenDateTime.getNow()+"','SS':'"+Account.getSession(this,this)+"','MTI':'2600','PC':'000001','BILLID':'84'}");
        new ApiGetTask(this, getResources().getString(R.string.pleasewait), params1, true){
            @Override
            @SuppressWarnings("rawtypes")
            protected void onProgressUpdate(final String response) throws Exception{
                universitas = new Vector();
                JSONObject json = new JSONObject(response);
                JSONArray jArray = new JSONArray(json.getString("DETAIL"));
                universitas_name = new String[jArray.length()];
                for(int i=0; i<jArray.length(); i++){
                    JSONObject jo = jArray.getJSONObject(i);
                    Badan b = new Badan();
                    b.name = jo.getString("NAME");
                    universitas_name[i] = jo.getString("NAME");
                    b.code = jo.getString("CODE");
                    universitas.add(b);
                }

                txtCmbUniversitas.setText(universitas.get(universitas_select).name);
            }
        }.execute();
        // The page's MTI goes back to 2200; a payment under way keeps its own, so its resends stay
        // 2220.
        mti = "2200";
		super.onResume();
	}
	
	/**
	 * The NIM must be non-blank, and both lists must already be loaded, because it reads
	 * universitas and tagihan at the current indexes.
	 */
	public void onCek(View v)
	{
        lyContentBerhasil.setVisibility(View.GONE);
		if (!txtNim.getText().toString().trim().equals(""))
		{
		    try
		    {							    		    	
		    	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    	// getCurrentFocus can return null; the resulting exception is swallowed, and only
		    	// the keyboard stays open.
		    	inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    }
            catch(Exception ex) {}
            pan = universitas.get(universitas_select).code;
            // Keeps the last five characters of the institution code; for example, "ABCDEFG"
            // becomes "CDEFG". A code shorter than five characters makes substring throw.
            pan = pan.substring(pan.length()-5,pan.length());

            Map<String, String> params = new HashMap<String, String>();
            params.put("v","{'SIGN':'YOUR_SIGNATURE','ST':'"+OpenData.getST(this,this)+"','UID':'"+Account.getUsername(this,this)+"','CC':'02','DT':'"+OpenDateTime.getNow()+"','MTI':'2100','PAN':'"+pan+"','SS':'"+Account.getSession(this,this)+"','STUDENTSID':'"+OpenString.insertBeforeCharacter(txtNim.getText().toString())+"','BILLTYPE':'"+tagihan.get(tagihan_select).code+"','CREDIT':''}");
            new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true){
                @Override
                protected void onProgressUpdate(final String response) throws Exception{
                    JSONObject json = new JSONObject(response);
                    String rc = json.getString("RC");
                    String rcm = json.getString("RCM");
                    // RC "0014" shows the server's RCM message and leaves the details panel as it
                    // was. Any other RC takes the else branch, which reads every field, and
                    // getString throws if one is missing.
                    if (rc.trim().equals("0014"))
                        OpenDialog.showMessageOKDialog(Edukasi.this,getResources().getString(R.string.error), rcm);
                    else
                    {
                        txtNama.setText(json.getString("NAME"));
                        txtTagihan.setText(OpenString.convertCurrency(json.getString("AMT"),3,'.'));
                        txtAdmin.setText(OpenString.convertCurrency(json.getString("ADM"),3,'.'));
                        txtBayar.setText(OpenString.convertCurrency(json.getString("PAYAMT"),3,'.'));
                        txtProdi.setText(json.getString("MAJOR"));
                        txtAngkatan.setText(json.getString("YEAR"));
                        txtNIMContent.setText(json.getString("STUDENTSID"));
                        // These values come from the inquiry reply and are replayed by
                        // BayarEdukasiTask. pan is replaced here with the server's PAN.
                        swref = json.getString("SWREF");
                        st = json.getString("ST");
                        dt = json.getString("DT");
                        pan = json.getString("PAN");
                        adm = json.getString("ADM");
                        amt = json.getString("AMT");
                        payamt = json.getString("PAYAMT");
                        major = json.getString("MAJOR");
                        faculty = json.getString("FACULTY");
                        studentid = json.getString("STUDENTSID");
                        billname = json.getString("BILLNAME");
                        billtype = json.getString("BILLTYPE");
                        year = json.getString("YEAR");
                        detail = json.getString("DETAIL");

                        // The three columns are cleared first so that a repeated check does not
                        // append to the previous one.
                        txtTahun.setText("");txtTagihanDetail.setText("");txtSemester.setText("");
                        JSONArray jArray = new JSONArray(detail);
                        for(int i=0; i<jArray.length(); i++)
                        {
                            JSONObject jos = jArray.getJSONObject(i);
                            // Each row adds a leading newline. After two entries A and B the text
                            // is "\nA\nB", which the trim below turns into "A\nB".
                            txtTahun.setText(txtTahun.getText()+"\n"+jos.getString("ACADEMICYEAR"));
                            txtTagihanDetail.setText(txtTagihanDetail.getText()+"\n"+OpenString.convertCurrency(jos.getString("BILLAMOUNT"),3,'.'));
                            txtSemester.setText(txtSemester.getText()+"\n"+jos.getString("ACADEMICSEMESTER"));
                        }
                        txtTahun.setText(txtTahun.getText().toString().trim());
                        txtTagihanDetail.setText(txtTagihanDetail.getText().toString().trim());
                        txtSemester.setText(txtSemester.getText().toString().trim());
                        // Fills in the account email on every successful check, replacing anything
                        // the user typed before.
                        txtEmail.setText(Account.email);
                        lyContent.setVisibility(View.VISIBLE);
					}
                }
            }.execute();

		}
		else
			OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.warning),getResources().getString(R.string.datatidakbolehkosong));
	}
    /**
     * Toggles the SMS option. When it is on, txtHP shows the account phone; when it is off, the
     * field is emptied rather than showing "-1". The payment sends txtHP's text as NADRSMS.
     */
    public void onHP(View v)
    {
        if (hp.equals("-1"))
        {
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
        if (hp.equals("-1"))
            txtHP.setText("");
    }
    /**
     * Lists universitas_name, which exists only after the institution request in onResume has
     * answered. The chosen index is what onCek reads.
     */
    public void onShowUniversitas(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.universitas)+" :  ");
        builder.setItems(universitas_name, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                universitas_select = which;
                txtCmbUniversitas.setText(universitas.get(universitas_select).name);
            }
        });
        builder.show();
    }
    /**
     * Works the same way for bill types: the index stored here picks the BILLTYPE code that onCek
     * sends.
     */
    public void onShowTipeTagihan(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.tipetagihan)+" :  ");
        builder.setItems(tagihan_name, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                tagihan_select = which;
                txtCmbTagihan.setText(tagihan.get(tagihan_select).name);
            }
        });
        builder.show();
    }
	/**
	 * Pays nothing until the user confirms. "Yes" starts a new BayarEdukasiTask, and "No" only
	 * closes the dialog.
	 */
	public void onBayar(View v)
	{			
		try
	    {							    		    	
	    	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
		catch(Exception ex){}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.konfirmasi));
		builder.setMessage(getResources().getString(R.string.apakahakanpembayaran))
		.setPositiveButton(getResources().getString(R.string.ya), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int ida) {
                new BayarEdukasiTask().execute();
		    }
		})
		.setNegativeButton(getResources().getString(R.string.tidak), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int ida) {

		    }
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
    /**
     * Sends the payment request with the values saved by onCek. The outcome comes from the last
     * reply the retry loop received.
     */
    private class BayarEdukasiTask extends AsyncTask<Void, Void, Void>{
        /**
         * response starts empty so that onCancelled can tell whether any reply arrived. This mti
         * is separate from the page's field.
         */
        private String response = "", mti;
        /**
         * Written on the main thread by onCancelled and read by the loop in the background, hence
         * volatile.
         */
        private volatile boolean running = true;

        public BayarEdukasiTask()
        {			
            // The dialog is cancelable; cancelling it cancels the task, so Android calls
            // onCancelled instead of onPostExecute.
            progressDialog = new ProgressDialog(Edukasi.this);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getResources().getString(R.string.pleasewait));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) also interrupts the background thread, which can end a request
                    // in progress.
                    BayarEdukasiTask.this.cancel(true);
                }
            });
        }

        @Override
        protected void onCancelled() {
            // Runs once doInBackground has ended; its loop stops before the next attempt.
            running = false;
            progressDialog.dismiss();
            // A reply that came before the cancel still shows its outcome.
            if (!response.isEmpty()) onPostExecute(null);
        }
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        /**
         * At most four requests go out. The first uses MTI 2200 and each retry uses 2220.
         * tryConnect counts attempts from 1, and when attempt 4 fails the loop stops. A response
         * that fails to parse or has no RC is retried just like the listed codes.
         */
        @Override
        protected Void doInBackground(Void... param) {
            int tryConnect = 1;
            mti = "2200";
            // The loop ends on success, on cancellation, or once the fourth attempt has failed.
            while(running && !isCancelled())
            {
                Map<String, String> params = new HashMap<String, String>();
                // Fields from onCek are sent as stored. Name, email, phone and token are read from
                // the views at the time of each attempt.
                params.put("v","{'SIGN':'YOUR_SIGNATURE','ST':'"+st+"','UID':'"+Account.getUsername(Edukasi.this,Edukasi.this)+"','CC':'02','DT':'"+dt+"','MTI':'"+mti+"','SS':'"+Account.getSession(Edukasi.this,Edukasi.this)+"','SWREF':'"+swref+"','NAME':'"+OpenString.insertBeforeCharacter(txtNama.getText().toString())+"','NADREMAIL':'"+OpenString.insertBeforeCharacter(txtEmail.getText().toString())+"','NADRSMS':'"+OpenString.insertBeforeCharacter(txtHP.getText().toString())+"','PAYAMT':'"+payamt+"','AMT':'"+amt+"','MAJOR':'"+major+"','FACULTY':'"+faculty+"','YEAR':'"+year+"','ADM':'"+adm+"','DETAIL':'"+detail+"','BILLNAME':'"+billname+"','BILLTYPE':'"+billtype+"','STUDENTSID':'"+studentid+"','PAN':'"+pan+"','OTP':'"+OpenString.insertBeforeCharacter(txtInputTokenNumber.getText().toString())+"'}");
                HttpRequest req = new HttpRequest(Constant.url, params, 2);
                // Each attempt overwrites response, so onPostExecute sees only the reply to the
                // last request sent.
                response = req.sendRequest();
                System.out.println("Response Bayar Finance : " + mti+response);
                try {
                    JSONObject json= new JSONObject(response);
                    String rc = json.getString("RC");
                    System.out.println("RC : " + rc);
                    if (rc.equals("0068")|rc.equals("0063")|rc.equals("0005")) { // these codes are retried with MTI 2220
                        throw new Exception();
                    }
                    // Reached for any parsed reply whose RC is not one of the three retried codes,
                    // including RC values other than "0000". initBalik decides whether the payment
                    // succeeded.
                    running = false;
                }
                catch (Exception ex)
                {
                    // For example, after attempt 1 fails, tryConnect becomes 2 and the next
                    // request uses 2220; after attempt 4 fails, tryConnect is 4, so this branch is
                    // skipped.
                    if (tryConnect < 4)
                    {
                        mti = "2220";
                        tryConnect += 1;
                        try
                        {
                            // The message is set on the main thread, where views may be changed.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressDialog.setMessage("Trying...");
                                }
                            });
                        }
                        catch (Exception ex2){}
                    }
                    else
                    {
                        // The final failure ends the loop, and the last response is still passed
                        // to initBalik through onPostExecute.
                        running = false;
                        try
                        {
                            progressDialog.dismiss();
                        }
                        catch (Exception ex2){}
                    }

                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread, where initBalik may change the views.
            initBalik(response);
            try
            {
                progressDialog.dismiss();
            }
            catch (Exception e){}
        }
        /**
         * Only RC "0000" shows the success panel and clears the NIM. Any other result ends in an
         * OK dialog.
         */
        public void initBalik(String response){

            try{
                JSONObject json= new JSONObject(response);
                // A non-success RC is turned into an exception so that every failure takes the
                // same dialog path below.
                if (!json.getString("RC").equals("0000")){
                    throw new Exception();
                }
                lyContentBerhasil.setVisibility(View.VISIBLE);
                lyContent.setVisibility(View.GONE);
                txtNimBerhasil.setText(json.getString("STUDENTSID"));
                txtNamaBerhasil.setText(json.getString("NAME"));
                txtTagihanBerhasil.setText(OpenString.convertCurrency(json.getString("AMT"),3,'.'));
                txtAdminBerhasil.setText(OpenString.convertCurrency(json.getString("ADM"),3,'.'));
                txtBayarBerhasil.setText(OpenString.convertCurrency(json.getString("PAYAMT"),3,'.'));
                txtProdiBerhasil.setText(json.getString("MAJOR"));
                txtAngkatanBerhasil.setText(json.getString("YEAR"));
                lyContent.setVisibility(View.GONE);
                txtNim.setText("");
            }
            catch(Exception ex){
                System.out.println("Error : "+ex.getMessage());
                ex.printStackTrace();
                String judul="";
                String pesan="";
                try{
                    JSONObject json= new JSONObject(response);
                    String rc = json.getString("RC");
                    // The retried codes, as well as a reply that cannot be parsed, show the
                    // generic failure text under the error title. Other RCs show the server's RCM
                    // under the warning title.
                    if (rc.equals("0068")|rc.equals("0063")|rc.equals("0005"))
                    {
                        judul=getResources().getString(R.string.error);
                        pesan=getResources().getString(R.string.transaksigagal);
                    }
                    else if(!rc.equals("0000")){
                        judul=getResources().getString(R.string.warning);
                        pesan=json.getString("RCM");
                    }
                }
                catch (Exception e)
                {
                    judul=getResources().getString(R.string.error);
                    pesan=getResources().getString(R.string.transaksigagal);
                }
                OpenDialog.showMessageOKDialog(Edukasi.this, judul,pesan);
            }
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the drawables in the page's view tree once the activity is gone; the next two
		// lines only ask the runtime to collect garbage.
		unbindDrawables(findViewById(R.id.pembayaranEdukasiRootView));
	      System.gc();
	      Runtime.getRuntime().gc();
	}
	/**
	 * Walks the tree depth-first, detaching each background's callback. Children are removed only
	 * after the loop has visited them all, so the indexes stay stable while it runs.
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
}
