/*
 * Runs the app's main screen as an ActivityGroup. A content frame hosts one embedded child
 * activity at a time, started through the LocalActivityManager. A header button or a horizontal
 * fling slides that content aside to show an options panel. Tab handlers reset a shared static
 * Intent stack and load the tab's root page once the close animation ends, and Back pops that
 * stack. An ad banner fetches its list from the API, rotates through the entries on a timer and
 * can be hidden or shown by the user. Many views and helpers are static so embedded pages can
 * change the header; they work only after onCreate has run.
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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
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
import com.app.jbop.page.profile.Profile;
import com.app.jbop.page.profile.ProfilePengguna;
import com.app.jbop.quick.ActionItem;
import com.app.jbop.quick.QuickAction;
import com.app.jbop.utils.ImageLoader;
import com.app.jbop.utils.OpenDateTime;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartialPageViewActivity extends ActivityGroup
{
	/**
	 * True while the options panel is exposed; set only when an open or close animation ends, so
	 * it stays stale while the 200 ms slide is running.
	 */
	public static boolean mOpenState = false;
	/**
	 * Length in milliseconds of both slide animations.
	 */
	private static int mTranslateDuration = 200;
		
	/**
	 * Fling thresholds: horizontal travel in pixels and horizontal speed in pixels per second that
	 * a swipe must exceed to open or close the panel.
	 */
	public static final int SWIPE_MIN_DISTANCE = 80;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	private Button btnBeranda, btnProfile, btnAplikasi, btnMessage;
	private static Button btnNotifPesan;
	/**
	 * Navigation history of embedded pages; each tab click replaces it with a one-entry stack, and
	 * the top entry decides which settings menu onSettings builds.
	 */
	public static Stack<Intent> stack;		
	private static GestureDetector gestureDetector;

	/**
	 * Horizontal offset in pixels that the content layout slides to reveal the options panel.
	 */
	private static int mFinalXPosition;
	/**
	 * Notified after each open or close animation finishes, if it is non-null.
	 */
	private static ViewChangeListener mChangeListener;
	/**
	 * Starts the embedded child activities whose decor views are placed into mViewContent.
	 */
	private static LocalActivityManager mActivityManager;
	
	private static View mViewLayout;
	private static View mViewOptions;
	private static FrameLayout mViewContent;
			
	private static ImageView btnHome;
	private RelativeLayout lyIklan;
	private ImageView imgIklan;
	private TextView txtIklan;
	public static ImageView btnSetting;
	
	/**
	 * Context for the static helpers below; assigned in onCreate, so those helpers must not run
	 * before it.
	 */
	private static Context ctx;
	private static TextView txtBeranda;
	private static TextView txtProfile;
	private static TextView txtPesan;
	private static TextView txtAplikasi;
	private static TextView txtSubTitle;
	
	public static ImageView imgLogoHeader;
	public static RelativeLayout lyRelativeHeader;
	
	/**
	 * Passed to the ad request as LN, with "0" sent when it is empty; the periodic ad refresh
	 * fetches only while it is non-empty.
	 */
	public static String LN = "";
	public static String REF = "";
	public static String REF_LOGO = "";
	
	/**
	 * Ads parsed from the latest response; replaced as a whole on each successful fetch and read
	 * by the rotation timer.
	 */
	private Vector<VIklan> iklan;	
	
	/**
	 * Banner size code sent as SIZE; showIklan picks it from the screen width, and 10 stays when
	 * no width rule matches.
	 */
	private static int TIPE_ADS = 10;
	
	private static ImageView btnShowAds, btnNoAds;
	
    /**
     * Views must be looked up before any listener, animation or static helper touches them, and
     * the initial page load comes after the intent extras are read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
      
        setContentView(R.layout.main);
                        
        imgLogoHeader = (ImageView) findViewById(R.id.imgLogoHeader);
        btnAplikasi   = (Button) findViewById(R.id.btnAplikasi);
        btnBeranda    = (Button) findViewById(R.id.btnBeranda);
    	btnProfile    = (Button) findViewById(R.id.btnProfile);
    	btnSetting    = (ImageView) findViewById(R.id.btnSettings);
    	    	    	
    	txtBeranda	  = (TextView) findViewById(R.id.txtBeranda);
    	txtProfile	  = (TextView) findViewById(R.id.txtProfile);
    	txtPesan	  = (TextView) findViewById(R.id.txtPesan);
    	txtAplikasi	  = (TextView) findViewById(R.id.txtAplikasi);
    	txtSubTitle  = (TextView) findViewById(R.id.txtSubTitle);
    	
    	mActivityManager    = getLocalActivityManager();

        mViewLayout 	    = findViewById(R.id.ViewLayout);
        mViewOptions 	    = findViewById(R.id.ViewOptions);
        mViewContent 	    = (FrameLayout) findViewById(R.id.ViewContent);

    	btnHome             =(ImageView) findViewById(R.id.btnHome);
    	lyIklan             = (RelativeLayout) findViewById(R.id.lyIklan);
    	imgIklan            = (ImageView) findViewById(R.id.imgIklan);
    	txtIklan            = (TextView) findViewById(R.id.txtIklan);

    	// The subtitle starts hidden; setSubTitle shows it again when it gets non-blank text.
    	txtSubTitle.setVisibility(View.GONE);
    	
        btnShowAds          = (ImageView) findViewById(R.id.btnShowAds);
        btnNoAds            = (ImageView) findViewById(R.id.btnCloseAds);
        lyRelativeHeader    = (RelativeLayout) findViewById(R.id.lyRelativeHeader);
        
        /**EVENT IKLAN**/
        showAds(true);
        // The close and show buttons swap visibility with each other inside showAds.
        btnNoAds.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAds(false);
			}
		});
        btnShowAds.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAds(true);
			}
		});
        
        /**EVENT SLIDING**/
        mViewOptions.setEnabled(false);

        // Screen metrics are only printed here; the slide distance comes from the panel's layout
        // width instead.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // The panel's declared width plus one pixel, so a 240 px panel gives a 241 px slide.
        mFinalXPosition = mViewOptions.getLayoutParams().width; 
        mFinalXPosition += 1;
        
        System.out.println("mViewOptions width: "+mViewOptions.getLayoutParams().width);
        System.out.println("mFinalXPosition: "+mFinalXPosition);
        
        System.out.println("metrics.density: "+metrics.density);
        System.out.println("metrics.densityDpi: "+metrics.densityDpi);
        System.out.println("metrics.widthPixels: "+metrics.widthPixels);
        System.out.println("metrics.heightPixels: "+metrics.heightPixels);
        
        // Fling detection is routed to openOptions and closeOptions through MyGestureDetector.
        gestureDetector = new GestureDetector(new MyGestureDetector());
             
        // Returns the detector's result, so the touch counts as consumed only when the detector
        // reports it handled.
        mViewLayout.setOnTouchListener(new OnTouchListener() { 
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }else{
                	return false;
                }
            }
        });
        
        btnHome.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onShowClick(v);
			}
		});
        
        // Static helpers such as initText, setLogoHeader and initIklan's image loader use this
        // context.
        ctx = this;

        // Bundle.getInt returns 0 for a missing key, so only an explicit id of 1 sets the message
        // flag; any exception here leaves it at 0.
        try {
        	Aplikasi.goToMessage = 0;
        	Bundle extras = getIntent().getExtras();
            if (extras != null) {
            	
            	int id = extras.getInt("id");
            	if (id == 1){
            		Aplikasi.goToMessage = 1;
            	}                    	                    	
            }    		    		    	   	
		} catch (Exception e) {
			Aplikasi.goToMessage = 0;
		}

        // Loads the Aplikasi tab as the first page; the page appears only after closeOptions'
        // animation ends.
        onAplikasiClick(null);
        
        // Clearing LN means the periodic refresh in showIklan stays idle until some other code
        // sets LN.
        LN = "";
        REF = "";
                
        /** IKLAN **/                
        showIklan();                 
    }
    
    /**
     * Requests garbage collection before the activity pauses.
     */
    @Override
    protected void onPause() {
    	System.gc();
    	super.onPause();
    }

    /**
     * Stops both ad timers so their tasks no longer post view updates after destruction; timerAds
     * is always created by showIklan in onCreate.
     */
    @Override
    protected void onDestroy() {
    	timerAds.cancel();
    	if (timerChangeAds != null)
    		timerChangeAds.cancel();
    	super.onDestroy();
    }
    
    /**
     * Slides the banner in or out over 700 ms and swaps in the opposite toggle button. The
     * visibility change is applied right after the animation starts, so the animation plays over
     * the new state.
     */
    protected void showAds(boolean b) {
    	Animation slide_up = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        Animation slide_down = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        
        slide_up.setDuration(700);
        slide_down.setDuration(700);
        
    	if (b) {
    		lyIklan.startAnimation(slide_up);
        	lyIklan.setVisibility(View.VISIBLE);
        	btnShowAds.setVisibility(View.GONE);
		}else{
			lyIklan.startAnimation(slide_down);
        	lyIklan.setVisibility(View.GONE);
        	btnShowAds.setVisibility(View.VISIBLE);
		}
    }

    /**
     * Chooses the banner size from the display width, fetches ads once right away, then schedules
     * repeating refreshes.
     */
    public void showIklan(){

    	int width 	= 0;

    	Display display = getWindowManager().getDefaultDisplay();    
    	width = display.getWidth();  // deprecated    	
        // Trace: width 480 gives 9, width 600 gives 12 and width 800 gives 11. Widths 765 to 768
        // match no rule and keep the previous TIPE_ADS value.
        if (width < 500) {
        	TIPE_ADS = 9;
        }else if(width < 765 & width > 480){
        	TIPE_ADS = 12;
        }
        
        if (width > 768) {
        	TIPE_ADS = 11;
		}

    	// The initial fetch runs unconditionally; later timer ticks fetch only when LN is
    	// non-empty.
    	initDataJsonAds();
    	
    	// The Handler belongs to the calling thread, so the fetch runs there rather than on the
    	// Timer's background thread.
    	final Handler handle = new Handler();
        final Runnable doUpdateView = new Runnable() {
            public void run() {
            	
            	if (!LN.equals("")) {
            		initDataJsonAds();
            	}                                                                                                 
            }
        };
        // Fires at delay 0 and then every Constant.cek_iklan_server milliseconds; the first tick
        // finds LN empty after onCreate and does nothing.
        timerAds = new Timer();
        timerAds.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                handle.post(doUpdateView);
            }
        }, 0, Constant.cek_iklan_server);
    	
	}
    
	/**
	 * Builds the ad request as a JSON object and sends it as the single query parameter "v". The
	 * response callback replaces the ad list and restarts rotation. Any exception while filling
	 * the JSON is swallowed, so a partially filled request is still sent.
	 */
	protected void initDataJsonAds(){
    	JSONObject jsonObject = new JSONObject();         
        try {
            jsonObject.put("SIGN", "SIGNATURE_PLACEHOLDER");
		 	jsonObject.put("ST", OpenData.getST(this, this));
		 	jsonObject.put("UID", Account.getUsername(this, this));
		 	jsonObject.put("MTI", "2600");
		 	jsonObject.put("CC", "02");
		 	jsonObject.put("DT", OpenDateTime.getNow());
		 	jsonObject.put("PAN", "14000");
		 	jsonObject.put("SS", Account.getSession(this, this));
		 	jsonObject.put("PC", "140001");        	
		 	// An empty LN is sent as "0".
		 	jsonObject.put("LN", (LN.equals("") ? "0": LN));
		 	jsonObject.put("REF", REF);
		 	jsonObject.put("SIZE", TIPE_ADS);        	
        } catch (Exception e) {	}              
                
        // The whole request travels as one query argument holding the JSON text.
        Map<String, String> qpArgs = new HashMap<String, String>();                        
	    qpArgs.put("v", jsonObject.toString());
	    
	    // The response parse can throw; that exception leaves onProgressUpdate, and the previous
	    // ad list stays unchanged.
	    new ApiGetTask(this, "", qpArgs, false){
			@Override
			protected void onProgressUpdate(String response) throws Exception {
				
				JSONObject jsonObject = new JSONObject(response);

				// SRCL holds a JSON array encoded as a string, so it is parsed a second time. Each
				// element's index becomes its ID, and ADURL is required.
				String srcl = jsonObject.getString("SRCL");
								
				JSONArray jsonSrclArray = new JSONArray(srcl);
				
				iklan = new Vector<VIklan>();
				
				int i = 0;
				while (i < jsonSrclArray.length()) {
					
					JSONObject jo = jsonSrclArray.getJSONObject(i);
					VIklan ads = new VIklan();
					ads.ID 		 = i;
					ads.ADURL 	 = jo.getString("ADURL");
					
					// An entry without IMGURL falls into the catch and becomes a text-only ad with
					// an empty IMGURL. IMGTXT is read in both branches, so an entry lacking it
					// ends the parse.
					try {
						ads.IMGURL 	 = jo.getString("IMGURL");
						ads.IMGTXT 	 = jo.getString("IMGTXT");
					} catch (Exception e) {
						ads.IMGTXT 	 = jo.getString("IMGTXT");
						ads.IMGURL 	 = "";
					}
										
					iklan.add(ads);
					
					i++;
				}
				
				// Shows the first ad at once, then starts rotation. An empty SRCL array makes
				// get(0) throw before changeAds runs.
				initIklan(iklan.get(0));				
				changeAds();							
			}				
		}.execute();
    
    }
    

    
    /**
     * Position of the next ad to show. It is not reset when a new list arrives; the catch in
     * changeAds covers an index beyond a shorter list.
     */
    int indexAds = 0;
    Timer timerAds, timerChangeAds;
    /**
     * Starts a rotation timer that shows iklan[indexAds] every Constant.ganti_tampilan_iklan
     * milliseconds and wraps the index. Any earlier rotation timer is cancelled first, so each
     * fetch leaves only one rotation running.
     */
    public void changeAds(){

    	final Handler handle = new Handler();
        final Runnable doUpdateView = new Runnable() {
            public void run() {              	            	
            	// With three ads the banner shows 0, 1, 2, 0, and so on; an empty list shows
            	// nothing.
            	if (iklan.size() > 0) {                		                	
                	// If indexAds is out of range, the first ad is shown instead, and the
                	// increment below moves the index on.
                	try {
                		initIklan(iklan.get(indexAds));	
					} catch (Exception e) {
						initIklan(iklan.get(0));	
					}
					indexAds++;
					if (indexAds >= iklan.size())
						indexAds = 0;
				}                                                            
            }
        };
        // Cancelling the previous timer keeps repeated fetches from stacking several rotations
        // that would advance the index faster.
        if (timerChangeAds != null)
        	timerChangeAds.cancel();
        timerChangeAds = new Timer();
        timerChangeAds.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                handle.post(doUpdateView);
            }
        }, 0, Constant.ganti_tampilan_iklan);
	
	}
    
    /**
     * Shows either the ad's text or its image and makes the whole banner open the ad's ADURL.
     */
    public void initIklan(final VIklan ads){

    	// An empty IMGURL, set by the parser when the entry had none, marks a text-only ad.
    	if (ads.IMGURL.equals("")) {
    		imgIklan.setVisibility(View.GONE);
    		txtIklan.setVisibility(View.VISIBLE);
    		txtIklan.setText(""+ads.IMGTXT);
		}else{
			txtIklan.setVisibility(View.GONE);
			imgIklan.setVisibility(View.VISIBLE);
			
			// The image is loaded inside this task's response callback. The tag set on the
			// ImageView is the URL handed to ImageLoader.DisplayImage for that view.
			new ApiGetTask(this, "", null, false){				
				
				@Override
				protected void onProgressUpdate(String response) throws Exception {

					ImageLoader imgLoader = new ImageLoader(ctx);
					imgIklan.setTag(ads.IMGURL);
		            
					imgLoader.DisplayImage(ads.IMGURL, PartialPageViewActivity.this , imgIklan);

				}
			}.execute();	
		}
    				
		// The listener is replaced on every call, so a click always opens the ad shown last.
		// ACTION_VIEW hands the URL to whatever app handles it, and a failed start is ignored.
		lyIklan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String url = ads.ADURL;
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(i); 
				} catch (Exception e) {}
			}
		});
		
	}
    
    /**
     * Reloads the four tab labels from string resources.
     */
    public static void initText(){
    	
    	txtAplikasi.setText(ctx.getResources().getString(R.string.aplikasi));
    	txtBeranda.setText(ctx.getResources().getString(R.string.beranda));
    	txtPesan.setText(ctx.getResources().getString(R.string.pesan));
    	txtProfile.setText(ctx.getResources().getString(R.string.profile));

    }
    
    /**
     * kata must be non-null, because trim() is called on it.
     */
    public static void setSubTitle(String kata) {
    	
    	txtSubTitle.setVisibility(View.VISIBLE);
		txtSubTitle.setText(kata);
		// Blank or whitespace-only text hides the subtitle again after it was made visible above.
		if (kata.trim().equals("")) txtSubTitle.setVisibility(View.GONE);
		
	}
    
    /**
     * Loads a header logo from a URL into the shared header ImageView, tagging the view with that
     * URL first.
     */
    public static void setLogoHeader(String url, Activity activity) {
    	ImageLoader imgLoader = new ImageLoader(ctx);
		imgLogoHeader.setTag(url);            
		imgLoader.DisplayImage(url, activity, imgLogoHeader); 
	}
    
    /**
     * Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a color name, and throws
     * IllegalArgumentException for anything else.
     */
    public static void setBackgroundHeader(String color) {

    	lyRelativeHeader.setBackgroundColor(Color.parseColor(color));
	}
    
    public static void setBackgroundSubHeader(String color) {
    	
    	txtSubTitle.setBackgroundColor(Color.parseColor(color));
	}

    /**
     * Each tab handler follows the same pattern: it hides the keyboard, marks its own tab
     * selected, starts a new one-entry history and loads the page after the slide closes. The
     * keyboard step throws when nothing has focus, and that exception is ignored.
     */
    public void onActivityOneClick(View V){   	   

    	try {
			InputMethodManager inputManager = (InputMethodManager)
			      getSystemService(Context.INPUT_METHOD_SERVICE); 
		
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
			     InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {}
		
    	btnBeranda.setSelected(true);
    	btnProfile.setSelected(false);
    	btnAplikasi.setSelected(false);

        Intent i = new Intent(this, Beranda.class);
        i.putExtra("id", "beranda");      
      
        // A new stack is created here, so the following clear() has nothing to remove; the history
        // afterwards holds only this tab's root page.
        stack = new Stack<Intent>();        
        stack.clear();
        
        stack.push(i);
        
        // The page loads only in closeOptions' onAnimationEnd, so it appears about 200 ms later.
        closeOptions(i);
    }
    
    public void onActivityTwoClick(View V){
    	
    	try {
			InputMethodManager inputManager = (InputMethodManager)
			      getSystemService(Context.INPUT_METHOD_SERVICE); 
		
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
			     InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {}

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
    
    public void onAplikasiClick(View v){
    	
    	try {
			InputMethodManager inputManager = (InputMethodManager)
			      getSystemService(Context.INPUT_METHOD_SERVICE); 
		
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
			     InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {}
		
    	btnAplikasi.setSelected(true);
    	btnBeranda.setSelected(false);
    	btnProfile.setSelected(false);
    	
    	stack = new Stack<Intent>();        
        stack.clear();
        
    	Intent i = new Intent(this, Aplikasi.class);
        i.putExtra("id", "aplikasi");        
        stack.push(i);
        closeOptions(i);
    	
    }
    
    /**
     * Only hides the keyboard and deselects the three tab buttons; no page is loaded and the stack
     * is left as it is.
     */
    public void onMessageClick(View v){
    	
    	try {
			InputMethodManager inputManager = (InputMethodManager)
			      getSystemService(Context.INPUT_METHOD_SERVICE); 
		
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
			     InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {}

    	btnAplikasi.setSelected(false);
    	btnBeranda.setSelected(false);
    	btnProfile.setSelected(false);
    	
    }
  
    /**
     * Toggles the panel based on mOpenState. A second tap during an animation sees the old state,
     * because the flag changes only when an animation ends.
     */
    public void onShowClick(View v){
    	try {
			InputMethodManager inputManager = (InputMethodManager)
			      getSystemService(Context.INPUT_METHOD_SERVICE); 
		
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
			     InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {}

    	if(!mOpenState) {
			openOptions();			
		} else {
			closeOptions(null);
		}
    }
    
    /**
     * Replaces the embedded page at once, without animating the panel. Both Back and external
     * callers use it. The intent must carry a string extra "id"; that string is also the
     * LocalActivityManager key, so the same id refers to the same embedded activity record.
     */
    public static void movePage(Intent intent) {

    	if (!(intent == null)){ 
    		// Every page except the Aplikasi root is started with FLAG_ACTIVITY_CLEAR_TOP.
    		if (!intent.getStringExtra("id").equals("aplikasi")) {
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);       		
			}    		
    		    		    			    		
    		// Only one embedded page's decor view is in the content frame at a time.
    		mViewContent.removeAllViews();  
    		View view = mActivityManager.startActivity(intent.getStringExtra("id"), intent).getDecorView();		    		    		
		    mViewContent.addView(view);
		    
		    String data = intent.getStringExtra("id"); 
		    // Pages in this list get the settings button, and onSettings builds their menu from
		    // the same ids. The list here includes daftar_rekening_tujuan.
		    if (data.equals("detailmessage") | data.equals("listtransaksi") | data.equals("listmessageoutbox") | data.equals("listmessage") | data.equals("profilepengguna") | data.equals("sumberdana") | data.equals("daftar_rekening_tujuan") | data.equals("cashout") ) {
		    	btnSetting.setVisibility(View.VISIBLE);
			}else{
				btnSetting.setVisibility(View.GONE);	
			}
			    		    		    		 
		}     
	}
        
    /**
     * Slides the content layout back to x = 0. When the animation ends, the panel is disabled, the
     * given intent's page is loaded if it is non-null, the listener is notified and the header and
     * touch listeners are set again. Passing null only closes the panel.
     */
    public void closeOptions(final Intent intent) {

    	// Animates from the open offset back to 0. fillAfter keeps the final frame drawn after the
    	// animation ends.
    	TranslateAnimation mAnim =new TranslateAnimation(mFinalXPosition, 0, 0, 0);
    	mAnim.setDuration(mTranslateDuration);
    	mAnim.setFillEnabled(true);
    	mAnim.setFillAfter(true);
    	mAnim.setAnimationListener(new AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				mViewLayout.bringToFront();
				
				
			}			
			public void onAnimationRepeat(Animation animation) {
				
			}			
			// mOpenState flips only here, after the slide has finished.
			public void onAnimationEnd(Animation animation) {
				mOpenState = false;

				mViewOptions.setEnabled(false);
				mViewOptions.setClickable(false);
			
				// The page load is deferred until the slide is done so the new content appears in
				// its final place.
				if (!(intent == null)){   				
				    					    				    						    	
				    mViewContent.removeAllViews();  
				    View view = mActivityManager.startActivity(intent.getStringExtra("id"), intent).getDecorView();		    		    		
				    mViewContent.addView(view);
				    
				    String data = intent.getStringExtra("id"); 
	    		    // This list leaves out daftar_rekening_tujuan, so that page keeps the settings
	    		    // button hidden when it is loaded through a tab close, though movePage shows
	    		    // the button for it.
	    		    if (data.equals("detailmessage") | data.equals("listtransaksi") | data.equals("listmessageoutbox") | data.equals("listmessage") | data.equals("profilepengguna") | data.equals("sumberdana") | data.equals("cashout")) {
	    		    	btnSetting.setVisibility(View.VISIBLE);
	    			}else{
	    				btnSetting.setVisibility(View.GONE);	
	    			}
						    				    			    		
				}
				
				if (mChangeListener != null) mChangeListener.onOptionsClosed();		

		    	// The home button and touch handlers are set again after every close, each calling
		    	// back into onShowClick and the fling detector.
		    	btnHome.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onShowClick(v);
					}
				});
		    	
				mViewLayout.setOnTouchListener(new OnTouchListener() { 
		            public boolean onTouch(View v, MotionEvent event) {
		                if (gestureDetector.onTouchEvent(event)) {
		                    return true;
		                }
		                return false;
		            }
		        });
			}
		});
    	mViewLayout.startAnimation(mAnim);

    }
    
    /**
     * Slides the content layout right by mFinalXPosition. When the animation ends, the panel is
     * raised, enabled and made clickable, and a tap on the content then closes it.
     */
    public void openOptions() {

    	// Slides from 0 to the panel width and holds the end frame through fillAfter.
    	TranslateAnimation mAnim =new TranslateAnimation(0, mFinalXPosition,  0, 0);
    	mAnim.setDuration(mTranslateDuration);
    	mAnim.setFillEnabled(true);
    	mAnim.setFillAfter(true);
    	mAnim.setAnimationListener(new AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				// The panel is raised above the content only after the slide, so it can take
				// clicks while open.
				mViewOptions.bringToFront();
				
				mViewOptions.setEnabled(true);
				mViewOptions.setClickable(true);
				
				mOpenState = true;
				
				if (mChangeListener != null) mChangeListener.onOptionsOpened();							     

		    	btnHome.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onShowClick(v);
					}
				});
				
	    	
			mViewLayout.setOnTouchListener(new OnTouchListener() { 
		            public boolean onTouch(View v, MotionEvent event) {
		                if (gestureDetector.onTouchEvent(event)) {
		                    return true;
		                }
		                return false;
		            }
		        });
			
			// This click listener stays attached after closing, but it acts only while mOpenState
			// is true.
			mViewLayout.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					if (mOpenState)	closeOptions(null);
				}
			});
				
			}
		});
    	mViewLayout.startAnimation(mAnim);

    }    
    
    /**
     * Back is handled in this order: it closes the transaction settings view if shown, then the
     * options panel if open, and otherwise goes back one page in the stack.
     */
    @Override
    public void onBackPressed() {
    
    	// ListTransaksi's settings view takes priority, so Back only hides it and changes nothing
    	// else.
    	if (ListTransaksi.showSettingG) {
    		ListTransaksi.showPengaturan(false);
		}else{
			try {
				InputMethodManager inputManager = (InputMethodManager)
				      getSystemService(Context.INPUT_METHOD_SERVICE); 
			
				inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
				     InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {}
			
			if(mOpenState){
				closeOptions(null);
			}else{
				// Popping removes the current page, so the new top is the previous one. For
				// [Aplikasi, X], Back shows Aplikasi; for [Aplikasi], the stack empties and the
				// app exits.
				if (!stack.isEmpty()) stack.pop();
				
			    // On exit, drawable callbacks and child views are released and GC is requested
			    // before the normal back handling.
			    if (stack.isEmpty()){
			    	 unbindDrawables(findViewById(R.id.mainRootView));
			         System.gc();
			         Runtime.getRuntime().gc();
			        
			         super.onBackPressed();
			         
			         // The process is ended right after the back handling, so no later lifecycle
			         // work in this process runs.
			         android.os.Process.killProcess(android.os.Process.myPid()); 
			    }else{
			        // The previous page is shown without the panel animation, through movePage.
			        movePage(stack.lastElement());
			    }	
			}							
		}
    	
    }
  
    
    /** OVERRIDE METHODS **/
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity itself also feed the fling detector.
        if (gestureDetector.onTouchEvent(event))
                return true;
        else
                return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds two items, id 1 for logout and id 2 for exit, both in group 1.
        menu.add(1, 1, 1, getResources().getString(R.string.logout))
        		.setIcon(android.R.drawable.ic_lock_lock);
        menu.add(1, 2, 1,  getResources().getString(R.string.exit))
        		.setIcon(android.R.drawable.ic_lock_power_off);         
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * On low memory, drawables are unbound from the whole root view tree and GC is requested; any
     * exception from the unbinding is ignored.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
        	unbindDrawables(findViewById(R.id.mainRootView));
		} catch (Exception e) {
		}
        System.gc();
       	Runtime.getRuntime().gc();
    }           
 	
 	/**
 	 * Builds a QuickAction menu anchored on the tapped view, using the top page's "id" to pick the
 	 * actions. Each item dismisses the popup, and a few also call into the page's static helpers.
 	 */
 	public void onSettings(View v){
 		final QuickAction qa = new QuickAction(v);
 		// Counts added items; the popup is shown only when at least one page id matched.
 		int j = 0;
 		/** menu detailmessage **/
 		if (!stack.isEmpty()) {
 			if (stack.lastElement().getStringExtra("id").equals("detailmessage")) {
 		        ActionItem replyMessageAction 	= new ActionItem();
 		        
 		        replyMessageAction.setIcon(getResources().getDrawable(R.drawable.transparent));
 		        replyMessageAction.setTitle(getResources().getString(R.string.reply));
 		        replyMessageAction.setOnClickListener(new OnClickListener() {
 					public void onClick(View v) {
 						qa.dismiss();						
 					}
 				});
 		        qa.addActionItem(replyMessageAction);
 		        j++;
 		        
 		        ActionItem forwardMessageAction = new ActionItem();
 		        
 		        forwardMessageAction.setIcon(getResources().getDrawable(R.drawable.transparent));
 		        forwardMessageAction.setTitle(getResources().getString(R.string.forward));
 		        forwardMessageAction.setOnClickListener(new OnClickListener() {
 			
 					public void onClick(View v) {
 						qa.dismiss();
 					}
 				});
 		        qa.addActionItem(forwardMessageAction);
 		        j++;
 		        
 		        ActionItem deleteMessageAction = new ActionItem();
 		        
 		        deleteMessageAction.setIcon(getResources().getDrawable(R.drawable.transparent));
 		        deleteMessageAction.setTitle(getResources().getString(R.string.hapus));
 		        deleteMessageAction.setOnClickListener(new OnClickListener() {
 			
 					public void onClick(View v) {
 						qa.dismiss();
 					}
 				});
 		        qa.addActionItem(deleteMessageAction);
 		        j++;		                 		                     
		    }
 			
 			if (stack.lastElement().getStringExtra("id").equals("listtransaksi")) {
 		        ActionItem settingsAction = new ActionItem();
 		        
 		        settingsAction.setIcon(getResources().getDrawable(R.drawable.transparent));
 		        settingsAction.setTitle(getResources().getString(R.string.pengaturan));
 		        settingsAction.setOnClickListener(new OnClickListener() {
 			
 					public void onClick(View v) {
 						qa.dismiss();
 						ListTransaksi.showPengaturan(true);
 					}
 				});
 		        qa.addActionItem(settingsAction);
 		        j++;
		    }
 			
 			if (stack.lastElement().getStringExtra("id").equals("listmessageoutbox") | stack.lastElement().getStringExtra("id").equals("listmessage")) {

 		        ActionItem newMessageAction = new ActionItem();
 		        
 		        newMessageAction.setIcon(getResources().getDrawable(R.drawable.transparent));
 		        newMessageAction.setTitle(getResources().getString(R.string.tulispesan));
 		        newMessageAction.setOnClickListener(new OnClickListener() {
 			
 					public void onClick(View v) {
 						qa.dismiss();
 					}
 				});
 		        qa.addActionItem(newMessageAction);
 		        
 		        ActionItem settingsAction = new ActionItem();
 		        
 		        settingsAction.setIcon(getResources().getDrawable(R.drawable.transparent));
 		        settingsAction.setTitle(getResources().getString(R.string.pengaturan));
 		        settingsAction.setOnClickListener(new OnClickListener() {
 			
 					public void onClick(View v) {
 						qa.dismiss();
 					}
 				});
 		        qa.addActionItem(settingsAction);
 		        j++;
		    }
 			
 			if (stack.lastElement().getStringExtra("id").equals("profilepengguna")) {
 		        ActionItem editProfileAction = new ActionItem();
 		        
 		        editProfileAction.setIcon(getResources().getDrawable(R.drawable.transparent));
 		        editProfileAction.setTitle(getResources().getString(R.string.ubahprofile));
 		        editProfileAction.setOnClickListener(new OnClickListener() {
 			
 					public void onClick(View v) {
 						qa.dismiss();
 						ProfilePengguna.editProfile(true);
 					}
 				});
 		        qa.addActionItem(editProfileAction);
 		        j++;
		    }
 			
 			if (stack.lastElement().getStringExtra("id").equals("daftar_rekening_tujuan")) {
 		        ActionItem addBankAccountAction = new ActionItem();
 		        
 		        addBankAccountAction.setIcon(getResources().getDrawable(R.drawable.transparent));
 		        addBankAccountAction.setTitle(getResources().getString(R.string.tambahrekening));
 		        addBankAccountAction.setOnClickListener(new OnClickListener() {
 			
 					public void onClick(View v) {
 						qa.dismiss();
 					}
 				});
 		        qa.addActionItem(addBankAccountAction);
 		        j++;
		    }
 			
 			if (stack.lastElement().getStringExtra("id").equals("profilepengguna")) {
 		        ActionItem changePasswordAction = new ActionItem();
 		        
 		        changePasswordAction.setIcon(getResources().getDrawable(R.drawable.transparent));
 		        changePasswordAction.setTitle(getResources().getString(R.string.ubahpassword));
 		        changePasswordAction.setOnClickListener(new OnClickListener() {
 			
 					public void onClick(View v) {
 						qa.dismiss();
 						ProfilePengguna.showLayoutPassword(true);
 					}
 				});
 		        qa.addActionItem(changePasswordAction);
 		        j++;
		    }
 			
 			/** menu sumberdana **/
 			if (stack.lastElement().getStringExtra("id").equals("sumberdana")) {
 		        ActionItem addAccountAction = new ActionItem();
 		        
 		        addAccountAction.setIcon(getResources().getDrawable(R.drawable.transparent));
 		        addAccountAction.setTitle(getResources().getString(R.string.tambahakun));
 		        addAccountAction.setOnClickListener(new OnClickListener() {
 			
 					public void onClick(View v) {
 						qa.dismiss();
 					}
 				});
 		        qa.addActionItem(addAccountAction);
 		        j++;
		    }
 			
 			if (stack.lastElement().getStringExtra("id").equals("cashout")) {
 		        ActionItem addAccountAction = new ActionItem();
 		        
 		        addAccountAction.setIcon(getResources().getDrawable(R.drawable.transparent));
 		        addAccountAction.setTitle(getResources().getString(R.string.tambahakun));
 		        addAccountAction.setOnClickListener(new OnClickListener() {
 			
 					public void onClick(View v) {
 						qa.dismiss();
 					}
 				});
 		        qa.addActionItem(addAccountAction);
 		        j++;
		    }
 			
 			// For a page id with no actions, such as the Aplikasi root, nothing is shown.
 			if (j > 0) {
 				qa.show();
 			}
 		}
 		
 	}
     
    /**
     * Callback for the options panel, fired after each close or open animation finishes.
     */
    public interface ViewChangeListener
    {
    	public void onOptionsClosed();
    	public void onOptionsOpened();
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback, then removes
     * a group's children after its subtree has been processed. The view must be non-null.
     */
    private void unbindDrawables(View view) {
    	if (view.getBackground() != null) {
    		view.getBackground().setCallback(null);
    	}								
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
    
    /**
     * Turns horizontal flings into panel open or close actions.
     */
    public class MyGestureDetector extends SimpleOnGestureListener {
    	
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                        // Trace: a swipe from x=100 to x=200 at 500 px/s while closed moves 100 >
                        // 80 at a speed above 200, so the panel opens. The mOpenState checks stop
                        // the same fling from both opening and closing.
                        if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > 
SWIPE_THRESHOLD_VELOCITY && !mOpenState) {
                        	openOptions();
                        }
                        
                        // The leftward counterpart of the rule above: it closes the panel only if
                        // it is open.
                        if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && mOpenState) {
                        	closeOptions(null);
                        }
                } catch (Exception e) {
                        System.out.println("ERROR:"+e.getMessage());
                }
                // It always returns false, so the touch listeners never report a fling as
                // consumed.
                return false;
        }
    }
}
