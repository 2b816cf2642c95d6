/*
 * Shows a paged list of account transactions fetched from a server for a chosen date range, along
 * with a panel for the start date, end date, page size and aggregate flag. onCreate wires the
 * views, init fills the defaults, and GetListTransaksi requests the first page in the background.
 * initData then parses the reply into transactions and attaches the adapter, adding a footer when
 * more rows remain. Each footer click raises idx by the page size and GetListTransaksiNext appends
 * the next page. The requests read shared state: startDate and endDate as yyyyMMdd text, agg, idx,
 * and the page size taken from txtMax's text. Tapping a row with a non-blank code opens a
 * four-entry QuickAction, and each entry sends its own request for that row.
 */
package com.app.jbop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.jbop.api.ApiGetTask;
import com.app.jbop.dateslider.DateSlider;
import com.app.jbop.dateslider.DefaultDateSlider;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.model.StatusTransaksi;
import com.app.jbop.model.Transaksi;
import com.app.jbop.newquick.ActionItem;
import com.app.jbop.newquick.QuickAction;
import com.app.jbop.page.favorite.AddFavorite;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;
import com.app.jbop.widget.BounceDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static showPengaturan reaches lyPengaturan and txtNoData through static fields, so these
 * fields point at the views of the instance whose onCreate ran last.
 */
public class ListTransaksi extends Content
{
	/**
	 * Assigned in onCreate; showPengaturan needs onCreate to have run first, or it dereferences
	 * null.
	 */
	private static ScrollView lyPengaturan;
	private static TextView txtNoData,txtStartDate;
	private Button txtEndDate;
	private EditText txtMax;
	/**
	 * Mirrors the last argument passed to showPengaturan, whichever branch ran.
	 */
	public static boolean showSettingG = false;
	private ListView list;
	/**
	 * Replaced by a new list on every non-empty first page, extended by adapter.add for later
	 * pages, and read by position in the row click handlers.
	 */
	ArrayList<Transaksi> transactions;
	ListViewAdapter adapter;
	ProgressBar pb;
	private View footerView;
	private Button btnAggregate;
	/**
	 * Holds the text "0" or "1"; it reaches the server as AGR only when the next request is built.
	 */
	private String agg="0";
	/**
	 * Rebuilt by every GetListTransaksi constructor; initData also dismisses it when the reply
	 * holds no rows.
	 */
	public Dialog customDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestFeature has to come before setContentView; Android rejects window features once
		// content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		setContentView(R.layout.saldo_transaksi_list);
		list = (ListView) findViewById(R.id.list);
		lyPengaturan = (ScrollView) findViewById(R.id.lySetting);
		txtStartDate = (TextView) findViewById(R.id.txtStartDate);
		txtEndDate = (Button) findViewById(R.id.txtEndDate);
		txtMax = (EditText) findViewById(R.id.txtMax);
		btnAggregate = (Button) findViewById(R.id.btnAggregate);
		txtNoData = (TextView) findViewById(R.id.txtNoData);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated once and reused for every page: it is attached and detached repeatedly, and its
		// progressBar becomes pb in initData.
		footerView = inflater.inflate(R.layout.saldo_transaksi_list_footerlist, null, false);

