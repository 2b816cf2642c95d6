/*
 * Runs one HTTP request off the UI thread against the server address stored through OpenData,
 * shows an optional progress dialog meanwhile, and hands the raw response text to the subclass's
 * onProgressUpdate(String). Control passes from onPreExecute (show the dialog) to doInBackground
 * (load the address, send, keep the response) to onPostExecute, which logs the response and calls
 * the subclass hook. If that hook throws, the response is parsed as JSON. RC "0011" shows a
 * blocking message that clears stored credentials and the address and restarts at Login. Any other
 * RC shows the RCM text, and text that does not parse shows a connection-problem message.
 */
package com.app.jbop.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.app.jbop.Login;
import com.app.jbop.R;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.utils.HttpRequest;
import com.app.jbop.utils.OpenDialog;
import com.app.jbop.widget.BounceDialog;

import java.util.Map;

import org.json.JSONObject;

public abstract class ApiGetTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Volatile because onCancelled writes it on the UI thread while doInBackground reads it on the
	 * worker thread.
	 */
	private volatile boolean running = true;
	private Map<String, String> params;
	private String response = "";
	private Activity activity;
	public Dialog customDialog = null;
	private boolean showDialog;
	/**
	 * When true, onPostExecute leaves the progress dialog open, and the caller must close it later
	 * with dismissDialog().
	 */
	public boolean manualShowDialog;
	private boolean showLog = true;
	private String urlused = "";

	public ApiGetTask(Activity act, String msg, Map<String, String> p,
			boolean pb) {
		super();
		this.params = p;
		this.activity = act;
		this.showDialog = pb;
		// The dialog is built even when pb is false, because its cancel listener is the only path
		// that cancels the task from the UI.
		customDialog = new Dialog(act, R.style.DialogBounceAnim);
		customDialog.setContentView(R.layout.custom_progress_dialog);
		// A touch outside the dialog cancels it, which runs cancel(true), so onCancelled runs
		// instead of onPostExecute.
		customDialog.setCanceledOnTouchOutside(true);
		customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ApiGetTask.this.cancel(true);
			}
		});

	}

	@Override
	protected void onCancelled() {
		running = false;
		try {
			customDialog.dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPreExecute() {
		if (showDialog) {
			customDialog.show();
		}
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		// A stored URL of "0" shows the no-URL message on the UI thread and sends nothing; a null
		// params map skips the request and leaves the response empty.
		while (running && params != null) {
			HttpRequest req = null;
			// The loop body runs at most once, because both branches set running to false. If the
			// task is cancelled before it starts, nothing is sent.
			if (OpenData.loadDataURL(activity).equals("0")) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OpenDialog.showMessageOKDialog(activity, activity
								.getResources().getString(R.string.warning), activity
								.getResources().getString(R.string.noturl));
					}
				});
				running = false;
			} else {
				// Constant.url is a shared static that every request overwrites with the trimmed
				// stored address.
				Constant.url = OpenData.loadDataURL(activity).trim();
				System.out.println("url : " + Constant.url);
				req = new HttpRequest(Constant.url, params, 2);
				response = req.sendRequest();
				running = false;
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void a) {
		if (showLog)
			System.out.println("Response : " + response);
		try {
			// The response is still "" when params was null or no address was stored, and the hook
			// receives that empty text.
			onProgressUpdate(response);
		} catch (Exception e) {
			String pesan;
			System.out.println("Error : " + e.getMessage());
			try {
				JSONObject json = new JSONObject(response);
				pesan = json.getString("RCM");

				// For example, {"RC":"0011","RCM":"..."} takes this branch and shows RCM in a
				// dialog that cannot be cancelled.
				if (json.getString("RC").equals("0011")) {
					try {
						final BounceDialog bd = new BounceDialog(activity);
						bd.setMessage(pesan);
						bd.setTitle(activity.getResources().getString(
								R.string.warning));
						bd.setCancelable(false);
						bd.setPositiveButton("OK", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Set Session kosong agar tidak login di
								// halaman_utama
								bd.dismiss();

								// Credentials, the stored address and the session are cleared
								// before Login starts, so the next screen starts without a
								// session. NO_HISTORY together with finish() leaves neither screen
								// on the back stack.
								OpenData.clearUserAuth(activity);
								OpenData.cleardataurl(activity);
								Account.setSession("");
								Intent i = new Intent(activity, Login.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								activity.startActivity(i);
								activity.finish();

								bd.dismiss();
							}
						});
						bd.show();

					} catch (Exception ex) {
					}

				} else {
					if (showDialog) {
						OpenDialog.showMessageOKDialog(activity, activity
								.getResources().getString(R.string.warning),
								pesan);
					}

				}
			} catch (Exception ee) {
				pesan = activity.getResources().getString(
						R.string.problemconnection);
				try {
					if (showDialog) {
						OpenDialog.showMessageOKDialog(activity, activity
								.getResources().getString(R.string.warning),
								pesan);
					}

				} catch (Exception eee) {
				}

			}

		}
		// This runs after every outcome, including the error dialogs above.
		if (!manualShowDialog) {
			try {
				customDialog.dismiss();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Receives the raw response on the UI thread. Throwing from here sends the response into the
	 * JSON error handling in onPostExecute.
	 */
	protected abstract void onProgressUpdate(String string) throws Exception;

	public void dismissDialog() {
		try {
			customDialog.dismiss();
		} catch (Exception e) {
		}
	}
}
