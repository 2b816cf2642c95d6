/*
 * Drives a prepaid token purchase screen. The typed customer number goes to inquiry, and initData
 * turns its reply into customer details, one selectable button per AVAILABLE_TOKEN amount, and a
 * free-entry option priced from a denomination list that initDenomList fetches once. Every choice
 * goes through setPaymentAmount, which keeps payamt equal to adm plus the chosen amount. onBayar
 * checks payamt, asks for confirmation and starts BayarTask, which posts the stored inquiry fields
 * and resends on pending replies before onPostExecute shows the token or the server message. A
 * successful payment leaves swref and no_pelanggan set, so onCetak and onFavorite still refer to
 * that transaction.
 */
package com.app.jbop.page.pembayaran.pln;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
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
import android.widget.Toast;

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
import com.app.jbop.utils.OpenString;
import com.app.jbop.utils.OpenSystem;
import com.app.jbop.widget.BounceDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in activity fields shared by the UI callbacks and BayarTask, whose background
 * thread reads the stored inquiry fields and several views.
 */
public class Prepaid extends Content {
	private LinearLayout lyContent,lyNilaiToken,lyContentBerhasilShowToken,lyContentBerhasil;
	private TextView txtNoMeter, txtKet, txtTotalBayar, txtbiayaadmin, txtToken, txtNamaPelanggan,
			txtTarifDaya,txtInputTokenText,txtPayamt,txtCmbDenomList;
	private EditText txtEmail, txtNoPelanggan,txtHP,txtInputTokenNumber;
	private Button btnSMS;
	/**
	 * mti is the activity's request type, reset to 2200 after each inquiry and on resume. swref,
	 * name, subid, msn, trf, daya, adm, st and dt are copied from the last inquiry reply and sent
	 * back unchanged by BayarTask. hp is "-1" while SMS delivery is off.
	 */
	private String mti="2200", no_pelanggan = "", swref, name, subid, msn, hp, trf, daya, adm, st, dt;
	/**
	 * Always adm plus the chosen token or denomination amount, so onBayar treats a value no
	 * greater than adm as nothing chosen.
	 */
	private int payamt;
	private JSONArray available_token;
	/**
	 * One radio button per AVAILABLE_TOKEN entry, parallel to nilai_token by index. It starts
	 * empty so that onUnsoldIsian can loop over it before any inquiry.
	 */
	private Button btnUnsold[] = {};
	private int nilai_token[];
	/**
	 * select_nilai_token is an index into nilai_token, or equals its length when the free-entry
	 * option is picked. denom_select indexes denom_label and denom_value.
	 */
	private int select_nilai_token=0,denom_select=-1;
	/**
	 * Parallel arrays filled by initDenomList in ascending numeric order. They stay null until its
	 * reply arrives.
	 */
	private String denom_label[],denom_value[];
	/**
	 * Each BayarTask creates a progress dialog and stores it here, so the field is replaced by
	 * every new task.
	 */
	protected Dialog customDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, which is why the title is removed
        // first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.pembayaran_prepaid);
        
        txtNoPelanggan = (EditText)findViewById(R.id.txtNoPelanggan);
        txtNamaPelanggan = (TextView)findViewById(R.id.txtnamapelanggan);
        txtTarifDaya = (TextView)findViewById(R.id.txttarifdaya);
        txtbiayaadmin=(TextView)findViewById(R.id.txtbiayaadmin);
        txtTotalBayar=(TextView)findViewById(R.id.txtTotalBayar);
        txtPayamt = (TextView)findViewById(R.id.txtPayamt);
        txtCmbDenomList = (TextView)findViewById(R.id.txtCmbDenomList);
        
        lyContent = (LinearLayout)findViewById(R.id.lyContent);
        lyNilaiToken = (LinearLayout)findViewById(R.id.lyNilaiToken);
        lyContentBerhasilShowToken = (LinearLayout)findViewById(R.id.lyContentBerhasilShowToken);
        lyContentBerhasil = (LinearLayout)findViewById(R.id.lyContentBerhasil);
        
