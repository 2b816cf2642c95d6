package com.app.jbop.page.kai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.app.jbop.Content;
import com.app.jbop.Home;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Kereta;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seat change of a train booking, opened by InformasiBooking's seat button. It asks for the
 * carriages and their seats (PC 380005), shows one carriage as a grid and lets the user pick as
 * many seats as the booking holds, then sends the change (PC 380006). The new seats go back in
 * InformasiBooking.jArrSED, and InformasiBooking.pilih counts the change.
 */
public class SeatBooking extends Content {
	/**
	 * The booked seats and the seats picked here, each the JSON text of {SER, SEC, WAN, PAX}; both
	 * are null while no seat change is open. Home's Back compares them.
	 */
	public static List<String> ArrSED;
	public static List<String> ArrSEDPilih;

	/**
	 * GWR and BOC go in the MP of every request. KCLI is only shown. gerbong is the carriage on
	 * screen.
	 */
	private String GWR, BOC, KCLI, gerbong;
	private JSONArray jArrGerbong = new JSONArray();
	private ArrayList<Kereta> dataKursi = new ArrayList<Kereta>();
	private TextView txtGerbong, txtKursi;
	private GridView gridSeat;
	private BaseAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kereta_seatbooking);
		txtGerbong = (TextView) findViewById(R.id.txtGerbong);
		txtKursi = (TextView) findViewById(R.id.txtKursi);
		gridSeat = (GridView) findViewById(R.id.gridviewSeat);

		Intent i = getIntent();
		GWR = i.getStringExtra("GWR");
		BOC = i.getStringExtra("BOC");
		KCLI = i.getStringExtra("KCLI");
		gerbong = i.getStringExtra("GBA");
		// The picks start as the booked seats, so Back leaves at once while nothing is changed.
		ArrSED = new ArrayList<String>();
		try {
			// If SED is missing or not a JSON array, ArrSED stays empty. Then no seat can be
			// picked, since 0 picks already reach the limit.
			JSONArray jArrSED = new JSONArray(i.getStringExtra("SED"));
			for (int j = 0; j < jArrSED.length(); j++) {
				ArrSED.add(jArrSED.getString(j));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is a copy, so picking changes only ArrSEDPilih and the booked seats stay as they
		// were.
		ArrSEDPilih = new ArrayList<String>(ArrSED);

		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Cells are recycled, so every text and the background are set on each call.
				View cell = convertView;
				if (cell == null) {
					cell = getLayoutInflater().inflate(R.layout.kereta_seatbooking_list_item, null);
				}
				Kereta k = dataKursi.get(position);
				((TextView) cell.findViewById(R.id.txtSER)).setText(k.ser);
				((TextView) cell.findViewById(R.id.txtSEC)).setText(k.sec);
				// Picked seats are green, seats held by others grey, free seats white.
				if (dipilih(k) != -1) {
					cell.findViewById(R.id.laySeat).setBackgroundColor(Color.rgb(0x66, 0xBB, 0x6A));
				} else if (k.ses.equals("1")) {
					cell.findViewById(R.id.laySeat).setBackgroundColor(Color.rgb(0x9E, 0x9E, 0x9E));
				} else {
					cell.findViewById(R.id.laySeat).setBackgroundColor(Color.WHITE);
				}
				return cell;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return dataKursi.get(position);
			}

			@Override
			public int getCount() {
				return dataKursi.size();
			}
		};
		gridSeat.setAdapter(adapter);
		gridSeat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onKursi(dataKursi.get(position));
			}
		});
		// Shows the booked seats before the seat map arrives.
		showKursiPilih();
		loadKursi();
	}

	/** A seat request (MTI 2100, PAN 83001) with the code PC and the booking's GWR and BOC in MP. */
	private JSONObject request(String pc) {
		JSONObject json = new JSONObject();
		JSONObject jsonMp = new JSONObject();
		try {
			json.put("MTI", "2100");
			json.put("PAN", "83001");
			json.put("PC", pc);
			json.put("CC", "02");
			json.put("UID", Account.getUsername(this, this));
			// Each request takes a new trace number.
			json.put("ST", OpenData.getST(this, this));
			json.put("DT", OpenDateTime.getNow());
			json.put("SS", Account.getSession(this, this));
			json.put("SIGN", "YOUR_SIGNATURE");
			jsonMp.put("GWR", GWR);
			jsonMp.put("BOC", BOC);
			json.put("MP", jsonMp);
		} catch (Exception e) {
		}
		return json;
	}

	/**
	 * Seat map (MTI 2100, PAN 83001, PC 380005, MP {GWR, BOC}): MPO holds the carriages of the
	 * booking's class, [{WAN, WGN, SED: [{SER, SEC, SES}]}], SES "1" for a seat someone else holds.
	 */
	private void loadKursi() {
		JSONObject json = request("380005");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("v", json.toString());
		new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {
			@Override
			protected void onProgressUpdate(String response) throws Exception {
				JSONObject json = new JSONObject(response);
				if (json.getString("RC").equals("0000")) {
					// MPO arrives as a string holding JSON, so it is parsed again.
					jArrGerbong = new JSONArray(json.getString("MPO"));
					// The carriage passed in as GBA is shown first.
					showGerbong(gerbong);
				} else {
					OpenDialog.showMessageOKDialog(SeatBooking.this, getResources().getString(R.string.warning), json.getString("RCM"));
				}
			}
		}.execute();
	}

	/**
	 * Shows the seats of carriage WAN, or of the first carriage when there is none of that number.
	 */
	private void showGerbong(String wan) throws JSONException {
		// With no carriages, the grid stays as it was.
		if (jArrGerbong.length() == 0) {
			return;
		}
		// Falls back to the first carriage. If a WAN repeats, the last match wins.
		JSONObject jsonGerbong = jArrGerbong.getJSONObject(0);
		for (int i = 0; i < jArrGerbong.length(); i++) {
			if (jArrGerbong.getJSONObject(i).getString("WAN").equals(wan)) {
				jsonGerbong = jArrGerbong.getJSONObject(i);
			}
		}
		// gerbong becomes the carriage actually shown, and each seat below takes it as its wan.
		gerbong = jsonGerbong.getString("WAN");
		txtGerbong.setText(getResources().getString(R.string.gerbong) + " " + jsonGerbong.getString("WGN"));
		// Only the grid's seats are replaced. Picks from other carriages stay in ArrSEDPilih,
		// since each carries its own WAN.
		dataKursi.clear();
		ArrayList<String> kolom = new ArrayList<String>();
		JSONArray jArrKursi = new JSONArray(jsonGerbong.getString("SED"));
		for (int i = 0; i < jArrKursi.length(); i++) {
			JSONObject jsonKursi = jArrKursi.getJSONObject(i);
			Kereta k = new Kereta();
			k.wan = gerbong;
			k.wgn = jsonGerbong.getString("WGN");
			k.ser = jsonKursi.getString("SER");
			k.sec = jsonKursi.getString("SEC");
			k.ses = jsonKursi.getString("SES");
			dataKursi.add(k);
			if (!kolom.contains(k.sec)) {
				kolom.add(k.sec);
			}
		}
		// One grid column per seat letter, so each row of the carriage is one row of the grid.
		gridSeat.setNumColumns(Math.max(kolom.size(), 1));
		adapter.notifyDataSetChanged();
	}

	public void onPilihGerbong(View v) {
		// The dialog lists carriages in jArrGerbong order, so a tapped index picks the WAN at the
		// same index.
		final String[] wan = new String[jArrGerbong.length()];
		String[] wgn = new String[jArrGerbong.length()];
		try {
			for (int i = 0; i < jArrGerbong.length(); i++) {
				wan[i] = jArrGerbong.getJSONObject(i).getString("WAN");
				wgn[i] = jArrGerbong.getJSONObject(i).getString("WGN");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.pilihgerbong));
		builder.setItems(wgn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				try {
					showGerbong(wan[pos]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	/**
	 * A tap on a picked seat gives it back; a free seat is picked for the first passenger without
	 * one, while fewer seats than passengers are picked. Seats held by others do nothing.
	 */
	private void onKursi(Kereta k) {
		// Picks are checked before SES. A picked seat can therefore be given back even when SES
		// marks it held.
		int index = dipilih(k);
		if (index != -1) {
			ArrSEDPilih.remove(index);
		} else if (k.ses.equals("1")) {
			return;
		} else if (ArrSEDPilih.size() >= ArrSED.size()) {
			OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.warning), getResources().getString(R.string.maxpenumpang));
			return;
		} else {
			try {
				ArrSEDPilih.add(new JSONObject().put("SER", k.ser).put("SEC", k.sec).put("WAN", k.wan).put("PAX", paxBebas()).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
		showKursiPilih();
	}

	/** Index in ArrSEDPilih of the seat, or -1. */
	private int dipilih(Kereta k) {
		for (int i = 0; i < ArrSEDPilih.size(); i++) {
			try {
				JSONObject json = new JSONObject(ArrSEDPilih.get(i));
				// A seat is matched on row, letter and carriage together. The same row and letter
				// in another carriage is a different seat.
				if (json.getString("SER").equals(k.ser) && json.getString("SEC").equals(k.sec) && json.getString("WAN").equals(k.wan)) {
					return i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/** The first booked passenger (PAX) that no picked seat belongs to. */
	private String paxBebas() throws JSONException {
		// Example: passengers A and B, with B already holding a pick, gives A. Gives "" when every
		// passenger has a seat.
		for (String sed : ArrSED) {
			String pax = new JSONObject(sed).getString("PAX");
			boolean ada = false;
			for (String pilih : ArrSEDPilih) {
				if (new JSONObject(pilih).getString("PAX").equals(pax)) {
					ada = true;
				}
			}
			if (!ada) {
				return pax;
			}
		}
		return "";
	}

	/** The picked seats, written as InformasiBooking writes them: class-carriage, row and letter. */
	private void showKursiPilih() {
		String kursi = "";
		for (int i = 0; i < ArrSEDPilih.size(); i++) {
			try {
				JSONObject json = new JSONObject(ArrSEDPilih.get(i));
				// Example: KCLI "EKO", WAN "2", SER "10", SEC "A" gives "EKO-2 10A".
				kursi = kursi + (i == 0 ? "" : ", ") + KCLI + "-" + json.getString("WAN") + " " + json.getString("SER") + json.getString("SEC");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		txtKursi.setText(kursi);
	}

	/**
	 * Seat change (MTI 2100, PAN 83001, PC 380006, MP {GWR, BOC, SED: [{PAX, WAN, SER, SEC}]}):
	 * MPO {GWR, BOC, SED} holds the booking's seats afterwards, which InformasiBooking then shows.
	 */
	public void onSimpan(View v) {
		// Saving needs exactly one picked seat per passenger.
		if (ArrSEDPilih.size() != ArrSED.size()) {
			OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.warning), getResources().getString(R.string.maxpenumpang));
			return;
		}
		JSONObject json = request("380006");
		JSONArray jArrSED = new JSONArray();
		try {
			for (String pilih : ArrSEDPilih) {
				// Picks are parsed back to objects, so SED is sent as a JSON array of objects
				// rather than of strings.
				jArrSED.put(new JSONObject(pilih));
			}
			json.getJSONObject("MP").put("SED", jArrSED);
		} catch (Exception e) {
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("v", json.toString());
		new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {
			@Override
			protected void onProgressUpdate(String response) throws Exception {
				JSONObject json = new JSONObject(response);
				if (json.getString("RC").equals("0000")) {
					JSONObject jsonMPO = new JSONObject(json.getString("MPO"));
					// The booking takes the seats the server answers with, not the local picks.
					InformasiBooking.jArrSED = new JSONArray(jsonMPO.getString("SED"));
					InformasiBooking.pilih++;
					// Set to null so Home's Back sees no seat change open.
					ArrSED = null;
					ArrSEDPilih = null;
					// Back to InformasiBooking, which shows jArrSED when it opens again.
					Home.stack.pop();
					// After the pop, the last intent on the stack is the page below this one.
					Home.movePage(Home.stack.lastElement());
				} else {
					OpenDialog.showMessageOKDialog(SeatBooking.this, getResources().getString(R.string.warning), json.getString("RCM"));
				}
			}
		}.execute();
	}
}
