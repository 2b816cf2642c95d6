/*
 * Shows a train schedule search and lets the user pick a seat class to book. The search criteria
 * and passenger counts arrive as intent extras in onCreate, which fills the header and then calls
 * onRefreshSchedule. That method sends one JSON request through ApiGetTask, flattens the nested
 * reply into dataKereta1 and binds it to the ListView with an inline adapter. Confirming a row's
 * button forwards the original extras plus the chosen row's fields to DataPenumpang.
 */
package com.app.jbop.page.kai;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.app.jbop.Content;
import com.app.jbop.Home;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Favourite;
import com.app.jbop.model.Kereta;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenString;
import com.app.jbop.widget.BounceDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListJadwalKAI extends Content {

	private ListView list;
	private TextView txtJmlPnpg, txtJurusan, txtTglBrgkt;
	String DPD, jumDewasa, jumAnak, jumBayi, ORN, DEN, ORC, DEC, btn = "";
	ArrayList<Favourite> data;
	/**
	 * One entry per sub-class row of the last response, with the train-level fields repeated in
	 * each entry; the adapter's count and positions index straight into it.
	 */
	ArrayList<Kereta> dataKereta1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.kereta_list_jadwal);
		this.overridePendingTransition(R.anim.slideinright, R.anim.slideoutleft);
		data = new ArrayList<Favourite>();
		dataKereta1 = new ArrayList<Kereta>();
		list = (ListView) findViewById(R.id.listJadwalKai);

		// Must run before the setText calls below, or the three header TextViews would still be
		// null.
		init();

		Intent i = getIntent();
		jumDewasa = i.getStringExtra("jumDewasa");
		jumAnak = i.getStringExtra("jumAnak");
		jumBayi = i.getStringExtra("jumBayi");
		// These extras have to be read before onRefreshSchedule, because the request copies ORC,
		// DEC and DPD into its MP object.
		DPD = i.getStringExtra("DPD");
		ORN = i.getStringExtra("ORN");
		DEN = i.getStringExtra("DEN");
		ORC = i.getStringExtra("ORC");
		DEC = i.getStringExtra("DEC");
		txtTglBrgkt.setText(getDate(DPD));
		txtJurusan.setText(ORN + " - " + DEN);
		txtJmlPnpg.setText(getResources().getString(R.string.dewasa) + " " + jumDewasa + ", " + getResources().getString(R.string.anak) + " " + jumAnak + ", "
				+ getResources().getString(R.string.bayi) + " " + jumBayi);
		onRefreshSchedule();
	}

	// For Initialize the components in the layout.
	public void init() {
		txtJmlPnpg = (TextView) findViewById(R.id.txtJmlPenumpang);
		txtJurusan = (TextView) findViewById(R.id.txtJurusanKereta);
		txtTglBrgkt = (TextView) findViewById(R.id.txtTglBrgkt);
	}

	// Call API 2100 to search for tickets.
	private void onRefreshSchedule() {
		// Clearing first keeps a repeated refresh from appending a second copy of the rows to the
		// list.
		dataKereta1.clear();
		// MTI: Message type identifier.
		// PAN: Primary account number.
		// PC: Processing code.
		// CC: Currency Code.
		// UID: Username.
		// ST: Secure Token.
		// DT: Date time.
		// SS: Session.
		// SIGN: Signature.
		// MP: Message Parameter.
		// ORC: Origin Code Station.
		// DEC: Destination Code Station.
		// DPD: Departure Date.
		JSONObject json = new JSONObject();
		JSONObject jsonMp = new JSONObject();
		try {
			json.put("MTI", "2100");
			json.put("PAN", "83001");
			json.put("PC", "380002");
			json.put("CC", "02");
			json.put("UID", Account.getUsername(ListJadwalKAI.this, this));
			json.put("ST", OpenData.getST(ListJadwalKAI.this, this));
			json.put("DT", OpenDateTime.getNow());
			json.put("SS", Account.getSession(ListJadwalKAI.this, this));
			json.put("SIGN", "YOUR_SIGNATURE");
			jsonMp.put("ORC", ORC);
			jsonMp.put("DEC", DEC);
			jsonMp.put("DPD", DPD);
			json.put("MP", jsonMp);
		} catch (Exception e) {
		}
		// The whole request travels as one parameter named "v" that holds the serialized JSON.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("v", json.toString());
		new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {
			@Override
			protected void onProgressUpdate(String response) throws Exception {
				System.out.println("Response " + response);
				// MP: Message Parameter.
				// ORC: Origin Code Station.
				// DEC: Destination Code Station.
				// DPD: Departure Date.
				JSONObject json = new JSONObject(response);
				JSONObject jsonMP = new JSONObject(json.getString("MP"));
				// The search fields are overwritten with the values echoed in the reply, so those
				// values, not the original extras, are what the booking intent later passes on.
				DPD = jsonMP.getString("DPD");
				DEC = jsonMP.getString("DEC");
				ORC = jsonMP.getString("ORC");
				// MPO[]: Array Message Parameter Option.
				// TRN: Name Of Train.
				// TRI: Train ID.
				// CLD[]: Array Class.
				// ART: Arrival Time.
				// ARD: Arrival Date.
				// DPT: Departure Time.
				// DPD: Departure Date.
				JSONArray jarrayMPO = new JSONArray(json.getString("MPO"));
				// Each train's class array and each class's sub-class array are flattened into one
				// list. For example, 2 trains with 2 classes of 3 sub-classes each give 2*2*3 = 12
				// rows. A missing key makes getString throw, and that exception leaves
				// onProgressUpdate, which declares throws Exception.
				for (int i = 0; i < jarrayMPO.length(); i++) {
					String sMPO = jarrayMPO.getString(i);
					JSONObject jsonSMPO = new JSONObject(sMPO);
					// CLI: Class ID.
					// SCD[]: Detil Sub Class.
					// PRI: Price For Baby
					// PRC: Price For Children
					// PRA: Price For Adult
					// SCI: Sub Class ID.
					// SEA: Total Seat Available.
					JSONArray jarrayCLD = new JSONArray(jsonSMPO.getString("CLD"));
					for (int l = 0; l < jarrayCLD.length(); l++) {
						String sCLD = jarrayCLD.getString(l);
						JSONObject jsonSCLD = new JSONObject(sCLD);

						JSONArray jarraySCD = new JSONArray(jsonSCLD.getString("SCD"));
						for (int m = 0; m < jarraySCD.length(); m++) {
							String sSCD = jarraySCD.getString(m);
							JSONObject jsonSSCD = new JSONObject(sSCD);

							Kereta k = new Kereta();
							k.tri = jsonSMPO.getString("TRI");
							k.trn = jsonSMPO.getString("TRN");
							k.dpd = jsonSMPO.getString("DPD");
							k.dpt = jsonSMPO.getString("DPT");
							k.ard = jsonSMPO.getString("ARD");
							k.art = jsonSMPO.getString("ART");
							k.cli = jsonSCLD.getString("CLI");
							k.sci = jsonSSCD.getString("SCI");
							k.sea = jsonSSCD.getString("SEA");
							k.pra = jsonSSCD.getString("PRA");
							k.prc = jsonSSCD.getString("PRC");
							k.pri = jsonSSCD.getString("PRI");
							dataKereta1.add(k);
						}
					}
				}
				// The adapter is rebuilt on every response and reads dataKereta1 directly, so
				// getCount follows the list's current size.
				list.setAdapter(new BaseAdapter() {
					@Override
					public View getView(final int position, View convertView, ViewGroup parent) {
						View row = convertView;
						// Rows are recycled through convertView, so every view in the row is set
						// again below rather than only on first inflation.
						if (row == null) {
							LayoutInflater inflater = getLayoutInflater();
							row = inflater.inflate(R.layout.kereta_list_jadwal_item, null);
						}
						Kereta k1 = dataKereta1.get(position);

						String kelas = k1.cli.trim();
						// Only the trimmed codes "EKS" and "BIS" get their own labels; any other
						// class code, including an empty one, is shown as economy.
						if (kelas.equals("EKS")) {
							kelas = getResources().getString(R.string.eksekutif);
						} else if (kelas.equals("BIS")) {
							kelas = getResources().getString(R.string.bisnis);
						} else {
							kelas = getResources().getString(R.string.ekonomi);
						}
						((TextView) row.findViewById(R.id.txtNamaKeretaID)).setText(k1.trn.trim() + " (" + k1.tri.trim() + ")");

						((TextView) row.findViewById(R.id.txtKelasSubClass)).setText(kelas + " (" + k1.sci.trim() + ")");

						((TextView) row.findViewById(R.id.txtJamBrgkt)).setText(getDate(k1.dpd.trim()) + " " + getResources().getString(R.string.pukul) + " "
								+ OpenDateTime.getTime(k1.dpt.trim()));
						((TextView) row.findViewById(R.id.txthrgDewasa)).setText("IDR " + OpenString.convertCurrency(k1.pra.trim(), 3, '.'));
						((TextView) row.findViewById(R.id.txtHrgAnak)).setText("IDR " + OpenString.convertCurrency(k1.prc.trim(), 3, '.'));
						((TextView) row.findViewById(R.id.txtHrgBayi)).setText("IDR " + OpenString.convertCurrency(k1.pri.trim(), 3, '.'));
						((TextView) row.findViewById(R.id.txtKursiAda)).setText(k1.sea.trim());

						((TextView) row.findViewById(R.id.txtTglJamTib)).setText(getDate(k1.ard.trim()) + " " + getResources().getString(R.string.pukul) + " "
								+ OpenDateTime.getTime(k1.art.trim()));

						Button btnPilih = (Button) row.findViewById(R.id.btnPilih);
						// Visibility is reset to VISIBLE before the check because a recycled row
						// may still be hidden from a sold-out train. Only the exact trimmed string
						// "0" hides the button.
						btnPilih.setVisibility(View.VISIBLE);
						if (k1.sea.trim().equals("0")) {
							btnPilih.setVisibility(View.INVISIBLE);
						}
						// Keeping the button unfocusable lets the ListView still receive item
						// clicks on the row around it.
						btnPilih.setFocusable(false);
						btnPilih.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final BounceDialog bd = new BounceDialog(ListJadwalKAI.this);
								bd.setMessage(getResources().getString(R.string.apakahakanpemesanan));
								bd.setTitle(getResources().getString(R.string.konfirmasi));
								bd.setPositiveButton(getResources().getString(R.string.ya), new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// Send parameter to next class.
										bd.dismiss();
										// The row is looked up again by the captured position when
										// the user confirms, rather than reusing the k1 bound at
										// draw time.
										Kereta k1 = dataKereta1.get(position);
										Intent i = new Intent(ListJadwalKAI.this, DataPenumpang.class);
										// The search extras are repeated and the selected row's
										// fields are added under keys prefixed with K, so the next
										// screen gets both the query and the choice.
										i.putExtra("id", "konfirmasipemesanan");
										i.putExtra("jumDewasa", jumDewasa);
										i.putExtra("jumAnak", jumAnak);
										i.putExtra("jumBayi", jumBayi);
										i.putExtra("DPD", DPD);
										i.putExtra("ORN", ORN);
										i.putExtra("DEN", DEN);
										i.putExtra("ORC", ORC);
										i.putExtra("DEC", DEC);
										i.putExtra("KTRI", k1.tri);
										i.putExtra("KTRN", k1.trn);
										i.putExtra("KDPD", k1.dpd);
										i.putExtra("KDPT", k1.dpt);
										i.putExtra("KARD", k1.ard);
										i.putExtra("KART", k1.art);
										i.putExtra("KCLI", k1.cli);
										i.putExtra("KSCI", k1.sci);
										i.putExtra("KSEA", k1.sea);
										i.putExtra("KPRA", k1.pra);
										i.putExtra("KPRC", k1.prc);
										i.putExtra("KPRI", k1.pri);
										// The intent is pushed onto Home.stack before
										// Home.movePage is called with it.
										Home.stack.push(i);
										Home.movePage(i);
									}
								});

								// Declining only closes the dialog and leaves the list unchanged.
								bd.setNegativeButton(getResources().getString(R.string.tidak), new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										bd.dismiss();

									}
								});

								bd.show();
							}
						});
						return row;
					}

					@Override
					public long getItemId(int position) {
						return position;
					}

					@Override
					public Object getItem(int position) {
						// This returns the position itself rather than the Kereta; the rest of the
						// code reads rows through dataKereta1.get(position) instead.
						return position;
					}

					@Override
					public int getCount() {
						return dataKereta1.size();
					}

				});

				// The item listener is empty, so tapping a row does nothing; booking starts only
				// from the row's button.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					}
				});
			}
		}.execute();
	}

}
