/*
 * Collects a train schedule query: a departure date, an origin and a destination station, and
 * adult, child and infant counts. The station lists come from the copy cached by OpenData or, when
 * that copy is empty, from an ApiGetTask request. initDataBrgktTujuan parses the lists, fills the
 * pickers and caches the response. Choosing a station in a dialog or from an autocomplete field
 * stores its index in the selection fields. onLanjut turns the stored indexes, counts and date
 * into extras for ListJadwalKAI and pushes that intent onto Home.stack.
 */
package com.app.jbop.page.kai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.app.jbop.Content;
import com.app.jbop.Home;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.dateslider.AlternativeDateSlider;
import com.app.jbop.dateslider.DateSlider;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CekJadwalKAI extends Content{
	
	/**
	 * The departure date as a yyyyMMdd string, for example "20240315". The date picker and
	 * onLanjut parse and send it in that form.
	 */
	private String tglBrgkt;
	
	// FIELDS
	private TextView txtTglBrgkt;
	/**
	 * Shows the station name picked in the dialog. A pick from an autocomplete field changes the
	 * selection index but not this text.
	 */
	private TextView txtStBrgkt;
	private TextView txtStTujuan;
	private TextView txtDewasa;
	private TextView txtAnak;
	private TextView txtBayi;

	/**
	 * Index into the origin name and id lists, or -1 while no origin is chosen.
	 */
	private int selectBrgkt = -1;
	private int selectTujuan = -1;
	
	/**
	 * Passenger counts. The pickers keep adults at 1 to 4 and children plus adults at no more than
	 * 4.
	 */
	private int jumDewasa;
	private int jumAnak;
	private int jumBayi;
	/**
	 * Four lists that run in parallel by index: each station's name and its id sit at the same
	 * position, so one selection index reads both.
	 */
	private ArrayList<String> noStTujuanName = null;
	private ArrayList<String> noStBrgktName = null;
	private ArrayList<String> noStTujuanId = null;
	private ArrayList<String> noStBrgktId = null;
	
	AutoCompleteTextView tvBrgkt;
	AutoCompleteTextView tvTujuan;
	/**
	 * The same names and ids as the lists, held as arrays to feed the autocomplete adapters.
	 */
	String[] brgktID;
	String[] brgkt;
	String[] tujuanID;
	String[] tujuan;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, or Android throws.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		 getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.kereta_cek_jadwal);
		init();
	}

	/**
	 * Initialization
	 */
	public void init(){
		// FIELDS
		txtTglBrgkt = (TextView)findViewById(R.id.txtTglBrgktCekJdwl);
		txtStBrgkt = (TextView)findViewById(R.id.txtStBrgktCekJdwl);
		txtStTujuan = (TextView)findViewById(R.id.txtStTujuanCekJdwl);
		txtDewasa = (TextView)findViewById(R.id.txtDewasaCekJdwl);
		txtAnak = (TextView)findViewById(R.id.txtAnakCekJdwl);
		txtBayi = (TextView)findViewById(R.id.txtBayiCekJdwl);
		
		tvBrgkt = (AutoCompleteTextView) findViewById(R.id.auto_stbrgkt);
		tvTujuan = (AutoCompleteTextView) findViewById(R.id.auto_sttujuan);

		// SET DEFAULT
		txtDewasa.setText("1");
		txtAnak.setText("0");
		txtBayi.setText("0");
	
		jumDewasa = 1;
		jumAnak = 0;
		jumBayi = 0;
		
		Calendar c = Calendar.getInstance();
		Calendar cMinBorn = Calendar.getInstance();
		Calendar cMaxBorn = Calendar.getInstance();
		// The bookable window runs from tomorrow to 90 days ahead. Calendar is lenient, so a
		// day-of-year past the year's end rolls into the next year.
		cMinBorn.set(Calendar.DAY_OF_YEAR,c.get(Calendar.DAY_OF_YEAR)+1);
		cMaxBorn.set(Calendar.DAY_OF_YEAR,c.get(Calendar.DAY_OF_YEAR)+90);
		DateFormat df1 = new SimpleDateFormat("yyyyMMdd");
		// Defaults the departure date to tomorrow.
		tglBrgkt = df1.format(cMinBorn.getTime());
		txtTglBrgkt.setText(getDate(tglBrgkt));

		//SET ONCLICK LISTENER
		txtTglBrgkt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// Rebuilds a Calendar from the stored string. The month is shifted by one because
				// Calendar months start at 0, so "03" becomes 2.
				c.set(Integer.parseInt(tglBrgkt.substring(0,4)),
						(Integer.parseInt(tglBrgkt.substring(4,6))-1) == -1 ? 11 :(Integer.parseInt(tglBrgkt.substring(4,6))-1) ,
						Integer.parseInt(tglBrgkt.substring(6,8)));
				// The slider opens on the current choice, limited to the window above, and reports
				// back through mDateListener.
				new AlternativeDateSlider(CekJadwalKAI.this, mDateListener, c, cMinBorn, cMaxBorn).show();
			}
		});
		
		noStTujuanName = new ArrayList<String>();
		noStBrgktName = new ArrayList<String>();
		noStTujuanId = new ArrayList<String>();
		noStBrgktId = new ArrayList<String>();
		
		// A cached station response skips the network call. An empty string means nothing is
		// cached yet.
		String dataStation = OpenData.loadDataStation(this);
		if (dataStation.equals("")) {
			loadData();
		} else {
			// A cached response that fails to parse is only logged, so the lists can stay empty or
			// partly filled.
			try {
				initDataBrgktTujuan(dataStation);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadData() {
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN", "YOUR_SIGNATURE");
			json.put("ST", OpenData.getST(this,this));
			json.put("UID", Account.getUsername(this,this));
			json.put("CC", "02");
			json.put("PAN", "83001");
			json.put("DT", OpenDateTime.getNow());
			json.put("MTI", "2100");
			json.put("SS", Account.getSession(this, this));
			json.put("PC", "380001");
			
		} catch (Exception e) {
		}
		// The whole request travels as one JSON string under the single parameter "v".
		params.put("v",json.toString());
		ApiGetTask task = new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {
			
			@Override
			protected void onProgressUpdate(String response) throws Exception {
				// The server response goes through the same parser as the cached copy.
				initDataBrgktTujuan(response);
			}
		};
		task.execute();
	}
	
	private void initDataBrgktTujuan(String response) throws Exception{
		JSONObject json = new JSONObject(response);
		// MPO, ORL and DEL each arrive as JSON text nested inside a string, so each one is parsed
		// again.
		JSONObject jsonMPO = new JSONObject(json.getString("MPO"));
		String ORL = jsonMPO.getString("ORL");
		String DEL = jsonMPO.getString("DEL");
		JSONArray jarrayOrl = new JSONArray(ORL);
		// A second copy of each array is made final so the autocomplete listeners below can hold
		// it.
		final JSONArray jarrayOrlx = new JSONArray(ORL);
		String jo;
		JSONObject jsonJo;
		// A reload replaces the lists rather than adding to them.
		noStBrgktId.clear();
		noStBrgktName.clear();
		noStTujuanId.clear();
		noStTujuanName.clear();
		brgkt = new String[jarrayOrl.length()];
		brgktID = new String[jarrayOrl.length()];
		for (int i = 0; i < jarrayOrl.length(); i++) {
			// Each element is read as text and parsed again into an object. ORC/ORN give the
			// origin id and name, and DEC/DEN give the destination id and name.
			jo = jarrayOrl.getString(i);
			jsonJo = new JSONObject(jo);
			noStBrgktId.add(jsonJo.getString("ORC"));
			noStBrgktName.add(jsonJo.getString("ORN"));
			brgktID[i] = jsonJo.getString("ORC");
			brgkt[i] = jsonJo.getString("ORN");
		}
		
		JSONArray jarrayDel = new JSONArray(DEL);
		final JSONArray jarrayDelx = new JSONArray(DEL);
		tujuan = new String[jarrayDel.length()];
		tujuanID = new String[jarrayDel.length()];
		for (int i = 0; i < jarrayDel.length(); i++) {
			jo = jarrayDel.getString(i);
			jsonJo = new JSONObject(jo);
			noStTujuanId.add(jsonJo.getString("DEC"));
			noStTujuanName.add(jsonJo.getString("DEN"));
			tujuanID[i] = jsonJo.getString("DEC");
			tujuan[i] = jsonJo.getString("DEN");
		}

		// -1 marks "nothing chosen yet", also while no stations have arrived. onLanjut refuses to
		// continue while either selection is -1.
		if (noStBrgktName.size()>0) {
			txtStBrgkt.setText(getResources().getString(R.string.pilihbrgkt));
			selectBrgkt = -1;
		}
		if (noStTujuanName.size()>0) {
			txtStTujuan.setText(getResources().getString(R.string.pilihtjuan));
			selectTujuan = -1;
		}
		// The autocomplete fields suggest from the name arrays only. Typed text that is never
		// picked from the list leaves the selection unchanged.
		ArrayAdapter<String> adapterBrgkt = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, brgkt);
		tvBrgkt.setAdapter(adapterBrgkt);
		tvBrgkt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				String text= (String)arg0.getItemAtPosition(arg2);
				
				boolean cek = false;
				// Maps the picked name back to its index by searching for the first entry with the
				// same name. If two stations share a name, the first one wins.
				for (int i = 0; i < jarrayOrlx.length() && !cek; i++) {
					try {
						String jo = jarrayOrlx.getString(i);
						JSONObject jsonJo = new JSONObject(jo);
						if (text.equals(jsonJo.getString("ORN"))) {
							selectBrgkt = i;
							cek = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		ArrayAdapter<String> adapterTujuan = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, tujuan);
		tvTujuan.setAdapter(adapterTujuan);
		tvTujuan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				String text= (String)arg0.getItemAtPosition(arg2);
				
				boolean cek = false;
				for (int i = 0; i < jarrayDelx.length() && !cek; i++) {
					try {
						String jo = jarrayDelx.getString(i);
						JSONObject jsonJo = new JSONObject(jo);
						if (text.equals(jsonJo.getString("DEN"))) {
							selectTujuan = i;
							cek = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
		    }
		});
		
		// The response is cached only after it parses in full. A malformed response throws before
		// this line and is not stored.
		OpenData.saveDataStation(this,response);
	}
	
	public void showStasiunBerangkat(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Berangkat");
	    // The dialog lists names in list order, so the tapped position is also the index into the
	    // id list.
	    builder.setItems(noStBrgktName.toArray(new String[noStBrgktName.size()]), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface arg0, int pos) {
	        	txtStBrgkt.setText(noStBrgktName.get(pos));
	        	selectBrgkt = pos;
	        }
	    });
	    builder.create().show();
	}
	
	public void showStasiunTujuan(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Tujuan");
	    builder.setItems(noStTujuanName.toArray(new String[noStTujuanName.size()]), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface arg0, int pos) {
	        	txtStTujuan.setText(noStTujuanName.get(pos));
	        	selectTujuan = pos;
	        }
	    });
	    builder.create().show();
	}
	
	public void showDewasa(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dewasa));
		final String[] items = {"1", "2", "3", "4"};
		// Picking an adult count sets children and infants back to 0, because both of their caps
		// depend on the adult count.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int pos) {
				System.out.println("pos: "+pos);
				txtDewasa.setText(items[pos]);
				jumDewasa = Integer.parseInt(items[pos]);
				
				txtAnak.setText("0");
				jumAnak = 0;
				txtBayi.setText("0");
				jumBayi = 0;
			}
		});
		builder.show();
	}
	public void showAnak(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.anak));
		
		// Children are capped so adults plus children stay at 4 or fewer. For example, 2 adults
		// allow 0 to 2 children. Any adult count outside 1 to 3 leaves only 0.
		if (jumDewasa==1) {
			String[] items = {"0", "1", "2", "3"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int pos) {
					System.out.println("pos: "+pos);
					txtAnak.setText(items[pos]);
					jumAnak = Integer.parseInt(items[pos]);
					// A new child count clears infants, whose cap depends on adults plus children.
					txtBayi.setText("0");
					jumBayi = 0;
				}
			});
		}else if(jumDewasa==2){
			String[] items = {"0", "1", "2"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int pos) {
					System.out.println("pos: "+pos);
					txtAnak.setText(items[pos]);
					jumAnak = Integer.parseInt(items[pos]);
					txtBayi.setText("0");
					jumBayi = 0;
				}
			});
		}else if(jumDewasa==3){
			String[] items = {"0", "1"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int pos) {
					System.out.println("pos: "+pos);
					txtAnak.setText(items[pos]);
					jumAnak = Integer.parseInt(items[pos]);
					txtBayi.setText("0");
					jumBayi = 0;
				}
			});
		}else{
			String[] items = {"0"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int pos) {
					System.out.println("pos: "+pos);
					txtAnak.setText(items[pos]);
					jumAnak = Integer.parseInt(items[pos]);
					txtBayi.setText("0");
					jumBayi = 0;
				}
			});
		}
		
		builder.show();
	}
	
	public void showBayi(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.bayi));
		
		// The infant cap follows adults plus children: a total of 4 allows none, 3 allows one, 2
		// allows up to two, and 1 allows one.
		if(jumDewasa+jumAnak==4){
			String[] items = {"0"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int pos) {
					System.out.println("pos: "+pos);
					txtBayi.setText(items[pos]);
					jumBayi = Integer.parseInt(items[pos]);
				}
			});
		}else if(jumDewasa+jumAnak==3){
			String[] items = {"0", "1"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int pos) {
					System.out.println("pos: "+pos);
					txtBayi.setText(items[pos]);
					jumBayi = Integer.parseInt(items[pos]);
				}
			});
		}else if(jumDewasa+jumAnak==2){
			String[] items = {"0", "1","2"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int pos) {
					System.out.println("pos: "+pos);
					txtBayi.setText(items[pos]);
					jumBayi = Integer.parseInt(items[pos]);
				}
			});
		}else if(jumDewasa+jumAnak==1){
			String[] items = {"0", "1"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int pos) {
					System.out.println("pos: "+pos);
					txtBayi.setText(items[pos]);
					jumBayi = Integer.parseInt(items[pos]);
				}
			});
		}else{
			String[] items = {"0"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int pos) {
					System.out.println("pos: "+pos);
					txtBayi.setText(items[pos]);
					jumBayi = Integer.parseInt(items[pos]);
				}
			});
		}
		
		builder.show();
	}
	
	/**
	 * Clears the typed text and fetches both lists again. The reparse resets both selections, not
	 * only the origin.
	 */
	public void onReloadBrgkt(View v){
		tvBrgkt.setText("");
		loadData();
	}
	
	public void onReloadTujuan(View v){
		tvTujuan.setText("");
		loadData();
	}
	
	public void onLanjut(View v){
		// Both selections must be set. Otherwise a warning dialog appears and nothing moves on.
		if(selectBrgkt!=-1 && selectTujuan != -1){
			Intent i = new Intent(this,ListJadwalKAI.class);
			i.putExtra("id", "listjadwalkai");
			// The counts are sent as strings, not as ints.
			i.putExtra("jumDewasa", ""+jumDewasa);
			i.putExtra("jumAnak", ""+jumAnak);
			i.putExtra("jumBayi", ""+jumBayi);
			// The date goes out as the yyyyMMdd string, with the station names and ids read
			// through the stored indexes.
			i.putExtra("DPD",tglBrgkt);
			i.putExtra("ORN", noStBrgktName.get(selectBrgkt));
			i.putExtra("DEN", noStTujuanName.get(selectTujuan));
			i.putExtra("ORC", noStBrgktId.get(selectBrgkt));
			i.putExtra("DEC", noStTujuanId.get(selectTujuan));
			overridePendingTransition(R.anim.slideinleft, R.anim.slideoutright);
			// The intent is pushed onto Home.stack before Home.movePage is called with it.
			Home.stack.push(i);
			Home.movePage(i);
		}else{
			OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.warning), getResources().getString(R.string.pilihstasiun));
		}
		
	}
	
	/**
	 * Receives the date chosen in the slider, stores it as yyyyMMdd and shows it through getDate.
	 */
	public DateSlider.OnDateSetListener mDateListener = new DateSlider.OnDateSetListener() {
		@Override
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			Calendar c = Calendar.getInstance();
			DateFormat df1 = new SimpleDateFormat("yyyyMMdd");
			tglBrgkt = df1.format(selectedDate.getTime());
			txtTglBrgkt.setText(getDate(tglBrgkt));
			// Parses the string back into a Calendar and formats it again, so tglBrgkt ends in the
			// same yyyyMMdd form that onLanjut sends.
			c.set(Integer.parseInt(tglBrgkt.substring(0,4)),
					(Integer.parseInt(tglBrgkt.substring(4,6))-1) == -1 ? 11 : (Integer.parseInt(tglBrgkt.substring(4,6))-1),
					Integer.parseInt(tglBrgkt.substring(6,8)));
			tglBrgkt = df1.format(c.getTime());
			
			
		}
	};
	
	
}
