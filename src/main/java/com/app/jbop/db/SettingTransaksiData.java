/*
 * Opens vioss.db at version 1 and creates t_setting_transaksi on first use; OpenData keeps one
 * transaction-settings row there. An upgrade drops the table and recreates it empty. SQLite does
 * not enforce the VARCHAR lengths.
 */
package com.app.jbop.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingTransaksiData extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "vioss.db";
	private static final int DATABASE_VERSION = 1;

	public SettingTransaksiData(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE t_setting_transaksi (_id INTEGER PRIMARY KEY AUTOINCREMENT, startdate VARCHAR(8), enddate VARCHAR(8), aggregate VARCHAR(1), max VARCHAR(5));");	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS t_setting_transaksi");
		onCreate(db);			
	}
}
