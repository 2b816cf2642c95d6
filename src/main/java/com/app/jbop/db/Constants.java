/*
 * Shared table and column names for the app's SQLite databases. Extending BaseColumns adds _ID and
 * _COUNT. TABLE_CACHE_INPUT, LABEL, VALUE and NOTE match the names CacheInput defines privately.
 */
package com.app.jbop.db;

import android.provider.BaseColumns;

public interface Constants extends BaseColumns {
	public static final String TABLE_NAME = "trace_number";
	public static final String TABLE_NAME_USERNAME = "t_username";
	public static final String TABLE_NAME_SETTING_MESSAGE = "t_setting_message";
	public static final String TABLE_NAME_SETTING_TRANSAKSI = "t_setting_transaksi";
	public static final String TABLE_CACHE_INPUT = "t_cache_input";
	public static final String AGGREGATE = "aggregate";
	public static final String MAX = "max";
	public static final String USERNAME = "username";
	public static final String ST = "st";
	public static final String START_DATE = "startdate";
	public static final String END_DATE = "enddate";
	public static final String LABEL = "label";
	public static final String VALUE = "value";
	public static final String NOTE = "note";
}
