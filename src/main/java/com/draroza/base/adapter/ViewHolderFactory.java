/*
 * Makes a new ListView row holder for the given view type.
 */
package com.draroza.base.adapter;

public interface ViewHolderFactory<T> {
	ViewHolder<T> create(int type);
}