        txtKet=(TextView)findViewById(R.id.txtKet);
        txtInputTokenText = (TextView)findViewById(R.id.txtInputTokenText);
        btnSMS = (Button)findViewById(R.id.btnSMS);
        txtEmail = (EditText)findViewById(R.id.txtEmail);
        txtNoMeter= (TextView)findViewById(R.id.txtnometer);
        txtHP = (EditText) findViewById(R.id.txtHP);
        txtHP.setText(Account.phone_number);
        txtToken = (TextView)findViewById(R.id.txtToken);
        txtInputTokenNumber = (EditText)findViewById(R.id.txtInputToken);
        
        hp = "-1";
        lyContent.setVisibility(LinearLayout.GONE);
		lyContentBerhasilShowToken.setVisibility(LinearLayout.GONE);
		lyContentBerhasil.setVisibility(LinearLayout.GONE);
		// Because hp starts at "-1", the first call turns SMS on with the account phone number and
		// the second turns it off again and blanks txtHP, so the screen opens with SMS delivery
		// off.
		onHP(null);
		onHP(null);
		// An otp flag of "0" or empty hides the OTP input. Any other value shows it, and BayarTask
		// then sends its text as OTP. The single | evaluates all three tests.
		if(Account.otp.equals("0")|Account.otp.equals("")|Account.otp.equals(null)) {
			txtInputTokenNumber.setVisibility(LinearLayout.GONE);
			((TextView)findViewById(R.id.txtInputTokenText)).setVisibility(LinearLayout.GONE);
		}
		else {
			txtInputTokenNumber.setEnabled(true);
			txtInputTokenNumber.setVisibility(LinearLayout.VISIBLE);
			((TextView)findViewById(R.id.txtInputTokenText)).setVisibility(LinearLayout.VISIBLE);
		}
		
