/*
 * Gives each list entry a type code; RecyclerListAdapter also inflates this code as a layout
 * resource.
 */
package com.draroza.base.adapter;

public interface ListItem {
	int getItemType();
}
