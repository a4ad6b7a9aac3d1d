/*
 * Collects columns in add order, and index definitions through the public indexes list. build
 * copies both into a TableDef, so later changes to the builder don't reach it. Column order
 * becomes the order in CREATE TABLE, and primaryKey stays null if never set.
 */
package com.draroza.base.db.schema;

import java.util.ArrayList;
import java.util.List;

public final class TableBuilder {
	public final String name;
	public final List<IndexDef> indexes = new ArrayList<>();
	private final List<Column> columns = new ArrayList<>();
	private String primaryKey;

	public TableBuilder(String name) {
		this.name = name;
	}

	public final TableBuilder addColumn(Column column) {
		columns.add(column);
		return this;
	}

	/** Records the key name only; the column's own definition carries PRIMARY KEY. */
	public final TableBuilder setPrimaryKey(Column column) {
		primaryKey = column.name;
		return this;
	}

	public final TableDef build() {
		return new TableDef(name, primaryKey, columns, indexes);
	}
}
