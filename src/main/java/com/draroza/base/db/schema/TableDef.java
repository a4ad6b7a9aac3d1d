/*
 * Produces the SQL for one table, keeping columns in their add order. For example, "_id INTEGER
 * PRIMARY KEY" and "title TEXT" in table notes give "CREATE TABLE notes (_id INTEGER PRIMARY KEY,
 * title TEXT)".
 */
package com.draroza.base.db.schema;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class TableDef {
	public final String tableName;
	public final String primaryKey;
	public final String[] columnNames;
	private final String[] definitions;
	private final List<IndexDef> indexes;

	TableDef(String tableName, String primaryKey, List<Column> columns, List<IndexDef> indexes) {
		this.tableName = tableName;
		this.primaryKey = primaryKey;
		this.indexes = new ArrayList<>(indexes);
		columnNames = new String[columns.size()];
		definitions = new String[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			columnNames[i] = columns.get(i).name;
			definitions[i] = columns.get(i).definition;
		}
	}

	public final String createTableSql() {
		return "CREATE TABLE " + tableName + " (" + TextUtils.join(", ", definitions) + ")";
	}

	public final List<String> createIndexSql() {
		List<String> sql = new ArrayList<>();
		for (IndexDef index : indexes)
			sql.add("CREATE " + (index.unique ? "UNIQUE " : "") + "INDEX " + index.name + " ON " + index.tableName + " (" + index.columns + ")");
		return sql;
	}
}
