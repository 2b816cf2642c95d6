/*
 * Builds and submits the passenger-details form of a train booking. It reads the trip selection
 * and the passenger counts from the launching Intent, builds one block of input views for each
 * adult, child and infant, and lets the user pick each birth date with a date slider. On submit,
 * it walks the generated views to collect their text into flat lists, one per passenger type. It
 * then checks that the confirmation box is ticked and that the booker fields and every passenger
 * field are filled, and packs everything into a JSON request. A reply with RC "0000" opens
 * InformasiBooking through Home with the trip and reply data; any other reply shows its RCM text
 * in a dialog.
 */
package com.app.jbop.page.kai;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.jbop.Content;
import com.app.jbop.Home;
import com.app.jbop.R;
import com.app.jbop.R.drawable;
import com.app.jbop.R.id;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.dateslider.AlternativeDateSliderKAI;
import com.app.jbop.dateslider.DateSliderKAI;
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

/**
 * State is kept in parallel arrays, one set per passenger type, indexed by the passenger's
 * position within that type. The visible date label, the editors and the yyyyMMdd birth string of
 * one passenger share one index, and that index is also the one handed to the date slider.
 */
@SuppressLint({ "SdCardPath", "SimpleDateFormat" })
public class DataPenumpang extends Content {
	// Tappable plain TextViews that show each passenger's birth date and open the date slider.
	// Because they are not EditTexts, the submit walk skips them.
	private TextView[] txtLahirDewasa;
	private TextView[] txtLahirAnak;
	private TextView[] txtLahirBayi;
	private EditText txtNamaPemesan, txtNikPemesan, txtNohpPemesan, txtEmailPemesan;
	private EditText[] etNamaDws, etNipDws, etNoHpDws, etNamaAnk, etNamaByi, etTglLhrDws,etTglLhrAnk, etTglLhrByi;
	private LinearLayout lyContentDewasa, lyContentAnak, lyContentBayi;
	// Current birth date of each passenger as a yyyyMMdd string. It is kept in step with the
	// hidden etTglLhr editors, because the submit walk reads those editors and not these arrays.
	private String[] LhrDewasa,LhrAnak, LhrBayi;
	// Checkbox states held as the strings "0" and "1"; init sets both to "0".
	private String dataSaya="",dataTrue="";
	private Button btnDataSaya, btnDataTrue;
	// Flattened form data rebuilt on each submit, with five entries per passenger: a type marker,
	// then name, identity number, phone and birth date.
	private ArrayList<String> arrD=null,arrA=null,arrB=null;
	// Trip values copied unchanged from the Intent and later forwarded. CUN, CUP and CUE are
	// filled from the booker fields only when a submit passes validation.
	private String jumDewasa, jumAnak, jumBayi, DPD, DEN, ORN, ORC, DEC, KTRI, KTRN, KDPD, KDPT, KARD, KART, KCLI, KSCI, KSEA, KPRA, KPRC, KPRI, CUN, CUP, CUE;
	// TOP is the total passenger count. The cekIdInput flags become 1 when a submit walk finds an
	// empty editor in that type's container.
	private int TOP, cekIdInputDws=0, cekIdInputAnk=0, cekIdInputByi=0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestFeature to be called before any content is added, so this call
        // must stay ahead of setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.kereta_data_penumpang);
        // init must run before getData, because createLay adds views to the containers that init
        // looks up and empties; reversing the two calls would leave the container fields null.
        init();
        getData();
    }
    // Integer.parseInt throws NumberFormatException if any count extra is missing or not numeric,
    // so the launcher must pass all three counts as digit strings. For example, counts "2", "1"
    // and "0" give TOP 3.
    public void getData(){
    	Intent i = getIntent();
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
	    this.TOP=Integer.parseInt(jumDewasa)+Integer.parseInt(jumAnak)+Integer.parseInt(jumBayi);
		createLay(jumDewasa,jumAnak,jumBayi);
    }
    // Appends the passenger blocks to the three containers in a fixed order: label, name, label,
    // identity, label, phone, label, date text, hidden date editor. The submit walk depends on
    // that order and on each block holding exactly four EditTexts.
    public void createLay(String de, String an, String ba) {
		int tandaDe = 0;
		int tandaAn = 0;
		int tandaBa = 0;
		// Each field gets its own id, the same on every build, so that a recreated page gives each
		// field back its own saved text.
		int viewId = 0;
		// The counts size every array. A count of zero leaves its arrays empty and adds no header
		// to that container.
		int zde = Integer.parseInt(de);
		int zan = Integer.parseInt(an);
		int zba = Integer.parseInt(ba);

		LhrDewasa = new String[zde];
		txtLahirDewasa = new TextView[zde];
		etNamaDws = new EditText[zde];
		etNipDws = new EditText[zde];
		etNoHpDws = new EditText[zde];
		etTglLhrDws = new EditText[zde];
		LhrAnak = new String[zan];
		txtLahirAnak = new TextView[zan];
		etNamaAnk = new EditText[zan];
		etTglLhrAnk = new EditText[zan];
		LhrBayi = new String[zba];
		txtLahirBayi = new TextView[zba];
		etNamaByi = new EditText[zba];
		etTglLhrByi = new EditText[zba];
		// A single filter array, shared by every name editor, caps names at 25 characters.
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(25);
					    
		for (int i=0; i<zde; i++){
				
			TextView lblDw = new TextView(this);
			TextView lblNama = new TextView(this);
			etNamaDws[i] = new EditText(this);
			TextView lblTglLhr = new TextView(this);
			txtLahirDewasa[i] = new TextView(this);
			TextView lblNoId = new TextView(this);
			etNipDws[i] = new EditText(this);
			TextView lblNoHp = new TextView(this);
			etNoHpDws[i] = new EditText(this);
			etTglLhrDws[i] = new EditText(this);

			// tandaDe always equals i, so the bold section header appears only once, above the
			// first adult.
			if (tandaDe == 0) {
				lblDw.setTextColor(getResources().getColor(R.color.warnalabel));
				lblDw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				lblDw.setTypeface(null, Typeface.BOLD);
				lblDw.setText(getResources().getString(R.string.penumpangdewasa));
				lyContentDewasa.addView(lblDw);
			}
			lblNama.setTextColor(getResources().getColor(R.color.warnalabel));
			lblNama.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			lblNama.setText(getResources().getString(R.string.namadewasa)+" "+ Integer.toString(tandaDe+1));
			// Each adult takes five consecutive ids: name, identity, phone, hidden date, date
			// label. With two adults, ids 1 to 10 are used and the first child's name gets 11.
			etNamaDws[i].setId(++viewId);
			etNamaDws[i].setSingleLine();
			etNamaDws[i].setFilters(fArray);
			etNamaDws[i].setGravity(Gravity.LEFT);
			etNamaDws[i].setBackground(getResources().getDrawable(drawable.bgedittext));
			lblNoId.setTextColor(getResources().getColor(R.color.warnalabel));
			lblNoId.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			lblNoId.setText(getResources().getString(R.string.noidentitas));
			etNipDws[i].setId(++viewId);
			etNipDws[i].setSingleLine();
			etNipDws[i].setInputType(InputType.TYPE_CLASS_PHONE);
			etNipDws[i].setGravity(Gravity.LEFT);
			etNipDws[i].setBackground(getResources().getDrawable(drawable.bgedittext));
			lblNoHp.setTextColor(getResources().getColor(R.color.warnalabel));
			lblNoHp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			lblNoHp.setText(getResources().getString(R.string.nohp));
			etNoHpDws[i].setId(++viewId);
			etNoHpDws[i].setSingleLine();
			etNoHpDws[i].setInputType(InputType.TYPE_CLASS_PHONE);
			etNoHpDws[i].setGravity(Gravity.LEFT);
			etNoHpDws[i].setBackground(getResources().getDrawable(drawable.bgedittext));
			etNamaDws[i].setText("");
			etNipDws[i].setText("");
			etNoHpDws[i].setText("");
			lblTglLhr.setTextColor(getResources().getColor(R.color.warnalabel));
			lblTglLhr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			lblTglLhr.setText(getResources().getString(R.string.tanggallahir));
			// This hidden editor holds the yyyyMMdd string. As the fourth EditText of the block,
			// it is what the submit walk collects as the birth date.
			etTglLhrDws[i].setId(++viewId);
			etTglLhrDws[i].setVisibility(View.GONE);
			
			txtLahirDewasa[i].setId(++viewId);
			txtLahirDewasa[i].setSingleLine();
			txtLahirDewasa[i].setGravity(Gravity.LEFT);
			txtLahirDewasa[i].setBackground(getResources().getDrawable(drawable.bgedittext));
			txtLahirDewasa[i].setEnabled(true);
			txtLahirDewasa[i].setTextColor(getResources().getColor(R.color.warnaedittext));
			txtLahirDewasa[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
			
			// The default adult birth date is the current day and month with the year 17 lower.
			Calendar c = Calendar.getInstance();
			Calendar cMinBornDewasa=Calendar.getInstance();
			String pattern="yyyyMMdd";
			final DateFormat df1Dewasa = new SimpleDateFormat(pattern);
			cMinBornDewasa.set(Calendar.YEAR, c.get(Calendar.YEAR) - 17);
			LhrDewasa[i] = df1Dewasa.format(cMinBornDewasa.getTime());
			etTglLhrDws[i].setText(LhrDewasa[i]);
			txtLahirDewasa[i].setText(getDate(LhrDewasa[i]));
			
			// The loop variable changes on each pass, so the anonymous listener cannot capture it;
			// this final copy fixes the index for this block's listener.
			final int tempI = i;
			txtLahirDewasa[i].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Calendar c = Calendar.getInstance();
					// MM in the stored string runs from 01 to 12, while Calendar months start at
					// 0, so 1 is subtracted. For example, month text "03" becomes Calendar month
					// 2, which is March.
					c.set(Integer.parseInt(LhrDewasa[tempI].substring(0, 4)),
							((Integer.parseInt(LhrDewasa[tempI].substring(4, 6)) - 1) == -1) ? 11 : (Integer.parseInt(LhrDewasa[tempI].substring(4, 6)) - 1),
							Integer.parseInt(LhrDewasa[tempI].substring(6, 8)));

					// The slider gets the parsed current date, the adult listener, cMinBornDewasa,
					// the stored string and this passenger's index. The chosen date comes back
					// through mDateListenerDws0.
					AlternativeDateSliderKAI dateSlider = new AlternativeDateSliderKAI(DataPenumpang.this, mDateListenerDws0, c, null, cMinBornDewasa, LhrDewasa[tempI], tempI);
					dateSlider.show();
				}
			});
				
			lyContentDewasa.addView(lblNama);
			lyContentDewasa.addView(etNamaDws[i]);
			lyContentDewasa.addView(lblNoId);
			lyContentDewasa.addView(etNipDws[i]);
			lyContentDewasa.addView(lblNoHp);
			lyContentDewasa.addView(etNoHpDws[i]);
			
			lyContentDewasa.addView(lblTglLhr);
			lyContentDewasa.addView(txtLahirDewasa[i]);
			lyContentDewasa.addView(etTglLhrDws[i]);
			tandaDe++;
		}

		// Child blocks mirror adult blocks, but their identity and phone editors are hidden and
		// preset to a single space. That keeps four EditTexts per block for the walk and lets
		// those fields pass the empty check.
		for (int j=0; j<zan; j++){
				
			TextView lblAn = new TextView(this);
			TextView lblNama = new TextView(this);
			etNamaAnk[j] = new EditText(this);
			TextView lblTglLhr = new TextView(this);
			txtLahirAnak[j] = new TextView(this);
			TextView lblNoId = new TextView(this);
			// These child editors are locals. They are never stored in arrays and get no id, so
			// only their preset space ever reaches the request.
			EditText etNipAnk = new EditText(this);
			TextView lblNoHp = new TextView(this);
			EditText etNoHpAnk = new EditText(this);
			etTglLhrAnk[j] = new EditText(this);
			if (tandaAn == 0) {
				lblAn.setTextColor(getResources().getColor(R.color.warnalabel));
				lblAn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				lblAn.setTypeface(null, Typeface.BOLD);
				lblAn.setText(getResources().getString(R.string.penumpanganak));
				lyContentAnak.addView(lblAn);
			}
			lblNama.setTextColor(getResources().getColor(R.color.warnalabel));
			lblNama.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			lblNama.setText(getResources().getString(R.string.namaanak)+" "+ Integer.toString(tandaAn+1));
			etNamaAnk[j].setId(++viewId);
			etNamaAnk[j].setSingleLine();
			etNamaAnk[j].setFilters(fArray);
			etNamaAnk[j].setGravity(Gravity.LEFT);
			etNamaAnk[j].setBackground(getResources().getDrawable(drawable.bgedittext));
			etNamaAnk[j].setText("");
			
			lblNoId.setVisibility(View.GONE);
			etNipAnk.setVisibility(View.GONE);
			etNipAnk.setText(" ");
			
			lblNoHp.setVisibility(View.GONE);
			etNoHpAnk.setVisibility(View.GONE);
			etNoHpAnk.setText(" ");
			
			lblTglLhr.setTextColor(getResources().getColor(R.color.warnalabel));
			lblTglLhr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			lblTglLhr.setText(getResources().getString(R.string.tanggallahir));
			etTglLhrAnk[j].setId(++viewId);
			etTglLhrAnk[j].setVisibility(View.GONE);
			
			txtLahirAnak[j].setId(++viewId);
			txtLahirAnak[j].setSingleLine();
			txtLahirAnak[j].setGravity(Gravity.LEFT);
			txtLahirAnak[j].setBackground(getResources().getDrawable(drawable.bgedittext));
			txtLahirAnak[j].setEnabled(true);
			txtLahirAnak[j].setTextColor(getResources().getColor(R.color.warnaedittext));
			txtLahirAnak[j].setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
			
			Calendar c = Calendar.getInstance();
			Calendar cMinBornAnak=Calendar.getInstance();
			String pattern="yyyyMMdd";
			final DateFormat df1Anak = new SimpleDateFormat(pattern);
			// The default child birth date is the current day and month with the year 3 lower.
			cMinBornAnak.set(Calendar.YEAR, c.get(Calendar.YEAR) - 3);
			LhrAnak[j] = df1Anak.format(cMinBornAnak.getTime());
			etTglLhrAnk[j].setText(LhrAnak[j]);
			txtLahirAnak[j].setText(getDate(LhrAnak[j]));
			
			final int tempI = j;
			txtLahirAnak[j].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Calendar c = Calendar.getInstance();
					c.set(Integer.parseInt(LhrAnak[tempI].substring(0, 4)),
							((Integer.parseInt(LhrAnak[tempI].substring(4, 6)) - 1) == -1) ? 11 : (Integer.parseInt(LhrAnak[tempI].substring(4, 6)) - 1),
							Integer.parseInt(LhrAnak[tempI].substring(6, 8)));

					AlternativeDateSliderKAI dateSlider = new AlternativeDateSliderKAI(DataPenumpang.this, mDateListenerAnk0, c, null, cMinBornAnak, LhrAnak[tempI], tempI);
					dateSlider.show();
				}
			});
				
			lyContentAnak.addView(lblNama);
			lyContentAnak.addView(etNamaAnk[j]);
			lyContentAnak.addView(lblNoId);
			lyContentAnak.addView(etNipAnk);
			lyContentAnak.addView(lblNoHp);
			lyContentAnak.addView(etNoHpAnk);
			lyContentAnak.addView(lblTglLhr);
			lyContentAnak.addView(txtLahirAnak[j]);
			lyContentAnak.addView(etTglLhrAnk[j]);
			tandaAn++;
		}

		// Infant blocks follow the same layout as child blocks, with hidden identity and phone
		// editors preset to a space.
		for (int k=0; k<zba; k++){
			TextView lblBa = new TextView(this);
			TextView lblNama = new TextView(this);
			etNamaByi[k] = new EditText(this);
			TextView lblTglLhr = new TextView(this);
			txtLahirBayi[k] = new TextView(this);
			TextView lblNoId = new TextView(this);
			EditText etNipByi = new EditText(this);
			TextView lblNoHp = new TextView(this);
			EditText etNoHpByi = new EditText(this);
			etTglLhrByi[k] = new EditText(this);
			if (tandaBa == 0) {
				lblBa.setTextColor(getResources().getColor(R.color.warnalabel));
				lblBa.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				lblBa.setTypeface(null, Typeface.BOLD);
				lblBa.setText(getResources().getString(R.string.penumpangbayi));
				lyContentBayi.addView(lblBa);
			}
			lblNama.setTextColor(getResources().getColor(R.color.warnalabel));
			lblNama.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			lblNama.setText(getResources().getString(R.string.namabayi)+" "+ Integer.toString(tandaBa+1));
			etNamaByi[k].setId(++viewId);
			etNamaByi[k].setSingleLine();
			etNamaByi[k].setFilters(fArray);
			etNamaByi[k].setGravity(Gravity.LEFT);
			etNamaByi[k].setBackground(getResources().getDrawable(drawable.bgedittext));
			etNamaByi[k].setText("");
			
			lblNoId.setVisibility(View.GONE);
			etNipByi.setVisibility(View.GONE);
			etNipByi.setText(" ");
			
			lblNoHp.setVisibility(View.GONE);
			etNoHpByi.setVisibility(View.GONE);
			etNoHpByi.setText(" ");
			
			lblTglLhr.setTextColor(getResources().getColor(R.color.warnalabel));
			lblTglLhr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			lblTglLhr.setText(getResources().getString(R.string.tanggallahir));
			etTglLhrByi[k].setId(++viewId);
			etTglLhrByi[k].setVisibility(View.GONE);
			
			txtLahirBayi[k].setId(++viewId);
			txtLahirBayi[k].setSingleLine();
			txtLahirBayi[k].setGravity(Gravity.LEFT);
			txtLahirBayi[k].setBackground(getResources().getDrawable(drawable.bgedittext));
			txtLahirBayi[k].setEnabled(true);
			txtLahirBayi[k].setTextColor(getResources().getColor(R.color.warnaedittext));
			txtLahirBayi[k].setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
			
			Calendar c = Calendar.getInstance();
			Calendar cMinBornBayi=Calendar.getInstance();
			String pattern="yyyyMMdd";
			final DateFormat df1Bayi = new SimpleDateFormat(pattern);
			// Adding 0 keeps the current year, so the default infant birth date is the current
			// date.
			cMinBornBayi.set(Calendar.YEAR, c.get(Calendar.YEAR) + 0);
			LhrBayi[k] = df1Bayi.format(cMinBornBayi.getTime());
			etTglLhrByi[k].setText(LhrBayi[k]);
			txtLahirBayi[k].setText(getDate(LhrBayi[k]));
			
			final int tempI = k;
			txtLahirBayi[k].setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Calendar c = Calendar.getInstance();
					c.set(Integer.parseInt(LhrBayi[tempI].substring(0, 4)),
							((Integer.parseInt(LhrBayi[tempI].substring(4, 6)) - 1) == -1) ? 11 : (Integer.parseInt(LhrBayi[tempI].substring(4, 6)) - 1),
							Integer.parseInt(LhrBayi[tempI].substring(6, 8)));

					AlternativeDateSliderKAI dateSlider = new AlternativeDateSliderKAI(DataPenumpang.this, mDateListenerByi0, c, null, cMinBornBayi, LhrBayi[tempI], tempI);
					dateSlider.show();
				}
			});
				
			lyContentBayi.addView(lblNama);
			lyContentBayi.addView(etNamaByi[k]);
			lyContentBayi.addView(lblNoId);
			lyContentBayi.addView(etNipByi);
			lyContentBayi.addView(lblNoHp);
			lyContentBayi.addView(etNoHpByi);
			lyContentBayi.addView(lblTglLhr);
			lyContentBayi.addView(txtLahirBayi[k]);
			lyContentBayi.addView(etTglLhrByi[k]);
			tandaBa++;
		}
	}
    // Stores the chosen date for adult Idx as yyyyMMdd and updates both the hidden editor and the
    // visible label, which shows the text from getDate. The string is then split back into year,
    // month and day, set on a fresh Calendar and formatted again into the array and the editor.
    // Only the date part of that Calendar reaches the formatted text.
    public DateSliderKAI.OnDateSetListener mDateListenerDws0 = new DateSliderKAI.OnDateSetListener() {
		public void onDateSet(DateSliderKAI view, Calendar selectedDate, String pYangDirubah, int Idx) {
	    	Calendar c=Calendar.getInstance();	
	    	String pattern="yyyyMMdd";
			final DateFormat df1 = new SimpleDateFormat(pattern);
	    	LhrDewasa[Idx] = df1.format(selectedDate.getTime());
	        etTglLhrDws[Idx].setText(LhrDewasa[Idx]);
			txtLahirDewasa[Idx].setText(getDate(LhrDewasa[Idx]));
			
			c.set(Integer.parseInt(LhrDewasa[Idx].substring(0,4)), ((Integer.parseInt(LhrDewasa[Idx].substring(4,6))-1)==-1) ? 11 : (Integer.parseInt(LhrDewasa[Idx].substring(4,6))-1), Integer.parseInt(LhrDewasa[Idx].substring(6,8)));
			LhrDewasa[Idx] = df1.format(c.getTime());
			etTglLhrDws[Idx].setText(LhrDewasa[Idx]);
		}
	};
	
	// Same steps as the adult listener, applied to child Idx through LhrAnak, etTglLhrAnk and
	// txtLahirAnak.
	public DateSliderKAI.OnDateSetListener mDateListenerAnk0 = new DateSliderKAI.OnDateSetListener() {
		public void onDateSet(DateSliderKAI view, Calendar selectedDate, String pYangDirubah, int Idx) {
	    	Calendar c=Calendar.getInstance();	
	    	String pattern="yyyyMMdd";
			final DateFormat df1 = new SimpleDateFormat(pattern);
	    	LhrAnak[Idx] = df1.format(selectedDate.getTime());
	    	etTglLhrAnk[Idx].setText(LhrAnak[Idx]);
			txtLahirAnak[Idx].setText(getDate(LhrAnak[Idx]));
			
			c.set(Integer.parseInt(LhrAnak[Idx].substring(0,4)), ((Integer.parseInt(LhrAnak[Idx].substring(4,6))-1)==-1) ? 11 : (Integer.parseInt(LhrAnak[Idx].substring(4,6))-1), Integer.parseInt(LhrAnak[Idx].substring(6,8)));
			LhrAnak[Idx] = df1.format(c.getTime());
			etTglLhrAnk[Idx].setText(LhrAnak[Idx]);
		}
	};
	
	// Same steps as the adult listener, applied to infant Idx through LhrBayi, etTglLhrByi and
	// txtLahirBayi.
	public DateSliderKAI.OnDateSetListener mDateListenerByi0 = new DateSliderKAI.OnDateSetListener() {
		public void onDateSet(DateSliderKAI view, Calendar selectedDate, String pYangDirubah, int Idx) {
	    	Calendar c=Calendar.getInstance();	
	    	String pattern="yyyyMMdd";
			final DateFormat df1 = new SimpleDateFormat(pattern);
	    	LhrBayi[Idx] = df1.format(selectedDate.getTime());
	    	etTglLhrByi[Idx].setText(LhrBayi[Idx]);
			txtLahirBayi[Idx].setText(getDate(LhrBayi[Idx]));
			
			c.set(Integer.parseInt(LhrBayi[Idx].substring(0,4)), ((Integer.parseInt(LhrBayi[Idx].substring(4,6))-1)==-1) ? 11 : (Integer.parseInt(LhrBayi[Idx].substring(4,6))-1), Integer.parseInt(LhrBayi[Idx].substring(6,8)));
			LhrBayi[Idx] = df1.format(c.getTime());
			etTglLhrByi[Idx].setText(LhrBayi[Idx]);
		}
	};
	// Walks only the direct children of the adult container and collects the text of each
	// EditText, inserting the marker "1" before the 1st, 5th, 9th and later editors. Two adults
	// give ten entries: "1", name, identity, phone, date, then the same five for the second adult.
	// Any empty editor sets cekIdInputDws to 1; the method never resets it, so onPesan clears it
	// first.
	private void loopQuestionsDewasa(ViewGroup parent) {
		int tanda=0;
	    arrD =null;
	    arrD=new ArrayList<String>();
	    for (int i = 0; i < parent.getChildCount(); i++) {
	        View child = parent.getChildAt(i);
	 
	        if(child instanceof EditText){
	        	// This relies on exactly four EditTexts per block. Adding or removing an editor in
	        	// createLay would shift the markers and break the five-entry grouping in onPesan.
	        	if (tanda % 4 == 0){
	        		arrD.add("1");
	        	}
	        	EditText et = (EditText) child;
	        	Log.w("ANDROID DYNAMIC VIEWS:", "EdiText Dws: " + et.getText().length());
	        	String text=et.getText().toString();
	        	arrD.add(text);
	        	tanda++;
	        	
	        	// Only truly empty text sets the flag; the single-space preset in hidden child and
	        	// infant fields does not.
	        	if (text.length() == 0 || text.equals("")) {
	        		cekIdInputDws=1;
	        	}
	        }
	 
	    }/* end for (int i = 0; i < parent.getChildCount(); i++) { */
	    
	}
	// The child marker is "2", so each child contributes "2", name, " ", " ", birth date.
	private void loopQuestionsAnak(ViewGroup parent) {
		int tanda=0;
	    arrA =null;
	    arrA=new ArrayList<String>();
	    for (int i = 0; i < parent.getChildCount(); i++) {
	        View child = parent.getChildAt(i);
	 
	        if(child instanceof EditText){
	        	if (tanda % 4 == 0){
	        		arrA.add("2");
	        	}
	        	EditText et = (EditText) child;
	        	Log.w("ANDROID DYNAMIC VIEWS:", "EdiText Ank: " + et.getText().length());
	        	String text=et.getText().toString();
	        	arrA.add(text);
	        	tanda++;
	        	
	        	if (text.length() == 0 || text.equals("")) {
	        		cekIdInputAnk=1;
	        	}
	        }
	 
	    }/* end for (int i = 0; i < parent.getChildCount(); i++) { */
	    
	}
	// The infant marker is "3"; otherwise the walk matches the child version.
	private void loopQuestionsBayi(ViewGroup parent) {
		int tanda=0;
	    arrB =null;
	    arrB=new ArrayList<String>();
	    for (int i = 0; i < parent.getChildCount(); i++) {
	        View child = parent.getChildAt(i);
	 
	        if(child instanceof EditText){
	        	if (tanda % 4 == 0){
	        		arrB.add("3");
	        	}
	        	EditText et = (EditText) child;
	        	Log.w("ANDROID DYNAMIC VIEWS:", "EdiText Byi: " + et.getText().length());
	        	String text=et.getText().toString();
	        	arrB.add(text);
	        	tanda++;
	        	
	        	if (text.length() == 0 || text.equals("")) {
	        		cekIdInputByi=1;
	        	}
	        }
	 
	    }/* end for (int i = 0; i < parent.getChildCount(); i++) { */
	    
	}
	// Clearing the three containers leaves only the views createLay adds, so each walk sees just
	// the generated blocks. The booker editors and checkbox buttons are looked up here for later
	// use by the click handlers.
	public void init(){
		dataSaya="0";
		dataTrue="0";
		
		lyContentDewasa = (LinearLayout) findViewById(R.id.lyContentDewasa);
		lyContentAnak = (LinearLayout) findViewById(R.id.lyContentAnak);
		lyContentBayi = (LinearLayout) findViewById(R.id.lyContentBayi);
		lyContentDewasa.removeAllViews();
		lyContentAnak.removeAllViews();
		lyContentBayi.removeAllViews();
		
		txtNamaPemesan = (EditText) findViewById(R.id.txtNamaPemesanDtPnmpg);
		txtNikPemesan = (EditText) findViewById(R.id.txtNIKDtPnmpg);
		txtNohpPemesan = (EditText) findViewById(R.id.txtNoHpDtPnmpg);
		txtEmailPemesan = (EditText) findViewById(R.id.txtEmailDtPnmpg);
		btnDataSaya = (Button) findViewById(id.btnDataSaya);
		btnDataTrue = (Button) findViewById(id.btnDataTrue);
	}
	// Toggles the confirmation flag and its checkbox image. onPesan refuses to submit unless this
	// flag is "1".
	public void onDataTrue(View v) {
		if (dataTrue.equals("0")){
			dataTrue="1";
			btnDataTrue.setBackgroundResource(R.drawable.btncheckboxselect);
		} else {
			dataTrue="0";
			btnDataTrue.setBackgroundResource(R.drawable.btncheckboxnonselect);
		}
	}
	// Ticking copies the booker's name, NIK and phone into the first adult block; unticking clears
	// those three fields, including any edits made since. The handler indexes adult 0, so at least
	// one adult block must exist.
	public void onDataSaya(View v) {
		if (dataSaya.equals("0")){
			dataSaya="1";
			btnDataSaya.setBackgroundResource(R.drawable.btncheckboxselect);
			etNamaDws[0].setText(txtNamaPemesan.getText().toString());
			etNipDws[0].setText(txtNikPemesan.getText().toString());
			etNoHpDws[0].setText(txtNohpPemesan.getText().toString());
		} else {
			dataSaya="0";
			btnDataSaya.setBackgroundResource(R.drawable.btncheckboxnonselect);
			etNamaDws[0].setText("");
			etNipDws[0].setText("");
			etNoHpDws[0].setText("");
		}
	}
	// Validates and submits the form. The checkbox is checked first, then the booker fields and
	// the passenger walk flags, and the request is sent only when all of them pass.
	public void onPesan(View v) {
		// Resets these static fields of InformasiBooking before every attempt.
		InformasiBooking.pilih=0;
		InformasiBooking.jArrSED=null;
		// The walks can only set these flags to 1, so they must be cleared before each walk to
		// drop results from an earlier attempt.
		cekIdInputDws=0;
		cekIdInputAnk=0;
		cekIdInputByi=0;
		
		loopQuestionsDewasa(lyContentDewasa);
		loopQuestionsAnak(lyContentAnak);
		loopQuestionsBayi(lyContentBayi);
		
		if (dataTrue.equals("1")){
			if ((txtNamaPemesan.getText().toString().length() > 0) &&
					(txtNikPemesan.getText().toString().length() > 0) &&
					(txtNohpPemesan.getText().toString().length() > 0) &&
					(txtEmailPemesan.getText().toString().length() > 0) &&
					cekIdInputDws==0 && cekIdInputAnk==0 && cekIdInputByi==0){
				CUN=txtNamaPemesan.getText().toString();
		    	CUP=txtNohpPemesan.getText().toString();
		    	CUE=txtEmailPemesan.getText().toString();
				JSONObject json = new JSONObject();
				JSONArray jArrayPad=new JSONArray();
				JSONObject jsonMp = new JSONObject();
				JSONObject jsonPad = new JSONObject();
				try {
					// Request header fields: station, user and session values come from OpenData
					// and Account, together with fixed codes and the current time from
					// OpenDateTime.
					json.put("SIGN", "YOUR_SIGNATURE");
					json.put("ST", OpenData.getST(this, this));
					json.put("UID", Account.getUsername(this, this));
					json.put("CC", "02");
					json.put("MTI", "2100");
					json.put("DT", OpenDateTime.getNow());
					json.put("PAN", "83001");
					json.put("PC", "380003");
					json.put("SS", Account.getSession(this, this));
					jsonMp.put("ORC", ORC);
					jsonMp.put("DEC", DEC);
					jsonMp.put("DPD", DPD);
					jsonMp.put("DPT", KDPT);
					jsonMp.put("ART", KART);
					jsonMp.put("TRI", KTRI);
					jsonMp.put("SCI", KSCI);
					
					jsonMp.put("CUN", CUN);
					jsonMp.put("CUP", CUP);
					jsonMp.put("CUE", CUE);
					// TOP is sent as a JSON number here but forwarded as a string extra on
					// success.
					jsonMp.put("TOP", TOP);
					
					// PAX numbering starts at 1 and keeps running across adults, children and
					// infants. Two adults and one child give PAX 1 and 2 for the adults and 3 for
					// the child.
					int index=1;
					if (arrD.size() > 0) {
						for (int j = 0; j < arrD.size(); j++) {
							// Each group of five entries maps by j % 5 to PAT (type marker), PAM
							// (name), PAI (identity), PAP (phone) and PAB (birth date). An object
							// is appended to PAD only when its fifth entry is reached.
							if (j%5==0){
								jsonPad = new JSONObject();
								jsonPad.put("PAX", index);
								jsonPad.put("PAT", arrD.get(j));
							}
							if (j%5==1){
								jsonPad.put("PAM", arrD.get(j));
							}
							if (j%5==2){
								jsonPad.put("PAI", arrD.get(j));
							}
							if (j%5==3){
								jsonPad.put("PAP", arrD.get(j));
							}
							if (j%5==4){
								jsonPad.put("PAB", arrD.get(j));
								jArrayPad.put(jsonPad);
								index++;
							}
						}
					}
					// Child entries continue the same grouping and PAX numbering after the adults.
					if (arrA.size() > 0) {
						for (int j = 0; j < arrA.size(); j++) {
							if (j%5==0){
								jsonPad = new JSONObject();
								jsonPad.put("PAX", index);
								jsonPad.put("PAT", arrA.get(j));
							}
							if (j%5==1){
								jsonPad.put("PAM", arrA.get(j));
							}
							if (j%5==2){
								jsonPad.put("PAI", arrA.get(j));
							}
							if (j%5==3){
								jsonPad.put("PAP", arrA.get(j));
							}
							if (j%5==4){
								jsonPad.put("PAB", arrA.get(j));
								jArrayPad.put(jsonPad);
								index++;
							}
						}
					}
					// Infant entries come last, continuing PAX after the children.
					if (arrB.size() > 0) {
						for (int j = 0; j < arrB.size(); j++) {
							if (j%5==0){
								jsonPad = new JSONObject();
								jsonPad.put("PAX", index);
								jsonPad.put("PAT", arrB.get(j));
							}
							if (j%5==1){
								jsonPad.put("PAM", arrB.get(j));
							}
							if (j%5==2){
								jsonPad.put("PAI", arrB.get(j));
							}
							if (j%5==3){
								jsonPad.put("PAP", arrB.get(j));
							}
							if (j%5==4){
								jsonPad.put("PAB", arrB.get(j));
								jArrayPad.put(jsonPad);
								index++;
							}
						}
					}
					jsonMp.put("PAD", jArrayPad);
					json.put("MP", jsonMp);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The whole request is serialized into the single parameter "v".
				Map<String, String> params = new HashMap<String, String>();
				params.put("v", json.toString());

				// ApiGetTask is given the please-wait text and the parameters. The server reply is
				// handled in the onProgressUpdate override below.
				new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {
					@Override
					protected void onProgressUpdate(String response) throws Exception {
				        System.out.println("Resp inq data : " + response);
				        JSONObject json = new JSONObject(response);
				        // getString throws JSONException when RC is absent, so a reply without RC
				        // takes neither branch.
				        if (json.getString("RC")
				        		.equals("0000")) {
				        	// MP and MPO are read as text and parsed again. PAD is taken from
				        	// both: the MP copy is forwarded as PADMP and the MPO copy as PADMPO.
				        	JSONObject jsonMP = new JSONObject(json.getString("MP"));
				        	String padMp = jsonMP.getString("PAD");
				        	
							JSONObject jsonMPO = new JSONObject(json.getString("MPO"));
							String gwr = jsonMPO.getString("GWR");
							String boc = jsonMPO.getString("BOC");
							String bon = jsonMPO.getString("BON");
							String amn = jsonMPO.getString("AMN");
							String ame = jsonMPO.getString("AME");
							String amt = jsonMPO.getString("AMT");
							String padMpo = jsonMPO.getString("PAD");
							String dis = jsonMPO.getString("DIS");
							
							// The next screen receives every trip extra this screen got, TOP as
							// text, and the reply's GWR, BOC, BON, AMN, AME, AMT and DIS values.
							// The Intent is pushed onto Home.stack before Home.movePage opens it.
							Intent i = new Intent(DataPenumpang.this, InformasiBooking.class);
							i.putExtra("id", "konfirmdatapenumpang");
							i.putExtra("jumDewasa", jumDewasa);
			    			i.putExtra("jumAnak", jumAnak);
						    i.putExtra("jumBayi", jumBayi);
						    i.putExtra("DPD", DPD);
						    i.putExtra("ORC", ORC);
						    i.putExtra("DEC", DEC);
						    i.putExtra("ORN", ORN);
						    i.putExtra("DEN", DEN);
						    i.putExtra("KTRI", KTRI);
						    i.putExtra("KTRN", KTRN);
						    i.putExtra("KDPD", KDPD);
						    i.putExtra("KDPT", KDPT);
						    i.putExtra("KARD", KARD);
						    i.putExtra("KART", KART);
						    i.putExtra("KCLI", KCLI);
						    i.putExtra("KSCI", KSCI);
						    i.putExtra("KSEA", KSEA);
						    i.putExtra("KPRA", KPRA);
						    i.putExtra("KPRC", KPRC);
						    i.putExtra("KPRI", KPRI);
						    i.putExtra("TOP", TOP + "");
						    i.putExtra("GWR", gwr);
							i.putExtra("BOC", boc);
							i.putExtra("BON", bon);
							i.putExtra("AMN", amn);
							i.putExtra("AME", ame);
							i.putExtra("AMT", amt);
							i.putExtra("DIS", dis);
							i.putExtra("PADMPO", padMpo);
							i.putExtra("PADMP", padMp);
							Home.stack.push(i);
							Home.movePage(i);
				        } else {/* if (json.getString("RC").equals("0000")) */
				        	// On any RC other than "0000", the code is logged and the server's RCM
				        	// message is shown in a warning dialog.
				        	Log.i("RC : ", "RC : " + json.getString("RC"));
				        	OpenDialog.showMessageOKDialog(DataPenumpang.this,
				        			getResources().getString(R.string.warning),
				        			json.getString("RCM"));
				        }
							}
						}.execute();
					}
				else {
					// Reached when a booker field is empty or any walk flagged an empty passenger
					// editor.
					OpenDialog.showMessageOKDialog(this,
					getResources().getString(R.string.warning),
					getResources().getString(R.string.datatidakbolehkosong));
				}
			}
		else {
			// Reached when the confirmation checkbox is not ticked; nothing is walked further or
			// sent.
			OpenDialog.showMessageOKDialog(this,
			getResources().getString(R.string.warning),
			getResources().getString(R.string.datacentang));
			}
	}
}
