/*
 * Screen for buying a phone-credit (pulsa) or game voucher, where ListVoucher.MODE picks the
 * variant and the product details come from static fields set before launch. onCreate fills the
 * form from those statics and Account. onCek then sends an inquiry; on reply code "0000" it keeps
 * SWREF, AMT, ST, DT and the sell price, and reveals the payment section. onBayar asks for
 * confirmation and starts BayarVoucherTask, which posts the payment with those kept values,
 * retries on some reply codes, and hands the last reply to initBalik to show the outcome. onCetak
 * and onFavorite read pan, module and SWREF, and the payment task is what fills pan and module.
 */
package com.app.jbop.page.pembayaran;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.jbop.Content;
import com.app.jbop.Home;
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
import com.app.jbop.widget.BounceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DetailVoucher extends Content {

    /**
     * Product code, description, price and nominal of the chosen voucher. They must be set before
     * this activity starts, because onCreate copies them into the form once. They are also read
     * again directly when requests are built. NOMINAL and PRICE are raw digit strings that
     * convertCurrency groups by three with '.' for display.
     */
    public static String PRCODE = "";
    public static String PRDETAIL = "";
    public static String PRICE = "";
    public static String NOMINAL = "";
    private EditText txtVoucher, txtEmail, txtNominalVoucher;
    private EditText txtHargaVoucher,txtNoSeluler,txtInputTokenNumber;
    private Button  btnSMS;
    /**
     * SMS-receipt state driven by onHP: "-1" means the option is off, and any other value is the
     * account phone number to notify.
     */
    private String hp ="";
    private TextView txtNominalBerhasil,txtTelpBerhasil,txtTitleVoucher,txtKet,txtMasukkanNoSeluler;
    private TextView txtLabelVoucher,txtLabelNominal,txtSilahkanCekImelUntukToken,txtVoucherGame,txtInputTokenNumberText,txtNominalGame,txtApabilaVoucherPulsa ;
    private Dialog customDialog;
    private EditText txtHP;
    private EditText txtHargaJual;
    private LinearLayout lyBerhasil,lyContent,lyShareGame;
    private EditText txtVoucherID;
    private ScrollView scroll;
    /**
     * Both stay empty until BayarVoucherTask.doInBackground sets them from the mode. Until a
     * payment has been attempted, onFavorite and onCetak send empty strings for them.
     */
    private String pan = "";
    private String module = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pembayaran_voucherpulsa_list_detail);
        txtVoucher = (EditText) findViewById(R.id.txtVoucher);
        txtVoucherID = (EditText) findViewById(R.id.txtVoucherID);
        txtNominalVoucher = (EditText) findViewById(R.id.txtNominalVoucher);
        txtHargaVoucher = (EditText) findViewById(R.id.txtHargaVoucher);
        txtNoSeluler = (EditText) findViewById(R.id.txtNoVoucher);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtEmail.setText(Account.email);
        lyShareGame = (LinearLayout)findViewById(R.id.lyShareGame);

        txtHP = (EditText) findViewById(R.id.txtHP);
        txtHP.setText(Account.phone_number);

        scroll = (ScrollView)findViewById(R.id.scroll);
        btnSMS = (Button) findViewById(R.id.btnSMS);
        txtKet = (TextView) findViewById(R.id.txtKet);
        lyBerhasil = (LinearLayout)findViewById(R.id.lyBerhasil);
        lyBerhasil.setVisibility(View.GONE);
        lyContent = (LinearLayout)findViewById(R.id.lyContent);
        txtNominalBerhasil = (TextView) findViewById(R.id.txtPulsaBerhasil);
        txtTelpBerhasil = (TextView) findViewById(R.id.txtTelpBerhasil);
        txtHargaJual = (EditText) findViewById(R.id.txtHargaJual);
        txtTitleVoucher = (TextView) findViewById(R.id.txtTitleVoucher);
        txtMasukkanNoSeluler=(TextView)findViewById(R.id.txtNoSeluler);
        txtApabilaVoucherPulsa=(TextView)findViewById(R.id.txtApabilaPulsa);

        txtInputTokenNumber=(EditText)findViewById(R.id.txtInputToken);
        txtSilahkanCekImelUntukToken=(TextView)findViewById(R.id.txtSilahkanCekImelUntukToken);
        txtVoucherGame=(TextView)findViewById(R.id.txtVoucherGame);
        txtNominalGame=(TextView)findViewById(R.id.txtNominalGame);
        txtLabelVoucher=(TextView)findViewById(R.id.txtLabelVoucher);
        txtLabelNominal=(TextView)findViewById(R.id.txtLabelNominal);

        txtInputTokenNumberText = (TextView)findViewById(R.id.txtInputTokenText);
        txtLabelNominal.setVisibility(View.GONE);
        txtLabelVoucher.setVisibility(View.GONE);
        txtVoucherGame.setVisibility(View.GONE);
        txtNominalGame.setVisibility(View.GONE);
        lyContent.setVisibility(View.GONE);

        // Forcing "-1" and toggling twice goes through the on-state and back to off. The screen
        // therefore starts with the SMS box unselected, txtKet and txtHP hidden, and txtHP
        // emptied, so NADRSMS is sent empty unless the user checks it.
        hp = "-1";
        txtNoSeluler.setText("");
        onHP(null);
        onHP(null);
        // The OTP input is shown only when the account's otp flag is something other than "0" or
        // empty. Otherwise txtInputTokenNumber stays empty and the payment sends an empty OTP.
        if(Account.otp.equals("0")|Account.otp.equals("")|Account.otp.equals(null))
        {
            txtInputTokenNumber.setVisibility(View.GONE);
            txtInputTokenNumberText.setVisibility(View.GONE);
        }else
        {
            txtInputTokenNumber.setEnabled(true);
            txtInputTokenNumber.setVisibility(View.VISIBLE);
            txtInputTokenNumberText.setVisibility(View.VISIBLE);
        }
        // A "value" extra is a comma-separated string whose second item is the phone number, the
        // same shape onFavorite stores as PRCODE,number. getExtras() must be non-null here. If the
        // string has fewer than two items, the index error is swallowed and the number stays
        // empty, so in pulsa mode the immediate onCek only shows the empty-data warning.
        if ((getIntent().getExtras().getString("value") != null)) {
            try {
                String data[] = getIntent().getExtras().getString("value").split(",");
                txtNoSeluler.setText(((data[1])));
            } catch (Exception ex) {
            }
            // Drops the entry just below the top of Home.stack, which needs at least two entries.
            // The inquiry is then started at once, without the user pressing the check button.
            Home.stack.remove(Home.stack.size()-2);
            onCek(null);
        }
        lyShareGame.setVisibility(View.GONE);
        txtVoucher.setText(PRDETAIL);
        txtVoucherID.setText(PRCODE);
        txtNominalVoucher.setText(OpenString.convertCurrency(NOMINAL, 3,'.'));
        txtHargaVoucher.setText(OpenString.convertCurrency(PRICE, 3,'.'));
        // The unformatted PRICE goes into txtHargaJual because a successful inquiry copies this
        // field's trimmed text into PAYAMT, the amount the payment sends.
        txtHargaJual.setText(PRICE);
        txtInputTokenNumber.setText("");
        txtSilahkanCekImelUntukToken.setVisibility(View.GONE);
        // In game mode the number input and its labels are hidden, so the number field stays
        // empty. The inquiry sends it as NOHP and the payment sends it under CRED.
        if(ListVoucher.MODE==ListVoucher.GAME)
        {
            txtTitleVoucher.setText(getResources().getString(R.string.vouchergame));
           txtMasukkanNoSeluler.setVisibility(View.GONE);
            txtNoSeluler.setVisibility(View.GONE);
            txtApabilaVoucherPulsa.setVisibility(View.GONE);
        }else
        {
            txtApabilaVoucherPulsa.setVisibility(View.VISIBLE);
            txtTitleVoucher.setText(getResources().getString(R.string.voucherpulsa));
            txtMasukkanNoSeluler.setText(getResources().getString(R.string.noseluler));

        }
        txtNoSeluler.setEnabled(true);
    }
    /**
     * SWREF, AMT, PAYAMT, ST and DT are empty until an inquiry reply carries code "0000". Each
     * payment attempt sends them back unchanged, so a payment before a successful inquiry goes out
     * with empty values.
     */
    String SWREF = "";
    String AMT ="";
    String PAYAMT ="";

    String ST = "";
    String DT = "";
    /**
     * Flips hp between "-1" and Account.phone_number and shows or hides the SMS widgets to match.
     * txtHP is cleared in the off-state rather than showing "-1", and its text is what the payment
     * sends as NADRSMS.
     */
    public void onHP(View v) {
        if (hp.equals("-1")) {
            hp = Account.phone_number;
            txtKet.setVisibility(View.VISIBLE);
            btnSMS.setBackgroundResource(R.drawable.btncheckboxselect);
            txtHP.setVisibility(View.VISIBLE);
        } else {
            hp = "-1";
            txtKet.setVisibility(View.GONE);
            btnSMS.setBackgroundResource(R.drawable.btncheckboxnonselect);
            txtHP.setVisibility(View.GONE);
        }
        txtHP.setText(hp);
        if(hp.equals("-1"))
        {
            txtHP.setText("");
        }
    }

    public void onBayar(View v) {

        try {
            // Hiding the keyboard needs a focused view. When getCurrentFocus() returns null, the
            // resulting exception is swallowed and the method carries on.
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
        // Only pulsa mode requires a non-blank number. Game mode goes straight to the
        // confirmation, because its number field is hidden.
        if(((ListVoucher.MODE==ListVoucher.PULSA)&(txtNoSeluler.getText().toString().trim().equals("")))){
            OpenDialog.showMessageOKDialog(DetailVoucher.this,getResources().getString(R.string.warning),getResources().getString(R.string.datatidakbolehkosong));

        }else {
            final BounceDialog dialog = new BounceDialog(this);
            String data="";
            // The confirm text shows PAYAMT, the sell price captured when the inquiry succeeded,
            // which is what the payment sends.
            if(ListVoucher.MODE==ListVoucher.PULSA)data =getResources().getString(R.string.noseluler) + " : " + txtNoSeluler.getText().toString() + "" +
                    "\n" + getResources().getString(R.string.voucher) + " : " + txtVoucher.getText().toString() + "" +
                    "\n" + getResources().getString(R.string.nominalkirim) + " : " + OpenString.convertCurrency(NOMINAL, 3, '.')+
                    "\n" + getResources().getString(R.string.hargajual) + " : " + OpenString.convertCurrency(PAYAMT, 3, '.');
            else
             data = "Voucher ID : " + txtVoucherID.getText().toString() +
                    "\nVoucher : " + txtVoucher.getText().toString() +
                    "\nNominal : " + OpenString.convertCurrency(NOMINAL, 3, '.')+
                    "\nHarga Jual : " + OpenString.convertCurrency(PAYAMT, 3, '.');

            // The details block is appended after a blank line under the question text. Both
            // variants format NOMINAL and PAYAMT with convertCurrency.
            dialog.setMessage(getResources().getString(R.string.apakahakanpembayaran) + "\n\n" + data);
            dialog.setTitle(getResources().getString(R.string.konfirmasi));
            // Only the positive button starts BayarVoucherTask, and the dialog is dismissed first.
            // The negative button just closes it, so nothing is sent.
            dialog.setPositiveButton(getResources().getString(R.string.ya), new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    new BayarVoucherTask().execute();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.tidak), new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();

                }
            });
            dialog.show();
        }

    }

    public void onCek(View v) {
        try {
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
        // Uses the same blank-number rule as onBayar, so no inquiry is sent for pulsa without a
        // number.
        if(((ListVoucher.MODE==ListVoucher.PULSA)&(txtNoSeluler.getText().toString().trim().equals("")))){
            OpenDialog.showMessageOKDialog(DetailVoucher.this,getResources().getString(R.string.warning),getResources().getString(R.string.datatidakbolehkosong));

        }else {
        HashMap<String, String> params = new HashMap<>();
        JSONObject json = new JSONObject();
        // Any JSONException while filling the request is swallowed, and whatever keys were already
        // put are still sent.
        try {
            json.put("SIGN", "YOUR_API_SIGNATURE");
            json.put("ST", OpenData.getST(this, this));
            json.put("UID", Account.getUsername(this, this));
            json.put("CC", "02");
            // The PAN is chosen from the mode, and BayarVoucherTask uses the same pair of values
            // for its pan. That keeps the inquiry and the payment on the same product route.
            json.put("PAN", ListVoucher.MODE == ListVoucher.PULSA ? "88001" : "88201");
            json.put("DT", OpenDateTime.getNow());
            // MTI "2100" marks this request as the inquiry. The payment uses "2200" and then
            // "2220" on retries.
            json.put("MTI", "2100");
            json.put("SS", Account.getSession(this, this));
            json.put("PRCODE", PRCODE);
            json.put("NOHP", txtNoSeluler.getText().toString());

        } catch (Exception ex) {
        }
        // The server receives the whole request as one JSON string in the "v" parameter. The
        // payment and print requests use the same convention.
        params.put("v", json.toString());
        new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) {
            @Override
            protected void onProgressUpdate(String response) throws Exception {
                // Any reply code other than "0000" throws out of this callback, so none of the
                // reply fields are applied. A missing SWREF, AMT, ST or DT key also throws, after
                // the number field has already been locked.
                JSONObject json = new JSONObject(response);
                String RC = json.getString("RC");
                if (RC.equals("0000")) {
                    // Locking the number after a successful inquiry keeps the paid number equal to
                    // the one the reply's SWREF and AMT were issued for.
                    txtNoSeluler.setEnabled(false);
                    if(Account.otp.equals("1")){
                        // When otp is "1", the OTP label is changed to the enter-OTP text once the
                        // inquiry succeeds.
                        txtInputTokenNumberText.setText(getResources().getString(R.string.masukanotp));
                    }

                    SWREF = json.getString("SWREF");
                    AMT = json.getString("AMT");

                    ST = json.getString("ST");
                    DT = json.getString("DT");
                    // PAYAMT is taken from txtHargaJual at inquiry time. Edits to that field after
                    // this point do not change the paid amount unless onCek runs again.
                    PAYAMT = txtHargaJual.getText().toString().trim();
                    lyContent.setVisibility(View.VISIBLE);
                    // Posting the scroll lets it run after the layout pass that makes lyContent
                    // visible, so the scroll reaches the newly shown payment section.
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll.fullScroll(ScrollView.FOCUS_DOWN);
                        }});
                } else throw new Exception();
            }
        }.execute();
    }
    }

    public void onShare(View v) {
        // Builds one ACTION_SEND intent per installed text-share activity that matches the allowed
        // list, each pinned to its package.
        final List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        PackageManager pm = getPackageManager();

        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                System.out.println("Package name : "+packageName);
                boolean found = false;
                // A target is kept when its package name or activity name, lower-cased, contains
                // any entry of Constant.app. Entries therefore match only if written in lower
                // case.
                for (String data : Constant.app) {
                    if (resolveInfo.activityInfo.packageName.toLowerCase().contains(data)||
                            resolveInfo.activityInfo.name.toLowerCase().contains(data)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }
                Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");

                String strMessage = "Bayar-bayar mudah lewat PayDemo, cek http://www.paydemo.example";
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, strMessage);
                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);
            }
            // no installed app matched the share list
            if (targetedShareIntents.isEmpty()) {
                return;
            }
            // The first matching intent becomes the chooser's base and the remaining ones are
            // passed as extra initial intents. With two matches, for example, one is the base and
            // the other is listed alongside it.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
        }
    }

    public void onFavorite(View v)
    {
        Intent i=new Intent(this,AddFavorite.class);
        // In pulsa mode both ids are PRCODE and the number joined by a comma, the format onCreate
        // splits from the "value" extra. In game mode they are just PRCODE.
        i.putExtra("idinput", ListVoucher.MODE == ListVoucher.PULSA ? PRCODE+","+ txtNoSeluler.getText().toString():PRCODE);
        i.putExtra("idinputview", ListVoucher.MODE == ListVoucher.PULSA ? PRCODE+","+ txtNoSeluler.getText().toString():PRCODE);
        i.putExtra("module", module);
        i.putExtra("pan", pan);
        // SWREF, pan and module are passed as they stand, which is empty before an inquiry or
        // payment has filled them.
        i.putExtra("ref", SWREF);
        startActivity(i);
    }

    public void onCetak(View v)
    {
        // Builds a receipt request with MTI "2600" and PC "BT" for the last payment, identified by
        // pan and SWREF. Print.cetakStruk receives the params to do the sending.
        Map<String, String> params = new HashMap<>();
        JSONObject json = new JSONObject();
        try {
            json.put("SIGN", "YOUR_API_SIGNATURE");
            json.put("ST", OpenData.getST(this, this));
            json.put("UID", Account.getUsername(this, this));
            json.put("CC", "02");
            json.put("PAN", pan);
            json.put("SWREF", SWREF);
            json.put("DT", OpenDateTime.getNow());
            json.put("MTI", "2600");
            json.put("SS", Account.getSession(this, this));
            json.put("PC", "BT");
        } catch (Exception ex) {
        }
        params.put("v", json.toString());
        Print.cetakStruk(DetailVoucher.this,params);
    }
    /**
     * Runs the payment off the main thread behind a custom progress dialog stored in the
     * activity's customDialog field. The constructor creates that dialog, so each new task
     * replaces the previous one.
     */
    private class BayarVoucherTask extends AsyncTask<Void, Void, Void> {
        private volatile boolean running = true;
        private String response ="";
        public BayarVoucherTask() {
            customDialog = new Dialog(DetailVoucher.this,R.style.DialogBounceAnim);
            customDialog.setContentView(R.layout.custom_progress_dialog);
            customDialog.setCanceledOnTouchOutside(true);
            // Touching outside the progress dialog cancels the dialog. That cancels this task, and
            // onCancelled then clears running so the retry loop stops at its next check.
            customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }

        @Override
        protected void onCancelled() {
            // Clearing running also stops the loop in doInBackground if it is still between
            // attempts.
            running = false;
            try {
                customDialog.dismiss();
            } catch (Exception e) {
            }
            // A reply that came before the cancel still shows its outcome.
            if (!response.isEmpty()) onPostExecute(null);
        }
        @Override
        protected void onPreExecute() {
            customDialog.show();
        }

        @Override
        protected Void doInBackground(Void... param) {

            // The first attempt uses MTI "2200", and every later attempt in the loop uses "2220".
            String MTI = "2200";
            int tryConnect = 1;

            pan = ListVoucher.MODE == ListVoucher.PULSA ? "88001" : "88201";
            module = ListVoucher.MODE == ListVoucher.PULSA ? getResources().getString(R.string.voucherpulsa) : getResources().getString(R.string.vouchergame);
            // Each pass rebuilds the request from the current fields and the kept inquiry values,
            // so every attempt carries the same ST, DT, SWREF, PAYAMT and AMT.
            while (running && !isCancelled()) {
                Map<String, String> params = new HashMap<>();
                JSONObject json = new JSONObject();
                try {
                    // The number field is sent under NOHP for pulsa and under CRED for game, where
                    // the field is hidden and normally empty.
                    json.put(ListVoucher.MODE == ListVoucher.PULSA ? "NOHP" : "CRED", txtNoSeluler.getText().toString());
                    json.put("PAN", pan);
                    json.put("SIGN", "YOUR_API_SIGNATURE");
                    json.put("ST", ST);
                    json.put("UID", Account.getUsername(DetailVoucher.this, DetailVoucher.this));
                    json.put("CC", "02");
                    json.put("DT", DT);
                    json.put("MTI", MTI);
                    json.put("SS", Account.getSession(DetailVoucher.this, DetailVoucher.this));
                    json.put("PRCODE", PRCODE);
                    json.put("SWREF", SWREF);
                    json.put("PAYAMT", PAYAMT);
                    json.put("NADREMAIL", txtEmail.getText().toString());
                    json.put("NADRSMS", txtHP.getText().toString());
                    json.put("AMT", AMT);
                    json.put("OTP", txtInputTokenNumber.getText().toString());

                } catch (Exception ex) {
                }
                params.put("v", json.toString());
                HttpRequest request = new HttpRequest(Constant.url, params, 2);
                // response always holds the latest reply, and onPostExecute or onCancelled pass it
                // to initBalik.
                response = request.sendRequest();
                try {
                    JSONObject json_response = new JSONObject(response);
                    String RC = json_response.getString("RC");
                    // Reply codes "0068", "0063" and "0005", an unparseable reply or a missing RC
                    // all fall into the retry branch. Any other code, including other failure
                    // codes, ends the loop.
                    if(RC.equals("0068")|(RC.equals("0063")|(RC.equals("0005"))))
                        throw new Exception();
                    else  running = false;
                } catch (Exception ex) {
                    // retry as a reversal/advice request, up to three more times
                    if(tryConnect<4){
                        // tryConnect goes 1→2→3→4 across three retries. When the fourth request
                        // also lands here, the loop stops, for four requests in total.
                        MTI = "2220";
                        tryConnect++;
                    }else{
                        running = false;
                        try {
                            customDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // initBalik also dismisses the dialog. The second dismiss here is wrapped so an
            // already-closed dialog causes no error.
            initBalik(response);
            try {
                customDialog.dismiss();
            } catch (Exception e) {
            }
        }
        /**
         * Shows the outcome of the last reply. Reading RC, RCM and MTI happens before any branch,
         * so a reply missing any of them, or not parseable, gets the generic failure message even
         * when RC is "0000".
         */
        public void initBalik(String response) {
            try {
                customDialog.dismiss();
            } catch (Exception e) {
            }
            try {
                JSONObject json = new JSONObject(response);
                String RC = json.getString("RC");
                String RCM = json.getString("RCM");
                String MTI = json.getString("MTI");
                // On success, game mode shows the paid and check-email text with the voucher and
                // nominal plus the share area. Pulsa mode instead shows lyBerhasil with the
                // nominal and number and hides the game views.
                if (RC.equals("0000")) {
                    txtNominalBerhasil.setText(OpenString.convertCurrency(NOMINAL,3,'.'));
                    txtTelpBerhasil.setText(txtNoSeluler.getText().toString());
                    if(ListVoucher.MODE ==ListVoucher.GAME)
                    {
                        lyBerhasil.setVisibility(View.GONE);
                        String berhasil =getResources().getString(R.string.pembayaranberhasil);
                        String cekEmail =getResources().getString(R.string.silahkancekimeluntukmendapatkantoken);
                        txtSilahkanCekImelUntukToken.setText(berhasil+". "+cekEmail);
                        txtSilahkanCekImelUntukToken.setVisibility(View.VISIBLE);
                        txtLabelNominal.setVisibility(View.VISIBLE);
                        txtLabelVoucher.setVisibility(View.VISIBLE);
                        txtVoucherGame.setVisibility(View.VISIBLE);
                        txtNominalGame.setVisibility(View.VISIBLE);
                        txtVoucherGame.setText(PRDETAIL);
                        txtNominalGame.setText(OpenString.convertCurrency(NOMINAL, 3, '.'));
                        lyShareGame.setVisibility(View.VISIBLE);
                    }
                    else {
                        lyBerhasil.setVisibility(View.VISIBLE);
                        txtSilahkanCekImelUntukToken.setVisibility(View.GONE);
                        txtVoucherGame.setVisibility(View.GONE);
                        txtNominalGame.setVisibility(View.GONE);
                        txtVoucherGame.setText("");
                        txtNominalGame.setText("");
                    }
                } else if(RC.equals("0068")|(RC.equals("0063")|(RC.equals("0005")))){
                    if(MTI.equals("2110")){
                        OpenDialog.showMessageOKDialog(DetailVoucher.this, getResources().getString(R.string.warning), RCM);
                    }else OpenDialog.showMessageOKDialog(DetailVoucher.this, getResources().getString(R.string.error), getResources().getString(R.string.transaksigagal));
                    lyBerhasil.setVisibility(View.GONE);
                }
                else if(!RC.equals("0000"))
                {
                    lyBerhasil.setVisibility(View.GONE);
                    OpenDialog.showMessageOKDialog(DetailVoucher.this, getResources().getString(R.string.warning), RCM);
                }
            } catch (Exception ex) {
                OpenDialog.showMessageOKDialog(DetailVoucher.this, getResources().getString(R.string.error), getResources().getString(R.string.transaksigagal));
            }
        }
    }
}