		// init runs before the first request because the request reads startDate, endDate, agg and
		// txtMax, which init fills.
		init();
		showPengaturan(false);
		new GetListTransaksi().execute();

	}

	/**
	 * Stores the chosen start date as yyyyMMdd and shows it as the day number plus
	 * OpenDateTime.getMonth of the full string.
	 */
	private DateSlider.OnDateSetListener mStartDateSetListener =
			new DateSlider.OnDateSetListener()
			{
				public void onDateSet(DateSlider view, Calendar selectedDate)
				{
					Calendar c = Calendar.getInstance();
					DateFormat df1 = new SimpleDateFormat("yyyyMMdd");
					startDate = df1.format(selectedDate.getTime());
					txtStartDate.setText(startDate.substring(6, 8) + " " + OpenDateTime.getMonth(startDate));
					// Calendar months are zero based, so MM minus one gives the month index; for
					// example, "03" becomes 2. The ternary maps -1 to 11 only for "00". Formatting
					// the rebuilt calendar again yields the same yyyyMMdd text.
					c.set(Integer.parseInt(startDate.substring(0,4)),(Integer.parseInt(startDate.substring(4,6)) - 1 == -1 ? 11 : Integer.parseInt(startDate.substring(4,6)) - 1),Integer.parseInt(startDate.substring(6,8)));
					startDate = df1.format(c.getTime());

				}
			};

	/**
	 * Same steps as the start listener, applied to endDate and txtEndDate.
	 */
	private DateSlider.OnDateSetListener mEndDateSetListener =
			new DateSlider.OnDateSetListener() {

				public void onDateSet(DateSlider view, Calendar selectedDate) {
					Calendar c = Calendar.getInstance();
					DateFormat df1 = new SimpleDateFormat("yyyyMMdd");
					endDate = df1.format(selectedDate.getTime());
					txtEndDate.setText(endDate.substring(6, 8) + " " + OpenDateTime.getMonth(endDate));
					c.set(Integer.parseInt(endDate.substring(0,4)),(Integer.parseInt(endDate.substring(4,6)) - 1 == -1 ? 11 : Integer.parseInt(endDate.substring(4,6)) - 1),Integer.parseInt(endDate.substring(6,8)));
					endDate = df1.format(c.getTime());
				}
			};

	/**
	 * Passing true shows the panel and hides the no-data text. Passing false hides only the panel
	 * and leaves txtNoData as it was.
	 */
	public static void showPengaturan(boolean showSetting)
	{
		if(showSetting)
		{
			showSettingG = showSetting;
			txtNoData.setVisibility(View.GONE);
			lyPengaturan.setVisibility(View.VISIBLE);
		}
		else
		{
			showSettingG = showSetting;
			lyPengaturan.setVisibility(View.GONE);
		}
	}

	/**
	 * Ids that showDateSlider uses to choose which bounds and listener to apply.
	 */
	private final int START_DATE_DIALOG = 0;
	private final int END_DATE_DIALOG = 1;
	private String startDate = "";
	private String endDate = "";
	/**
	 * Row offset of the next page. Each GetListTransaksi constructor resets it to 0, and each
	 * footer click adds the page size.
	 */
	private int idx = 0;
	/**
	 * Total row count from the TOT field of the first-page reply. Only initData sets it, and
	 * GetListTransaksiNext compares against it.
	 */
	private int tot = 0;

	public void onStartDateClick(View v)
	{
		showDateSlider(START_DATE_DIALOG);
	}

	public void onEndDateClick(View v)
	{
		showDateSlider(END_DATE_DIALOG);
	}

	/**
	 * Toggles agg between "0" and "1" and swaps the checkbox drawable; the choice is stored only
	 * when onSave succeeds.
	 */
	public void onAggregate(View v)
	{

		if(agg.equals("0"))
		{
			agg = "1";
			btnAggregate.setBackgroundResource(R.drawable.btncheckboxselect);

		}
		else
		{
			agg = "0";
			btnAggregate.setBackgroundResource(R.drawable.btncheckboxnonselect);
		}
		System.out.println("Agg Method : " + agg);
	}

	/**
	 * Dates always restart at the last month through today. Of the stored setting, only columns 3
	 * and 4 are read: the aggregate flag and the page size.
	 */
	public void init()
	{
		txtNoData.setVisibility(View.GONE);
		Cursor cursor = OpenData.getSettingTransaksi(this,this);
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		endDate = dateFormat.format(cal.getTime());
		// default range starts one month before today
		cal.add(Calendar.MONTH, -1);
		startDate = dateFormat.format(cal.getTime());

		txtStartDate.setText(startDate.substring(6, 8) + " " + OpenDateTime.getMonth(startDate));
		txtEndDate.setText(endDate.substring(6, 8) + " " + OpenDateTime.getMonth(endDate));

		try
		{
			agg = cursor.getString(3);
			txtMax.setText(cursor.getString(4));
		}
		catch (Exception e)
		{
			// If reading either column throws, the page size falls back to 20 and agg to "0", even
			// when the first column was read.
			txtMax.setText("20");
			agg = "0";
		}
		cursor.close();

		if(agg.equals("1"))
		{
			btnAggregate.setBackgroundResource(R.drawable.btncheckboxselect);
		}
		else
		{
			btnAggregate.setBackgroundResource(R.drawable.btncheckboxnonselect);
		}
	}

	/**
	 * Hiding the keyboard is best effort; getCurrentFocus can be null, and any failure is ignored.
	 */
	public void onSave(View v)
	{
		try
		{
			InputMethodManager inputManager = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch (Exception e) {}

		// Numeric comparison of yyyyMMdd follows calendar order because year, month and day run
		// from most to least significant.
		if(Integer.parseInt(startDate) <= Integer.parseInt(endDate))
		{
			// A blank page size shows a warning and writes "0" into the field. Nothing is saved or
			// reloaded.
			if(txtMax.getText().toString().trim().equals(""))
			{
				OpenDialog.showMessageOKDialog(ListTransaksi.this, getResources().getString(R.string.warning), getResources().getString(R.string.datatidakbolehkosong));
				txtMax.setText("0");
			}
			else
			{
				// The settings are saved first, then the panel closes and a fresh first page is
				// requested from offset 0.
				OpenData.saveSettingTransaksi(this, startDate, endDate, agg, txtMax.getText().toString());
				showPengaturan(false);

				new GetListTransaksi().execute();

				// Clearing after execute still comes before the new rows, because onPostExecute
				// runs on the UI thread only after this click handler returns.
				try
				{
					list.setAdapter(null);
					list.removeFooterView(footerView);
					// AdapterView.removeAllViews throws UnsupportedOperationException, so the
					// catch ends this block here; the adapter and footer are already detached by
					// then.
					list.removeAllViews();
				}
				catch (Exception e) {}
			}

		}
		else
		{
			OpenDialog.showMessageOKDialog(ListTransaksi.this, getResources().getString(R.string.warning), getResources().getString(R.string.tanggalmulaitidakbolehlebihdaritanggalselesai));
		}
	}

	public void onShowKeyboard(View v)
	{
		try
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		catch (Exception e) {}
	}

	/**
	 * Reloads from offset 0 using the in-memory dates, flag and page size, which may not have been
	 * saved.
	 */
	public void onRefresh(View v)
    {
        new GetListTransaksi().execute();
    }

	/**
	 * Expects RC, RES and TOT. Any exception, whether from JSON, date parsing or number parsing,
	 * lands in the outer catch, which shows RCM when the reply has one and a connection message
	 * otherwise.
	 */
	public void initData(String response)
	{
		try
		{
			JSONObject json = new JSONObject(response);
			String rc = json.getString("RC");
			// getString turns any value into text, so RES parses whether the server sends a nested
			// array or a string that holds one.
			String srcl = json.getString("RES");

			System.out.println(rc);
			System.out.println(srcl);
			JSONArray jarray = new JSONArray(srcl);

			// With no rows, the no-data text appears and the current list contents and tot stay as
			// they were.
			if(jarray.length() == 0)
			{
				try
				{
					txtNoData.setVisibility(View.VISIBLE);
					customDialog.dismiss();
				}
				catch (Exception e){}
			}
			else
			{
				transactions = new ArrayList<Transaksi>();
				System.out.println(jarray.length());

				for(int i=0;i<jarray.length();i++)
				{
					JSONObject jo = jarray.getJSONObject(i);
					Transaksi t = new Transaksi();
					t.balance = jo.getString("BAL");
					t.amount = jo.getString("AMT");
					t.mod = jo.getString("MOD");
					t.type = jo.getString("TYPE");
					t.ref = jo.getString("REF");
					t.code = jo.getString("CODE");

					// Aggregated rows carry TIME as yyyyMM and show as "MMM yyyy". Other rows
					// carry a full timestamp with milliseconds and show as dd/MM/yyyy HH:mm:ss.
					if(t.ref.trim().equals("Aggregated"))
					{
						SimpleDateFormat sdfSource = new SimpleDateFormat("yyyyMM");
						Date sdate = sdfSource.parse(jo.getString("TIME"));
						SimpleDateFormat sdfDestination = new SimpleDateFormat("MMM yyyy");
						t.time = sdfDestination.format(sdate);
					}
					else
					{
						SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						Date sdate = sdfSource.parse(jo.getString("TIME"));
						SimpleDateFormat sdfDestination = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						t.time = sdfDestination.format(sdate);
					}

					transactions.add(t);
				}

				tot = Integer.parseInt(json.getString("TOT"));
				pb = (ProgressBar) footerView.findViewById(R.id.progressBar);
				pb.setVisibility(View.INVISIBLE);

				// Detaches the old footer before deciding whether it is needed again;
				// removeAllViews throws here as it does in onSave.
				try
				{
					list.removeFooterView(footerView);
					list.removeAllViews();
				}
				catch (Exception e) {}

				// The footer appears only when the total exceeds one page and the page size is not
				// 0. For example, TOT 45 with max 20 adds it, while TOT 20 with max 20 does not.
				if (tot > Integer.parseInt(txtMax.getText().toString()) & Integer.parseInt(txtMax.getText().toString()) != 0)
				{
					try
					{
						list.addFooterView(footerView);
					}
					catch (Exception e) {}
				}

				// The footer is attached above, before setAdapter, so the ListView wraps this
				// adapter with footer support from the start.
				adapter = new ListViewAdapter();
				list.setAdapter(adapter);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

						Transaksi t = transactions.get(position);

						// Rows with a blank code get no action menu.
						if(!t.code.trim().equals(""))
						{
							// The switch below chooses its branch by index, so these four
							// addActionItem calls must stay in this order: view, favorite, send,
							// print.
							final QuickAction qa = new QuickAction(ListTransaksi.this);
							ActionItem lihatAction = new ActionItem();
							lihatAction.setTitle(getResources().getString(R.string.listtransaksilihat));
							lihatAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_view));
							qa.addActionItem(lihatAction);

							ActionItem tambahAction = new ActionItem();
							tambahAction.setTitle(getResources().getString(R.string.listtransaksitambahfavorit));
							tambahAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_add));
							qa.addActionItem(tambahAction);

							ActionItem sendEmailAction = new ActionItem();
							sendEmailAction.setTitle(getResources().getString(R.string.listtransaksisendemail));
							sendEmailAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_send));
							qa.addActionItem(sendEmailAction);

							ActionItem printStrukAction = new ActionItem();
							printStrukAction.setTitle(getResources().getString(R.string.listprintstruk));
							printStrukAction.setIcon(getResources().getDrawable(R.drawable.ic_menu_print));
							qa.addActionItem(printStrukAction);

							//setup the action item click listener
							qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

								@Override
								public void onItemClick(QuickAction source, int pos,
														int actionId) {

									switch (pos)
									{
										case 0:
										{
											qa.dismiss();
											// Re-reads the row through the position captured when
											// it was tapped.
											Transaksi t = transactions.get(position);

											if (!t.code.trim().equals("")) {

												// The request is single-quoted JSON-like text under
												// key "v", with PAN set to the row code and SWREF
												// set to the row ref.
												Map<String, String> params = new HashMap<String, String>();
												params.put("v","{'SIGN':'YOUR_SIGNATURE','ST':'" +
														OpenData.getST(ListTransaksi.this, ListTransaksi.this) + "','UID':'" +
														Account.getUsername(ListTransaksi.this, ListTransaksi.this) + "','MTI':'2600','CC':'02','DT':'" +
														OpenDateTime.getNow() + "','PAN':'" +
														t.code + "','SS':'" +
														Account.getSession(ListTransaksi.this, ListTransaksi.this) + "','SWREF':'" +
														t.ref + "','LN':'" +
														Home.LN + "'}"
												);

												new ApiGetTask(ListTransaksi.this, getString(R.string.pleasewait), params, true)
												{
													@Override
													protected void onProgressUpdate(String response) throws Exception
													{
														// SRCL holds caption and data pairs in server order;
														// they reach ListTransaksiStatus through its static
														// vst field rather than through the Intent.
														JSONObject jobj = new JSONObject(response);
														String srcl = jobj.getString("SRCL");
														JSONArray jsonArray = new JSONArray(srcl);
														StatusTransaksi st;
														Vector<StatusTransaksi> vst=new Vector<StatusTransaksi>();

														for (int i=0;i<jsonArray.length();i++)
														{
															JSONObject srclobj = jsonArray.getJSONObject(i);
															st = new StatusTransaksi();
															st.caption = srclobj.getString("CAPTION");
															st.data = srclobj.getString("DATA");

															vst.add(st);
														}

														ListTransaksiStatus.vst = vst;

														Intent i = new Intent(ListTransaksi.this, ListTransaksiStatus.class);
														i.putExtra("id", "listtransaksistatus");
														// The intent is pushed onto Home.stack before
														// Home.movePage is called.
														Home.stack.push(i);
														Home.movePage(i);
													}
												}.execute();
											}
											break;
										}
										// Sends the same request as case 0, then maps the reply
										// into AddFavorite extras according to the row code.
										case 1:
										{
											qa.dismiss();
											final Transaksi tr = transactions.get(position);

											if (!tr.code.trim().equals("")) {

												Map<String, String> params = new HashMap<String, String>();
												params.put("v","{'SIGN':'YOUR_SIGNATURE','ST':'" +
														OpenData.getST(ListTransaksi.this, ListTransaksi.this) + "','UID':'" +
														Account.getUsername(ListTransaksi.this, ListTransaksi.this) + "','MTI':'2600','CC':'02','DT':'" +
														OpenDateTime.getNow() + "','PAN':'" +
														tr.code + "','SS':'" +
														Account.getSession(ListTransaksi.this, ListTransaksi.this) + "','SWREF':'" +
														tr.ref + "','LN':'" +
														Home.LN + "'}"
												);

												new ApiGetTask(ListTransaksi.this, getString(R.string.pleasewait), params, true)
												{
													@Override
													protected void onProgressUpdate(String response) throws Exception
													{
														JSONObject jobj = new JSONObject(response);
														String srcl = jobj.getString("SRCL");
														JSONArray jsonArray = new JSONArray(srcl);
														StatusTransaksi st;
														Vector<StatusTransaksi> vst=new Vector<StatusTransaksi>();

														for (int i=0;i<jsonArray.length();i++)
														{
															JSONObject srclobj = jsonArray.getJSONObject(i);
															st = new StatusTransaksi();
															st.caption = srclobj.getString("CAPTION");
															st.data = srclobj.getString("DATA");

															vst.add(st);
														}

														ListTransaksiStatus.vst = vst;

														Intent i = new Intent(ListTransaksi.this, AddFavorite.class);

														// Exact codes and the "86" and "87" prefixes cannot
														// overlap here, so the branch order does not matter.
														// Every branch except 88001 needs at least two
														// entries and reads entry 1, which would fail with
														// fewer. A code that matches no branch sends only
														// ref and pan.
														if(tr.code.equals("88001"))
														{
															StatusTransaksi num = vst.get(0);
															StatusTransaksi pro = vst.get(1);
															// The data of entry 1 comes first. For example,
															// entries "A" then "B" give "B,A".
															i.putExtra("idinput", pro.data + "," + num.data);
															i.putExtra("idinputview", pro.data + "," + num.data);
															i.putExtra("module",ListTransaksi.this.getResources().getString(R.string.voucherpulsa));
														}
														else if(tr.code.equals("88201"))
														{
															StatusTransaksi pro = vst.get(1);
															i.putExtra("idinput", pro.data);
															i.putExtra("idinputview", pro.data);
															i.putExtra("module",ListTransaksi.this.getResources().getString(R.string.vouchergame));
														}
														else if(tr.code.equals("89000"))
														{
															StatusTransaksi nopel = vst.get(1);
															i.putExtra("idinput", "3,," + nopel.data);
															i.putExtra("idinputview", nopel.data);
															i.putExtra("module",ListTransaksi.this.getResources().getString(R.string.jastel));
														}
														else if(tr.code.substring(0, 2).equals("86"))
														{
															StatusTransaksi nopel = vst.get(1);
															// Codes starting with "86" send code, entry 1's data
															// and a trailing 1; the "87" branch below ends with
															// 0 instead.
															i.putExtra("idinput", tr.code + "," + nopel.data + ",1");
															i.putExtra("idinputview", nopel.data);
															i.putExtra("module",ListTransaksi.this.getResources().getString(R.string.finance));
														}
														else if(tr.code.equals("99502"))
														{
															StatusTransaksi pro = vst.get(1);
															i.putExtra("idinput", pro.data);
															i.putExtra("idinputview", pro.data);
															i.putExtra("module",ListTransaksi.this.getResources().getString(R.string.plnprepaid));
														}
														else if(tr.code.equals("99501"))
														{
															StatusTransaksi pro = vst.get(1);
															i.putExtra("idinput", pro.data);
															i.putExtra("idinputview", pro.data);
															i.putExtra("module",ListTransaksi.this.getResources().getString(R.string.plnpostpaid));
														}
														else if(tr.code.equals("99504"))
														{
															StatusTransaksi pro = vst.get(1);
															i.putExtra("idinput", pro.data);
															i.putExtra("idinputview", pro.data);
															i.putExtra("module",ListTransaksi.this.getResources().getString(R.string.plnnontaglis));
														}
														else if(tr.code.substring(0, 2).equals("87"))
														{
															StatusTransaksi nopel = vst.get(1);
															i.putExtra("idinput", tr.code + "," + nopel.data + ",0");
															i.putExtra("idinputview", nopel.data);
															i.putExtra("module",ListTransaksi.this.getResources().getString(R.string.pdam));
														}
														else if(tr.code.equals("99401"))
														{
															StatusTransaksi nopel = vst.get(1);
															i.putExtra("idinput", tr.code + "," + nopel.data);
															i.putExtra("idinputview", nopel.data);
															i.putExtra("module",ListTransaksi.this.getResources().getString(R.string.donasi));
														}

														i.putExtra("ref",tr.ref);
														i.putExtra("pan",tr.code);

														ListTransaksi.this.startActivity(i);
													}
												}.execute();
											}
											break;
										}
										// Same fields as case 0 plus PC 'REM'. An RC of "0000"
										// shows a success dialog; any other RC shows the server's
										// RCM.
										case 2:
										{
											qa.dismiss();
											final Transaksi trx = transactions.get(position);

											if (!trx.code.trim().equals("")) {

												Map<String, String> params = new HashMap<String, String>();
												params.put("v","{'SIGN':'YOUR_SIGNATURE','ST':'" +
														OpenData.getST(ListTransaksi.this, ListTransaksi.this) + "','UID':'" +
														Account.getUsername(ListTransaksi.this, ListTransaksi.this) + "','MTI':'2600','CC':'02','DT':'" +
														OpenDateTime.getNow() + "','PAN':'" +
														trx.code + "', 'PC':'REM', 'SS':'" +
														Account.getSession(ListTransaksi.this, ListTransaksi.this) + "','SWREF':'" +
														trx.ref + "','LN':'" +
														Home.LN + "'}"
												);

												new ApiGetTask(ListTransaksi.this, getString(R.string.pleasewait), params, true)
												{
													@Override
													protected void onProgressUpdate(String response) throws Exception
													{
														JSONObject json = new JSONObject(response);

														if(json.getString("RC").trim().equals("0000"))
														{
															final BounceDialog bd = new BounceDialog(ListTransaksi.this);
															bd.setMessage(ListTransaksi.this.getResources().getString(R.string.listresendberhasil));
															bd.setTitle(ListTransaksi.this.getResources().getString(R.string.sukses));
															bd.setPositiveButton(ListTransaksi.this.getResources().getString(R.string.ok), new View.OnClickListener()
															{
																@Override
																public void onClick(View v)
																{
																	bd.dismiss();
																}
															});
															bd.show();
														}
														else
														{
															OpenDialog.showMessageOKDialog(ListTransaksi.this, ListTransaksi.this.getResources().getString(R.string.warning), json.getString("RCM"));
														}
													}
												}.execute();
											}
											break;
										}
										// Builds real JSON through JSONObject with PC "BT" and no
										// LN field, then hands it to Print.cetakStruk. If a put
										// throws, the remaining puts are skipped and whatever was
										// added is sent.
										case 3:
										{
											qa.dismiss();
											final Transaksi trans = transactions.get(position);

											if (!trans.code.trim().equals("")) {

												Map<String, String> params = new HashMap<String, String>();
												JSONObject json=new JSONObject();

												try
												{
													json.put("SIGN", "YOUR_SIGNATURE");
													json.put("ST", OpenData.getST(ListTransaksi.this, ListTransaksi.this));
													json.put("UID", Account.getUsername(ListTransaksi.this, ListTransaksi.this));
													json.put("CC", "02");
													json.put("PAN", trans.code);
													json.put("SWREF", trans.ref);
													json.put("DT", OpenDateTime.getNow());
													json.put("MTI", "2600");
													json.put("SS", Account.getSession(ListTransaksi.this, ListTransaksi.this));
													json.put("PC", "BT");
												} catch (Exception e){}

												params.put("v", json.toString());
												Print.cetakStruk(ListTransaksi.this, params);
											}
											break;
										}
									}
								}
							});

							qa.show(view);
						}
					}
				});

				// With page size 20, successive clicks move idx from 0 to 20 to 40. The spinner
				// shows until GetListTransaksiNext finishes.
				footerView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						idx = idx +(Integer.parseInt(txtMax.getText().toString().trim()));
						pb.setVisibility(View.VISIBLE);
						new GetListTransaksiNext().execute();
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			String pesan;

			try
			{
				pesan = new JSONObject(response).getString("RCM");
			}
			catch (Exception z)
			{
				pesan = getResources().getString(R.string.problemconnection);
			}

			OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.warning), pesan);
		}
	}

	/**
	 * For the start date, the range runs from one year back to the current endDate. For the end
	 * date, it runs from the current startDate to today, since maxc keeps today. The slider opens
	 * at the field's current value.
	 */
	public void showDateSlider(int id)
	{
		Calendar c = Calendar.getInstance();
		Calendar maxc = Calendar.getInstance();
		Calendar minc = Calendar.getInstance();

		if(id == START_DATE_DIALOG)
		{
			minc.add(Calendar.YEAR, -1);
			System.out.println("End date : " + endDate);
			maxc.set(Integer.parseInt(endDate.substring(0, 4)),(Integer.parseInt(endDate.substring(4,6)) - 1 == -1 ? 11 : Integer.parseInt(endDate.substring(4,6)) - 1),Integer.parseInt(endDate.substring(6,8)));
			c.set(Integer.parseInt(startDate.substring(0, 4)),(Integer.parseInt(startDate.substring(4,6)) - 1 == -1 ? 11 : Integer.parseInt(startDate.substring(4,6)) - 1),Integer.parseInt(startDate.substring(6,8)));
			new DefaultDateSlider(this, mStartDateSetListener, c, minc, maxc).show();
		}
		else if (id == END_DATE_DIALOG)
		{
			System.out.println("Start date : " + startDate);
			c.set(Integer.parseInt(endDate.substring(0, 4)),(Integer.parseInt(endDate.substring(4,6)) - 1 == -1 ? 11 : Integer.parseInt(endDate.substring(4,6)) - 1),Integer.parseInt(endDate.substring(6,8)));
			minc.set(Integer.parseInt(startDate.substring(0, 4)),(Integer.parseInt(startDate.substring(4,6)) - 1 == -1 ? 11 : Integer.parseInt(startDate.substring(4,6)) - 1),Integer.parseInt(startDate.substring(6,8)));
			new DefaultDateSlider(this, mEndDateSetListener, c, minc, maxc).show();
		}
	}

	/**
	 * Rows show mod as the title, time as the subtitle and the formatted amount.
	 */
	class ListViewAdapter extends ArrayAdapter<Transaksi>
	{
		ListViewAdapter()
		{
			// The adapter shares the transactions list rather than a copy, so rows added through it and
			// rows read from transactions stay aligned.
			super(ListTransaksi.this, R.layout.pembayaran_voucherpulsa_list_item, transactions);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;

			if(row == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.pembayaran_voucherpulsa_list_item, parent, false);
			}

			// Reads transactions directly, which is the same list the adapter holds.
			Transaksi model = transactions.get(position);

			((TextView)row.findViewById(R.id.txtTitle)).setText(model.mod);
			((TextView)row.findViewById(R.id.txtSubTitle)).setText(model.time);
			((TextView)row.findViewById(R.id.txtSubTitle2)).setText(OpenString.convertCurrency(model.amount, 3, '.'));

			// Type "D" shows the amount in red inside parentheses; every other type shows it in
			// blue.
			if(model.type.equals("D"))
			{
				((TextView) row.findViewById(R.id.txtSubTitle2)).setTextColor(Color.RED);
				((TextView)row.findViewById(R.id.txtSubTitle2)).setText("( " + OpenString.convertCurrency(model.amount, 3, '.') + " )");
			}
			else
			{
				((TextView) row.findViewById(R.id.txtSubTitle2)).setTextColor(Color.BLUE);
			}

			return row;
		}
	}

	/**
	 * Appends one more page to the existing adapter. Unlike GetListTransaksi, it has no progress
	 * dialog and no cancel handling, and it leaves idx unchanged.
	 */
	private class GetListTransaksiNext extends AsyncTask<Void,Void,Void>
	{
		private volatile boolean running = true;
		private String response = "";

		@Override
		protected Void doInBackground(Void... param)
		{
			// The body runs once: running starts true and is cleared after the single request.
			while (running)
			{
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				String untilStr = dateFormat.format(cal.getTime());
				cal.add(Calendar.MONTH, -1);
				String fromStr = dateFormat.format(cal.getTime());

				Map<String, String> params = new HashMap<String, String>();
				params.put("v", "{'SIGN':'YOUR_SIGNATURE','ST':'" +
						OpenData.getST(ListTransaksi.this, ListTransaksi.this) + "','UID':'" +
						Account.getUsername(ListTransaksi.this, ListTransaksi.this) + "','MTI':'2200','CC':'02','DT':'" +
						OpenDateTime.getNow() + "','PAN':'11000','SS':'" +
						Account.getSession(ListTransaksi.this, ListTransaksi.this) + "','PC':'340000','FROM':'" +
						startDate + "','UNTIL':'" +
						endDate + "','IDX':'" +
						idx + "','MAX':'" +
						txtMax.getText().toString() + "','AGR':'" +
						agg + "'}"
				);

				System.out.println("From : " + fromStr);
				System.out.println("Until : " + untilStr);

				HttpRequest req = new HttpRequest(Constant.url, params, 2);
				response = req.sendRequest();
				System.out.println("Response list transaksi next: " + response);
				running = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{
			try
			{
				JSONObject json = new JSONObject(response);
				String rc = json.getString("RC");
				String srcl = json.getString("RES");

				System.out.println(rc);
				System.out.println(srcl);
				JSONArray jarray = new JSONArray(srcl);

				// Each adapter.add also refreshes the list, since ArrayAdapter notifies on change
				// by default.
				for(int i=0;i<jarray.length();i++)
				{
					JSONObject jo = jarray.getJSONObject(i);
					Transaksi t = new Transaksi();
					t.balance = jo.getString("BAL");
					t.amount = jo.getString("AMT");
					t.mod = jo.getString("MOD");
					t.type = jo.getString("TYPE");
					t.ref = jo.getString("REF");
					t.code = jo.getString("CODE");

					if(t.ref.trim().equals("Aggregated"))
					{
						SimpleDateFormat sdfSource = new SimpleDateFormat("yyyyMM");
						Date sdate = sdfSource.parse(jo.getString("TIME"));
						SimpleDateFormat sdfDestination = new SimpleDateFormat("MMM yyyy");
						t.time = sdfDestination.format(sdate);
					}
					else
					{
						SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						Date sdate = sdfSource.parse(jo.getString("TIME"));
						SimpleDateFormat sdfDestination = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						t.time = sdfDestination.format(sdate);
					}

					// The adapter was built over transactions, so each added row also lands in transactions, which
					// the item click listener reads by position.
					adapter.add(t);
				}

				try
				{
					list.removeFooterView(footerView);
					list.removeAllViews();
				}
				catch (Exception e) {}

				// keep the "more" footer only while further pages remain
				if (idx + Integer.parseInt(txtMax.getText().toString()) < tot & Integer.parseInt(txtMax.getText().toString()) != 0)
					list.addFooterView(footerView);
				else
				{
					// With max 20 and TOT 45, the second click sets idx to 40; 60 is not below 45,
					// so the footer is removed.
					try
					{
						list.removeFooterView(footerView);
						list.removeAllViews();
					}
					catch (Exception e) {}
				}

				adapter.setNotifyOnChange(true);
			}
			catch (Exception e)
			{
				// Failures are only printed; the rows already added stay, and the spinner is
				// hidden below either way.
				System.out.println("Error : " + e.getMessage());
			}

			// pb comes from initData, which always runs before any footer click can start this
			// task.
			pb.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Loads the first page. If the dialog is cancelled, AsyncTask calls onCancelled instead of
	 * onPostExecute, so initData does not run and the list keeps its old rows.
	 */
	private class GetListTransaksi extends AsyncTask<Void,Void,Void>
	{
		private volatile boolean running = true;
		private String response = "";
		/**
		 * Runs where the task is created, so idx is already 0 when doInBackground reads it.
		 */
		public GetListTransaksi()
		{
			idx = 0;

			customDialog = new Dialog(ListTransaksi.this, R.style.DialogBounceAnim);
			customDialog.setContentView(R.layout.custom_progress_dialog);
			customDialog.setCanceledOnTouchOutside(true);
			// Touching outside the dialog or pressing back cancels the task.
			customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected void onCancelled()
		{
			running = false;
			customDialog.dismiss();
		}

		@Override
		protected void onPreExecute()
		{
			customDialog.show();
		}

		@Override
		protected Void doInBackground(Void... param)
		{
			// The body runs once: running starts true and is cleared after the single request.
			while (running)
			{
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				String untilStr = dateFormat.format(cal.getTime());
				cal.add(Calendar.MONTH, -1);
				String fromStr = dateFormat.format(cal.getTime());
				Map<String, String> params = new HashMap<String, String>();
				// The first-page request carries the aggregate flag too, as the follow-up pages do.
				params.put("v", "{'SIGN':'YOUR_SIGNATURE','ST':'" +
						OpenData.getST(ListTransaksi.this, ListTransaksi.this) + "','UID':'" +
						Account.getUsername(ListTransaksi.this, ListTransaksi.this) + "','MTI':'2200','CC':'02','DT':'" +
						OpenDateTime.getNow() + "','PAN':'11000','SS':'" +
						Account.getSession(ListTransaksi.this, ListTransaksi.this) + "','PC':'340000','FROM':'" +
						startDate + "','UNTIL':'" +
						endDate + "','IDX':'" +
						idx + "','MAX':'" +
						txtMax.getText().toString() + "','AGR':'" +
						agg + "'}"
				);

				System.out.println("From : " + fromStr);
				System.out.println("Until : " + untilStr);

				HttpRequest req = new HttpRequest(Constant.url, params, 2);
				response = req.sendRequest();
				System.out.println("Response list transaksi : " + response);

				running = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{
			// Runs on the UI thread. The dismiss below covers non-empty replies, since initData
			// dismisses the dialog only for empty ones.
			initData(response);

			try
			{
				customDialog.dismiss();
			}
			catch (Exception e){}
		}
	}
}
