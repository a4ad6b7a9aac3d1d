package com.draroza.base.db.schema;

public abstract class Column {
	public final String name;
	/** Whole column clause: name, type and constraints. */
	public final String definition;

	Column(String name, String definition) {
		this.name = name;
		this.definition = definition;
	}
}
