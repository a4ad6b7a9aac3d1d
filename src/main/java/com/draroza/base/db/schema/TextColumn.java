/*
 * Text column. The public constructor gives a bare "name TEXT" definition, and readString returns
 * the cursor's string for the named column.
 */
package com.draroza.base.db.schema;

import android.database.Cursor;

public final class TextColumn extends Column {
	public TextColumn(String name) {
		this(name, name + " TEXT");
	}

	TextColumn(String name, String definition) {
		super(name, definition);
	}

	public final String readString(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(name));
	}
}
