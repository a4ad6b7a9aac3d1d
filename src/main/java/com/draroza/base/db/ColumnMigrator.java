package com.draroza.base.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draroza.base.db.schema.Column;
import com.draroza.base.db.schema.TableDef;

import java.util.HashSet;
import java.util.Set;

public final class ColumnMigrator {
	private static Set<String> findExistingColumns(SQLiteDatabase db, String table, String... names) {
		Set<String> columns = new HashSet<>();
		Cursor c = null;

		try {
			String query = "PRAGMA TABLE_INFO(" + table + ")";
			c = db.rawQuery(query, null);
			if (c.moveToFirst()) {
				do {
					int i = c.getColumnIndex("name");
					String field = c.getString(i);

					for (String it : names) {
						if (it != null && it.equals(field)) {
							columns.add(it);
						}
					}
				} while (columns.size() <= 0 && c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}

		return columns;
	}

	public static final void addColumnIfMissing(SQLiteDatabase db, TableDef tableDef, Column column) {
		Set<String> existingColumns = findExistingColumns(db, tableDef.tableName, column.name);
		if (!existingColumns.contains(column.name)) {
			// definition must hold the whole column clause, name and type, since it follows ADD
			// COLUMN directly.
			String sql = "ALTER TABLE " + tableDef.tableName + " ADD COLUMN " + column.definition;
			db.execSQL(sql);
		}
	}
}
