/*
 * Creates a RecyclerView holder for an item type, around a view already inflated for that type.
 */
package com.draroza.base.adapter;

import android.view.View;

public interface RecyclerViewHolderFactory {
	BaseViewHolder<?> createViewHolder(int type, View view);
}
