/*
 * Static access to one shared SQLite database, "address.sqlite", holding the MyAddress
 * saved-address table and the PayReason table. Every public method is synchronized on the class
 * and goes through open, which lazily opens or reopens the file and creates missing tables, so
 * callers need only a Context. execute and query log and absorb errors, with query returning an
 * empty cursor, while insertAddress and updateAddress let exceptions propagate. close releases the
 * handle, and the next call reopens it.
 */
package com.lanrovo.calltaxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrovo.calltaxi.service.NetworkService;

/** 使用者的資料庫: 常用地址 (MyAddress) 與公司付款事由 (PayReason) */
public class AddressDatabase {
	/**
	 * IF NOT EXISTS lets these run on every open without harm.
	 */
	public static String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS MyAddress (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT, Address TEXT, Lat TEXT, Lon TEXT, AddrMemo TEXT)";
	public static String CREATE_PAY_REASON_TABLE_SQL = "CREATE TABLE IF NOT EXISTS PayReason (ID INTEGER PRIMARY KEY AUTOINCREMENT, Reason TEXT, CreateTime TEXT)";
	static SQLiteDatabase database = null;

	static synchronized SQLiteDatabase open(Context context) {
		// Reopens after close, or if the handle has been closed elsewhere.
		if (database == null || !database.isOpen()) {
			database = context.openOrCreateDatabase("address.sqlite", Context.MODE_PRIVATE, null);
			database.execSQL(CREATE_TABLE_SQL);
			database.execSQL(CREATE_PAY_REASON_TABLE_SQL);
		}
		return database;
	}

	public static synchronized void execute(Context context, String sql) {
		try {
			open(context).execSQL(sql);
		} catch (Exception e) {
			NetworkService.logError("AddressDatabase", e.getMessage());
		}
	}

	public static synchronized Cursor query(Context context, String sql) {
		try {
			// The caller owns the returned cursor and must close it.
			return open(context).rawQuery(sql, null);
		} catch (Exception e) {
			NetworkService.logError("AddressDatabase", e.getMessage());
			// An empty cursor with no columns and no rows, so loops over it end at once.
			return new MatrixCursor(new String[0]);
		}
	}

	public static synchronized void insertAddress(Context context, String title, String address, String lat, String lon, String memo) {
		open(context).insert("MyAddress", null, addressValues(title, address, lat, lon, memo));
	}

	public static synchronized void updateAddress(Context context, String id, String title, String address, String lat, String lon, String memo) {
		// Updates the row whose ID matches; if none matches, nothing changes.
		open(context).update("MyAddress", addressValues(title, address, lat, lon, memo), "ID=?", new String[] {id});
	}

	/**
	 * Every field is stored as text, matching the TEXT columns.
	 */
	static ContentValues addressValues(String title, String address, String lat, String lon, String memo) {
		ContentValues values = new ContentValues();
		values.put("Title", title);
		values.put("Address", address);
		values.put("Lat", lat);
		values.put("Lon", lon);
		values.put("AddrMemo", memo);
		return values;
	}

	public static synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}
}
