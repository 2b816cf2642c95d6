/*
 * Opens vioss_message.db at version 1 and creates t_setting_message on first use; OpenData keeps
 * one message-settings row there. An upgrade drops the table and recreates it empty. SQLite does
 * not enforce the VARCHAR lengths.
 */
package com.app.jbop.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingMessageData extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "vioss_message.db";
	private static final int DATABASE_VERSION = 1;

	public SettingMessageData(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE t_setting_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, startdate VARCHAR(8), enddate VARCHAR(8), label VARCHAR(50), max VARCHAR(5));");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS t_setting_message");
		onCreate(db);	
	}
	
}
