/*
 * Shows the PLN payment menu from the pembayaran_pln layout, where three click handlers open the
 * postpaid, prepaid or non-taglis screen. Each handler builds an Intent with an "id" extra and the
 * clear-top and no-history flags, pushes it onto Home.stack and then passes it to Home.movePage.
 * On destroy, the view tree under pembayaranPlnRootView is walked to detach background drawable
 * callbacks and to empty every view group.
 */
package com.app.jbop.page.pembayaran.pln;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.app.jbop.Content;
import com.app.jbop.Home;
import com.app.jbop.R;

public class PembayaranPLN extends Content {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.pembayaran_pln);		
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.pembayaran_pln);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// The layout is inflated again on every resume and every configuration change, so a fresh
		// copy of the views replaces whatever state the previous one held.
		setContentView(R.layout.pembayaran_pln);
	}
	
	public void onPLNPostPaid(View v){
		Intent i = new Intent(PembayaranPLN.this,PostPaid.class);
		i.putExtra("id", "postpaid");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i); Home.movePage(i);
	}
	
	public void onPLNPrePaid(View v){
		Intent i = new Intent(PembayaranPLN.this,Prepaid.class);
		i.putExtra("id", "prepaid");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i); Home.movePage(i);
	}
	public void onNonTaglis(View v){
		Intent i = new Intent(PembayaranPLN.this,PLNnontaglis.class);
		i.putExtra("id", "plnnontaglis");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i); Home.movePage(i);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.pembayaranPlnRootView));
        System.gc();
        Runtime.getRuntime().gc();
	}
	
	/**
     * unbind drawble
     */
    private void unbindDrawables(View view) {
        // Clearing the callback stops the background drawable from keeping a reference back to
        // this view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // Children are visited before removeAllViews runs, because after removal getChildCount
            // would be zero and the loop would skip them.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
