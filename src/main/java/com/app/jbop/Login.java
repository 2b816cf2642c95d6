/*
 * Runs the login screen: on start it checks connectivity and, if online, probes four gateway URLs
 * at once, storing whichever answers through OpenData.saveDataUrl. onLogin sends the typed
 * credentials through ApiGetTask, and initData turns the reply's session into a repeating alarm
 * broadcast, saved account data and a created master database before opening Home. onResume skips
 * the form and opens Home directly when a username and session are already stored. Handler h only
 * logs whether a probe thread reported success (1) or timeout (0).
 */
package com.app.jbop;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.MasterDataDatabase;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.utils.OpenString;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Static st is filled from OpenData.getST in initData and copied into BroadcastReceiverMessage.st.
 */
public class Login extends Activity {
	public static String st = "";
	private RelativeLayout lyBroadcast;
	private EditText txtUsername;
	private EditText txtPassword;
	private CheckBox mCbShowPwd; 
	private static TextView txtBroadcast;
	private static ImageView btnShowbc, btnclosebc;
	private String messagebc;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, or the window refuses the feature
		// change.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.login);

		txtUsername = (EditText) findViewById(R.id.txtUsername);
		txtPassword = (EditText) findViewById(R.id.txtPassword);

		mCbShowPwd =(CheckBox) findViewById(R.id.chbox_showpassword);   

