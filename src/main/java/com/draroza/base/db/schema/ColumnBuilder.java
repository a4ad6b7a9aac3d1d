/*
 * Builds a column definition: set the public flags and defaultText, then call one typed factory.
 * For example, "done" with notNull and defaultValue(false) gives a BooleanColumn defined as "done
 * INTEGER NOT NULL DEFAULT 0".
 */
package com.draroza.base.db.schema;

public final class ColumnBuilder {
	private final String name;
	public boolean primaryKey;
	public boolean autoIncrement;
	public boolean notNull;
	public String defaultText;

	public ColumnBuilder(String name) {
		this.name = name;
	}

	public final ColumnBuilder defaultValue(boolean value) {
		defaultText = value ? "1" : "0";
		return this;
	}

	/**
	 * Clauses always come in the order PRIMARY KEY, AUTOINCREMENT, NOT NULL, DEFAULT. defaultText
	 * is inserted as is, so a text default needs its own SQL quotes.
	 */
	private String definition(String type) {
		StringBuilder sb = new StringBuilder(name).append(' ').append(type);
		if (primaryKey)
			sb.append(" PRIMARY KEY");
		if (autoIncrement)
			sb.append(" AUTOINCREMENT");
		if (notNull)
			sb.append(" NOT NULL");
		if (defaultText != null)
			sb.append(" DEFAULT ").append(defaultText);
		return sb.toString();
	}

	public final LongColumn longColumn() {
		return new LongColumn(name, definition("INTEGER"));
	}

	public final IntColumn intColumn() {
		return new IntColumn(name, definition("INTEGER"));
	}

	public final TextColumn textColumn() {
		return new TextColumn(name, definition("TEXT"));
	}

	public final BooleanColumn booleanColumn() {
		return new BooleanColumn(name, definition("INTEGER"));
	}
}
