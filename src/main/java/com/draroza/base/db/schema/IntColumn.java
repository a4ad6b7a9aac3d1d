/*
 * Integer column whose reader returns the caller's default for an SQL NULL, e.g. readInt(c, -1)
 * gives -1.
 */
package com.draroza.base.db.schema;

import android.database.Cursor;

public final class IntColumn extends Column {
	IntColumn(String name, String definition) {
		super(name, definition);
	}

	public final int readInt(Cursor cursor, int defaultValue) {
		int index = cursor.getColumnIndex(name);
		return cursor.isNull(index) ? defaultValue : cursor.getInt(index);
	}
}
