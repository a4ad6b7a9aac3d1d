/*
 * Column stored as INTEGER whose reader maps any nonzero value to true and zero to false.
 */
package com.draroza.base.db.schema;

import android.database.Cursor;

public final class BooleanColumn extends Column {
	BooleanColumn(String name, String definition) {
		super(name, definition);
	}

	public final boolean readBoolean(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex(name)) != 0;
	}
}
