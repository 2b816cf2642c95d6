/*
 * Opens eventsa.db at version 1 and creates t_username, which OpenData.saveUsername appends names
 * to and getUsername reads the newest from by _id. An upgrade drops the table, losing every stored
 * name.
 */
package com.app.jbop.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UsernameData extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "eventsa.db";
	private static final int DATABASE_VERSION = 1;

	public UsernameData(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE t_username (_id INTEGER PRIMARY KEY AUTOINCREMENT, username VARCHAR(50));");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS t_username");
		onCreate(db);	
	}
	
}
