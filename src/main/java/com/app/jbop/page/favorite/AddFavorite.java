/*
 * Screen for saving an entry as a favourite. onCreate keeps ref, pan and idinput from the
 * launching intent and shows its module and idinputview texts; onSave sends those values with the
 * typed description as an ADDTFAV request through ApiGetTask, closing on RC 0000 and showing RCM
 * otherwise. onCancel hides the keyboard and finishes, and Back routes to it.
 */
package com.app.jbop.page.favorite;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.jbop.Content;
import com.app.jbop.R;
import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class AddFavorite extends Content {
    private EditText txtKeterangan;
    private TextView txtModule;
    private TextView txtIdInput;

    private String ref = "";
    private String pan = "";
    private String idinput = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.favorite_add);

        txtIdInput = (TextView) findViewById(R.id.txtIdInput);
        txtKeterangan = (EditText) findViewById(R.id.txtKeterangan);
        txtModule = (TextView) findViewById(R.id.txtModule);

        // With no extras the three values stay empty strings and onSave still sends them.
        if (getIntent().getExtras() != null) {
            ref = getIntent().getExtras().getString("ref");
            pan = getIntent().getExtras().getString("pan");
            idinput = getIntent().getExtras().getString("idinput");
            txtModule.setText(getIntent().getExtras().getString("module"));
            txtIdInput.setText(getIntent().getExtras().getString("idinputview"));
        }
    }

    public void onCancel(View view) {
        try {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus can return null when nothing has focus; the catch lets finish still
            // run.
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {

        }
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // onCancel ignores its view argument, so passing null is fine.
        onCancel(null);
    }

    public void onSave(View v) {
        HashMap<String, String> params = new HashMap<String, String>();
        JSONObject json = new JSONObject();

        // A failing put is swallowed, so the request still goes out with the keys added before it.
        try {
            json.put("MTI", "2200");
            json.put("PAN", "12000");
            json.put("PC", "ADDTFAV");
            json.put("CC", "02");
            json.put("DT", OpenDateTime.getNow());
            json.put("SS", Account.getSession(this, this));
            json.put("SIGN", Constant.signature);
            json.put("ST", OpenData.getST(this, this));
            json.put("UID", Account.getUsername(AddFavorite.this, AddFavorite.this));
            json.put("REF", ref);
            // The pan extra is sent as MNAME, which ListFavorite later reads back as Favourite.id.
            json.put("MNAME", pan);
            json.put("DESC", txtKeterangan.getText().toString());
            // ID_INPUT comes back in ListFavorite as Favourite.value and is passed on when the
            // favourite is opened.
            json.put("ID_INPUT", idinput);
            json.put("LINK", "");
        } catch (Exception e) {
        }

        params.put("v", json.toString());
        new ApiGetTask(AddFavorite.this, getResources().getString(R.string.pleasewait), params, true) {

            @Override
            protected void onProgressUpdate(String response) throws Exception {
                JSONObject json = new JSONObject(response);
                // RC equal to 0000 means the favourite was added; any other code shows the
                // server's RCM text and keeps the screen open.
                if (json.getString("RC").equals(Constant.RC_NOT_ERROR)) {

                    Toast.makeText(AddFavorite.this, "Added To Favorite", Toast.LENGTH_LONG).show();
                    AddFavorite.this.finish();

                } else {
                    OpenDialog.showMessageOKDialog(AddFavorite.this, AddFavorite.this.getResources().getString(R.string.warning), json.getString("RCM"));
                }

            }
        }.execute();
    }
}
