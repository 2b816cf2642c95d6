/*
 * Stores Favourite label, value and note rows in the t_cache_input table of cache.db and reads
 * them back as a list. Each static helper makes a new helper instance, does one insert or one full
 * read, and closes the database. onUpgrade drops the table, so raising DATABASE_VERSION discards
 * every cached row.
 */
package com.app.jbop.db;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.jbop.model.Favourite;

import java.util.ArrayList;
import java.util.List;

public class CacheInput extends SQLiteOpenHelper {

	// TABLE
	private static final String TABLE_CACHE_INPUT = "t_cache_input";

	// FIELD DB_CACHE_INPUT
	private static final String FIELD_LABEL = "label";
	private static final String FIELD_VALUE = "value";
	private static final String FIELD_NOTE = "note";

	// DB CACHE INPUT
	private static final String DATABASE_NAME = "cache.db";
	private static final int DATABASE_VERSION = 1;

	public CacheInput(Activity activity) {
		super(activity, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is column 0, so label and value sit at indices 1 and 2, the positions getCacheInput
		// reads by number.
		db.execSQL("CREATE TABLE t_cache_input (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FIELD_LABEL
				+ " VARCHAR(50), "
				+ FIELD_VALUE
				+ " VARCHAR(50), "
				+ FIELD_NOTE
				+ " VARCHAR(250));");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS t_cache_input");
		onCreate(db);
	}

	public static void saveCacheInput(Activity activity, Favourite f) {
		CacheInput data = new CacheInput(activity);
		SQLiteDatabase db = data.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(FIELD_LABEL, f.label);
		values.put(FIELD_VALUE, f.value);
		values.put(FIELD_NOTE, f.note);
		// insertOrThrow raises SQLException when the insert fails instead of returning -1.
		db.insertOrThrow(TABLE_CACHE_INPUT, null, values);
		db.close();
	}

	public static List<Favourite> getCacheInput(Activity activity) {
		CacheInput data = new CacheInput(activity);
		List<Favourite> cache = new ArrayList<Favourite>();
		SQLiteDatabase db = data.getReadableDatabase();
		// The query has no selection or ordering, so every row comes back in whatever order SQLite
		// returns.
		Cursor cursor = db.query(TABLE_CACHE_INPUT, null, null, null,
				null, null, null, null);
		activity.startManagingCursor(cursor);
		db = data.getWritableDatabase();
		while (cursor.moveToNext()) {
			Favourite f = new Favourite();
			// The note column is not read back into the Favourite.
			f.label = cursor.getString(1);
			f.value = cursor.getString(2);
			cache.add(f);
		}
		activity.stopManagingCursor(cursor);
		cursor.close();
		db.close();

		return cache;
	}
}
