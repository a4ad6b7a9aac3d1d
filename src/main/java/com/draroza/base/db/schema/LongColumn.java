/*
 * Integer column read as a long. The public constructor gives a bare "name INTEGER" definition
 * with no constraints.
 */
package com.draroza.base.db.schema;

import android.database.Cursor;

public final class LongColumn extends Column {
	public LongColumn(String name) {
		this(name, name + " INTEGER");
	}

	LongColumn(String name, String definition) {
		super(name, definition);
	}

	public final long readLong(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex(name));
	}
}
