/*
 * Holder for ListView rows: it inflates its row view once, then refills it for each item bound.
 */
package com.draroza.base.adapter;

import android.view.LayoutInflater;
import android.view.View;

public interface ViewHolder<T> {
	View createView(LayoutInflater inflater);

	void bind(T data);
}
