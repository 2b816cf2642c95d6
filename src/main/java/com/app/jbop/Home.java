/*
 * Runs the app's main screen as an ActivityGroup. It holds a left side-menu drawer around a
 * header, a content frame that shows child activities started through the LocalActivityManager, an
 * ad bar and a broadcast bar. Menu handlers set the selected tab, replace the shared static intent
 * stack with a single page intent and pass it to closeOptions, which renders it. movePage renders
 * an intent taken from the stack, and onBackPressed pops the stack to go back. Server requests are
 * JSON objects sent as the "v" parameter through ApiGetTask, whose onProgressUpdate override
 * receives the response. Views and the context sit in static fields so that static helpers work
 * without an instance, which requires onCreate to have run first.
 */
package com.app.jbop;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.jbop.api.ApiGetTask;
import com.app.jbop.db.OpenData;
import com.app.jbop.model.Account;
import com.app.jbop.model.Constant;
import com.app.jbop.model.VIklan;
import com.app.jbop.model.Vbm;
import com.app.jbop.page.kai.SeatBooking;
import com.app.jbop.page.profile.Profile;
import com.app.jbop.page.profile.ProfilePengguna;
import com.app.jbop.quick.ActionItem;
import com.app.jbop.quick.QuickAction;
import com.app.jbop.utils.ImageLoader;
import com.app.jbop.utils.OpenDateTime;
import com.app.jbop.widget.BounceDialog;
import com.app.jbop.widget.BounceDialogBc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ActivityGroup so that each page runs as an embedded activity whose decor view is placed
 * in the content frame.
 */
public class Home extends ActivityGroup {
	private static int mTranslateDuration = 200;
	/**
	 * Starts and keeps the embedded child activities. Each child is registered under the string in
	 * its intent's "id" extra.
	 */
	private static LocalActivityManager mActivityManager;
	/**
	 * Navigation history of page intents, shared statically. Each menu handler replaces it with a
	 * new stack holding one intent, and onBackPressed pops it and shows the new top. It is null
	 * until a menu handler has run, and onCreate ensures that through onAplikasiClick.
	 */
	public static Stack<Intent> stack;
	
	@SuppressWarnings("unused")
	private static int mFinalXPosition;
	private static ImageView btnHome,btnNoAds, btnShowAds, btnShowbc, btnclosebc;
	/**
	 * Set to this activity in onCreate. The static helpers use it to reach resources and to build
	 * ImageLoaders.
	 */
	private static Context ctx;
	
	/* OUTLET */
	private static TextView txtAplikasi;
	private static TextView txtBeranda;
	private static TextView txtProfile;
	private static TextView txtPesan;
	
	private static TextView txtSubTitle;
	private static TextView txtPhotoProfile;
	
	
	private static View mViewLayout;
	private static View mViewOptions;
	
	private Button btnAplikasi;
	private Button btnBeranda;
	private Button btnProfile;
	public static ImageView btnSetting;
	public static ImageView imgLogoHeader;
	public static RelativeLayout lyRelativeHeader;
	private static FrameLayout mViewContent;
	
	private MenuDrawer mMenuDrawer;
	
	/**
	 * LN and REF are sent with every ad request, and an empty LN goes out as "0". The refresh
	 * timer only repeats the request while LN is not empty. onCreate resets both to empty.
	 */
	public static String LN = "";
	public static String REF = "";
	public static String REF_LOGO = "";
	