		// A customer number passed as the "value" extra is filled in and checked at once, so the
		// inquiry runs without a tap.
		if(getIntent().getExtras().getString("value") != null){
			txtNoPelanggan.setText(getIntent().getExtras().getString("value"));
			onCek(null);
		}
    }
    
    @Override
	protected void onResume() {
		// Each time the screen resumes, the page's request type goes back to 2200; a payment under
		// way keeps its own (BayarTask), so its resends stay 2220.
		mti = "2200";
		super.onResume();
	}

	/**
	 * Toggles SMS delivery, with hp serving as both the flag ("-1" means off) and the number.
	 * Turning it on prefills Account.phone_number, and turning it off blanks txtHP, which
	 * BayarTask sends as NADRSMS.
	 */
	public void onHP(View v){
    	if(hp.equals("-1")){
			hp=Account.phone_number;
			txtKet.setVisibility(TextView.VISIBLE);
			btnSMS.setBackgroundResource(R.drawable.btncheckboxselect);
			txtHP.setVisibility(EditText.VISIBLE);
		}
		else{
			hp = "-1";
			txtKet.setVisibility(TextView.GONE);
			btnSMS.setBackgroundResource(R.drawable.btncheckboxnonselect);
			txtHP.setVisibility(EditText.GONE);
		}
    	 txtHP.setText(hp);
    	if(hp.equals("-1")){
         	txtHP.setText("");
         }
    }
    
    public void onBayar(View v){
    	try{
        	// Hiding the keyboard is best effort: with no focused view getCurrentFocus returns
        	// null, and the resulting exception is swallowed.
        	InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
       		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) { }
    	
    	// payamt exceeds adm only once a positive token or denomination is picked. For example,
    	// adm "2500" with nothing chosen gives payamt 2500, which is refused here.
    	if(payamt<=Integer.valueOf(adm))OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.prepaidnotokenchosen));
    	else {
    		String data = getResources().getString(R.string.nometer) + " : " + txtNoMeter.getText().toString() + "\n" +
    		getResources().getString(R.string.nama) + " : " + txtNamaPelanggan.getText().toString()+ "\n" +
    		getResources().getString(R.string.totalbayar) + " : " + OpenString.convertCurrency("" + payamt, 3, '.');
    		// Nothing is sent until the user confirms. Only Yes starts BayarTask, which builds its
    		// request from the fields the last inquiry stored.
    		final BounceDialog bd = new BounceDialog(this);
    		bd.setMessage(getResources().getString(R.string.apakahakanpembayaran)+"\n\n"+ data);
    		bd.setTitle(getResources().getString(R.string.konfirmasi));
    		bd.setPositiveButton(getResources().getString(R.string.ya), new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				bd.dismiss();
    			    new BayarTask().execute();
    			}
    		});
    		bd.setNegativeButton(getResources().getString(R.string.tidak), new View.OnClickListener() {
    			public void onClick(View arg0) {
    				bd.dismiss();
    			}
    		});
    		bd.show();
    	}
    }
    
    public void onCek(View v){
    	// A blank or whitespace-only number shows a warning. Otherwise the text is stored in
    	// no_pelanggan as typed, without trimming.
    	if(!txtNoPelanggan.getText().toString().trim().equals("")){
    		try{
            	InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
           		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } 
			catch (Exception e) 
			{
			
			}
        	no_pelanggan = txtNoPelanggan.getText().toString();
    		
    		// Clearing the token and hiding the result panels keeps a previous payment's outcome
    		// from showing beside the new inquiry.
    		txtToken.setText("");
    		lyContentBerhasilShowToken.setVisibility(LinearLayout.GONE);
    		lyContentBerhasil.setVisibility(LinearLayout.GONE);
    		inquiry();
    	}
    	else OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.warning), getResources().getString(R.string.datatidakbolehkosong));
    }
    
    /**
     * Sends an MTI 2100 request for no_pelanggan. The reply reaches initData through the task's
     * onProgressUpdate, and all later screen state depends on it.
     */
    public void inquiry(){
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "YOUR_SIGNATURE");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("PAN", "99502");
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2100");
			json.put("SS", Account.getSession(this, this));
			json.put("NOPEL",no_pelanggan);
		} catch (Exception e) {
			
		}
		// The whole request JSON travels as the single parameter v, the same shape the other
		// requests here use.
		params.put("v", json.toString());
		new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {

			@Override
			protected void onProgressUpdate(String response) throws Exception {
				initData(response);

			}
		}.execute();
	}
    
    /**
     * A reply that cannot be parsed throws out of this method before the try. A missing field or a
     * bad token amount inside it falls to the catch below.
     */
    public void initData(String response) throws JSONException{
		JSONObject json = new JSONObject(response);
		
		try {
			String rc=json.getString("RC");
			String rcm=json.getString("RCM");
			
				// RC 0014 only shows RCM and leaves the form as it was. Any other code is treated
				// as a usable inquiry reply.
				if(rc.trim().equals("0014")) OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.error), rcm);
				else {
					swref = json.getString("SWREF");
					name = json.getString("NAME");
		            subid = json.getString("SUBID");
		            msn = json.getString("MSN");
		            st = json.getString("ST");
		            dt = json.getString("DT");
		            trf = json.getString("TRF").trim();
		            daya = json.getString("DAYA");
		            // adm must be a decimal integer string, because setPaymentAmount and onBayar
		            // parse it.
		            adm = json.getString("ADM");
		            
		            if(Account.otp.equals("1")) txtInputTokenText.setText(getResources().getString(R.string.masukanotp));
			            
		            txtNamaPelanggan.setText(name);
					txtTarifDaya.setText(trf+"/"+daya);

					lyContent.setVisibility(LinearLayout.VISIBLE);
					
					txtNoMeter.setText(msn);
					lyContentBerhasilShowToken.setVisibility(LinearLayout.GONE);
					lyContentBerhasil.setVisibility(LinearLayout.GONE);
					txtEmail.setText(Account.email);
					
					txtbiayaadmin.setText(OpenString.convertCurrency(adm, 3, '.'));
		    		txtCmbDenomList.setText(getResources().getString(R.string.pilihdenom));
		    		denom_select=-1;
		    		// The denomination list is loaded once per activity. Later inquiries reuse it
		    		// but reset the selection, so the free-entry price starts at adm alone.
		    		if(denom_label==null || denom_value==null) initDenomList();
				    
				    mti = "2200";
					
					try{
						lyNilaiToken.removeAllViews();
					}
					catch(Exception e){}
					// AVAILABLE_TOKEN arrives as a string holding a JSON array, and each of its
					// objects needs a numeric RPTOKEN. The raw array is kept because BayarTask
					// sends it back.
					JSONArray jArray = new JSONArray(json.getString("AVAILABLE_TOKEN"));
					available_token = jArray;
					btnUnsold = new Button[jArray.length()];
					nilai_token = new int[jArray.length()];
					System.out.println("token unsold: "+nilai_token.length);
					// With no listed tokens the free-entry button is hidden, leaving only the
					// denomination list.
					if(nilai_token.length==0)((Button)findViewById(R.id.btnUnsold)).setVisibility(Button.GONE);
					else ((Button)findViewById(R.id.btnUnsold)).setVisibility(Button.VISIBLE);
					for(int i=0;i< jArray.length(); i++) {
						JSONObject jObj = jArray.getJSONObject(i);
						
						View view = getLayoutInflater().inflate(R.layout.pembayaran_prepaid_view_item_nilai_token,null) ;
						TextView txt = (TextView) view.findViewById(R.id.txtPayamt);
						txt.setTextColor(Color.BLACK);
						txt.setText(OpenString.convertCurrency(jObj.getString("RPTOKEN"), 3, '.'));
						System.out.println(jObj.getString("RPTOKEN"));
						nilai_token[i] = Integer.parseInt(jObj.getString("RPTOKEN").trim());
						btnUnsold[i] = (Button) view.findViewById(R.id.btnUnsoldArray);
						// x captures this row's index so each listener selects its own amount. On
						// a click, the listener clears every button in the current btnUnsold
						// before marking its own.
						final int x = i;
						btnUnsold[i].setOnClickListener(new View.OnClickListener() {
				    		@Override
							public void onClick(View v) {
				    			for(int i=0;i<btnUnsold.length;i++){
				    				btnUnsold[i].setBackgroundResource(R.drawable.btnradiobuttonnonselect);
				    			}
				    			select_nilai_token = x;
				    			((Button)findViewById(R.id.btnUnsold)).setBackgroundResource(R.drawable.btnradiobuttonnonselect);
				    			btnUnsold[x].setBackgroundResource(R.drawable.btnradiobuttonselect);
				    			setPaymentAmount(nilai_token[x]);
							}
				    	});
						lyNilaiToken.addView(view);
					}
					// The first listed token is the default: for RPTOKEN values 20000 and 50000
					// with adm 2500, payamt becomes 22500. With no tokens listed, payamt stays at
					// adm, so onBayar refuses until a denomination is picked.
					select_nilai_token = 0;
					setPaymentAmount(0);
					if(nilai_token.length>0){
						setPaymentAmount(nilai_token[select_nilai_token]);
		    			btnUnsold[select_nilai_token].setBackgroundResource(R.drawable.btnradiobuttonselect);
		    			((Button)findViewById(R.id.btnUnsold)).setBackgroundResource(R.drawable.btnradiobuttonnonselect);
					}
				}
		} catch (Exception e) {
			// Any exception from a field read or a token parse lands here. An RC of 0000 then
			// falls back to the free-entry option, and anything else shows RCM. A missing RC or
			// RCM throws JSONException to the caller.
			if(json.getString("RC").trim().equals("0000"))
				onUnsoldIsian(null);
			else 
				OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.error),  json.getString("RCM"));
		}
	}
    
    /**
     * Selects the free-entry option: every token button is unselected, and the price comes from
     * the chosen denomination or from adm alone.
     */
    public void onUnsoldIsian(View v){
    	for(int i=0;i<btnUnsold.length;i++){
			btnUnsold[i].setBackgroundResource(R.drawable.btnradiobuttonnonselect);
		}
    	((Button)findViewById(R.id.btnUnsold)).setBackgroundResource(R.drawable.btnradiobuttonselect);
    	// Equal to the token count, one past the last valid index, which marks free entry rather
    	// than a listed token.
    	select_nilai_token = btnUnsold.length;
    	
    	// denom_select is -1 while no denomination has been chosen
    	if(denom_select>=0) setPaymentAmount(denom_value[denom_select]);
    	else setPaymentAmount(0);
	}
    
    public void onCopy(View v){
    	// Copies the trimmed token text shown after a successful payment, as onPostExecute
    	// formatted it.
    	OpenSystem.copy(this, txtToken.getText().toString().trim());
    	Toast.makeText(this, "Copy : "+txtToken.getText().toString().trim(), Toast.LENGTH_LONG).show();
    }
    
    public void onFavorite(View v){
    	Intent i = new Intent(this, AddFavorite.class);
		// The customer number from the last check serves as both the stored and the displayed
		// value, with swref as the reference.
		i.putExtra("idinput", no_pelanggan);
		i.putExtra("idinputview", no_pelanggan);
		i.putExtra("module", getResources().getString(R.string.plnprepaid));
		i.putExtra("pan", "99502");
		i.putExtra("ref", swref);
		startActivity(i);
		
    }
    
    public void onShare(View v){
    	List<Intent> targetedShareIntents = new ArrayList<Intent>();
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
    	if (!resInfo.isEmpty()){
    	    for (ResolveInfo resolveInfo : resInfo) {
    	        String packageName = resolveInfo.activityInfo.packageName;
    	        System.out.println("Package name : "+packageName);
    	        
    	        boolean authorized_app=false;
    	        // Each Constant.app entry is matched as a substring of the lowercased package or
    	        // activity name, so an entry only matches if it is written in lowercase.
    	        for(String data:Constant.app){
    	        	if(resolveInfo.activityInfo.packageName.toLowerCase().contains(data) || resolveInfo.activityInfo.name.toLowerCase().contains(data)){
    	        		authorized_app=true;
    	        		break;
    	        	}
    	        }
    	        
    	        if(authorized_app){
	    	        Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
	    	        targetedShareIntent.setType("text/plain");
	        		targetedShareIntent.putExtra(Intent.EXTRA_TEXT, "Bayar-bayar mudah lewat PayApp, cek http://www.payapp.example");
	    	        targetedShareIntent.setPackage(packageName);
	    	        targetedShareIntents.add(targetedShareIntent);
    	        }
    	    }
    	    // The first allowed app becomes the chooser's main target, and the rest are offered as
    	    // extra initial intents. With no allowed app nothing is shown.
    	    if (targetedShareIntents.isEmpty()) return;
    	    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
    	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
    	    startActivity(chooserIntent);
    	}
    }
    
    
    /**
     * Builds an MTI 2600 request with PC BT for the swref of the last inquiry or payment and hands
     * it to Print.cetakStruk.
     */
    public void onCetak(View v){
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "YOUR_SIGNATURE");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("PAN", "99502");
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
     * Lists denom_label. Picking an item prices the payment from denom_value at the same index.
     * When token buttons exist, it also moves the radio selection to free entry through
     * onUnsoldIsian, which recomputes the same total.
     */
    public void showDenomList(final View v){
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.pilihdenom)+" :  ");

        // add a list
        
        builder.setItems(denom_label, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	txtCmbDenomList.setText(denom_label[which]);
            	denom_select=which;
            	setPaymentAmount(denom_value[which]);
            	if(btnUnsold.length>0)onUnsoldIsian(v);
            }
        });

        
        builder.show();
        
	}
    
    /**
     * Requests the denomination list with MTI 2600 and PC LDENOM. denom_label and denom_value are
     * filled when the reply arrives, not when this call returns.
     */
    public void initDenomList(){
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN","YOUR_SIGNATURE");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2600");
			json.put("PAN", "99502");
			json.put("PC", "LDENOM");
			json.put("SS",Account.getSession(this, this));
		} catch (Exception ko) {
			ko.printStackTrace();
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("v", json.toString());
		
		new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {

			@SuppressWarnings("unchecked")
			@Override
			protected void onProgressUpdate(String response) throws Exception {
				JSONObject json = new JSONObject(response);
				// LIST is a string holding a JSON array whose elements are themselves JSON object
				// strings with VALUE and LABEL.
				String res=json.getString("LIST");
				HashMap<Integer, String> sortedList = new HashMap<Integer, String>();
				JSONArray jarray = new JSONArray(res);
				for(int i=0;i<jarray.length();i++){
					String data = jarray.getString(i);
					JSONObject jo = new JSONObject(data);
					// Keying by numeric VALUE drops duplicates, with the later LABEL winning. A
					// non-numeric VALUE throws NumberFormatException.
					sortedList.put(Integer.valueOf(jo.getString("VALUE")), jo.getString("LABEL"));
				}
				
				System.out.println("sortedList: "+sortedList);
				
				Object[] sortedKey = sortedList.keySet().toArray();
				denom_label=new String[sortedKey.length];
				denom_value=new String[sortedKey.length];
				System.out.println("sortedKey: "+Arrays.toString(sortedKey));
				// HashMap key order is arbitrary, so the Integer keys are sorted into ascending
				// values: 50000 and 20000 become 20000 then 50000, and each label follows its
				// value.
				Arrays.sort (sortedKey);
				System.out.println("sortedKey2: "+Arrays.toString(sortedKey));
				
				for(int i=0;i<sortedKey.length;i++){
					// Labels get a leading space for display. Values go back to decimal strings,
					// which setPaymentAmount parses.
					denom_label[i]=" "+ sortedList.get(sortedKey[i]);
					denom_value[i]=String.valueOf(sortedKey[i]);
				}
			}
		}.execute();
	}

	/**
	 * Both overloads need adm set by an inquiry, and the string form must hold a decimal integer.
	 */
	public void setPaymentAmount(String amt){
    	setPaymentAmount(Integer.parseInt((amt)));
    }
    public void setPaymentAmount(int amt){
    	// For example, adm "2500" and amt 20000 give payamt 22500, the total the confirmation
    	// dialog shows and the request sends as PAYAMT.
    	payamt = Integer.parseInt(adm)+amt;
    	txtTotalBayar.setText(OpenString.convertCurrency(String.valueOf(payamt), 3, '.'));
    }
    
    /**
     * Runs the payment off the UI thread: one request with MTI 2200, resends on pending or
     * unreadable replies, then the outcome on the UI thread. Its own mti field shadows the
     * activity's, so every mti assignment inside the task, including those in onPostExecute,
     * changes only the task's copy.
     */
    private class BayarTask extends AsyncTask<Void, Void, Void> {
	    /**
	     * Cleared by a final reply, by exhausted retries or by cancellation. It is volatile
	     * because onCancelled writes it on the UI thread while doInBackground reads it.
	     */
	    private volatile boolean running = true;
	    /**
	     * response keeps the last reply text so that onCancelled and onPostExecute can show it. It
	     * stays empty until the first request returns.
	     */
	    private String response="", mti;

        public BayarTask() {
        	// The dialog goes into the activity field customDialog, which is dismissed from
        	// onPostExecute, from onCancelled or after the last failed attempt.
        	customDialog = new Dialog(Prepaid.this,R.style.DialogBounceAnim);
        	customDialog.setContentView(R.layout.custom_progress_dialog);
        	customDialog.setCanceledOnTouchOutside(true);
        	customDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
    		    @Override
    		    public void onCancel(DialogInterface dialog)
    		    {
    		        // Cancelling interrupts the task and leads to onCancelled, which shows a
    		        // reply that already came.
    		        cancel(true);
    		    }
    		});
        }

	    @Override
	    protected void onCancelled() {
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
	    protected Void doInBackground(Void... arg0) {
	        int tryConnect=1;
	        mti = "2200";
	    	// The loop also ends once the task is cancelled, after the request under way.
	    	while(running && !isCancelled()) {
	    		Map<String, String> params = new HashMap<String, String>();
	    		JSONObject json = new JSONObject();
	    		try {
	    			json.put("SIGN", "YOUR_SIGNATURE");
	    			// st and dt are reused from the inquiry reply rather than taken fresh, and the
	    			// inquiry fields are echoed back alongside the payment details.
	    			json.put("ST", st);
	    			json.put("UID", Account.getUsername(Prepaid.this, Prepaid.this));
	    			json.put("CC", "02");
	    			json.put("PAN", "99502");
	    			json.put("DT", dt);
	    			json.put("MTI", mti);
	    			json.put("SS", Account.getSession(Prepaid.this, Prepaid.this));
	    			json.put("NOPEL",txtNoPelanggan.getText().toString());
	    			json.put("SWREF", swref);
	    			json.put("SUBID", subid);
	    			json.put("MSN", msn);
	    			json.put("NAME", name);
	    			json.put("TRF", trf);
	    			json.put("DAYA", daya);
	    			json.put("ADM", adm);
	    			json.put("NADREMAIL", txtEmail.getText().toString());
			    	json.put("NADRSMS", txtHP.getText().toString());
			    	json.put("PAYAMT", payamt);
			    	json.put("AVAILABLE_TOKEN", available_token.toString());
			    	json.put("OTP", txtInputTokenNumber.getText().toString());
	    		} catch (Exception e) {
	    		}
	    		params.put("v", json.toString());
	    		
	    		// sendRequest blocks this background thread until the server answers.
	    		HttpRequest req = new HttpRequest(Constant.url, params, 2);
	        
	    		response=req.sendRequest();
	    		System.out.print("response2: "+response);
	    		try {
	    			JSONObject obj = new JSONObject(response);
	    			String rc=obj.getString("RC");
	    			
	    			// RC 0068, 0063 and 0005 are routed into the catch as if the reply were
	    			// unreadable, so they trigger a resend. Any other parseable RC, error codes
	    			// included, ends the loop.
	    			if(rc.equals("0068") | rc.equals("0063") | rc.equals("0005")) throw new Exception();
	    			else
	    				running=false;
	    		}
	    		catch(Exception e){
	    			// unreadable or pending response: resend with MTI 2220, up to three times
	    			if(tryConnect<4) {
	    				// The first attempt goes out with MTI 2200 and each resend with 2220. With
	    				// tryConnect starting at 1, that allows at most four requests in total.
	    				mti = "2220";
	    				tryConnect++;
	    			}
	    			else {
	    				// When retries run out, response still holds the last reply, and
	    				// onPostExecute reports it.
	    				running=false;
	    				try {
	    					customDialog.dismiss();
	    				}
	    				catch (Exception ex) {
	    				}
	    			}
	    		}
	    	}
    		return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	try{
				customDialog.dismiss();
			}
			catch(Exception ex){}
			try{
	    		JSONObject json1 = new JSONObject(response);
	    		// On RC 0000 the form is hidden and the typed number cleared, while swref and
	    		// no_pelanggan stay set for onCetak and onFavorite.
	    		if(json1.getString("RC").equals("0000")) {
    				lyContentBerhasil.setVisibility(LinearLayout.VISIBLE);
    				if(json1.has("TOKEN")) {
    					// TOKEN is optional; without it only the general success panel shows.
    					txtToken.setText(OpenString.convertCurrency(json1.getString("TOKEN"), 4, ' '));
    					lyContentBerhasilShowToken.setVisibility(LinearLayout.VISIBLE);
    				}
    				lyContent.setVisibility(LinearLayout.GONE);
    				txtNoPelanggan.setText("");
    				mti = "2200";
    			}
	    		else {
	    			mti = "2200";
	    			// Any other RC shows RCM. OK reruns inquiry with the stored no_pelanggan,
	    			// which refreshes the form and resets the selection.
	    			final BounceDialog bd = new BounceDialog(Prepaid.this);
	    			bd.setTitle(getResources().getString(R.string.warning));
	        		bd.setMessage(json1.getString("RCM"));
	        		bd.setPositiveButton("OK", new View.OnClickListener() {
	        			@Override
	        			public void onClick(View v) {
	        				bd.dismiss();
	        				inquiry();
	        			}
	        		});
	        		bd.show();
	    		}
			}
    		catch(Exception e){
    			// A reply that is not JSON, or that lacks RC or RCM, shows a generic failure
    			// message instead.
    			OpenDialog.showMessageOKDialog(Prepaid.this, getResources().getString(R.string.error), getResources().getString(R.string.transaksigagalprepaid));
    		}
	    }
	}
}
