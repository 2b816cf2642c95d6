/*
 * Opens vioss_message_label.db, which holds one table, label, with an autoincrement _id and a
 * label column declared as VARCHAR(48). Raising DATABASE_VERSION drops and recreates the table,
 * discarding all stored labels.
 */
package com.app.jbop.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDataLabel extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "vioss_message_label.db";
	private static final int DATABASE_VERSION = 1;
	
	public MessageDataLabel(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE label (_id INTEGER PRIMARY KEY AUTOINCREMENT, label VARCHAR(48));");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS label");
		onCreate(db);
	}
	
	
}
