/*
 * Describes an index that TableDef turns into SQL. tableName is public and must be set before
 * createIndexSql runs, or the statement reads "ON null". The Builder joins column names as "a, b",
 * the form the columns argument takes.
 */
package com.draroza.base.db.schema;

public final class IndexDef {
	final boolean unique;
	final String name;
	final String columns;
	public String tableName;

	public IndexDef(boolean unique, String name, String columns, byte flags) {
		this.unique = unique;
		this.name = name;
		this.columns = columns;
	}

	public static final class Builder {
		public final String name;
		public boolean unique;
		public final StringBuilder columns = new StringBuilder();

		public Builder(String name) {
			this.name = name;
		}

		public final Builder addColumn(Column column) {
			if (columns.length() > 0)
				columns.append(", ");
			columns.append(column.name);
			return this;
		}
	}
}
