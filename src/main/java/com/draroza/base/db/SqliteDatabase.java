/*
 * SQLiteOpenHelper base that opens a named, versioned database with the default cursor factory.
 * Its rawQuery runs argument-free SQL on the readable database, and the caller must close the
 * returned cursor.
 */
package com.draroza.base.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draroza.base.logging.Logger;

public abstract class SqliteDatabase extends SQLiteOpenHelper {
	private static String idSelection = "id=?";

	public SqliteDatabase(Context context, String name, int version) {
		super(context, name, null, version);
	}

	/**
	 @see SQLiteDatabase#rawQuery
	 */
	public final Cursor rawQuery(String sql) {
		Logger.checkNotNull(sql);
		SQLiteDatabase db = getReadableDatabase();
		return db.rawQuery(sql, null);
	}
}
