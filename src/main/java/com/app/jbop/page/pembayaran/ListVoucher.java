/*
 * Shows a searchable list of vouchers, either phone credit or game vouchers depending on the
 * static MODE, and opens the detail page for the one picked. A typed name or an operator button
 * sets namaInput, onRefresh sends it as a JSON request through ApiGetTask, and initDataListVoucher
 * turns the reply into the data list and its adapter. A chosen product is copied into
 * DetailVoucher's static fields and then pushed onto Home.stack and opened with Home.movePage.
 * When the launching intent carries a "value" extra, a search runs at once and a product whose
 * code matches is opened without a tap.
 */
package com.app.jbop.page.pembayaran;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.jbop.Content;
import com.app.jbop.Home;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Favourite;
import com.app.jbop.model.Product;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListVoucher extends Content
{
	private ListView list;
	/**
	 * Static, so every instance shares these panels and the last one inflated is what they refer
	 * to.
	 */
	public static RelativeLayout lyVoucher;
	public static LinearLayout lyVoucherPulsa,lyVoucherGame,lyMore;
	private EditText txtPRName;
	public static final int PULSA = 0;
	public static final int GAME = 1;
	private TextView txtHintVoucher,txtHintTanda,txtTitleVoucher;
	private Button btnMore;
	ArrayList<Product> data;
	/**
	 * Read in init, in every search handler and in onRefresh, so it must be set before this screen
	 * starts.
	 */
	public static int MODE = PULSA;  
	/**
	 * namaInput is the search term for the next request; cek is "1" after a search or after the
	 * panels were closed, and "0" otherwise, and onclickMoreInput reads it.
	 */
	private String namaInput,cek;
	private Dialog dialog;
	/**
	 * Screen size in pixels from measure(), used only to size the info dialog.
	 */
	private int width,height;
	ArrayList <Favourite> datax;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		measure();
		
		data = new ArrayList<Product>();
		this.setContentView(R.layout.pembayaran_vocherpulsa);
		init();
	}
	
	
	/**
	 * Also called after a configuration change, so it resets titles, panels and hint text each
	 * time. It reads getIntent().getExtras(), so the launching intent is expected to carry extras.
	 */
	private void init(){
		
		cek="0";
		list = (ListView)this.findViewById(R.id.list);
		txtPRName = (EditText)this.findViewById(R.id.txtPRName);
		txtTitleVoucher = (TextView)this.findViewById(R.id.txtTitleVoucher);
		txtHintVoucher = (TextView)this.findViewById(R.id.hintMasukkanProduk);
		lyVoucherPulsa = (LinearLayout)this.findViewById(R.id.lyVoucherPulsa);
		lyVoucherGame = (LinearLayout)this.findViewById(R.id.lyVoucherGame);
		lyVoucher = (RelativeLayout)this.findViewById(R.id.lyVoucher);
		lyMore= (LinearLayout)this.findViewById(R.id.lyMore);
		txtHintTanda=(TextView)this.findViewById(R.id.hintTanda);
		btnMore=(Button)this.findViewById(R.id.btn_moreInput);
		txtHintTanda.setText("close");
		list.setVisibility(View.GONE);
		txtTitleVoucher.setText(getResources().getString(R.string.voucherpulsa));
		lyVoucher.setVisibility(View.GONE);
		
		System.out.print("test "+MODE );
		if(MODE == GAME){
			System.out.print("tost"+MODE );
			txtTitleVoucher.setText(getResources().getString(R.string.vouchergame));
			lyVoucher.setVisibility(View.GONE);
			lyVoucherPulsa.setVisibility(View.GONE);
			lyVoucherGame.setVisibility(View.VISIBLE);
			btnMore.setVisibility(View.VISIBLE);
		}
		
		if(!txtPRName.getText().toString().equals("")){
			onCari(null);
		}
		
		if(getIntent().getExtras().getString("value")!=null){
			onCari(null);
		}
		
	}

	/**
	 * Toggles the More button between the operator panel and the extended lyVoucher panel. The
	 * first branch brings the operator panel back after a search, the second opens lyVoucher with
	 * the label "H I D E", and the third hides everything and sets cek to "1" so the next press
	 * takes the first branch.
	 */
	public void onclickMoreInput(View v){
		String tanda=txtHintTanda.getText().toString();
		if(tanda=="close" && cek=="1"){
		txtHintVoucher.setVisibility(View.VISIBLE);
			
			if(MODE==GAME){
				
				txtHintVoucher.setVisibility(View.GONE);
				lyVoucherPulsa.setVisibility(View.GONE);
				lyVoucherGame.setVisibility(View.VISIBLE);
			}else{
				lyVoucherPulsa.setVisibility(View.VISIBLE);
				lyVoucherGame.setVisibility(View.GONE);
			}
			lyVoucher.setVisibility(View.GONE);
			txtHintVoucher.setVisibility(View.GONE);
			txtHintTanda.setText("close");
			btnMore.setText("M O R E");
			cek="0";
		}else if(tanda=="close" && cek=="0"){
		txtHintVoucher.setVisibility(View.VISIBLE);
			lyVoucher.setVisibility(View.VISIBLE);
			if(MODE==GAME){
				txtHintVoucher.setVisibility(View.GONE);
				lyVoucherGame.setVisibility(View.GONE);
			}else{
				lyVoucherPulsa.setVisibility(View.GONE);
			}
			btnMore.setText("H I D E");
			txtHintTanda.setText("open");
			cek="0";
		}else{
			txtHintVoucher.setVisibility(View.GONE);
			lyVoucher.setVisibility(View.GONE);
			if(MODE==GAME){
			lyVoucherGame.setVisibility(View.GONE);
			}else{
				lyVoucherPulsa.setVisibility(View.GONE);
			}
			btnMore.setText("M O R E");
			txtHintTanda.setText("close");
			cek="1";
		}
		
		
	}
	
	public void onCari(View v){
		namaInput = OpenString.insertBeforeCharacter(txtPRName.getText().toString().trim());
		onRefresh();
	}

	/**
	 * Each operator button picks one of two prefix strings, one for credit and one for game mode;
	 * the seven handlers that follow work the same way.
	 */
	public void onCariXL(View v){
		if(MODE==PULSA){
			namaInput = getResources().getString(R.string.prefixxl);
			}
			else{
				namaInput=getResources().getString(R.string.prefixwavepoint);
				}
		onRefresh();
	}
	
	public void onCariTelkomsel(View v){
		if(MODE==PULSA){
			namaInput = getResources().getString(R.string.prefixtelkomsel);
			}
			else{
				namaInput=getResources().getString(R.string.prefixunipin);
				}
		onRefresh();
	}
	
	public void onCariIndosat(View v){
		if(MODE==PULSA){
			namaInput = getResources().getString(R.string.prefixindosat);
			}
			else{
				namaInput=getResources().getString(R.string.prefixmegaxus);
				}
		onRefresh();
	}
	
	public void onCariThree(View v){
		if(MODE==PULSA){
			namaInput = getResources().getString(R.string.prefixthree);
			}
			else{
				namaInput=getResources().getString(R.string.prefixkreon);
				}
		onRefresh();
	}
	

	public void onCariAxis(View v){
		
		if(MODE==PULSA){
		namaInput = getResources().getString(R.string.prefixaxis);
		}
		else{
			namaInput=getResources().getString(R.string.prefixzynga);
			}
		onRefresh();
	}

	public void onCariSmartfren(View v){
		if(MODE==PULSA){
			namaInput = getResources().getString(R.string.prefixsmartfren);
			}
			else{
				namaInput=getResources().getString(R.string.prefixplayon);
				}
		onRefresh();
	}
	
	public void onCariEsia(View v){
		if(MODE==PULSA){
			namaInput = getResources().getString(R.string.prefixesia);
			}
			else{
				namaInput=getResources().getString(R.string.prefixindomog);
				}
		onRefresh();
	}
	
	public void onCariFlexi(View v){
		if(MODE==PULSA){
			namaInput = getResources().getString(R.string.prefixflexi);
			}
			else{
				namaInput=getResources().getString(R.string.prefixgogame);
				}
		onRefresh();
	}
	
	private void onRefresh(){
		// Marks that a search has run and hides every panel so the results list has the space.
		cek="1";
		
		lyVoucherPulsa.setVisibility(View.GONE);
	    lyVoucherGame.setVisibility(View.GONE);
	    lyVoucher.setVisibility(View.GONE);
		txtHintVoucher.setVisibility(View.GONE);
		txtHintTanda.setText("close");
		btnMore.setText("M O R E");
		
		// The list is emptied before each request, so results from an earlier search never mix
		// with the new ones; the shown list is told so.
		data.clear();
		if(list.getAdapter() != null)
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		// The request is one JSON object; only PAN and PC depend on MODE.
		JSONObject json = new JSONObject();
		// An exception while filling the object is swallowed, so the request is still sent with
		// whatever fields were already put.
		try{
			json.put("SIGN", "YOUR_SIGNATURE");
			json.put("ST",OpenData.getST(this,this));
			json.put("UID",Account.getUsername(this,this));
			json.put("MTI","2604");
			json.put("CC","02");
			json.put("DT",OpenDateTime.getNow());
			json.put("SS",Account.getSession(this,this));
			json.put("PRNAME",namaInput);
			
			if(MODE==PULSA) {
				json.put("PAN", "88001");
				json.put("PC", "880001");
			}else{
				json.put("PAN", "88201");
				json.put("PC", "882001");
			}

		} catch (Exception e) {
			
		}
		
		// The whole JSON text goes as the single parameter "v".
		HashMap <String, String> params = new HashMap<String, String>();
		params.put("v",json.toString());
		
		// The reply arrives through onProgressUpdate and goes straight to initDataListVoucher.
		new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true){
			protected void onProgressUpdate(String response) throws Exception {
				initDataListVoucher(response);
			}
		}.execute();
	
	}
	
	/* INIT DATA LISTVOUCHER */
    public void initDataListVoucher(String response) {
    	try {
    		System.out.println("Response "+response);
    		JSONObject json = new JSONObject(response);
    		// SRCL holds the array as JSON text, so it is parsed a second time.
    		JSONArray array = new JSONArray(json.getString("SRCL"));
    		for(int i = 0; i < array.length(); i++) {
    			JSONObject j = array.getJSONObject(i);
    			Product f = new Product();
    			f.PRODCODE = j.getString("PRCODE"); 
    			f.PRODNAME = j.getString("PRDETAIL");
    			f.PRODPRICE = j.getString("PRICE");
    			f.PRODNOMINAL = j.getString("NOMINAL");
    			data.add(f);
    			
    			// open the product requested through the "value" extra directly
    			if(getIntent().getExtras().getString("value")!=null){
    				// Only the first comma-separated part of "value" is compared with the product
    				// code, so "ABC,5" opens the product whose code is ABC, and the full "value"
    				// is passed on to the detail page.
    				if(getIntent().getExtras().getString("value").split(",")[0].equals(f.PRODCODE)) {
    					DetailVoucher.NOMINAL = f.PRODNOMINAL;
    					DetailVoucher.PRCODE = f.PRODCODE;
    					DetailVoucher.PRDETAIL = f.PRODNAME;
    					DetailVoucher.PRICE = f.PRODPRICE;
    					
    					Intent intent = new Intent(ListVoucher.this, DetailVoucher.class);
    					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    					intent.putExtra("id", "detailvoucher");
    					intent.putExtra("value", getIntent().getExtras().getString("value"));
    					Home.stack.push(intent);
    					Home.movePage(intent);
    				}
    			}
    		}
    		
    		// A new adapter is made for each reply; it reads data live, so getCount follows the
    		// list size.
    		list.setAdapter(new BaseAdapter() {

    			public View getView(int position, View convertView, ViewGroup parent) {
    				if(convertView == null) {
    					convertView = getLayoutInflater().inflate(R.layout.pembayaran_voucherpulsa_list_item, null);
    				}

    				Product f = data.get(position);
    				System.out.print("liat " +f.PRODNAME.trim() );
    				
    				((TextView) convertView.findViewById(R.id.txtTitle)).setText(f.PRODNAME.trim());
    				((TextView) convertView.findViewById(R.id.txtSubTitle)).setText("Nominal : "+OpenString.convertCurrency(f.PRODNOMINAL.trim(), 3, '.'));
    				((TextView) convertView.findViewById(R.id.txtSubTitle2)).setText("Harga : "+OpenString.convertCurrency(f.PRODPRICE.trim(), 3, '.'));
    			
    				return convertView;

    			}

    			public long getItemId(int position) {

    				return position;
    			}

    			// Returns the position, not the Product; the click handler reads data directly.
    			public Object getItem(int position) {

    				return position;
    			}

    			public int getCount() {

    				return data.size();
    			}

    		});
        	
    		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The intent carries only the "id" extra, so the detail page gets the product
				// through these static fields, which must be set before it opens.
				Product p = data.get(position);
				DetailVoucher.NOMINAL = p.PRODNOMINAL;
				DetailVoucher.PRCODE = p.PRODCODE;
				DetailVoucher.PRDETAIL = p.PRODNAME;
				DetailVoucher.PRICE = p.PRODPRICE;
					
					Intent i = new Intent(ListVoucher.this, DetailVoucher.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					i.putExtra("id", "detailvoucher");
					Home.stack.push(i);
					Home.movePage(i);
					
			}

		});
        	
        	list.setVisibility(View.VISIBLE);
        } catch(Exception e) {
        	String pesan;
			try {
				JSONObject json = new JSONObject(response);
				pesan = json.getString("RCM");
			} catch(Exception ex) {
				pesan = getResources().getString(R.string.problemconnection);
			}
			
			OpenDialog.showMessageOKDialog(ListVoucher.this, getResources().getString(R.string.warning), pesan);
        	list.setVisibility(View.GONE);
        }
    }
    
    public void onShowKeyboard(View v) {
    	try {
    		// Overrides the always-hidden input mode set in onCreate; any exception is ignored.
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    	}
    	catch(Exception e) {}
    }
    
	public void onInfoTambahan(View v){
				
			// Credit mode and game mode each load their own price-list page.
			String url;
			if (MODE==PULSA) {
				url = "http://www2.pricelist.example/pl/price-list.html";
			}else{
				url = "http://www2.pricelist.example/pl/price-list-game.html";
			}
						
			// The dialog is kept in a field so that a configuration change can resize it. Clearing
			// the field on close or cancel stops onConfigurationChanged from touching a closed
			// dialog.
			this.dialog = new Dialog(ListVoucher.this,R.style.DialogBounceAnim);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			dialog.setContentView(R.layout.about_info_web);
			// The dialog is 30 pixels narrower and 150 shorter than the screen, for example 1050
			// by 1770 on a 1080 by 1920 display.
			dialog.getWindow().setLayout(width-30, height-150);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					dialog = null;
				}
			});
			
			// The page loads in the dialog's WebView; the close button dismisses the dialog and
			// clears the field.
			WebView wv = (WebView)dialog.findViewById(R.id.webViewInfo);
			wv.loadUrl(url);
						
			Button btnCloseAds = (Button) dialog.findViewById(R.id.btnCloseAds);
			btnCloseAds.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					dialog.dismiss();
					dialog = null;
				}
			});
			
			dialog.show();
			
		}
	
/**
 * Takes the full display metrics; these are read again on each configuration change.
 */
private void measure() {
	
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels; 	// lebar layar
		height = metric.heightPixels; 	// tinggi layar
	}
	
/**
 * An open dialog is closed and shown again at the size of the new screen. The layout is then
 * inflated again and init runs, so the new list starts hidden without an adapter: earlier results
 * stay in data but are not shown until another search runs.
 */
public void onConfigurationChanged(Configuration newConfig) {
	
		super.onConfigurationChanged(newConfig);
		
		if(dialog != null) {
			measure();
			
			dialog.dismiss();
			dialog.getWindow().setLayout(width-30, height-150);
			dialog.show();
		}

		setContentView(R.layout.pembayaran_vocherpulsa);
		init();

	}
	
}