	/**
	 * Ad size code sent as SIZE. showIklan picks it from the screen width, and it keeps its
	 * previous value when no width range matches.
	 */
	private static int TIPE_ADS = 10;
	private RelativeLayout lyIklan;
	private RelativeLayout lyBroadcast;
	private TextView txtIklan; 
	private static TextView txtBroadcast; 
	private ImageView imgIklan;
	/**
	 * Joined broadcast text from the last broadcast response, which onClick shows in full. It is
	 * null until that response arrives.
	 */
	private String messagebc;
	/**
	 * Ads parsed from the latest ad response. The whole list is replaced on each response, and the
	 * rotation runnable reads it.
	 */
	private Vector<VIklan> iklan;
	private Vector<Vbm> broadcast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_content);
		
		// Attached on the left with full-screen touch mode, so the menu can be dragged open from
		// anywhere on the content. Its width comes from the panjangMenu dimension.
		mMenuDrawer = MenuDrawer.attach(this, Position.LEFT);
		mMenuDrawer.setContentView(R.layout.home_content);
		mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
		mMenuDrawer.setMenuView(R.layout.home_list_menu);
		mMenuDrawer.setMenuSize(getResources().getDimensionPixelSize(R.dimen.panjangMenu));
		
		// OUTLET 
		imgLogoHeader = (ImageView) findViewById(R.id.imgLogoHeader);
		
		btnAplikasi = (Button) findViewById(R.id.btnAplikasi);
		btnBeranda = (Button) findViewById(R.id.btnBeranda);
		btnProfile = (Button) findViewById(R.id.btnProfile);
		btnSetting = (ImageView) findViewById(R.id.btnSettings);
		
		/* TEXT */
		txtBeranda = (TextView) findViewById(R.id.txtBeranda);
		txtProfile = (TextView) findViewById(R.id.txtProfile);
		txtPesan = (TextView) findViewById(R.id.txtPesan);
		txtAplikasi = (TextView) findViewById(R.id.txtAplikasi);
		
		txtSubTitle = (TextView) findViewById(R.id.txtSubTitle);
		txtPhotoProfile = (TextView) findViewById(R.id.txtPhotoProfile);
		txtPhotoProfile.setText(Account.getUsername(this, this));
		
		
		mActivityManager = getLocalActivityManager();
		mViewLayout = findViewById(R.id.ViewLayout);
		mViewOptions = findViewById(R.id.ViewOptions);
		mViewContent = (FrameLayout) findViewById(R.id.ViewContent);
		btnHome = (ImageView) findViewById(R.id.btnHome);
		
		lyIklan = (RelativeLayout) findViewById(R.id.lyIklan);
		lyBroadcast = (RelativeLayout) findViewById(R.id.lybrodcast);
		imgIklan = (ImageView) findViewById(R.id.imgIklan);
		txtIklan = (TextView) findViewById(R.id.txtIklan);
		txtBroadcast = (TextView) findViewById(R.id.txtbrodcast);
		// The selected state is what lets a TextView marquee scroll, if the layout enables one for
		// this view.
		txtBroadcast.setSelected(true);
		txtSubTitle.setVisibility(View.GONE);
		
		btnShowAds = (ImageView) findViewById(R.id.btnShowAds);
		btnShowbc = (ImageView) findViewById(R.id.btnShowbc);
		btnNoAds = (ImageView) findViewById(R.id.btnCloseAds);
		btnclosebc = (ImageView) findViewById(R.id.btnCloseBC);
		
		lyRelativeHeader = (RelativeLayout) findViewById(R.id.lyRelativeHeader);
		
		// The ad bar starts visible, and its restore button starts hidden.
		showAds(true);
		btnNoAds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 showAds(false);
			}
		});
		btnclosebc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBc(false);
			}
		});
		
		btnShowAds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAds(true);
			}
		});
		btnShowbc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBc(true);
			}
		});
		
		
		
		// The options view starts disabled, and closeOptions disables it again after every
		// navigation.
		mViewOptions.setEnabled(false);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowClick(v);
			}
		});
		
		// Set before the first page is started below, so the static helpers have a context from
		// then on.
		ctx = this;
		// goToMessage is reset on every creation. It becomes 1 only when the launching intent
		// carries an int extra "id" equal to 1; a missing key reads as 0. Any failure while
		// reading the extras leaves it at 0.
		try {
			Aplikasi.goToMessage = 0;
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
		    	if(extras.getInt("id") == 1) // go to message
		    		Aplikasi.goToMessage = 1;		    	
			}
		}catch(Exception e) {Aplikasi.goToMessage = 0;}
		
		
		// Opens the Aplikasi page as the start screen. This also creates the stack for the first
		// time.
		onAplikasiClick(null);
		
		// Cleared before the first ad request, so that request carries LN "0" and an empty REF.
		// The refresh timer then skips further requests until LN is set.
		LN = "";
		REF = "";
		
		// Starts the ad refresh cycle, slides the broadcast bar in and requests its text.
		showIklan();
		showBc(true);
		initDataJsonbc();
		
	}
	
	/**
	 * Slides the ad bar in when tampil is true and out when it is false, over 700 ms. The restore
	 * button is shown only while the bar is hidden. Visibility is set right after the animation
	 * starts, so the final state does not wait for the animation.
	 */
	protected void showAds(boolean tampil) {
		Animation slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_up);
		Animation slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
		
		slideInBottom.setDuration(700);
		slideOutBottom.setDuration(700);
		
		if(tampil)
		{
			lyIklan.startAnimation(slideInBottom);
			lyIklan.setVisibility(View.VISIBLE);
			btnShowAds.setVisibility(View.GONE);
		} else {
			lyIklan.startAnimation(slideOutBottom);
			lyIklan.setVisibility(View.GONE);
			btnShowAds.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Does the same 700 ms slide in or out as showAds, applied to the broadcast bar and its own
	 * restore button.
	 */
	protected void showBc(boolean tampil) {
		Animation slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_up);
		Animation slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
		
		slideInBottom.setDuration(700);
		slideOutBottom.setDuration(700);
		if(tampil)
		{
			lyBroadcast.startAnimation(slideInBottom);
			lyBroadcast.setVisibility(View.VISIBLE);
			btnShowbc.setVisibility(View.GONE);
		} else {
			lyBroadcast.startAnimation(slideOutBottom);
			lyBroadcast.setVisibility(View.GONE);
			btnShowbc.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Messages from the last broadcast response, rebuilt on every response.
	 */
	private List<String> bcmessage;
	/**
	 * Builds the broadcast request (MTI 2600, PAN 16000) from the user id, ST, current time and
	 * session. A failure while filling the JSON is ignored, and the fields put so far are still
	 * sent.
	 */
	protected void initDataJsonbc() {
		JSONObject json = new JSONObject();
		try {
			json.put("MTI", "2600");
			json.put("PAN", "16000");
			json.put("CC", "02");
			json.put("UID", Account.getUsername(this, this));
			json.put("ST", OpenData.getST(this, this));
			json.put("DT", OpenDateTime.getNow());
			json.put("SS", Account.getSession(this, this));
			json.put("SIGN", "SIGNATURE_PLACEHOLDER");
		}catch(Exception e) {}
		
		Map<String,String> params = new HashMap<String,String>();
		params.put("v", json.toString());
		
		ApiGetTask task = new ApiGetTask(this, "", params, false)
		{
			protected void onProgressUpdate(String response) throws Exception  
			{
				// The response must hold "BM" as a string containing a JSON array of objects with
				// "BMMSG". A missing key or bad JSON throws before the bar text is set.
				JSONObject json = new JSONObject(response);
				System.out.println("response bc : " +response);
				String message = json.getString("BM");
				System.out.println("message : " +message);
				JSONArray jsonBMArray = new JSONArray(message);
				bcmessage = new ArrayList<String>();
				for (int i = 0; i < jsonBMArray.length(); i++) {
					JSONObject jo = jsonBMArray.getJSONObject(i);
					bcmessage.add(jo.getString("BMMSG"));
			    }
				// Messages are separated by a newline, a space and another newline. For BM
				// [{"BMMSG":"a"},{"BMMSG":"b"}], the bar shows "a", a line holding a space, then
				// "b".
				String newString = TextUtils.join("\n \n", bcmessage);
				txtBroadcast.setText(newString);
				messagebc = newString;
			}
		};
		
		task.execute();
		
		
	}
	/**
	 * Shows the whole broadcast text in a dialog that only its close button dismisses. messagebc
	 * is null if no broadcast response has arrived yet.
	 */
	public void onClick(View v){
        final BounceDialogBc bd = new BounceDialogBc(this);
        bd.setMessage(messagebc);
        bd.setTitle(getResources().getString(R.string.brodcast));
        bd.setCancelable(false);
        bd.setPositiveButton(getResources().getString(R.string.tutup), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	bd.dismiss();
            }
        });
        bd.show();
    }
	
	@SuppressWarnings("deprecation")
	public void showIklan() {  
		// Display.getWidth is deprecated, which is why the method suppresses the warning. It gives
		// the width in pixels.
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
	 
		// The checks overlap and run in order. A width of 400 gives 9, 490 gives 9 and then 12,
		// 700 gives 12 and 800 gives 11. Widths 765 to 768 match no branch and keep the earlier
		// value, which starts at 10.
		if (width < 500)
			TIPE_ADS = 9;
		else if (width < 765 && width > 480)
        {
        	TIPE_ADS = 12;
        }
		if (width > 768)
			TIPE_ADS = 11;
		
		// One request is made immediately. The timer then fires at 0 ms and every 180000 ms (3
		// minutes), but it only requests again while LN is not empty. It ends with this activity.
		initDataJsonAds();
		// The handler is created here on the UI thread, so runnables posted from the timer thread,
		// and the requests they start, run on the UI thread.
		final Handler handle=new Handler();
        final Runnable doUpdateView = new Runnable()
        {
            @Override
            public void run() {
            	if (!LN.equals(""))
            		initDataJsonAds();
            }
        };
        
        // Kept in a field so onDestroy can cancel it. onDestroy expects showIklan to have run.
        timerAds = new Timer();
        timerAds.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            	handle.post(doUpdateView);
            }
        }, 0 , Constant.cek_iklan_server);
	}
	
	/**
	 * Requests the ad list (MTI 2600, PAN 14000, PC 140001) for the current LN, REF and size code.
	 * As in the broadcast request, a failure while filling the JSON sends a partial object.
	 */
	protected void initDataJsonAds() {
		
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN","SIGNATURE_PLACEHOLDER");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("MTI", "2600");
			json.put("CC", "02");
			json.put("DT", OpenDateTime.getNow());
			json.put("PAN", "14000");
			json.put("SS", Account.getSession(this, this));
			json.put("PC", "140001");
			json.put("LN", LN.equals("")?"0":LN);
			json.put("REF", REF);
			json.put("SIZE", TIPE_ADS);
		} catch (Exception e) { }

		Map<String,String> params = new HashMap<String,String>();



		params.put("v", json.toString());
		ApiGetTask task = new ApiGetTask(this, "", params, false){

			
			protected void onProgressUpdate(String response) throws Exception  {
				
				JSONObject json = new JSONObject(response);
				// SRCL is a string that itself holds a JSON array. Each entry must have ADURL and
				// IMGTXT, and IMGURL is optional.
				String srcl = json.getString("SRCL");
				JSONArray jsonSrclArray = new JSONArray(srcl);
				
				// The field is replaced before parsing, so a response that fails part way leaves
				// the entries parsed so far in the list.
				iklan = new Vector<VIklan>();
				for (int i = 0; i < jsonSrclArray.length(); i++) {
					JSONObject jo = jsonSrclArray.getJSONObject(i);
					VIklan ads = new VIklan();
					// ID is the ad's position within this response only.
					ads.ID 	= i;
					ads.ADURL = jo.getString("ADURL");
					
					// When IMGURL is missing, the ad becomes text-only with IMGURL set to "",
					// which initIklan uses to pick the text view. A missing IMGTXT throws on
					// either path and ends the handler before any ad is shown.
					try
					{
						ads.IMGURL = jo.getString("IMGURL");
						ads.IMGTXT = jo.getString("IMGTXT");
					} catch (Exception x) {
						ads.IMGTXT = jo.getString("IMGTXT");
						ads.IMGURL = "";
					}
					
					iklan.add(ads);
			    }
				// The first ad is shown at once. An empty SRCL array makes get(0) throw here, so
				// changeAds never starts. Every successful response restarts the rotation timer.
				initIklan(iklan.get(0));
				changeAds();
			}
		};
		
		task.execute();
	}

	/**
	 * Index of the next ad to show. It wraps back to 0 at the end of the list.
	 */
	int indexAds = 0;
	/** The ad list's refresh timer (showIklan) and the rotation timer (changeAds). */
	Timer timerAds, timerChangeAds;
	/**
	 * Cycles through the ads every 60000 ms (1 minute), starting immediately, in place of an
	 * earlier rotation. The runnable is posted to the main thread's handler so the views are
	 * updated on the UI thread.
	 */
	public void changeAds() {
		// Created on the calling thread. That is the UI thread when changeAds is called from the
		// ad response handler.
		final Handler handle=new Handler();
        final Runnable doUpdateView = new Runnable()
        {
		public void run() {
			// Skips an empty list. If indexAds lies past the end of a newer, shorter list, get
			// throws and the first ad is shown instead. The index then advances and wraps; with 3
			// ads the order is 0, 1, 2, 0.
			if (iklan.size()>0) {
				try {
					initIklan(iklan.get(indexAds));
				} catch (Exception x) {
					initIklan(iklan.get(0));
				}
				indexAds++;
				if (indexAds >= iklan.size())
					indexAds = 0;
			}
			}
		};

		// Cancelling the previous timer means each response leaves exactly one rotation running,
		// starting again from the current indexAds.
		if (timerChangeAds != null)
			timerChangeAds.cancel();
		timerChangeAds = new Timer();
	    timerChangeAds.scheduleAtFixedRate(new TimerTask() {
	        @Override
	        public void run() {
	        	handle.post(doUpdateView);
	        }
	    }, 0 , Constant.ganti_tampilan_iklan);
	}
	
	/**
	 * Shows text when IMGURL is "" and otherwise loads the image; the view of the ad's kind is
	 * shown and the other one hidden. Tapping the bar opens ADURL, and a failure to start the
	 * viewer is ignored.
	 */
	public void initIklan(final VIklan ads) {
		// An ad counts as text-only exactly when IMGURL equals "". IMGURL must not be null.
		if (ads.IMGURL.equals("")) {
			imgIklan.setVisibility(View.GONE);
			txtIklan.setVisibility(View.VISIBLE);
			txtIklan.setText("" + ads.IMGTXT);
		} else {
			txtIklan.setVisibility(View.GONE);
			imgIklan.setVisibility(View.VISIBLE);
			// The image is loaded inside the onProgressUpdate of an ApiGetTask built with no
			// parameters, so it happens only when that task reports a response. The view's tag is
			// set to the URL before DisplayImage is called.
			ApiGetTask taskAds = new ApiGetTask(this, "", null, false){
				protected void onProgressUpdate(String response) throws Exception  {
			    	
					ImageLoader imgLoader = new ImageLoader(ctx);
					imgIklan.setTag(ads.IMGURL);
					imgLoader.DisplayImage(ads.IMGURL, Home.this, imgIklan);
				}
			};
			
			taskAds.execute();
		}
		
		// The listener is replaced on every call, so a tap opens the ADURL of the ad that is
		// currently displayed.
		lyIklan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String url = ads.ADURL;
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try
				{
					startActivity(i);
				} catch (Exception x) { }
				
			}
		});
	}
	
	/**
	 * Reloads the four menu labels from resources. Needs ctx and the label views that onCreate
	 * sets.
	 */
	public static void initText() {
		txtAplikasi.setText(ctx.getResources().getString(R.string.aplikasi));
		txtBeranda.setText(ctx.getResources().getString(R.string.beranda));
		txtPesan.setText(ctx.getResources().getString(R.string.pesan));
		txtProfile.setText(ctx.getResources().getString(R.string.profile));
	}
	
	/**
	 * A blank or whitespace-only text hides the subtitle, and any other text shows it. A null
	 * argument passes setText and then throws at trim.
	 */
	public static void setSubTitle(String kata) {
		txtSubTitle.setVisibility(View.VISIBLE);
		txtSubTitle.setText(kata);
		if (kata.trim().equals(""))
			txtSubTitle.setVisibility(View.GONE);
	}
	
	/**
	 * Loads the logo at url into the header image using an ImageLoader built on ctx. The view's
	 * tag is set to the url first.
	 */
	public static void setLogoHeader(String url, Activity activity) {
		System.out.println("logo3: " + imgLogoHeader );
		ImageLoader imgLoader = new ImageLoader(ctx);
		
		imgLogoHeader.setTag(url);
		imgLoader.DisplayImage(url, activity, imgLogoHeader);
	}

	/**
	 * Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a supported color name such as "red". Any
	 * other string throws IllegalArgumentException.
	 */
	public static void setBackgroundHeader(String color) {
		lyRelativeHeader.setBackgroundColor(Color.parseColor(color));
	}
	
	/**
	 * Uses the same color string rules as setBackgroundHeader, applied to the subtitle background.
	 */
	public static void setBackgroundSubHeader(String color) {
		txtSubTitle.setBackgroundColor(Color.parseColor(color));
	}
	
	@Override
	protected void onResume() {
		// init runs before super.onResume on every resume, so the saved response is fetched
		// whenever none is stored.
		init();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Both timers are cancelled so neither keeps firing after the activity is gone. timerAds
		// comes from showIklan during onCreate, while timerChangeAds exists only after the first
		// ad response.
		timerAds.cancel();
		if (timerChangeAds != null)
			timerChangeAds.cancel();
		super.onDestroy();
	}
	
	
	/**
	 * Fetches the saved response only when none is stored, and shows a please-wait progress
	 * message while doing so. The reply replaces the stored value, so later resumes skip the
	 * request until logout or exit clears it.
	 */
	public void init() { 		
		String response = OpenData.getSavedResponse(this);
		if (response == null) {
			 Map<String,String> params = new HashMap<String,String>();
			 // This request (PAN 12000, PC 120002) is built by string concatenation using
			 // single-quoted keys and values, unlike the JSONObject-built requests.
			 params.put("v","{'SIGN':'SIGNATURE_PLACEHOLDER','ST':'" +
					OpenData.getST(this, this) + "','UID':'" + Account.getUsername(this, this) +
					 "','MTI':'2600','CC':'02','DT':'" + OpenDateTime.getNow() + "','PAN':'12000'" +
					 ",'SS':'" + Account.getSession(this, this) + "','PC':'120002'}");
			ApiGetTask task = new ApiGetTask(this, getResources().getString(R.string.pleasewait), params, true) 
			{
				protected void onProgressUpdate(String response) throws Exception {
						OpenData.clearSavedResponse(Home.this);
						OpenData.saveResponse(Home.this, response);
				}
			};
			task.execute();
		}
	}
	
	/**
	 * Works like the other menu handlers. It hides the keyboard, ignoring failures such as having
	 * no focused view, clears the tab selection and makes one ProfilePengguna intent the whole
	 * stack before closeOptions shows it. Only this handler adds CLEAR_TOP and NO_HISTORY itself.
	 */
	public void onActivityProfileClick(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager)
			getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (@SuppressWarnings("unused") Exception ec) {}
		
		btnBeranda.setSelected(false);
		btnProfile.setSelected(false);
		btnAplikasi.setSelected(false);
		Intent i = new Intent(this, ProfilePengguna.class);
		i.putExtra("id", "profilepengguna");
		
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
		// With a single entry on the stack, the next back press empties it and leaves the app,
		// unless a SeatBooking or ListTransaksi check runs first.
		stack = new Stack<Intent>();
		stack.clear();
	    stack.push(i);
	    
		closeOptions(i);
	}
	
	/**
	 * Selects the Beranda tab and makes the Beranda page the only stack entry.
	 */
	public void onActivityOneClick(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager)
			getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (@SuppressWarnings("unused") Exception ec) {}
		
		btnBeranda.setSelected(true);
		btnProfile.setSelected(false);
		btnAplikasi.setSelected(false);
		Intent i = new Intent(this, Beranda.class);
		i.putExtra("id", "beranda");
		
		stack = new Stack<Intent>();
		stack.clear();
	    stack.push(i);
	    
		closeOptions(i);
	}
	
	/**
	 * Selects the profile tab and makes the Profile page the only stack entry.
	 */
	public void onActivityTwoClick(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager)
			getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (@SuppressWarnings("unused") Exception ec) {}
		
		btnProfile.setSelected(true);
		btnAplikasi.setSelected(false);
		btnBeranda.setSelected(false);
		
		stack = new Stack<Intent>();
		stack.clear();
		Intent i = new Intent(this, Profile.class);
		i.putExtra("id", "profile");
		
		stack.push(i);
		closeOptions(i);
	}

	/**
	 * Selects the Aplikasi tab. Its intent also carries counter "0", and "aplikasi" is the one id
	 * that movePage starts without CLEAR_TOP.
	 */
	public void onAplikasiClick(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager)
			getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (@SuppressWarnings("unused") Exception ec) {}
		
		btnAplikasi.setSelected(true);
		btnBeranda.setSelected(false);
		btnProfile.setSelected(false);
	
		stack = new Stack<Intent>();
		stack.clear();
		Intent i = new Intent(this, Aplikasi.class);
		i.putExtra("id", "aplikasi");
		i.putExtra("counter", "0");
		
		stack.push(i);
		
		closeOptions(i);
	}
	
	/**
	 * Only hides the keyboard and clears every tab selection. It opens no page and leaves the
	 * stack as it is.
	 */
	public void onMessageClick(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager)
			getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (@SuppressWarnings("unused") Exception ec) {}
		
		btnAplikasi.setSelected(false);
		btnBeranda.setSelected(false);
		btnProfile.setSelected(false);
	}
	
	/**
	 * The server logout request is fired first and is not awaited. Local auth, the saved response
	 * and the session are cleared right away, then Login is shown and this activity finishes; the
	 * server URL is cleared once the logout request is answered, since the request reads it.
	 */
	public void onLogoutClick(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager)
			getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (@SuppressWarnings("unused") Exception ec) {}
		
		// logout reads the user id and session while building its JSON, so it has to stay ahead of
		// the clearing calls below.
		logout();
		
		OpenData.clearUserAuth(this);
		OpenData.clearSavedResponse(this);
		Account.setSession("");
		
    	Intent loginScreen = new Intent(this, Login.class);
    	loginScreen.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    	startActivity(loginScreen);
    	this.finish();		
	}
	
	/**
	 * Same steps as onLogoutClick, except that the server URL is also cleared right away.
	 * System.exit then ends the process just after the logout request has been started.
	 */
	public void onExitClick(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager)
			getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (@SuppressWarnings("unused") Exception ec) {}
		logout();
		
		OpenData.clearUserAuth(this);
		OpenData.cleardataurl(this);
		OpenData.clearSavedResponse(this);
		Account.setSession("");
		
    	System.exit(0);
	}
	
	/**
	 * Toggle the side menu.
	 */
	public void onShowClick(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager)
			getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (@SuppressWarnings("unused") Exception ec) {}
		mMenuDrawer.toggleMenu();
	}
	/**
	 * Shows the page of the given intent in the content area.
	 * 
	 * @param intent
	 *            The intent of the page to show.
	 */
	public static void movePage(Intent intent) {
		// A null intent does nothing. The "id" extra must be non-null, because it names the child
		// and decides the settings button. Every id except "aplikasi" gets CLEAR_TOP, which the
		// LocalActivityManager uses to restart that child rather than reuse it. The flag is added
		// to the passed intent itself, which can be the one held in the stack.
		if (intent != null) {
			if(!intent.getStringExtra("id").equals("aplikasi"))
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			
			// The old page's views are removed before the new child's decor view is added, so the
			// frame holds one page at a time.
			mViewContent.removeAllViews();
			View view = mActivityManager.startActivity(intent.getStringExtra("id"),
					intent).getDecorView();
			mViewContent.addView(view);

			String data = intent.getStringExtra("id");
			// The ids listed here are the same ones onSettings builds actions for. Any other id
			// hides the button while keeping its space.
			if (data.equals("detailmessage")|data.equals("listtransaksi")|data.equals("listmessageoutbox")|data.equals("listmessage")|
					data.equals("profilepengguna")|data.equals("sumberdana")|data.equals("daftar_rekening_tujuan")|data.equals("cashout")) {
				btnSetting.setVisibility(View.VISIBLE);
			}
			else {
				btnSetting.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Closes the side menu and, if an intent is given, shows its page.
	 */
	public void closeOptions(Intent intent) {
		// Closes the drawer first and disables the options view whether or not an intent is given.
		// Passing null therefore only closes the menu, which onBackPressed uses.
		mMenuDrawer.closeMenu();
		
		mViewOptions.setEnabled(false);
		mViewOptions.setClickable(false);
		
		
		// Renders the page the same way as movePage but adds no flags. Its settings-button list
		// leaves out daftar_rekening_tujuan.
		if (intent != null) {
	
			mViewContent.removeAllViews();
			View view = mActivityManager.startActivity(intent.getStringExtra("id"), intent).getDecorView();
			mViewContent.addView(view);

			String data = intent.getStringExtra("id");
			if (data.equals("detailmessage")|data.equals("listtransaksi")|data.equals("listmessageoutbox")|data.equals("listmessage")|
					data.equals("profilepengguna")|data.equals("sumberdana")|data.equals("cashout")) {
				btnSetting.setVisibility(View.VISIBLE);
			}
			else {
				btnSetting.setVisibility(View.INVISIBLE);
			}
		}
		// Binds the home button again to the menu toggle, the same handler onCreate sets.
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				onShowClick(v);
			}
		});
	}
	
	@SuppressWarnings({ "unused", "deprecation" })
	@Override
	public void onBackPressed() {
			// Seat selection is checked first. When both SeatBooking lists exist, back either
			// confirms discarding the changes or leaves at once. Different list sizes count as a
			// change and bring up the discard dialog.
			if ((SeatBooking.ArrSED != null) && SeatBooking.ArrSEDPilih != null) {
				
				if (SeatBooking.ArrSED.size() != SeatBooking.ArrSEDPilih.size()) {
					final BounceDialog bd = new BounceDialog(this);
			        bd.setMessage(getResources().getString(R.string.discardpesan));
			        bd.setTitle(getResources().getString(R.string.konfirmasi));
			        bd.setPositiveButton(getResources().getString(R.string.ya), new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {        
			            	bd.dismiss();
							// Yes clears both seat lists, so the next back skips this check, and
							// then shows the previous page. If the stack empties here, nothing is
							// shown and the app does not exit.
							SeatBooking.ArrSED = null;
							SeatBooking.ArrSEDPilih = null;
			            	
							if (!stack.isEmpty())
								stack.pop();
							if (!stack.isEmpty()) {
								movePage(stack.lastElement());
							}  }
			        });
			        
			        bd.setNegativeButton(getResources().getString(R.string.tidak), new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {        
			            	bd.dismiss();
			            }
			        });
			        bd.show();
			        
				} else if (SeatBooking.ArrSED.size() == SeatBooking.ArrSEDPilih.size()) {
					String sser = "";
					String ssec = "";
					String swan = "";
					String sSEDx = "";
					String sSED = "";
					String ssecx = "";
					String sserx = "";
					String swanx = "";
					int cek = 0;
					JSONObject jsonSSED;
					JSONObject jsonSSEDx;
					// Each list entry's string form is parsed as JSON with SER, SEC and WAN, and
					// cek counts matching pairs across the two lists. An entry that fails to parse
					// keeps empty strings, so two unreadable entries still match.
					for (int i = 0; i < SeatBooking.ArrSED.size(); i++) {
						sser = "";
						ssec = "";
						swan = "";
						sSEDx = SeatBooking.ArrSED.get(i).toString();
						try {
								jsonSSEDx = new JSONObject(sSEDx);
								sser = jsonSSEDx.getString("SER");
								ssec = jsonSSEDx.getString("SEC");
								swan = jsonSSEDx.getString("WAN");
						} catch (Exception es) { }
						
						for (int j = 0; j < SeatBooking.ArrSEDPilih.size(); j++) {
							sserx = "";
							ssecx = "";
							swanx = "";
							try {
							  sSED = SeatBooking.ArrSEDPilih.get(j).toString();
							  jsonSSED = new JSONObject(sSED);
							  sserx = jsonSSED.getString("SER");
							  ssecx = jsonSSED.getString("SEC");
							  swanx = jsonSSED.getString("WAN");
							} catch (Exception esx) { }
							
							if (sser.equals(sserx) && ssec.equals(ssecx) && swan.equals(swanx)) {
									cek++;
							}
						}
					}
					
					// With the same two seats in both lists, cek is 2, which equals the size, so
					// back goes ahead without asking. With one seat changed, cek is 1 and the
					// dialog appears.
					if (cek == SeatBooking.ArrSEDPilih.size()) {
						try {
							InputMethodManager inputManager = (InputMethodManager)
							getSystemService(Context.INPUT_METHOD_SERVICE); 
							inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
									InputMethodManager.HIDE_NOT_ALWAYS);
						} catch (@SuppressWarnings("unused") Exception ec) {}
						
						SeatBooking.ArrSED = null;
						SeatBooking.ArrSEDPilih = null;
						
			            // Pops the current page. An empty stack passes back to the system, and
			            // otherwise the previous page is shown again.
			            if (!stack.isEmpty())
			                stack.pop();
			            
			            if (stack.isEmpty()) 
			                super.onBackPressed();
			            else {
			                movePage(stack.lastElement());
			            }
			            
					} else {
						final BounceDialog bd = new BounceDialog(this);
				        bd.setMessage(getResources().getString(R.string.discardpesan));
				        bd.setTitle(getResources().getString(R.string.konfirmasi));
				        bd.setPositiveButton(getResources().getString(R.string.ya), new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {        
				            	bd.dismiss();
								SeatBooking.ArrSED = null;
								SeatBooking.ArrSEDPilih = null;
									
								if (!stack.isEmpty())
									stack.pop();
								if (!stack.isEmpty())
									movePage(stack.lastElement());}
				        });
				        
				        bd.setNegativeButton(getResources().getString(R.string.tidak), new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {        
				            	bd.dismiss();
				            }
				        });
				        bd.show();
					}
				}
			} else if (ListTransaksi.showSettingG) {
				ListTransaksi.showPengaturan(false);
			} else {
				try {
					InputMethodManager inputManager = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
							InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (@SuppressWarnings("unused") Exception ec) {}
				
				// An open or opening drawer is closed and the current page stays.
				final int drawerState = mMenuDrawer.getDrawerState();
			        if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
			            closeOptions(null);
			            return;
			        }
			        
			        if (!stack.isEmpty())
			                stack.pop();
			            
			            // On the last page, the view tree's drawables are unbound and garbage
			            // collection is requested. The normal back handling runs, and then the
			            // process is killed.
			            if (stack.isEmpty()) {
			            	unbindDrawables(findViewById(R.id.mainRootView));
			            	System.gc(); 
			                Runtime.getRuntime().gc(); 
			                super.onBackPressed();
			                android.os.Process.killProcess(android.os.Process.myPid()); // destroy all screen !
			            }
			            else {
			                movePage(stack.lastElement());
			            }
				
				
			}
	}
	
	@Override
	public void onLowMemory() {
	    // Detaches drawable callbacks and requests garbage collection. unbindDrawables also
	    // removes every child view under the root, and any failure while unbinding is ignored.
	    super.onLowMemory();
	    try {
	    	unbindDrawables(findViewById(R.id.mainRootView));
	    } catch (Exception x) { }
	    System.gc(); 
		Runtime.getRuntime().gc();
	}
	
	
	/**
	 * Builds a quick-action popup for the page at the top of the stack, with items chosen by that
	 * page's "id". An empty stack shows nothing. The popup appears only when i is above 0. Most
	 * items only dismiss it. The listtransaksi item opens the ListTransaksi settings, and
	 * profilepengguna gets both edit-profile and change-password items from two separate checks.
	 */
	public void onSettings(View v) {
		QuickAction qa = new QuickAction(v);
		
		int i = 0;
		if (!stack.isEmpty()) {
			if (stack.lastElement().getStringExtra("id").equals("detailmessage")) {
				ActionItem replyMessageAction = new ActionItem();
				replyMessageAction.setIcon(getResources().getDrawable(R.drawable.transparent));
				replyMessageAction.setTitle(getResources().getString(R.string.reply));
				replyMessageAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						qa.dismiss();
					}
				});
				qa.addActionItem(replyMessageAction);
				i++;
				
				ActionItem forwardMessageAction = new ActionItem();
				forwardMessageAction.setIcon(getResources().getDrawable(R.drawable.transparent));
				forwardMessageAction.setTitle(getResources().getString(R.string.forward));
				forwardMessageAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						qa.dismiss();
					}
				});
				qa.addActionItem(forwardMessageAction);
				i++;
				
				ActionItem deleteMessageAction = new ActionItem();
				deleteMessageAction.setIcon(getResources().getDrawable(R.drawable.transparent));
				deleteMessageAction.setTitle(getResources().getString(R.string.hapus));
				deleteMessageAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						qa.dismiss();
					}
				});
				qa.addActionItem(deleteMessageAction);
				i++;
			}
			
			if (stack.lastElement().getStringExtra("id").equals("listtransaksi")) {
				ActionItem settingsAction = new ActionItem();
				settingsAction.setIcon(getResources().getDrawable(R.drawable.transparent));
				settingsAction.setTitle(getResources().getString(R.string.pengaturan));
				settingsAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						qa.dismiss();
						ListTransaksi.showPengaturan(true);
					}
				});
				qa.addActionItem(settingsAction);
				i++;
			}
			
				if ((stack.lastElement().getStringExtra("id").equals("listmessageoutbox")) |
						stack.lastElement().getStringExtra("id").equals("listmessage")) {
					ActionItem newMessageAction = new ActionItem();
					newMessageAction.setIcon(getResources().getDrawable(R.drawable.transparent));
					newMessageAction.setTitle(getResources().getString(R.string.tulispesan));
					newMessageAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							qa.dismiss();
						}
					});
					qa.addActionItem(newMessageAction);
					
					ActionItem settingsAction = new ActionItem();
					settingsAction.setIcon(getResources().getDrawable(R.drawable.transparent));
					settingsAction.setTitle(getResources().getString(R.string.pengaturan));
					settingsAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							qa.dismiss();
						}
					});
					qa.addActionItem(settingsAction);
					i++;
				}
			  
				if (stack.lastElement().getStringExtra("id").equals("profilepengguna")) {
					ActionItem editProfileAction = new ActionItem();
					editProfileAction.setIcon(getResources().getDrawable(R.drawable.transparent));
					editProfileAction.setTitle(getResources().getString(R.string.ubahprofile));
					editProfileAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							qa.dismiss();
							ProfilePengguna.editProfile(true);
						}
					});
					qa.addActionItem(editProfileAction);
					i++;
				}
				
				if (stack.lastElement().getStringExtra("id").equals("daftar_rekening_tujuan")) {
					ActionItem addBankAccountAction = new ActionItem();
					addBankAccountAction.setIcon(getResources().getDrawable(R.drawable.transparent));
					addBankAccountAction.setTitle(getResources().getString(R.string.tambahrekening));
					addBankAccountAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							qa.dismiss();
							
						}
					});
					qa.addActionItem(addBankAccountAction);
					i++;
				}
				
				if (stack.lastElement().getStringExtra("id").equals("profilepengguna")) {
					ActionItem changePasswordAction = new ActionItem();
					changePasswordAction.setIcon(getResources().getDrawable(R.drawable.transparent));
					changePasswordAction.setTitle(getResources().getString(R.string.ubahpassword));
					changePasswordAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							qa.dismiss();
							ProfilePengguna.showLayoutPassword(true);
						}
					});
					qa.addActionItem(changePasswordAction);
					i++;
				}
				
				if (stack.lastElement().getStringExtra("id").equals("sumberdana")) {
					ActionItem addAccountAction = new ActionItem();
					addAccountAction.setIcon(getResources().getDrawable(R.drawable.transparent));
					addAccountAction.setTitle(getResources().getString(R.string.tambahakun));
					addAccountAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							qa.dismiss();
						}
					});
					qa.addActionItem(addAccountAction);
					i++;
				}
				
				if (stack.lastElement().getStringExtra("id").equals("cashout")) {
					ActionItem addAccountAction = new ActionItem();
					addAccountAction.setIcon(getResources().getDrawable(R.drawable.transparent));
					addAccountAction.setTitle(getResources().getString(R.string.tambahakun));
					addAccountAction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							qa.dismiss();
						}
					});
					qa.addActionItem(addAccountAction);
					i++;
				}
				
				// The message-list branch adds two items but raises i once, and that still meets
				// this test.
				if (i > 0)
					qa.show();
				
			}
	}
	
	/**
	 * Walks the view tree depth-first, clearing each background's callback so the drawable no
	 * longer refers back to its view, and empties each ViewGroup after visiting its children. An
	 * exception, such as a null view, is printed and ends only the call in which it happened.
	 */
	private void unbindDrawables(View view) {
        try {
         if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
         }

         if (view instanceof ViewGroup) {
             for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                 unbindDrawables(((ViewGroup) view).getChildAt(i));
             }

             ((ViewGroup) view).removeAllViews();
         }
        } catch (Exception ko) {
        	ko.printStackTrace();
        }
	}

	/**
	 * Callback when the options open/close animation starts and ends.
	 */
	public interface ViewChangeListener {
		public void onOptionsOpened();

		public void onOptionsClosed();
	}
	
	/**
	 * Sends the logout request without showing progress. Its response is only logged, and then the
	 * server URL is cleared. SIGN is put twice with the same value, so it appears once in the JSON.
	 */
	public void logout() {
		JSONObject json = new JSONObject();
		try {
			json.put("SIGN","SIGNATURE_PLACEHOLDER");
			json.put("ST", OpenData.getST(this, this));
			json.put("UID", Account.getUsername(this, this));
			json.put("CC", "02");
			json.put("DT", OpenDateTime.getNow());
			json.put("SS", Account.getSession(this, this));
			json.put("SIGN","SIGNATURE_PLACEHOLDER");
			json.put("MTI","2800");
			json.put("PAN","10000");
			json.put("PC","002");
		} catch (Exception e) {
		}
		
		System.out.println("in logout");
		Map<String,String> params = new HashMap<String,String>();
		params.put("v", json.toString());
		
		ApiGetTask task = new ApiGetTask(this, "", params, false) {
			@Override
			protected void onProgressUpdate(String response) throws Exception {
				// The server URL is cleared only once a response arrives. If none comes, it stays
				// set.
				Log.i("Log ouut", response);
				OpenData.cleardataurl(Home.this);
			}
		};
		task.execute();
	}

}
