/*
 * Builds ContentValues through typed column setters, each storing the value under the column's
 * name and returning this for chaining. build returns the same ContentValues held in values, not a
 * copy, so later puts still change it.
 */
package com.draroza.base.db;

import android.content.ContentValues;

import com.draroza.base.db.schema.BooleanColumn;
import com.draroza.base.db.schema.IntColumn;
import com.draroza.base.db.schema.LongColumn;
import com.draroza.base.db.schema.TextColumn;

public final class ValuesBuilder {
	public ContentValues values = new ContentValues();

	public final ValuesBuilder put(TextColumn column, String value) {
		values.put(column.name, value);
		return this;
	}

	public final ValuesBuilder put(BooleanColumn column, boolean value) {
		values.put(column.name, value);
		return this;
	}

	public final ValuesBuilder put(LongColumn column, long value) {
		values.put(column.name, value);
		return this;
	}

	public final ValuesBuilder put(IntColumn column, int value) {
		values.put(column.name, value);
		return this;
	}

	public final ContentValues build() {
		return values;
	}
}