		mCbShowPwd.setOnCheckedChangeListener(new OnCheckedChangeListener()  {
			
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		         // Unchecked masks the password with dots; checked shows it as plain text.
		         if(!isChecked){
		            txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		        }else{
		           txtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		        }
		    }
		});
		ConnectivityManager cm = (ConnectivityManager) getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
        if (netInfo != null && netInfo.isConnected()) {
        	// Timeout of 1 * 60000 = 60000 ms per probe, so each watcher loop runs at most 600
        	// sleeps of 100 ms.
        	isNetworkAvailable(h, 1 * 60000);
	    } else {
	    	OpenDialog.showMessageOKDialog(this, getResources().getString(R.string.warning), getResources().getString(R.string.notconnectinet));
	    }
		
	}
	
	/**
	 * Starts two threads per URL: an inner one that sends a GET and sets responded on any
	 * completed request, and an outer watcher that polls that flag. If several gateways answer,
	 * each success calls saveDataUrl, so the stored URL is whichever wrote last. Each watcher
	 * sends its own message to handler, so four messages arrive in total.
	 */
	public void isNetworkAvailable(final Handler handler, final int timeout) {
		// make a thread to check the networkActtivity
		final Dialog customDialog = new Dialog(this, R.style.DialogBounceAnim);
		customDialog.setContentView(R.layout.custom_progress_dialog);
		
		// Tapping outside cancels the progress dialog; the cancel listener does nothing further.
		customDialog.setCanceledOnTouchOutside(true);	
		customDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		final String[] urlbackup = {"http://gateway.example/mobile/index.php", 
		"http://app1.gateway.example/mobile/index.php",
		"http://app2.gateway.example/mobile/index.php",
		"http://app3.gateway.example/mobile/index.php"};
		
		customDialog.show();
		
		for(int i=0;i<urlbackup.length;i++){
			Log.v("array url= ", urlbackup[i]);
			// Copied into a final local so the anonymous threads can capture the current URL
			// rather than the loop index.
			final String urlused = urlbackup[i];
			new Thread() {
			    private boolean responded = false;
			    @Override
			    public void run() {
			    	// ping
			    	new Thread() {
			    	    @Override
			    	    public void run() {
			    	    	SchemeRegistry schemeRegistry = new SchemeRegistry();
							schemeRegistry.register(new Scheme("http",
									PlainSocketFactory.getSocketFactory(), 80));
							schemeRegistry.register(new Scheme("https",
									SSLSocketFactory.getSocketFactory(), 443));
							HttpParams httpparams = new BasicHttpParams();
							// 150 * 1000 = 150000 ms, longer than the 60000 ms watcher limit, so a
							// slow gateway is reported as not responding before its request times
							// out.
							HttpConnectionParams.setConnectionTimeout(httpparams, 150 * 1000);
							HttpConnectionParams.setSoTimeout(httpparams, 150 * 1000);
							httpparams.setParameter("http.conn-manager.max-total", 30);
							httpparams.setParameter("http.conn-manager.max-per-route",
									new ConnPerRouteBean(30));
							httpparams.setParameter("http.protocol.expect-continue",
									false);
							HttpProtocolParams.setVersion(httpparams,
									HttpVersion.HTTP_1_1);

							httpparams.setIntParameter("http.connection.timeout", 150 * 1000);
							httpparams.setIntParameter("http.socket.timeout", 150 * 1000);
							httpparams.setLongParameter( "http.conn-manager.timeout", 150 * 1000L);
							
							ClientConnectionManager cm = new SingleClientConnManager(
									httpparams, schemeRegistry);
							HttpClient httpClient = new DefaultHttpClient(cm,
									httpparams);
			    	    	
			    	        try {
			    	            //connection for http
			    	            HttpRequestBase httpRequest =   new HttpGet(urlused);
			    	            if(httpRequest!=null){
				    	            httpRequest.setParams(httpparams);
				    	            // Any response, whatever its status code, counts as reachable;
				    	            // only a thrown exception leaves responded false.
				    	            httpClient.execute(httpRequest);
				    	            responded = true;
				    	            OpenData.saveDataUrl(Login.this, urlused);
			    	            }
						} catch (Exception e) {
						}
			    	    }
			    	}.start();
			
			        try {
			            int waited = 0;
			            // 1 x 60000 = 1 menit (default)
			            // 2 x 60000 = 2 menit, set timeout
			            // dst
			            while (!responded && (waited < timeout)) {
			                sleep(100);
			                if (!responded ) {
			                    waited += 100;
			                }
			            }
			        }
			        catch(InterruptedException e) {} 
			        finally {
			            // Success both signals 1 and closes the dialog; a timeout signals 0 and
			            // leaves the dialog open for the other URLs.
			            if (!responded) { 
			            	handler.sendEmptyMessage(0);
			            }
			            else { 
			            	handler.sendEmptyMessage(1);
			            	customDialog.dismiss();
			            }
			        }
			    }
			}.start();
			Log.v("array url used= ", urlused);
		}
	}
	
	/*
	 * 1 => connect.
	 * anything else => not connect.
	 */
	public Handler h = new Handler() {
	    @Override
	    public void handleMessage(final Message msg) {
	        if (msg.what != 1) {
	            System.out.println("not conect");
	        } else {
	            System.out.println("conect");
	        }
	    }
	};

	@Override
	protected void onResume() 
	{
		// Any exception thrown while reading or comparing the stored values is ignored, so the
		// login form is shown instead.
		try{
			String user = Account.getUsername(this, this);
			String sess = Account.getSession(this, this);
			System.out.println("Username : " + user);
			
			if( !((user.equals(null)|user.equals(""))|(sess.equals(""))|(sess.equals(null))) ){
				System.out.println("Username : " + user);
				Intent i = new Intent(this, Home.class);
				startActivity(i);
				finish();
			}
		}catch(Exception ex)
		{
		}

		// Prefills the username field with the last saved username; this still runs when Home was
		// just started above.
		txtUsername.setText(OpenData.getUsername(this, this));
		
		super.onResume();
	}

	public void onLogin(View v) {
		Aplikasi.counter = 0;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String IMEINumber = tm.getDeviceId();
        
		try {
			InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus() can return null when no view has focus; the catch lets the login
			// continue.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}

		JSONObject json = new JSONObject();
		// A failure partway through put leaves later keys unset, but the request is still sent
		// with what was added.
		try {
			json.put("SIGN", "YOUR_SIGNATURE");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", txtUsername.getText().toString().trim());
			json.put("CC", "02");
			json.put("DT", OpenDateTime.getNow());
			// The password field's raw text goes through OpenString.md5; the username is trimmed
			// but the password is not.
			json.put("PASW", OpenString.md5(txtPassword.getText().toString()));
			json.put("MTI", "2800");
			json.put("PAN", "10000");
			json.put("PC", "001");
			json.put("DEVID", IMEINumber);
		} catch (Exception ko) {
			ko.printStackTrace();
		}

		Map<String, String> params = new HashMap<String, String>();
		// The whole JSON object travels as one string under parameter "v".
		params.put("v", json.toString());
		new ApiGetTask(this, "Login", params, true) {
			@Override
			protected void onProgressUpdate(String response) throws Exception {
				// The reply handed to onProgressUpdate is passed to initData, which ends this
				// screen on success.
				Login.this.initData(response);
			}
		}.execute();
	}

	public void initData(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		System.out.println("test response received");
		// getString throws when "SS" is missing, which stops initData before any alarm, saving or
		// navigation happens.
		final String ss = json.getString("SS");

		 Intent intent = new Intent(this, BroadcastReceiverMessage.class);
		 // Session, st and uid are passed twice: as static fields on BroadcastReceiverMessage and
		 // as intent extras.
		 BroadcastReceiverMessage.session = ss;
		 st = OpenData.getST(Login.this, Login.this);
		 BroadcastReceiverMessage.st = st;
		 BroadcastReceiverMessage.uid = txtUsername.getText().toString();
		 intent.putExtra("ss", ss);
		 intent.putExtra("st", st);
		 intent.putExtra("uid", txtUsername.getText().toString());
		 // Request code 0 and flags 0, so repeated logins resolve to the same broadcast target
		 // with the same intent action.
		 PendingIntent pendingIntent= PendingIntent.getBroadcast(this, 0, intent, 0);
		 AlarmManager alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
		 // First fires immediately, then repeats every Constant.notif_inbox milliseconds, waking
		 // the device.
		 alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), Constant.notif_inbox, pendingIntent);
		
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Session and username are stored off the UI thread; the saved username is only
				// rewritten when it differs from the typed one.
				Account.setSession(ss);
				Account.setUsername(Login.this, txtUsername.getText().toString());
				
				OpenData.saveUserAuth(Login.this, txtUsername.getText().toString(), Account.getSession(Login.this, Login.this));
				if (!txtUsername.getText().toString().equals(OpenData.getUsername(Login.this, Login.this))) {
					OpenData.saveUsername(Login.this, txtUsername.getText().toString());
				}
			}
		}).start();

		OpenData.clearSavedResponse(Login.this);
		
		MasterDataDatabase db = new MasterDataDatabase(this);
		
		// Tries bikinDatabase with empty arguments first; if that throws, it retries with a path
		// built from lokasidb + "/external_sd" + namafolder, plus namadatabase for the file.
		try{
			db.bikinDatabase("", "");
		}catch(Exception x){
			db.bikinDatabase(MasterDataDatabase.lokasidb+"/external_sd"+MasterDataDatabase.namafolder, MasterDataDatabase.lokasidb+"/external_sd"+MasterDataDatabase.namafolder+MasterDataDatabase.namadatabase);
		}
		

		Intent i = new Intent(this, Home.class);
		startActivity(i);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The recursive walk must visit children before removeAllViews, otherwise the nested
		// backgrounds would never be reached.
		unbindDrawables(findViewById(R.id.loginRootView));
		System.gc();
		Runtime.getRuntime().gc();
	}
	/**
	 * Clears each background drawable's callback and empties every ViewGroup, depth first, so
	 * drawables stop holding references to this screen's views.
	 */
	private void unbindDrawables(View view)
	{
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) 
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
		    }
		    ((ViewGroup) view).removeAllViews();
		}
	}

}
