/*
 * Shared app settings: the mutable server url, the success code 0000 compared against RC in
 * responses, timeouts and intervals, the share text, the value sent as SIGN in every request,
 * share-target keys and receipt file locations.
 */
package com.app.jbop.model;

import android.os.Environment;

public class Constant {
	public static String url = " ";
    public static final String RC_NOT_ERROR = "0000";
    /**
     * Evaluates to 300000; timeOutGp below evaluates to 150000.
     */
    public static final int timeOutDefault = 5*60*1000;
    public static final int timeOutGp = 5*30*1000;
    public static final String url_info_poin = "http://www.easybills.example/point-reward-program/";
    public static final String share = "Bayar-bayar mudah lewat EasyBills, cek http://www.easybills.example";
    public static final String signature = "YOUR_SIGNATURE";
    public static final long cek_iklan_server = 3 * 60 * 1000;
    public static final long ganti_tampilan_iklan = 60 * 1000;

    public static final long notif_inbox = 5*60*1000;

    public static final String[] app = {"twi", "face", "mail", "whatsapp", "message", "mms", "line"};

    /**
     * Read once, when the class is first initialised, from the external storage directory.
     */
    public static String lokasidata = Environment.getExternalStorageDirectory().toString();
    public static String namafolder = "/vioss/struk/";
    public static String namafile =  "print.txt";
    public static String namafilePdf =  "print.pdf";

}
