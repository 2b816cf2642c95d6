package com.app.jbop.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns trace.db, whose single row holds the last trace number (ST) sent; OpenData.getST counts it
 * up.
 */
public class STData extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "trace.db";
	/**
	 * Raising this runs onUpgrade, which drops the table, so the trace count starts over.
	 */
	private static final int DATABASE_VERSION = 1;

	public STData(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// st is text, so the twelve digits keep their leading zeros, e.g. "000000000001".
		db.execSQL("CREATE TABLE trace_number (_id INTEGER PRIMARY KEY AUTOINCREMENT, st VARCHAR(12));");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS trace_number");
		onCreate(db);
	}
}
