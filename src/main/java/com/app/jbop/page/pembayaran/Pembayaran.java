/*
 * Serves as the payment menu. Each click handler builds an Intent for one transaction page, tags
 * it with an "id" extra, pushes it on Home.stack and hands it to Home.movePage instead of starting
 * it directly. The same layout is inflated in onCreate, on every resume and on each configuration
 * change. On destroy the view tree is detached from its background drawables and emptied.
 */
package com.app.jbop.page.pembayaran;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.app.jbop.Content;
import com.app.jbop.Donasi;
import com.app.jbop.Home;
import com.app.jbop.R;
import com.app.jbop.page.kai.CekJadwalKAI;
import com.app.jbop.page.pembayaran.pln.PLNnontaglis;
import com.app.jbop.page.pembayaran.pln.PembayaranPLN;
import com.app.jbop.page.pembayaran.pln.PostPaid;
import com.app.jbop.page.pembayaran.pln.Prepaid;

/**
 * Halaman menu pembayaran; tiap tombol membuka halaman transaksinya
 * lewat Home.movePage dan menyimpan intent-nya di Home.stack.
 */
public class Pembayaran extends Content {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, since Android throws once window
        // content has been set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	setContentView(R.layout.pembayaran);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Setting the content view again replaces the whole view tree, so anything held only in
        // the old views is dropped.
        setContentView(R.layout.pembayaran);
	}
	
	@Override
	protected void onResume() {
		// The layout is set before super.onResume, so each return to this menu starts from a newly
		// inflated tree.
		setContentView(R.layout.pembayaran);
		super.onResume();
	}

	public void onVoucherPulsa(View v) {
		// ListVoucher.MODE is a static field shared by both voucher buttons, so it must be set
		// before each launch; PULSA here, GAME for game vouchers.
		ListVoucher.MODE = ListVoucher.PULSA;
		
		Intent i = new Intent(this, ListVoucher.class);
		i.putExtra("id", "listpulsa");
		// CLEAR_TOP and NO_HISTORY go on the intent, and it is pushed on Home.stack before
		// Home.movePage receives it; the handlers below repeat the same steps for their own page.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i);
		Home.movePage(i);
	}
	public void onJastel(View v) {
		Intent i = new Intent(this, Jastel.class);
		i.putExtra("id", "jastel");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i);
		Home.movePage(i);
	}
	public void onPLN(View v) {
		Intent i = new Intent(this, PembayaranPLN.class);
		i.putExtra("id", "pln");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i);
		Home.movePage(i);
	}
	public void onEdukasi(View v) {
		Intent i = new Intent(this, Edukasi.class);
		i.putExtra("id", "edukasi");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i);
		Home.movePage(i);
	}
	
	public void onVoucherGame(View v) {
		ListVoucher.MODE = ListVoucher.GAME;
		
		Intent i = new Intent(this, ListVoucher.class);
		// Both voucher buttons send the id "listpulsa", so only ListVoucher.MODE tells the two
		// apart.
		i.putExtra("id", "listpulsa");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i);
		Home.movePage(i);
	}
	
	public void onPDAM(View v) {
		Intent i = new Intent(this, PDAM.class);
		i.putExtra("id", "pdam");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i);
		Home.movePage(i);
	}
	
	public void onFinance(View v) {
		Intent i = new Intent(this, Finance.class);
		i.putExtra("id", "finance");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i);
		Home.movePage(i);
	}
	
	public void onPLNPostPaid(View v) {
		Intent i = new Intent(this, PostPaid.class);
		i.putExtra("id", "postpaid");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i);
		Home.movePage(i);
	}
	
	public void onPLNPrePaid(View v) {
		Intent i = new Intent(this, Prepaid.class);
		i.putExtra("id", "prepaid");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i);
		Home.movePage(i);
	}
	
	public void onNonTaglis(View v) {
		Intent i = new Intent(this, PLNnontaglis.class);
		i.putExtra("id", "plnnontaglis");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i);
		Home.movePage(i);
	}
	public void onDonasi(View v) {
		// Donasi is the only target here opened without CLEAR_TOP and NO_HISTORY.
		Intent i = new Intent(this, Donasi.class);
		i.putExtra("id", "donasi");
		Home.stack.push(i);
		Home.movePage(i);
	}
	
	public void onGP(View v) {
		Intent i = new Intent(this, GenericPayment.class);
		i.putExtra("id", "genericpayment");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i);
		Home.movePage(i);
	}
	
	public void onKAI(View v) {
		Intent i = new Intent(this, CekJadwalKAI.class);
		i.putExtra("id", "jadwalkai");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Home.stack.push(i);
		Home.movePage(i);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears background callbacks across the tree under pembayaranRootView, then requests two
		// garbage collections.
		unbindDrawables(findViewById(R.id.pembayaranRootView));
		System.gc();
		Runtime.getRuntime().gc();
	}
	/**
	 * Walks the tree depth-first and clears the callback on each background drawable so it stops
	 * pointing at its view. A ViewGroup is emptied only after all its children were visited,
	 * because removing them inside the loop would shift the indices getChildAt reads.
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
}
