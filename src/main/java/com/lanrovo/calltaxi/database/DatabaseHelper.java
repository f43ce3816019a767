/*
 * Shares one static SQLiteDatabase on "calltaxi.sqlite" among all callers. Every method is
 * synchronized on the class and opens through openDatabase, so each open needs one matching
 * close(). query and execute log failures through NetworkService.logError instead of throwing.
 */
package com.lanrovo.calltaxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.lanrovo.calltaxi.service.NetworkService;

import java.util.ArrayList;
import java.util.List;

/**
 * 主資料庫: 縣市鄉鎮路名 (County, Town, Address) 與每位乘客的叫車紀錄 CallHistory<電話>。
 * 每次開啟 (openDatabase, query, execute, insertAll) 多一個參考, 每次 close() 放掉一個, 全部放掉時才關閉:
 * 一個呼叫者的 close() 不會關掉別人仍在讀的 Cursor。
 */
public class DatabaseHelper {
	static SQLiteDatabase database = null;

	public static synchronized SQLiteDatabase openDatabase(Context context) {
		// A first open, or one after the last close, makes a new handle already holding one
		// reference; otherwise a reference is added. Two queries followed by one close() leave the
		// file open.
		if (database == null || !database.isOpen()) {
			database = context.openOrCreateDatabase("calltaxi.sqlite", Context.MODE_PRIVATE, null);
		} else {
			database.acquireReference();
		}
		return database;
	}

	/** 資料表不存在時傳回空的結果 */
	public static synchronized Cursor query(Context context, String sql) {
		try {
			return openDatabase(context).rawQuery(sql, null);
		} catch (Exception e) {
			NetworkService.logError("DatabaseHelper", e.getMessage());
			// No columns and no rows, so a caller's moveToNext loop ends at once.
			return new MatrixCursor(new String[0]);
		}
	}

	public static synchronized void execute(Context context, String sql) {
		try {
			openDatabase(context).execSQL(sql);
		} catch (Exception e) {
			NetworkService.logError("DatabaseHelper", e.getMessage());
		}
	}

	public static synchronized void close() {
		if (database != null) {
			database.close();
			// close() only releases a reference; the field is cleared once the last one is gone,
			// so the next open reopens the file.
			if (!database.isOpen()) {
				database = null;
			}
		}
	}

	/** 依 JobID 新增或更新紀錄, 缺少的欄位自動加入 (沒有值的欄位為空字串) */
	public static synchronized void insertAll(Context context, List<Bundle> rows, String table) {
		SQLiteDatabase db = openDatabase(context);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (JobID TEXT PRIMARY KEY)");
		List<String> columns = new ArrayList<String>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (cursor.moveToNext()) {
			columns.add(cursor.getString(1));
		}
		cursor.close();
		for (Bundle row : rows) {
			ContentValues values = new ContentValues();
			for (String key : row.keySet()) {
				if (!columns.contains(key)) {
					// The table name and keys go straight into the SQL, so they must be valid
					// identifiers. A row with key Fare adds a Fare column, and older rows read ''.
					db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key + " TEXT DEFAULT ''");
					columns.add(key);
				}
				values.put(key, row.getString(key));
			}
			// Replacing deletes the old row with the same JobID, so its columns absent from this
			// Bundle fall back to ''.
			db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
}
