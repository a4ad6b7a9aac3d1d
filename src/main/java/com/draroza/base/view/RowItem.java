/*
 * Supplies the views for one table row: a header view, and one cell view for each column index.
 */
package com.draroza.base.view;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

public interface RowItem {
    @NonNull
    View createRowHeaderView(@NonNull Context context);

    @NonNull
    View createCellView(@NonNull Context context, int columnIndex);

    int getColumnCount();
}
