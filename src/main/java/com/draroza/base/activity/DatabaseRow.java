/*
 * Models one row of a database table for a grid, building a header view for the row and one
 * TextView per column value. Cells are built lazily and cached in views, one slot per value, so
 * each cell is built once and later calls return that same instance. The isHeader, isFirst and
 * listener fields are read while a view is being built, so they must be set before the first
 * createRowHeaderView or createCellView call to affect that view.
 */
package com.draroza.base.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.draroza.base.AppResources;
import com.draroza.base.common.DensityUtil;
import com.draroza.base.view.RowItem;

public final class DatabaseRow implements RowItem {

    /**
     * Receives long-clicks: onRowLongClick from the row's header view, onCellLongClick with the
     * column index from a value cell.
     */
    public interface OnRowLongClickListener {
        void onRowLongClick(DatabaseRow row);

        void onCellLongClick(DatabaseRow row, int index);
    }

    /**
     * The row id turned into a string in the constructor; id 42 gives key "42".
     */
    final String key;
    String text;
    final String[] headers;
    boolean isHeader = false;
    final String[] values;
    boolean isFirst;

    /**
     * Cell cache indexed by column and sized to values.length, so a columnIndex outside 0 to
     * values.length - 1 throws ArrayIndexOutOfBoundsException in createCellView.
     */
    final TextView[] views;

    OnRowLongClickListener listener;

    public DatabaseRow(long id, String text, String[] values, String[] headers) {
        key = String.valueOf(id);
        this.text = text;
        this.headers = headers;
        this.values = values;
        views = new TextView[values.length];
    }

    @Override
    public final int getColumnCount() {
        return values.length;
    }

    @Override
    public final View createRowHeaderView(Context context) {
        // Unlike cells, the row header view is not cached: each call builds a fresh TextView and
        // reads text and listener as they are at that moment.
        final TextView view = new TextView(context);
        view.setBackgroundColor(context.getResources().getColor(AppResources.Colors.database_viewer_color_header));
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(5, 5, 5, 5);
        view.setMinWidth(DensityUtil.dpToPx(90.0F));
        if (listener != null) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onRowLongClick(DatabaseRow.this);
                    return true;
                }
            });
        }
        return view;
    }

    @Override
    public final View createCellView(final Context context, final int columnIndex) {
        if (views[columnIndex] != null) {
            return views[columnIndex];
        }

        TextView view = new TextView(context);
        // A null value shows the literal text <null>, which keeps it apart from an empty string,
        // shown as a blank cell.
        view.setText(values[columnIndex] == null ? "<null>" : values[columnIndex]);
        view.setGravity(Gravity.CENTER);
        view.setPadding(5, 5, 5, 5);
        view.setMinWidth(DensityUtil.dpToPx(90.0F));
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setMaxLines(5);
        if (isHeader) {
            view.setBackgroundColor(context.getResources().getColor(AppResources.Colors.database_viewer_color_header));
        } else {
            // isFirst picks between two background selectors so neighbouring rows can alternate;
            // header rows use the plain header colour instead.
            view.setBackgroundResource(isFirst ? AppResources.Drawables.selector_databaseviewer_bg_first
                    : AppResources.Drawables.selector_databaseviewer_bg_second);
        }
        view.setClickable(true);
        if (listener != null) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onCellLongClick(DatabaseRow.this, columnIndex);
                    return true;
                }
            });
        }
        views[columnIndex] = view;
        return view;
    }
}
