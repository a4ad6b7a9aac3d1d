/*
 * Base for RecyclerView holders that fill their item view from one typed ListItem passed to bind.
 */
package com.draroza.base.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T extends ListItem> extends RecyclerView.ViewHolder {
	public BaseViewHolder(View itemView) {
		super(itemView);
	}

	public abstract void bind(T item);
}
