/*
 * Shows a train booking summary built from Intent extras, lets the user review seats, tick an
 * agreement box, run an inquiry request and then pay. init copies the extras into string fields,
 * setData renders them, and setKursi builds a deduplicated seat list in the static jArrSED, which
 * onPilihKursi passes on to SeatBooking. The screen has three states, set by toggling layout
 * visibility: before inquiry, after a successful inquiry (onLanjut, MTI 2100) and after a
 * successful payment (BayarKAITask, MTI 2200, then 2220 on retries). The inquiry reply stores SWR,
 * which the payment request sends, and both replies overwrite the same fields before calling
 * setData again.
 */
package com.app.jbop.page.kai;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.jbop.Content;
import com.app.jbop.Home;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;
import com.app.jbop.widget.BounceDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in instance fields filled from the Intent and then overwritten by server replies;
 * the public static fields outlive any one instance and other classes can read or change them.
 */
public class InformasiBooking extends Content{
	private TextView txtNamaJurusan,txtIDKereta,txtKelas,txtSubClass,txtJumlahPenumpang,txtTotHrgaDwsa,txtTotHrgaAnak,txtGWRefnum,txtNamaDewasaPrtma,
			txtTglJamBrgkt,txtTglJamTiba,txtAmountNormal,txtExtraFee,txtDiscount,txtAdminFee,txtTrxAmount,txtKodeBooking,txtNoBooking,txtNamaGrupKereta,txtTotHrgaBayi;
	/**
	 * Raw string codes copied from the Intent extras of the same name. Counts and prices stay as
	 * text until setData parses them. SWR is not an extra: only the inquiry or payment reply sets
	 * it.
	 */
	private String jumDewasa,jumAnak,jumBayi,DPD,DEN,ORN,DEC,ORC,KTRI,KTRN,KDPD,KDPT,KSCI,KSEA,KPRA,KPRC,KPRI,TOP,GWR,BOC,AMN,
			AME,AMT,BON,KART,KARD,DIS,SWR,PADMPO,PADMP;
	public static String KCLI;
	private LinearLayout lyButtonInq,lyInqBerhasil,lyPayBerhasil,lyKodeBooking,lyNomorBooking,lyNamaGrupKereta,lyAdminFee,lyPAN,lyBtnSetuju,lyBiaya,lyBlmTrmskBiaya;
	private Button btnDataSetuju;
	/**
	 * Compared with TotalPilih in onPilihKursi; nothing in this class changes it, and because it
	 * is static its value carries over between instances.
	 */
	public static int pilih=0;
	/**
	 * Agreement checkbox state: "-1" means unchecked and "1" means checked; onLanjut only proceeds
	 * on "1".
	 */
	private String dataSetuju="";
	/**
	 * WAN of the first entry in jArrSED, sent to the seat screen as the GBA extra.
	 */
	public static String gerbongAwal;
	public static TextView txtKursi=null;
	private final int TotalPilih=2;
	/**
	 * Seat list shared across instances; once it is non-null, setKursi renders it as it stands and
	 * ignores its argument.
	 */
	public static JSONArray jArrSED=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.kereta_informasi_booking);
		init();
	}
	
	public void init(){
		lyButtonInq=(LinearLayout)findViewById(R.id.lyButtonInq);
		lyInqBerhasil=(LinearLayout)findViewById(R.id.lyInqBerhasil);
		lyPayBerhasil=(LinearLayout)findViewById(R.id.lyPayBerhasil);
		lyKodeBooking=(LinearLayout)findViewById(R.id.lyKodeBooking);
		lyNomorBooking=(LinearLayout)findViewById(R.id.lyNomorBooking);
		lyNamaGrupKereta=(LinearLayout)findViewById(R.id.lyNamaGrupKereta);
		lyPAN=(LinearLayout)findViewById(R.id.lyPAN);
		lyAdminFee=(LinearLayout)findViewById(R.id.lyAdminFee);
		lyBtnSetuju=(LinearLayout)findViewById(R.id.lyBtnSetuju);
		lyBiaya=(LinearLayout)findViewById(R.id.lyBiaya);
		lyBlmTrmskBiaya=(LinearLayout)findViewById(R.id.lyBlmTrmskBiaya);
		
		// Starting state: only the inquiry button, the agreement row and the "fees not included"
		// note are visible.
		lyButtonInq.setVisibility(View.VISIBLE);
		lyInqBerhasil.setVisibility(View.GONE);
		lyPayBerhasil.setVisibility(View.GONE);
		lyKodeBooking.setVisibility(View.GONE);
		lyNomorBooking.setVisibility(View.GONE);
		lyNamaGrupKereta.setVisibility(View.GONE);
		lyAdminFee.setVisibility(View.GONE);
		lyPAN.setVisibility(View.GONE);
		lyBtnSetuju.setVisibility(View.VISIBLE);
		lyBiaya.setVisibility(View.GONE);
		lyBlmTrmskBiaya.setVisibility(View.VISIBLE);
		
		txtNamaJurusan=(TextView)findViewById(R.id.txtNamaJurusan);
		txtIDKereta=(TextView)findViewById(R.id.txtIDKereta);
		txtKelas=(TextView)findViewById(R.id.txtKelas);
		txtSubClass=(TextView)findViewById(R.id.txtSubClass);
		txtJumlahPenumpang=(TextView)findViewById(R.id.txtJumlahPenumpang);
		txtTotHrgaDwsa=(TextView)findViewById(R.id.txtTotHrgaDwsa);
		txtTotHrgaAnak=(TextView)findViewById(R.id.txtTotHrgaAnak);
		txtTotHrgaBayi=(TextView)findViewById(R.id.txtTotHrgaBayi);
		txtTglJamBrgkt=(TextView)findViewById(R.id.txtTglJamBrgkt);
		txtTglJamTiba=(TextView)findViewById(R.id.txtTglJamTiba);
		txtAmountNormal=(TextView)findViewById(R.id.txtAmountNormal);
		txtExtraFee=(TextView)findViewById(R.id.txtExtraFee);
		txtDiscount=(TextView)findViewById(R.id.txtDiscount);
		txtAdminFee=(TextView)findViewById(R.id.txtAdminFee);
		txtTrxAmount=(TextView)findViewById(R.id.txtTrxAmount);
		txtKursi=(TextView)findViewById(R.id.txtKursi);
		txtGWRefnum=(TextView)findViewById(R.id.txtGWRefnum);
		txtKodeBooking=(TextView)findViewById(R.id.txtKodeBooking);
		txtNoBooking=(TextView)findViewById(R.id.txtNoBooking);
		txtNamaDewasaPrtma=(TextView)findViewById(R.id.txtNamaDewasaPrtma);
		txtNamaGrupKereta=(TextView)findViewById(R.id.txtNamaGrupKereta);
		btnDataSetuju=(Button)findViewById(R.id.btnDataSetuju);	
		
		// Each new instance starts unchecked, whatever a previous instance left.
		dataSetuju="-1";
		
		// getStringExtra returns null for an absent key, and a null count or price makes
		// Integer.parseInt in setData throw NumberFormatException.
		Intent i=getIntent();
		
		jumDewasa=i.getStringExtra("jumDewasa");
		jumAnak=i.getStringExtra("jumAnak");
		jumBayi=i.getStringExtra("jumBayi");
		
		DPD=i.getStringExtra("DPD");
		ORN=i.getStringExtra("ORN");
		DEN=i.getStringExtra("DEN");
		
		ORC=i.getStringExtra("ORC");
		DEC=i.getStringExtra("DEC");
		
		KTRI=i.getStringExtra("KTRI");
		KTRN=i.getStringExtra("KTRN");
		
		KDPD=i.getStringExtra("KDPD");
		KDPT=i.getStringExtra("KDPT");
		KARD=i.getStringExtra("KARD");
		KART=i.getStringExtra("KART");
		
		KCLI=i.getStringExtra("KCLI");
		KSCI=i.getStringExtra("KSCI");
		KSEA=i.getStringExtra("KSEA");
		
		KPRA=i.getStringExtra("KPRA");
		KPRC=i.getStringExtra("KPRC");
		KPRI=i.getStringExtra("KPRI");
		
		TOP=i.getStringExtra("TOP");
		
		GWR=i.getStringExtra("GWR");
		BOC=i.getStringExtra("BOC");
		BON=i.getStringExtra("BON");
		
		AMN=i.getStringExtra("AMN");
		AME=i.getStringExtra("AME");
		AMT=i.getStringExtra("AMT");
		DIS=i.getStringExtra("DIS");
		PADMPO=i.getStringExtra("PADMPO");
		PADMP=i.getStringExtra("PADMP");
		
		// setData must run after every field is read, and setKursi needs KCLI already set because
		// it prefixes each seat line with it.
		setData();
		setKursi(PADMPO);
	}
	
	/**
	 * Renders the current field values. Each passenger-type total is its count times its unit
	 * price; for example, jumDewasa "2" and KPRA "150000" give 300000 before currency formatting.
	 * It sets no visibility, so callers choose the state.
	 */
	private void setData(){
		txtNamaJurusan.setText(ORN+" - "+DEN);
		txtIDKereta.setText(KTRN+" ("+KTRI+")");
		txtKelas.setText(KCLI);
		txtSubClass.setText(KSCI);
		txtJumlahPenumpang.setText(getResources().getString(R.string.dewasa)+" "+jumDewasa+", "+getResources().getString(R.string.anak)+" "+jumAnak+", "+getResources().getString(R.string.bayi)+" "+jumBayi);
		txtTotHrgaDwsa.setText("IDR "+OpenString.convertCurrency((""+(Integer.parseInt(jumDewasa) * (Integer.parseInt(KPRA)))), 3, '.'));
		txtTotHrgaAnak.setText("IDR "+OpenString.convertCurrency((""+(Integer.parseInt(jumAnak) * (Integer.parseInt(KPRC)))), 3, '.'));
		txtTotHrgaBayi.setText("IDR "+OpenString.convertCurrency((""+(Integer.parseInt(jumBayi) * (Integer.parseInt(KPRI)))), 3, '.'));
		txtTglJamBrgkt.setText(getDate(KDPD)+" "+getResources().getString(R.string.pukul)+" "+OpenDateTime.getTime(KDPT));
		txtTglJamTiba.setText(getDate(KARD)+" "+getResources().getString(R.string.pukul)+" "+OpenDateTime.getTime(KART));
		txtAmountNormal.setText("IDR "+OpenString.convertCurrency(AMN, 3, '.'));
		txtExtraFee.setText("IDR "+OpenString.convertCurrency(AME, 3,'.'));
		txtTrxAmount.setText("IDR "+OpenString.convertCurrency(AMT, 3,'.'));
		txtGWRefnum.setText(GWR);
		txtKodeBooking.setText(BOC);
		txtNoBooking.setText(BON);
		txtDiscount.setText("IDR "+OpenString.convertCurrency(DIS, 3, '.'));
	}
	
	
	/**
	 * Builds or reuses jArrSED and writes it to txtKursi as one line per seat, in the form
	 * KCLI-WAN SERSEC, and sets gerbongAwal to the first entry's WAN.
	 */
	public void setKursi(String padmpo){
		if(jArrSED==null){
			jArrSED=new JSONArray();
			String kursi="";
			String sSED;
			try {
				// Each element is read with getString and parsed again, so an element can be a
				// JSON object or the JSON text of one.
				JSONArray jarrayPADMPO=new JSONArray(padmpo);
				int cek=0;
				for(int j=0;j<jarrayPADMPO.length();j++){
					String sPADMPO=jarrayPADMPO.getString(j);
	    			JSONObject jsonSPADMPO=new JSONObject(sPADMPO);
	    			String pax=jsonSPADMPO.getString("PAX");
	    			String wan=jsonSPADMPO.getString("WAN");
	    			String sec=jsonSPADMPO.getString("SEC");
	    			String ser=jsonSPADMPO.getString("SER");
	    			
	    			JSONObject jsonSED=new JSONObject();
	    			
	    			// Seeds the list with the first seat; the check below then finds a match for
	    			// it, so it is not added twice.
	    			if(jArrSED.length()==0){
	    				jsonSED.put("SER",ser);
		    			jsonSED.put("SEC",sec);
		    			jsonSED.put("WAN",wan);
		    			jsonSED.put("PAX",pax);
		    			jArrSED.put(jsonSED);
	    			}
	    			
			    	// A seat counts as a duplicate when SER, SEC and WAN all match. PAX is not
			    	// part of the key, so the first passenger for a seat is kept.
			    	for(int k=0;k<jArrSED.length();k++){
			    		sSED=jArrSED.get(k).toString();
			    		// An entry that lacks one of the keys throws here, is skipped and counts
			    		// as no match.
			    		try {
			    			JSONObject jsonSSEDx=new JSONObject(sSED);
				    		String serx=jsonSSEDx.getString("SER");
				    		String secx=jsonSSEDx.getString("SEC");
				    		String wanx=jsonSSEDx.getString("WAN");
				    		if(serx.equals(ser) && secx.equals(sec) && wan.equals(wanx)){
				    			cek++;
				    		}
						} catch (Exception e) {
						}
		    		}
			    	if(cek==0){
			    		jsonSED.put("SER",ser);
		    			jsonSED.put("SEC",sec);
		    			jsonSED.put("WAN",wan);
		    			jsonSED.put("PAX",pax);
		    			jArrSED.put(jsonSED);
			    	}
			    	// Resets the match count so each padmpo element is checked on its own.
			    	cek=0;
				}
				
				for(int i=0;i<jArrSED.length();i++){
					sSED=jArrSED.getString(i);
		    		JSONObject jsonSSED=new JSONObject(sSED);
			    	String sec=jsonSSED.getString("SEC");
	    			String ser=jsonSSED.getString("SER");
	    			String wan=jsonSSED.getString("WAN");
	    			
	    			// Lines are joined with "\n" with no trailing newline; with KCLI "E" and seats
	    			// WAN "2" SER "5" SEC "A" and SEC "B", the text is "E-2 5A" and "E-2 5B" on
	    			// two lines.
	    			if((i+1)==jArrSED.length()){
	    				kursi=kursi+KCLI+"-"+wan+" "+ser+sec;
	    			}else{
	    				kursi=kursi+KCLI+"-"+wan+" "+ser+sec+"\n";
	    			}
	    			if(i==0){
	    				gerbongAwal=wan;
	    			}
	    		}
				txtKursi.setText(kursi);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try {
				String kursi="";
				for(int i=0;i<jArrSED.length();i++){
					String sSED=jArrSED.getString(i);
		    		JSONObject jsonSSED=new JSONObject(sSED);
			    	String sec=jsonSSED.getString("SEC");
	    			String ser=jsonSSED.getString("SER");
	    			String wan=jsonSSED.getString("WAN");
	    			
	    			if((i+1)==jArrSED.length()){
	    				kursi=kursi+KCLI+"-"+wan+" "+ser+sec;
	    			}else{
	    				kursi=kursi+KCLI+"-"+wan+" "+ser+sec+"\n";
	    			}
	    			
	    			if(i==0){
	    				gerbongAwal=wan;
	    			}
	    		}
				txtKursi.setText(kursi);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * Opens SeatBooking with the booking keys and the current seat list while pilih is below
	 * TotalPilih (2); otherwise it only shows the move-seat warning.
	 */
	public void onPilihKursi(View v){
		
		if(pilih<TotalPilih){
			Intent i=new Intent(InformasiBooking.this,SeatBooking.class);
			i.putExtra("id", "aplikasi");
			i.putExtra("GWR",GWR);
			i.putExtra("BOC", BOC);
			i.putExtra("ORN",ORN);
			i.putExtra("DEN",DEN);
			i.putExtra("ORC", ORC);
			i.putExtra("DEC",DEC);
			i.putExtra("TOP", TOP);
			i.putExtra("KDPD", KDPD);
			i.putExtra("KTRI", KTRI);
			i.putExtra("KSCI", KSCI);
			i.putExtra("KCLI", KCLI);
			// String concatenation turns the array into its JSON text.
			i.putExtra("SED",jArrSED+"");
			i.putExtra("GBA",gerbongAwal);
			
			i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
			// The Intent is pushed onto Home.stack before Home.movePage is given it.
			Home.stack.push(i);
			Home.movePage(i);
		}else{
			OpenDialog.showMessageOKDialog(this,getResources().getString(R.string.warning),getResources().getString(R.string.alertpindahkursi));
		}
		
	}
	
	/**
	 * Toggles between "-1" and "1" and swaps the checkbox drawable to match.
	 */
	public void onDataSetuju(View v){
		if(dataSetuju.equals("-1")){
			dataSetuju="1";
			btnDataSetuju.setBackgroundResource(R.drawable.btncheckboxselect);
		}else{
			dataSetuju="-1";
			btnDataSetuju.setBackgroundResource(R.drawable.btncheckboxnonselect);
		}
	}
	
	/**
	 * Sends the booking inquiry (MTI 2100) identified by GWR and BOC, but only after the agreement
	 * box is ticked; otherwise it shows the datacentang warning.
	 */
	public void onLanjut(View v){
		if(dataSetuju.equals("1")){
			JSONObject json=new JSONObject();
			JSONObject jsonMp=new JSONObject();
			// Any exception while building the request is swallowed, so the JSON sent then holds
			// only the keys put before the failure.
			try {
				json.put("MTI", "2100");
				json.put("PAN", "83001");
				json.put("PC", "380004");
				json.put("CC", "02");
				json.put("UID",Account.getUsername(this,this));
				json.put("ST",OpenData.getST(this, this));
				json.put("DT", OpenDateTime.getNow());
				json.put("SS", Account.getSession(this, this));
				json.put("SIGN", "YOUR_SIGNATURE");
				
				jsonMp.put("GWR", GWR);
				jsonMp.put("BOC", BOC);
				json.put("MP", jsonMp);
			} catch (Exception e) {}
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("v",json.toString());

			// The anonymous subclass handles the reply text in onProgressUpdate; an exception
			// thrown there, such as a missing key, stops the handling before any view changes.
			ApiGetTask getTask=new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {

				@Override
				protected void onProgressUpdate(String response) throws Exception {
					System.out.println("Response "+response);
					JSONObject json=new JSONObject(response);
					String rc = json.getString("RC");
					if(rc.equals("0000")){
						// MPO arrives as JSON text inside the reply and is parsed a second time.
						JSONObject jsonMPO=new JSONObject(json.getString("MPO"));
						GWR=jsonMPO.getString("GWR");
						// SWR is kept in a field because BayarKAITask sends it as the only MP
						// value.
						SWR=jsonMPO.getString("SWR");
						BON=jsonMPO.getString("BON");
						AMN=jsonMPO.getString("AMN");
						AME=jsonMPO.getString("AME");
						AMT=jsonMPO.getString("AMT");
						DIS=jsonMPO.getString("DIS");
						// Response keys without the K prefix (TRI, TRN, DPD, DPT, ARD, ART) fill the
						// K-prefixed fields so that setData shows the refreshed values.
						KTRI=jsonMPO.getString("TRI");
						KTRN=jsonMPO.getString("TRN");
						ORN=jsonMPO.getString("ORN");
						DEN=jsonMPO.getString("DEN");
						KDPD=jsonMPO.getString("DPD");
						KDPT=jsonMPO.getString("DPT");
						KARD=jsonMPO.getString("ARD");
						KART=jsonMPO.getString("ART");
						String PAM=jsonMPO.getString("PAM");
						String AMA=jsonMPO.getString("AMA");
						String WGN=jsonMPO.getString("WGN");
						// The reply's seat list is shown as SERSEC pairs joined by ", ", for
						// example "5A, 5B", and replaces the KCLI-prefixed lines from setKursi.
						JSONArray jarraySED=new JSONArray(jsonMPO.getString("SED"));
						String kursi="";
						for(int j=0;j<jarraySED.length();j++){
							String sSED=jarraySED.getString(j);
				    		JSONObject jsonSSED=new JSONObject(sSED);
					    	String sec=jsonSSED.getString("SEC");
					    	String ser=jsonSSED.getString("SER");
					    	if((j+1)==jarraySED.length()){
					    		kursi=kursi+ser+sec;
					    	}else{
					    		kursi=kursi+ser+sec+", ";
					    	}
						}
						// The shown admin fee is AME plus AMA as integers; AME "5000" and AMA
						// "2500" show as 7500 before formatting.
						int xame=Integer.parseInt(AME);
						int xama=Integer.parseInt(AMA);
						
						// The passenger totals are computed again from the Intent counts and
						// prices, because the reply does not update them.
						setData();
						txtNoBooking.setText(BON);
						txtAdminFee.setText("IDR "+ OpenString.convertCurrency(""+(xame+xama),3, '.'));
						txtKursi.setText(kursi);
						txtNamaDewasaPrtma.setText(PAM);
						txtNamaGrupKereta.setText(WGN);
						txtDiscount.setText("IDR "+OpenString.convertCurrency(DIS, 3, '.'));
						
						// Switches to the post-inquiry state: the inquiry results, booking number,
						// group name, PAN and admin fee rows become visible, and the agreement row
						// and fee notes are hidden.
						lyButtonInq.setVisibility(View.GONE);
						lyInqBerhasil.setVisibility(View.VISIBLE);
						lyPayBerhasil.setVisibility(View.GONE);
						lyKodeBooking.setVisibility(View.GONE);
						lyNomorBooking.setVisibility(View.VISIBLE);
						lyNamaGrupKereta.setVisibility(View.VISIBLE);
						lyPAN.setVisibility(View.VISIBLE);
						lyAdminFee.setVisibility(View.VISIBLE);
						lyBtnSetuju.setVisibility(View.GONE);
						lyBiaya.setVisibility(View.GONE);
						lyBlmTrmskBiaya.setVisibility(View.GONE);		
					}else{
						// Any RC other than "0000" shows the server's RCM text.
						Log.i("RC : ", "RC : "+json.getString("RC"));
						OpenDialog.showMessageOKDialog(InformasiBooking.this,getResources().getString(R.string.warning), json.getString("RCM"));	
					}
				}
			};
			getTask.execute();
		}else{
			OpenDialog.showMessageOKDialog(this,getResources().getString(R.string.warning), getResources().getString(R.string.datacentang));	
		}
	}
	
	/**
	 * Progress dialog created by each new BayarKAITask; a newer task replaces the reference that
	 * older ones share.
	 */
	private Dialog customDialog;
	
	/**
	 * Asks for confirmation, and only "yes" starts a new BayarKAITask; a fresh instance is needed
	 * because an AsyncTask can execute only once.
	 */
	public void onBayar(View v){
		final BounceDialog bd = new BounceDialog(this);
		bd.setMessage(getResources().getString(R.string.apakahakanpembayaran));
		bd.setTitle(getResources().getString(R.string.konfirmasi));
		bd.setPositiveButton(getResources().getString(R.string.ya), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bd.dismiss();
				new BayarKAITask().execute();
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
	
	/**
	 * Sends the payment request on a background thread, retries it for some reply codes or
	 * failures, then shows the final reply through initBalik.
	 */
	private class BayarKAITask extends AsyncTask<Void, Void, Void>{
		
		/**
		 * Written by onCancelled on the UI thread and read by the background loop, so it is
		 * volatile.
		 */
		private volatile boolean running =true;
		/**
		 * Holds the last reply received; it stays "" until a request returns, and onCancelled uses
		 * that to tell whether anything came.
		 */
		private String response = "";
		
		public BayarKAITask(){
			// The constructor runs on the thread that creates the task, here the click handler, so
			// the dialog is built there.
			customDialog = new Dialog(InformasiBooking.this,R.style.DialogBounceAnim);
			customDialog.setContentView(R.layout.custom_progress_dialog);
			customDialog.setCanceledOnTouchOutside(true);
			customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel(true) may interrupt the request thread; onCancelled then runs
						// instead of onPostExecute and shows a reply that already came.
						BayarKAITask.this.cancel(true);
					}
				});
		}
	
		@Override
		protected void onCancelled() {
			running = false;
			try {
				customDialog.dismiss();
			} catch (Exception e) {}
			// A reply that came before the cancel still shows its outcome.
			if (!response.isEmpty()) onPostExecute(null);
		}
		
		@Override
		protected void onPreExecute() {
			customDialog.show();
		}
	
		@Override
		protected Void doInBackground(Void... param) {
			// The first attempt uses MTI 2200 and every retry uses 2220.
			int tryConnect = 1;
			String mti = "2200";
			// The loop also ends once the task is cancelled, so cancelling the progress dialog
			// stops further retries after the current request returns.
			while (running && !isCancelled()) {
				Map<String, String> params = new HashMap<String, String>();
				JSONObject json = new JSONObject();
				JSONObject jsonMp = new JSONObject();
				try {
					json.put("SIGN", "YOUR_SIGNATURE");
					json.put("MTI", mti);
					json.put("PAN", "83001");
					json.put("PC", "380004");
					json.put("CC", "02");
					json.put("UID", Account.getUsername(InformasiBooking.this, InformasiBooking.this));
					json.put("ST", OpenData.getST(InformasiBooking.this,InformasiBooking.this));
					json.put("DT", OpenDateTime.getNow());
					json.put("SS", Account.getSession(InformasiBooking.this, InformasiBooking.this));
					json.put("SIGN", "YOUR_SIGNATURE");
					
					// If no inquiry succeeded, SWR is null, and org.json's put with a null value
					// removes the key, so MP goes out empty.
					jsonMp.put("SWR", InformasiBooking.this.SWR);
					
					json.put("MP", jsonMp);
				} catch (Exception e) {
				}

				params.put("v", json.toString());
				HttpRequest req = new HttpRequest(Constant.url, params, 2);
				// Each attempt overwrites response, so only the last reply reaches initBalik.
				response = req.sendRequest();
				try {
					JSONObject rb = new JSONObject(response);
					String rc = rb.getString("RC");
					// these response codes trigger a retry with the advice MTI
					if(rc.equals("0068") | rc.equals("0063") | rc.equals("0005")){
						// Throwing sends the retry codes down the same path as a reply that cannot
						// be parsed.
						throw new Exception();
					}else{
						// Any other code, success or not, ends the loop with that reply.
						running = false;
					}
				} catch (Exception e1) {
					// Counting attempts: tryConnect goes 1, 2, 3 and then 4, so there are at most
					// four requests, one 2200 and three 2220; a failure at 4 stops the loop.
					if (tryConnect < 4) {
						mti = "2220";
						tryConnect++;
					} else {
						running = false;
						try {
							customDialog.dismiss();
						} catch (Exception e) {}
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
			} catch (Exception e) {}
		}
		
		/**
		 * Turns the final payment reply into the paid state or an error dialog; every failure path
		 * ends in an OK dialog.
		 */
		public void  initBalik(String response){
			try {
				customDialog.dismiss();
			} catch (Exception e) {
			}
			try{
				System.out.println("Response "+response);
				JSONObject json=new JSONObject(response);
				String rc = json.getString("RC");
				// RCM and MTI are read before RC is checked, so a reply missing either key goes to
				// the generic failure dialog, even when it succeeded.
				String rcm = json.getString("RCM");
				String mti = json.getString("MTI");
				if(rc.equals("0000")){
					JSONObject jsonMPO=new JSONObject(json.getString("MPO"));
					GWR=jsonMPO.getString("GWR");
					SWR=jsonMPO.getString("SWR");
					BON=jsonMPO.getString("BON");
					AMN=jsonMPO.getString("AMN");
					AME=jsonMPO.getString("AME");
					AMT=jsonMPO.getString("AMT");
					DIS=jsonMPO.getString("DIS");
					KTRI=jsonMPO.getString("TRI");
					KTRN=jsonMPO.getString("TRN");
					ORN=jsonMPO.getString("ORN");
					DEN=jsonMPO.getString("DEN");
					KDPD=jsonMPO.getString("DPD");
					KDPT=jsonMPO.getString("DPT");
					KARD=jsonMPO.getString("ARD");
					KART=jsonMPO.getString("ART");
					String PAM=jsonMPO.getString("PAM");
					String AMA=jsonMPO.getString("AMA");
					// The value is not used, but reading it makes BIR required: without it a
					// JSONException leads to the failure dialog.
					jsonMPO.getString("BIR");
					String WGN=jsonMPO.getString("WGN");
					JSONArray jarraySED=new JSONArray(jsonMPO.getString("SED"));
					String kursi="";
					for(int j=0;j<jarraySED.length();j++){
						String sSED=jarraySED.getString(j);
			    		JSONObject jsonSSED=new JSONObject(sSED);
				    	String sec=jsonSSED.getString("SEC");
				    	String ser=jsonSSED.getString("SER");
				    	if((j+1)==jarraySED.length()){
				    		kursi=kursi+ser+sec;
				    	}else{
				    		kursi=kursi+ser+sec+", ";
				    	}
					}
					int xame=Integer.parseInt(AME);
					int xama=Integer.parseInt(AMA);
					
					// The same refresh as the inquiry reply, except that the discount keeps the
					// value setData writes.
					setData();
					txtNoBooking.setText(BON);
					txtAdminFee.setText("IDR "+ OpenString.convertCurrency(""+(xame+xama),3, '.'));
					txtKursi.setText(kursi);
					txtNamaDewasaPrtma.setText(PAM);
					txtNamaGrupKereta.setText(WGN);
					
					// Switches to the paid state. lyNamaGrupKereta is left untouched, so it stays
					// as the inquiry step set it.
					lyKodeBooking.setVisibility(View.GONE);
					lyButtonInq.setVisibility(View.GONE);
					lyInqBerhasil.setVisibility(View.GONE);
					lyPayBerhasil.setVisibility(View.VISIBLE);
					lyNomorBooking.setVisibility(View.VISIBLE);
					lyPAN.setVisibility(View.VISIBLE);
					lyAdminFee.setVisibility(View.VISIBLE);
					lyBtnSetuju.setVisibility(View.GONE);
					lyBiaya.setVisibility(View.GONE);
					lyBlmTrmskBiaya.setVisibility(View.GONE);
				}else if(rc.equals("0068") | rc.equals("0063") | rc.equals("0005")) {
					if(mti.equals("2110")){
						OpenDialog.showMessageOKDialog(InformasiBooking.this, getResources().getString(R.string.warning),rcm);
					}else{
						OpenDialog.showMessageOKDialog(InformasiBooking.this, getResources().getString(R.string.error),getResources().getString(R.string.transaksigagal));
					}
				}
				else if(!rc.equals("0000")) {
					OpenDialog.showMessageOKDialog(InformasiBooking.this, getResources().getString(R.string.warning),rcm);
				}	
			} catch (Exception e) {
				e.printStackTrace();
				OpenDialog.showMessageOKDialog(InformasiBooking.this, getResources().getString(R.string.error),getResources().getString(R.string.transaksigagal));
			}
		}
	}
}
