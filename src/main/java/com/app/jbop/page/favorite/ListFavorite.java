/*
 * Shows the user's saved favourites as an expandable list grouped by label, with a delete button
 * and tap-to-open on each row. onCreate calls onRefreshExpand, which clears the shared lists,
 * sends a TFAV request for up to 20 records, fills data, derives the distinct group headers and
 * per-group child rows, then calls onBuildExpandable to attach the adapter and click handler. Each
 * child row stores its position in data as its ID, so delete and open both find the Favourite by
 * that index. A successful delete reruns the whole load; Back walks Home.stack.
 */
package com.app.jbop.page.favorite;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.app.jbop.Donasi;
import com.app.jbop.Home;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.model.Favourite;
import com.app.jbop.page.pembayaran.Finance;
import com.app.jbop.page.pembayaran.Jastel;
import com.app.jbop.page.pembayaran.ListVoucher;
import com.app.jbop.page.pembayaran.PDAM;
import com.app.jbop.page.pembayaran.pln.PLNnontaglis;
import com.app.jbop.page.pembayaran.pln.PostPaid;
import com.app.jbop.page.pembayaran.pln.Prepaid;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.widget.BounceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListFavorite extends ExpandableListActivity {

    /**
     * Distinct trimmed labels in first-seen order; position j is group j in both headerData and
     * childData.
     */
    private ArrayList<String> HeaderGrup = new ArrayList<String>();
    final String NAME="name";
    final String DATA="data";
    final String SUBDATA="subdata";
    final String ID="id";
    /**
     * One map per group holding only the NAME key, used for the group header text.
     */
    final ArrayList<HashMap<String,String>> headerData = new ArrayList<HashMap<String,String>>();
    /**
     * Child rows per group, parallel to HeaderGrup; each map holds NAME, DATA, SUBDATA and ID,
     * where ID is the row's index into data as a string.
     */
    final ArrayList<ArrayList<HashMap<String,Object>>> childData = new ArrayList<ArrayList<HashMap<String,Object>>>();
    /**
     * Every Favourite from the latest response in server order; row IDs index into this list, so
     * it must match what is on screen when a row is clicked.
     */
    ArrayList<Favourite> data;
    private ListView list;
    /**
     * Reset to 1 on each refresh and sent as IDX, so only the first page is requested.
     */
    private int idx = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // data must exist before onRefreshExpand, whose first steps clear it.
        data = new ArrayList<Favourite>();
        // onBuildExpandable, reached from the response handler, looks up android.R.id.list, so the
        // layout set next must be in place by the time a response is handled.
        onRefreshExpand();
        setContentView(R.layout.expand_profile_favorite);

    }

    /**
     * Builds an adapter over headerData and childData as they stand and wires child clicks; it
     * runs again after every refresh, replacing the previous adapter.
     */
    private void onBuildExpandable(){
        final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Group rows bind NAME to the header label; the child layout 0 and empty id array leave
        // child text to getChildView, while newChildView supplies the row layout.
        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                this,
                headerData,
                R.layout.expand_pembayaran_voucherpulsa_group,
                new String[]{NAME,DATA,SUBDATA,ID},
                new int[]{R.id.lblListHeaderExpand},
                childData,
                0,
                null,
                new int[]{}){
            @Override
            public View getChildView(final int groupPosition, final int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent) {

                // super produces the row, inflating through newChildView when convertView is null;
                // the four texts are then filled from the child map, and a key missing from it,
                // such as DATA for unmatched ids, shows empty text.
                View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                ((TextView)v.findViewById(R.id.txtTitleExpand))
                        .setText((String) ((Map)getChild(groupPosition,childPosition)).get("name"));

                ((TextView)v.findViewById(R.id.txtSubTitleExpand))
                        .setText((String) ((Map)getChild(groupPosition,childPosition)).get("data"));

                ((TextView)v.findViewById(R.id.txtSubTitle2Expand))
                        .setText((String) ((Map)getChild(groupPosition,childPosition)).get("subdata"));

                ((TextView)v.findViewById(R.id.txtIdExpand))
                        .setText((String) ((Map)getChild(groupPosition,childPosition)).get("id"));

                Button btn = (Button) v.findViewById(R.id.btnDeleteExpand);
                btn.setVisibility(View.VISIBLE);
                // A focusable button inside a list row would take the row's clicks, so it is made
                // non-focusable to keep onChildClick firing.
                btn.setFocusable(false);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final BounceDialog bd = new BounceDialog(ListFavorite.this);
                        bd.setMessage(ListFavorite.this.getResources().getString(R.string.apakahdatadihapus));
                        bd.setTitle(ListFavorite.this.getResources().getString(R.string.konfirmasi)) ;
                        bd.setPositiveButton(ListFavorite.this.getResources().getString(R.string.ya), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bd.dismiss();
                                // The ID entry is the row's index into data, e.g. "3" picks
                                // data.get(3); the lookup happens when Yes is pressed, not when
                                // the row was drawn.
                                int idEx = Integer.parseInt((String)((Map)getChild(groupPosition,childPosition)).get("id"));
                                final Favourite f = data.get(idEx);

                                JSONObject json = new JSONObject();
                                try {
                                    json.put("MTI", "2400");
                                    json.put("PAN", "12000");
                                    json.put("PC", "DELTFAV");
                                    json.put("CC", "02");
                                    json.put("UID", Account.getUsername(ListFavorite.this, ListFavorite.this));
                                    json.put("ST", OpenData.getST(ListFavorite.this, ListFavorite.this));
                                    json.put("DT", OpenDateTime.getNow());
                                    json.put("SS", Account.getSession(ListFavorite.this, ListFavorite.this));
                                    json.put("SIGN", Constant.signature);
                                    // REF alone identifies the favourite to delete; the other keys
                                    // are the session fields every request here carries.
                                    json.put("REF", f.ref);
                                } catch (Exception e) {
                                }

                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("v", json.toString());
                                new ApiGetTask(ListFavorite.this, ListFavorite.this.getResources().getString(R.string.pleasewait), params, true) {

                                    @Override
                                    protected void onProgressUpdate(String response) throws Exception {
                                        JSONObject json = new JSONObject(response);
                                        if (json.getString("RC").equals(Constant.RC_NOT_ERROR)) {
                                            // On success the list is reloaded from the server
                                            // instead of removing the row locally, which also
                                            // renumbers every row ID.
                                            onRefreshExpand();
                                        } else {
                                            OpenDialog.showMessageOKDialog(ListFavorite.this, ListFavorite.this.getResources().getString(R.string.warning), json.getString("RCM"));
                                        }


                                    }
                                }.execute();
                            }
                        });
                        bd.setNegativeButton(ListFavorite.this.getResources().getString(R.string.tidak), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                bd.dismiss();
                            }
                        });
                        bd.show();
                    }
                });

                return v;
            }

            @Override
            public View newChildView(boolean isLastChild, ViewGroup parent) {
                return layoutInflater.inflate(R.layout.expand_pembayaran_voucherpulsa_list_item,
                        null, false);
            }



        };
        setListAdapter(adapter);


        // This is ExpandableListActivity's own list view, so the layout set in onCreate must
        // contain android.R.id.list.
        ExpandableListView elv = (ExpandableListView) findViewById(android.R.id.list);
        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                System.out.println("Group:"+groupPosition+", Child: "+childPosition);

                TextView t = (TextView)view.findViewById(R.id.txtIdExpand);
                // The hidden id text holds the index into data written by getChildView.
                int idEx = Integer.parseInt(t.getText().toString());
                final Favourite f = data.get(idEx);

                // Lower-cased labels are tested against the resource strings in this order and the
                // first contained key picks the page, so a label holding two keys opens the
                // earlier one; the resource strings are compared as stored, so only lowercase keys
                // can match.
                Intent i = null;
                // If no key matches, no page opens.
                if (f.label.toLowerCase().contains(ListFavorite.this.getResources().getString(R.string.favprepaid))) {
                    i = new Intent(ListFavorite.this,Prepaid.class);
                    i.putExtra("id","prepaid");
                } else if (f.label.toLowerCase().contains(ListFavorite.this.getResources().getString(R.string.favpostpaid))) {
                    i = new Intent(ListFavorite.this,PostPaid.class);
                    i.putExtra("id","postpaid");
                } else if (f.label.toLowerCase().contains(ListFavorite.this.getResources().getString(R.string.favnontaglis))) {
                    i = new Intent(ListFavorite.this,PLNnontaglis.class);
                    i.putExtra("id","nontaglis");
                } else if (f.label.toLowerCase().contains(ListFavorite.this.getResources().getString(R.string.favfinance))) {
                    i = new Intent(ListFavorite.this,Finance.class);
                    i.putExtra("id","finance");
                } else if (f.label.toLowerCase().contains(ListFavorite.this.getResources().getString(R.string.favpdam))) {
                    i = new Intent(ListFavorite.this,PDAM.class);
                    i.putExtra("id","pdam");
                } else if (f.label.toLowerCase().contains(ListFavorite.this.getResources().getString(R.string.favpulsa))) {
                    // The static ListVoucher.MODE is set before launching; besides the id extra it
                    // is the only difference between the pulsa and game branches.
                    ListVoucher.MODE = ListVoucher.PULSA;
                    i = new Intent(ListFavorite.this,ListVoucher.class);
                    i.putExtra("id","detailvoucher-pulsa");
                } else if (f.label.toLowerCase().contains(ListFavorite.this.getResources().getString(R.string.favgame))) {
                    ListVoucher.MODE = ListVoucher.GAME;
                    i = new Intent(ListFavorite.this,ListVoucher.class);
                    i.putExtra("id","detailvoucher-game");
                } else if (f.label.toLowerCase().contains(ListFavorite.this.getResources().getString(R.string.favdonasi))) {
                    i = new Intent(ListFavorite.this,Donasi.class);
                    i.putExtra("id","donasi");
                } else if (f.label.toLowerCase().contains(ListFavorite.this.getResources().getString(R.string.favjastel))) {
                    i = new Intent(ListFavorite.this,Jastel.class);
                    i.putExtra("id","jastel");
                }
                if (i == null)
                    return true;

                // value carries the stored input (ID_INPUT from the server) to the chosen page
                // next to the id extra picked above.
                i.putExtra("value",f.value);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Pushing before moving lets onBackPressed later pop this entry and return to the
                // page beneath it.
                Home.stack.push(i);
                Home.movePage(i);

                return true;
            }
        });
    }

    /**
     * Loads favourites and rebuilds the grouped list; all four lists are cleared first, so a
     * repeat call, such as after a delete, starts over instead of appending.
     */
    private void onRefreshExpand(){

        HeaderGrup.clear();
        headerData.clear();
        childData.clear();
        data.clear();

        idx=1;
        JSONObject json = new JSONObject();
        try {
            json.put("MTI","2600");
            json.put("PAN","12000");
            json.put("PC", "TFAV");
            json.put("CC", "02");
            json.put("UID",Account.getUsername(this,this));
            json.put("ST",OpenData.getST(this,this));
            json.put("DT",OpenDateTime.getNow());
            json.put("SS",Account.getSession(this,this));
            json.put("SIGN",Constant.signature);
            json.put("IDX",idx);
            // Asks for records from index 1 with MAX 20; no further page is requested afterwards.
            json.put("MAX","20");
        } catch(Exception e) {}
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("v",json.toString());
        new ApiGetTask(ListFavorite.this,getResources().getString(R.string.pleasewait),params,true){

            @Override
            protected void onProgressUpdate(String response) throws Exception{
                System.out.println("Response " + response);
                JSONObject json = new JSONObject(response);
                JSONArray array;
                // SRCL arrives as a string holding a JSON array; each record must carry DESC,
                // ID_INPUT, MDESC, MNAME and REF, since getString throws on a missing key and the
                // rebuild stops there.
                array = new JSONArray(json.getString("SRCL"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject j = array.getJSONObject(i);
                    final Favourite f = new Favourite();
                    // DESC becomes the row title, ID_INPUT the stored input, MDESC the group
                    // label, MNAME the id that selects the DATA format, and REF the delete key.
                    f.note = j.getString("DESC");
                    f.value = j.getString("ID_INPUT");
                    f.label = j.getString("MDESC");
                    f.id = j.getString("MNAME");
                    f.ref = j.getString("REF");
                    ListFavorite.this.data.add(f);
                }


                // collect the distinct labels as group headers
                int hasil = 0;
                // hasil counts how many headers equal this entry's label and a label is appended
                // only when that count is zero; the first entry seeds the empty list and then
                // matches itself, so labels A, B, A give headers [A, B].
                for (int i = 0; i < ListFavorite.this.data.size(); i++) {
                    Favourite f = data.get(i);

                    String GroupName = f.label.trim();
                    if (HeaderGrup.size() == 0) {
                        HeaderGrup.add(GroupName);
                    }
                    for (int j = 0; j < HeaderGrup.size(); j++) {
                        if (HeaderGrup.get(j).equals(GroupName)) {
                            hasil = hasil + 1;
                        }
                    }
                    if (hasil == 0) {
                        HeaderGrup.add(GroupName);
                    }
                    hasil = 0;
                }

                // One header map per distinct label, in HeaderGrup order.
                for (int j = 0; j < HeaderGrup.size(); j++)
                {
                    HashMap<String,String> group = new HashMap<String,String>();
                    group.put(NAME, HeaderGrup.get(j));
                    headerData.add( group );
                }



                // For each group every entry is scanned and its row kept only when its trimmed
                // label equals that header, so each entry lands in exactly one group.
                for (int i = 0; i < HeaderGrup.size(); i++) {
                    ArrayList<HashMap<String,Object>> groupdata;
                    groupdata = new ArrayList<HashMap<String,Object>>();
                    // Added before filling so childData index i stays aligned with group i.
                    childData.add(groupdata);

                    for (int j = 0; j < ListFavorite.this.data.size(); j++) {
                        HashMap<String, Object> map = new HashMap<String,Object>();
                        Favourite f = data.get(j);
                        System.out.println("j "+j+":"+f.note);
                        System.out.println("j "+j+", value:"+f.value);

                        map.put(NAME, f.note.trim());
                        // DATA, the first subtitle, depends on the id: 88001, 88201, 99502, 99501,
                        // 99504 and 99401 show the trimmed value unchanged.
                        if (f.id.equals("88001")) {
                            map.put(DATA, f.value.trim());
                        } else if (f.id.equals("88201")) {
                            map.put(DATA, f.value.trim());
                        } else if (f.id.equals("99502")) {
                            map.put(DATA, f.value.trim());
                        } else if (f.id.equals("99501")) {
                            map.put(DATA, f.value.trim());
                        } else if (f.id.equals("99504")) {
                            map.put(DATA, f.value.trim());
                        } else if (f.id.equals("89000")) {
                            // 89000 values are comma-separated: three parts a,b,c show "b-c", two
                            // parts a,b show "b", and any other count leaves DATA unset.
                            String[] result = f.value.trim().split(",");
                            if (result.length==3) {
                                map.put(DATA, result[1] + "-" + result[2]);
                            } else if (result.length==2) {
                                map.put(DATA, result[1]);
                            }
                        } else if (f.id.equals("99401")) {
                            map.put(DATA, f.value.trim());
                        } else if (f.id.substring(0,2).equals("86")) {
                            map.put(DATA,f.value.trim().split(",")[1]);
                        } else if (f.id.substring(0,2).equals("87")) {
                            map.put(DATA,f.value.trim().split(",")[1]);
                        }
                        // SUBDATA repeats the group label on the row itself.
                        map.put(SUBDATA, f.label.trim());
                        // The entry's index j in data, parsed back later by delete and open.
                        map.put(ID,""+j);
                        if (f.label.trim().equals(HeaderGrup.get(i))) {
                            groupdata = childData.get(i);
                            groupdata.add(map);
                        }
                    }
                }
                System.out.println("before onBuildExpandable");
                // The adapter is built only after every list is filled for this response.
                onBuildExpandable();
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        try {
            // The keyboard mode becomes always visible on resume, replacing the hidden mode set in
            // onCreate; any failure is ignored.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e) {

        }

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        try {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus can be null; the catch keeps Back working when nothing has focus.
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {

        }

        // Home.stack acts as page history: the top entry is popped, then the new top is opened, or
        // default Back handling runs once the stack is empty; e.g. [A, B] becomes [A] and A is
        // shown, while [A] becomes empty and the activity's own Back runs.
        if (!Home.stack.isEmpty()) {
            Home.stack.pop();
        }

        if (Home.stack.isEmpty()) {
            super.onBackPressed();
        } else {
            Home.movePage(Home.stack.lastElement());
        }
    }
}
