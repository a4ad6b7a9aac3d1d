/*
 * Process-wide helper for the shared common.db at version 1, whose creation runs PrefsDatabase's
 * table SQL. The holder class builds the instance on the first getInstance, using AppContext, so
 * it must not be requested before BaseApplication.onCreate.
 */
package com.draroza.base.db;

import android.database.sqlite.SQLiteDatabase;

import com.draroza.base.AppContext;
import com.draroza.base.prefs.PrefsDatabase;

public final class SystemDatabaseProvider extends SqliteDatabase {

	public static SystemDatabaseProvider getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private SystemDatabaseProvider() {
		super(AppContext.getApplication(), "common.db", 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(PrefsDatabase.table.createTableSql());
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	static final class InstanceHolder {
		private static SystemDatabaseProvider INSTANCE = new SystemDatabaseProvider();
	}
}
