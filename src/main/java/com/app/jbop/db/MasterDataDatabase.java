/*
 * Manages a prebuilt master-data SQLite file of provinces, cities and banks, kept in a folder on
 * external storage rather than in the helper's own database. bikinDatabase must run first: it
 * creates the folder, then copies the bundled masterdata.db asset when no file exists, or, through
 * cekVersi, replaces the file when its stored version differs from versi_database. open() sets the
 * shared static myDatabase. Each query method reads from it and then closes it, so open() is
 * needed again before the next query. The helper's onCreate and onUpgrade do nothing.
 */
package com.app.jbop.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MasterDataDatabase extends SQLiteOpenHelper {

	public static final String T_KOTA = "t_kota";
	public static final String FIELD_ID_KOTA = "id_kota";
	public static final String FIELD_KOTA = "kota";
	public static final String T_PROVINSI = "t_provinsi";
	public static final String FIELD_ID_PROVINSI = "id_provinsi";
	public static final String FIELD_PROVINSI = "provinsi";
	public static final String T_BANK = "t_bank_code";
	public static final String FIELD_ID_BANK = "id_bank";
	public static final String FIELD_BANK = "bank";
	public static final String FIELD_ID_NEGARA = "id_negara";
	/**
	 * A static field, so every instance and every query method shares the same open database.
	 */
	public static SQLiteDatabase myDatabase;

	public static String lokasidb = Environment
			.getExternalStorageDirectory().toString();
	public static String namafolder = "/vioss/db/";
	public static String namadatabase = "masterdata.db";
	/**
	 * Built once when the class loads, so later changes to lokasidb, namafolder or namadatabase do
	 * not change this path.
	 */
	private static String namadatabaselengkap = lokasidb + namafolder
			+ namadatabase;

	/**
	 * The version stamped into the copied file and compared by cekVersi. versi_code is only the
	 * helper's own version and plays no part in that check.
	 */
	private static int versi_database = 2; // Sesuaikan dengan master database
											// versi baru
	private static final int versi_code = 1;
	final Context myContext;
	
	public MasterDataDatabase(Context context) {
		// memasukkan nilai context ke dalam variable Context milik class ini
		super(context, namadatabase, null, versi_code);
		myContext = context;
	}

	public void bikinDatabase(String tempLokasi, String tempNamaFile)
			throws IOException {
		String lokasiFile = lokasidb + namafolder;

		// bikin folder
		File myNewFolder = new File((tempLokasi.equals("") ? lokasiFile
				: tempLokasi));
		myNewFolder.mkdirs();
		if (!(myNewFolder.exists() | myNewFolder.isDirectory())) {
			// tidak ada
			myNewFolder.mkdir();
		}

		String namaFile;
		if (tempNamaFile.equals("")) {
			namaFile = lokasidb + namafolder + namadatabase;
		} else
			namaFile = tempNamaFile;

		// Only this existence check uses a custom tempNamaFile. cekVersi and kopiDatabase always
		// work on namadatabaselengkap.
		File filedatabase = new File(namaFile);
		boolean filelama = filedatabase.exists();
		if (filelama) {
			// cek database lama atau baru
			cekVersi();
		} else {
			// file database belum ada
			kopiDatabase();
		}

	}

	/**
	 * Copies the bundled asset in 1024-byte chunks, then opens the copy once to write
	 * versi_database into it, so the next cekVersi treats it as current.
	 */
	private void kopiDatabase() throws IOException {
		InputStream myInput = myContext.getAssets().open(namadatabase);
		// Path of the output db file
		String outFileName = lokasidb + namafolder + namadatabase;
		// Open the db file as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, and the loop also stops on a zero-length read.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

		myDatabase = SQLiteDatabase.openOrCreateDatabase(outFileName, null);
		myDatabase.setVersion(versi_database);
		myDatabase.close();

	}

	/**
	 * Example: a file stamped 1 while versi_database is 2 is closed, deleted and copied again with
	 * stamp 2. A file already stamped 2 is left as it is.
	 */
	private void cekVersi() throws SQLiteException, IOException {
		// cek versi database master
		myDatabase = SQLiteDatabase.openOrCreateDatabase(namadatabaselengkap,
				null);

		if (myDatabase.getVersion() != versi_database) {
			// database lama, hapus dan copy dari folder
			myDatabase.close();
			hapusFile();
		}
		myDatabase.close();
	}

	private void hapusFile() throws IOException {
		// hapus file lalu copy ulang
		File fileHapus = new File(namadatabaselengkap);
		fileHapus.delete();
		kopiDatabase();
	}

	public void open() throws SQLException {
		// buka database dari lokasi lengkapnya
		myDatabase = SQLiteDatabase.openOrCreateDatabase(namadatabaselengkap,
				null);

	}

	@Override
	public void close() {
		if (myDatabase != null) {
			myDatabase.close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// setiap kali dia sukses bikin database
		// kosong biarkan kalau mau bikin sendiri
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// dipanggil kalau versi yang baru dibandingkan dengan versi
		// sebelumnya
		// jadi update databasenya
	}

	/**
	 * Returns the distinct id and name pairs of the provinces whose id_negara matches, with the
	 * cursor moved to its first row. The shared database is closed before the cursor is returned.
	 */
	public Cursor getDataProvinsi(String id_negara) {

		String[] row = { FIELD_ID_PROVINSI, FIELD_PROVINSI };

		String where = FIELD_ID_NEGARA + " = ?";
		String[] whereArgs = { id_negara };

		Cursor mCursor = myDatabase.query(true, T_PROVINSI, row, where, whereArgs,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		myDatabase.close();
		return mCursor;
	}

	public Cursor getDataBank() {
		String[] row = { FIELD_ID_BANK, FIELD_BANK };
		Cursor mCursor = myDatabase.query(true, T_BANK, row, null, null, null,
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		myDatabase.close();
		return mCursor;
	}

	/**
	 * Returns the name of the first bank whose id matches. When no bank matches, getString on the
	 * empty cursor throws.
	 */
	public String getNamaBank(String id_bank) {
		String[] row = { FIELD_BANK };
		String where = FIELD_ID_BANK + " = ?";
		String[] whereArgs = { id_bank };
		Cursor mCursor = myDatabase.query(true, T_BANK, row, where, whereArgs, null,
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		myDatabase.close();
		String value = mCursor.getString(0);
		mCursor.close();
		return value;
	}

	/**
	 * Returns the distinct id and name pairs of the cities in the given province, with the cursor
	 * moved to its first row. The database is closed as in the other queries.
	 */
	public Cursor getDataKota(String id_provinsi) {
		String[] row = { FIELD_ID_KOTA, FIELD_KOTA };
		String where = FIELD_ID_PROVINSI + " = ?";
		String[] whereArgs = { id_provinsi };
		Cursor mCursor = myDatabase.query(true, T_KOTA, row, where, whereArgs, null,
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		myDatabase.close();

		return mCursor;

	}

}
