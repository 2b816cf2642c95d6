/*
 * Persists app settings in two kinds of store: named SharedPreferences files hold the login
 * credentials, per-user language and printer data, a saved link, a station value and a saved
 * response. SQLite databases, opened through helper classes, hold the username history, the
 * transaction and message settings, labels and a trace number. Every method is static and opens
 * its store afresh from the given context, so nothing is kept between calls. Preference writes use
 * commit, which writes synchronously, and its success flag is ignored. Each clear method wipes its
 * whole preference file, not only the keys its matching save wrote.
 */
package com.app.jbop.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.app.jbop.model.PrinterObject;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenData {

    
	/**
	 * TAG_USERNAME serves both as the username key in the credential file and as the key prefix
	 * for per-user language entries.
	 */
	public static final String TAG_USERNAME = "username";
	public static final String TAG_SESSION = "session";
	public static final String TAG_STATION = "station";
	/**
	 * CREDENTIAL_PREF, LANGUAGE_PREF, url_save, BLUETOOTH_PREF and STATION_PREF name separate
	 * preference files, not keys, so clearing one file leaves the others intact.
	 */
	public static final String CREDENTIAL_PREF = "uservioss";
	public static final String LANGUAGE_PREF = "languagevioss";
	public static final String url_save = "urlsave";
	public static final String BLUETOOTH_PREF = "bluetoothvioss";
	public static final String STATION_PREF = "stationvioss";


	/**
	 * Username and session are written together; loadUserAuth and loadSessionAuth read them back,
	 * and clearUserAuth removes both.
	 */
	public static void saveUserAuth(ContextWrapper ctx, String username, String session) {
		SharedPreferences pref = ctx.getSharedPreferences(CREDENTIAL_PREF, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(TAG_USERNAME, username);
		editor.putString(TAG_SESSION, session);
		editor.commit();
	}
	
	public static void saveLanguage(ContextWrapper ctx, String username, String language) {
		SharedPreferences pref = ctx.getSharedPreferences(LANGUAGE_PREF, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The key joins TAG_USERNAME with the user name, so user "abc" gives the key "usernameabc"
		// and each user keeps their own language in one shared file.
		editor.putString(TAG_USERNAME+username, language);
		editor.commit();
	}
	
	public static String loadLanguage(ContextWrapper ctx, String username){
		SharedPreferences pref = ctx.getSharedPreferences(LANGUAGE_PREF, ctx.MODE_PRIVATE);
		// Returns an empty string when that user has no saved language.
		return pref.getString(TAG_USERNAME+username, "");
	}
	
	public static void clearUserAuth(ContextWrapper ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(CREDENTIAL_PREF, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * The link sits under the fixed key "link" in its own file; loadDataURL returns "" until it is
	 * saved or after cleardataurl.
	 */
	public static void saveDataUrl(ContextWrapper ctx, String data){
		SharedPreferences pref = ctx.getSharedPreferences(url_save, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("link", data);
		editor.commit();
	}
	
	public static String loadDataURL(ContextWrapper ctx){
		SharedPreferences pref = ctx.getSharedPreferences(url_save, ctx.MODE_PRIVATE);		
		return pref.getString("link", "");
	}
	
	public static void cleardataurl(ContextWrapper ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(url_save, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	
	/**
	 * Both credential loaders return "" when nothing is saved or after clearUserAuth, so callers
	 * test for the empty string rather than null.
	 */
	public static String loadUserAuth(ContextWrapper ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(CREDENTIAL_PREF, ctx.MODE_PRIVATE);
		return pref.getString(TAG_USERNAME, "");
	}
	
	public static String loadSessionAuth(ContextWrapper ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(CREDENTIAL_PREF, ctx.MODE_PRIVATE);
		return pref.getString(TAG_SESSION, "");
	}
	
	/**
	 * Serialises the printer name and its pre and post formats as a JSON PrinterObject stored
	 * under the user name as key, so a second call for the same user replaces the earlier entry;
	 * the id is always 1.
	 */
	public static void saveDataBluetooth(ContextWrapper ctx, String dataprinter, String username, String preformat, String postFormat) {
		
		SharedPreferences pref = ctx.getSharedPreferences(BLUETOOTH_PREF, ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        
        PrinterObject printerObject = new PrinterObject(); 
        printerObject.id = 1; 
        printerObject.postFormat = postFormat; 
        printerObject.preformat = preformat;
        printerObject.printername = dataprinter;
        
        Gson gson = new Gson();
		String json = gson.toJson(printerObject);
		editor.putString(username, json);
        editor.commit();
	}

    /**
     * Rebuilds the stored entry as a JSON string with keys "preformat", "postformat" and
     * "idprint", the last holding the printer name. With no entry, Gson returns null for the empty
     * string; in that case, or if any of the three fields is null, no key is added and "{}" is
     * returned.
     */
    public static String loadDataBluetoothTemp(ContextWrapper ctx, String user){
        SharedPreferences pref = ctx.getSharedPreferences(BLUETOOTH_PREF, ctx.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString(user, "");
        PrinterObject obj = gson.fromJson(json, PrinterObject.class);
        JSONObject jsonAdd = new JSONObject();
        try {
            if (obj != null && obj.preformat != null && obj.postFormat != null && obj.printername != null){
                jsonAdd.put("preformat", obj.preformat);
                jsonAdd.put("postformat", obj.postFormat);
                jsonAdd.put("idprint", obj.printername);

                Log.v("json : ", String.valueOf(jsonAdd));
            }
            else{
                Log.v("exception ", "gagal pre , pos, print name");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // String.valueOf calls toString, giving for example
        // {"preformat":"a","postformat":"b","idprint":"c"}.
        return String.valueOf(jsonAdd);
    }
	
	/**
	 * Returns only the printer name from the stored entry. With no entry, fromJson returns null
	 * and the stored "" is passed back; if parsing throws, the exception is printed and "" is
	 * returned.
	 */
	public static String loadDataBluetooth(ContextWrapper ctx, String user){
        SharedPreferences pref = ctx.getSharedPreferences(BLUETOOTH_PREF, ctx.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString(user, "");
        String valuereturn = "";
        try{
            PrinterObject obj = gson.fromJson(json, PrinterObject.class);
            if (obj != null) {
                Log.e("test retrive", obj.printername);
                valuereturn = obj.printername;
            }
            else {
                valuereturn = json;
            }
        }catch (Exception e ){
            e.printStackTrace();
        }


        return valuereturn;
	}
	
	/**
	 * Removes the printer entries of every user at once, since they all live in BLUETOOTH_PREF.
	 */
	public static void clearDataBluetooth(ContextWrapper ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(BLUETOOTH_PREF, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * The station value has its own file; loadDataStation returns "" when it is unset or after
	 * clearDataStation.
	 */
	public static void saveDataStation(ContextWrapper ctx, String dataStation) {
		SharedPreferences pref = ctx.getSharedPreferences(STATION_PREF, ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(TAG_STATION, dataStation);
        editor.commit();
	}
	
	public static String loadDataStation(ContextWrapper ctx){
		SharedPreferences pref = ctx.getSharedPreferences(STATION_PREF, ctx.MODE_PRIVATE);
		return pref.getString(TAG_STATION, "");
	}
	
	public static void clearDataStation(ContextWrapper ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(STATION_PREF, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Returns the most recently inserted username: rows are sorted by _id descending and only the
	 * first one is read. Column 1 is the username because FROM lists _id first. An empty table
	 * gives "".
	 */
	public static String getUsername(Context ctx, Activity activity){
		String st = "";
		String[] FROM = { BaseColumns._ID, "username"};
		
		UsernameData data = new UsernameData(ctx);
		SQLiteDatabase db = data.getReadableDatabase();
		
		Cursor cursor = db.query("t_username", FROM, null, null, null, null, BaseColumns._ID + " DESC");
		activity.startManagingCursor(cursor);
		
		if(cursor.moveToNext()){
			st = cursor.getString(1);
		}
		// Management is stopped before the manual close, so the activity does not go on handling a
		// cursor that is already closed.
		activity.stopManagingCursor(cursor);
		cursor.close();
		db.close();
		
		return st;
	}	
	
	/**
	 * Appends a new row on each call, so the table grows into a history and getUsername returns
	 * the latest entry; insertOrThrow raises SQLException if the insert fails.
	 */
	public static void saveUsername(Context ctx, String user){
		UsernameData data = new UsernameData(ctx);
		data.getReadableDatabase();
		SQLiteDatabase db = data.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("username", user);
		
		db.insertOrThrow("t_username", null, values);
		db.close();
	}
	
	/**
	 * Keeps a single settings row by deleting every row and then inserting the new one, so the
	 * first row getSettingTransaksi reads is the latest save unless the delete failed.
	 */
	public static void saveSettingTransaksi(Context ctx,String startDate, String endDate, String aggregate, String max){
		SettingTransaksiData data = new SettingTransaksiData(ctx);
		data.getReadableDatabase();
		SQLiteDatabase db = data.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("startdate", startDate);
		values.put("enddate", endDate);
		values.put("aggregate", aggregate);
		values.put("max", max);
		
		try{
			// A failing delete is ignored and the insert still runs.
			db.delete("t_setting_transaksi", null, null);
		}catch (Exception e) {
		}
		db.insertOrThrow("t_setting_transaksi", null, values);
		db.close();
	}
	
	/**
	 * Uses the same delete-then-insert pattern as saveSettingTransaksi, on the separate message
	 * settings database.
	 */
	public static void saveSettingMessage(Context ctx,String startDate, String endDate, String max, String label){
		SettingMessageData data = new SettingMessageData(ctx);
		data.getReadableDatabase();
		SQLiteDatabase db = data.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("startdate", startDate);
		values.put("enddate", endDate);
		values.put("label", label);
		values.put("max", max);
		
		try{
			db.delete("t_setting_message", null, null);
		}catch (Exception e) {
		}
		db.insertOrThrow("t_setting_message", null, values);
		db.close();
	}
	
	public static void saveLabel(Context ctx, String label) {
		MessageDataLabel data = new MessageDataLabel(ctx);
		data.getReadableDatabase();
		SQLiteDatabase db = data.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("label", label);
		
		db.insertOrThrow("label", null, values);
		db.close();
	}
	
	public static Cursor getSettingTransaksi(Context ctx, Activity activity){
		SettingTransaksiData data = new SettingTransaksiData(ctx);
		SQLiteDatabase db = data.getReadableDatabase();
		
		// The cursor is returned open on its first row (the saved settings); the caller reads and
		// closes it.
		Cursor cursor = db.query("t_setting_transaksi", null, null, null, null, null, null);
		activity.startManagingCursor(cursor);					
		
		// The result of moveToNext is ignored, so on an empty table the returned cursor has no
		// current row and getCount is 0.
		cursor.moveToNext();
		activity.stopManagingCursor(cursor);			
		db.close();
		
		return cursor;
	}
	
	/**
	 * Returns the cursor open on its first row, as getSettingTransaksi does; the caller reads and
	 * closes it. The label table may hold many rows, since saveLabel only inserts.
	 */
	public static Cursor getLabel(Context ctx, Activity activity ){
		MessageDataLabel data = new MessageDataLabel(ctx);
		SQLiteDatabase db = data.getReadableDatabase();
		
		Cursor cursor = db.query("label", null, null, null, null, null, null);
		activity.startManagingCursor(cursor);					
		
		// As above, an empty label table leaves the cursor without a current row.
		cursor.moveToNext();
		activity.stopManagingCursor(cursor);			
		db.close();
		
		return cursor;
	}
	
	/**
	 * Positions on the first row, which after saveSettingMessage is the only row unless its delete
	 * failed.
	 */
	public static Cursor getSettingMessage(Context ctx, Activity activity ){
		SettingMessageData data = new SettingMessageData(ctx);
		SQLiteDatabase db = data.getReadableDatabase();
		
		Cursor cursor = db.query("t_setting_message", null, null, null, null, null, null);
		activity.startManagingCursor(cursor);					
		
		cursor.moveToNext();
		activity.stopManagingCursor(cursor);			
		db.close();
		
		return cursor;
	}
	
	/**
	 * Produces the next 12-digit trace number and stores it, so each call returns a new value. On
	 * an empty table the first call inserts and returns "000000000001"; later calls increment the
	 * stored value and update the row with _id 1.
	 */
	public static String getST(Context ctx, Activity activity){		
		String st = "";
		
		String[] FROM = { BaseColumns._ID, "st" };
		
		STData data = new STData(ctx);
		SQLiteDatabase db = data.getReadableDatabase();
		Cursor cursor = db.query("trace_number", FROM, null, null, null, null, null);
		activity.startManagingCursor(cursor);
		
		// A writable handle is taken before the cursor is read, so the update or insert below can
		// follow in the same call.
		db = data.getWritableDatabase();
		
		if(cursor.moveToNext()){
			// increment the stored trace number and left-pad it with zeros to 12 digits
			st = cursor.getString(1);
			String temp = "";
			// For example, a stored "000000000041" parses to 41 and becomes 42, and the loop then
			// adds 10 zeros to give "000000000042".
			int s = Integer.parseInt(st);
			s++;
			st = ""+s;
			// The bound 12 - st.length() stays fixed during the loop because st is only reassigned
			// after it; a value of 12 or more digits gets no padding.
			for(int i=0; i < (12 - st.length()); i++){
				temp += "0";
			}
			st = temp + st;			
			
			ContentValues values = new ContentValues();
			values.put("st", st);
			String where = "_id=1";
			
			db.update("trace_number", values, where, null);
		}else{
			st = "000000000001";
			
			ContentValues values = new ContentValues();
			values.put("st", st);						
			
			db.insertOrThrow("trace_number", null, values);
		}		
		
		activity.stopManagingCursor(cursor);		
		cursor.close();
		db.close();
		return st;
	}
	
	/**
	 * The response is kept in its own preference file under the key "response".
	 */
	public static void saveResponse(ContextWrapper ctx, String response){
		SharedPreferences pref = ctx.getSharedPreferences("TELEPON", ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
        editor.putString("response", response);
        editor.commit();
	}

	public static String getSavedResponse(ContextWrapper ctx){
		SharedPreferences pref = ctx.getSharedPreferences("TELEPON", ctx.MODE_PRIVATE);		
		// Returns null, not "", when nothing is saved, unlike the empty-string defaults of the
		// other preference loaders.
		return pref.getString("response", null);
	}
	
	public static void clearSavedResponse(ContextWrapper ctx) {
		SharedPreferences pref = ctx.getSharedPreferences("TELEPON", ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	
}
