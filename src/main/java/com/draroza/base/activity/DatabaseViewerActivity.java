/*
 * Shows a browsable grid of the rows in any table or view found in two SQLite databases, one
 * reached through AppDatabaseProvider and one through SystemDatabaseProvider. showTableList
 * gathers names from sqlite_master. Once a name is picked, loadTable queries it on a background
 * task in pages of 300 rows and swaps a new DataTableView into the activity. The activity fields
 * hold the state shared by the menu, the search dialog and the row listener: the loaded table, its
 * header row, the loaded rows, the next page index and the active WHERE clause. Long clicks on
 * rows or cells delete a row or copy or edit a cell value, keyed by rowid, and the grid is patched
 * in place when the database reports a change.
 */
package com.draroza.base.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.draroza.base.AppDatabaseProvider;
import com.draroza.base.AppResources;
import com.draroza.base.BaseActivity;
import com.draroza.base.db.SqliteDatabase;
import com.draroza.base.db.SystemDatabaseProvider;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.common.DensityUtil;
import com.draroza.base.common.StringUtils;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.logging.Logger;
import com.draroza.base.prefs.PrefsDatabase;
import com.draroza.base.task.BackgroundTask;
import com.draroza.base.util.StringBuilderPool;
import com.draroza.base.view.DataTableView;
import com.draroza.base.view.RowItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseViewerActivity extends BaseActivity {

    /**
     * Maps a table name to a column expression selected right after rowid, so that column leads
     * the grid as its first column; tables not in the map lead with their own first column.
     */
    public static final HashMap<String, String> columnLabels = new HashMap<String, String>() {
        {
            // The only entry, for the prefs label table.
            put(PrefsDatabase.Label.TABLE_NAME, PrefsDatabase.Label.TITLE_COLUMN);
        }
    };

    /**
     * The shown grid, its table name, header row and loaded rows are set together in onPostExecute
     * when a fresh load succeeds, and are read by paging, search and the long-click handlers.
     */
    DataTableView tableView;
    String tableName;
    DatabaseRow headerRow;
    List<RowItem> rows;

    /**
     * pageIndex counts the pages already loaded: 1 after a fresh load and one more after each
     * non-empty More load. selectedColumn indexes headerRow.headers for search, and whereClause is
     * the filter in force.
     */
    int pageIndex;
    int selectedColumn;
    String searchKeyword;
    String whereClause;

    /**
     * Kept so loadTable can enable them; both start disabled until a table loads.
     */
    MenuItem moreMenuItem;
    MenuItem searchMenuItem;

    /**
     * The entry picked from the table list; null until a pick is made, which the menu and
     * long-click handlers check before use.
     */
    TableInfo currentTableInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle("Database viewer");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Opens the table picker at once, since nothing is shown until a table is chosen.
        showTableList();
    }

    /**
     * true selects the app database and false the system one; TableInfo.useAppDatabase carries
     * this flag into every later query.
     */
    static SqliteDatabase getDatabase(boolean useAppDatabase) {
        return useAppDatabase ? AppDatabaseProvider.getDatabase() : SystemDatabaseProvider.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 to 2 are matched in onOptionsItemSelected.
        menu.add(0, 0, 0, "Tables")
                .setIcon(AppResources.Drawables.ic_table_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        moreMenuItem = menu.add(0, 1, 0, "More")
                .setIcon(AppResources.Drawables.ic_debug_step_into_white_24dp);
        moreMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Enabled only after loadTable shows rows, since paging and search need a loaded table and
        // header row.
        moreMenuItem.setEnabled(false);

        searchMenuItem = menu.add(0, 2, 0, "Search")
                .setIcon(AppResources.Drawables.ic_magnify_white_24dp);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchMenuItem.setEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            showTableList();
        }
        else if (item.getItemId() == 1) {
            if (currentTableInfo == null) {
                Dialogs.showAlert(context, "currentTableInfo is null");
                return true;
            }
            // Loads the next page with the current filter; more=true makes loadTable offset by
            // pageIndex and append instead of replacing the grid.
            loadTable(currentTableInfo.useAppDatabase, currentTableInfo.tableName, whereClause, true);
        }
        else if (item.getItemId() == 2) {
            if (currentTableInfo == null) {
                Dialogs.showAlert(context, "currentTableInfo is null");
                return true;
            }
            LinearLayout contentView = new LinearLayout(context);
            contentView.setOrientation(LinearLayout.VERTICAL);
            contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The spinner lists the header labels, and picking one stores its index straight into
            // selectedColumn, so the choice is kept even if the dialog is cancelled.
            final Spinner spinner = new Spinner(context);
            spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedColumn = i;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, headerRow.values));
            // Restores the last chosen column; selectedColumn is reset to 0 when another table
            // loads, which keeps it within the new header's range.
            spinner.setSelection(selectedColumn);

            final EditText text = new EditText(context);
            text.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
            text.setHint("Input keyword");
            text.setMaxLines(5);
            text.setHintTextColor(0xFFF0F0F0);
            // Prefills the previous keyword.
            text.setText(searchKeyword);
            text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            contentView.addView(spinner);
            contentView.addView(text);

            final int padding = DensityUtil.dp(10);
            contentView.setPadding(padding, padding, padding, padding);

            Dialog dialog = Dialogs.showViewDialog(context, null, contentView, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String keyword = text.getEditableText().toString();
                    // An empty keyword leaves the filter and grid as they are. For the keyword
                    // it's, the clause becomes <header> LIKE '%it''s%'.
                    if (StringUtils.isNotEmpty(keyword)) {
                        searchKeyword = keyword;
                        // single quotes are doubled so the keyword stays inside the SQL string literal
                        whereClause = headerRow.headers[selectedColumn] + " LIKE '%" + searchKeyword.replace("'", "''") + "%'";
                        // The clause is stored on the activity at once and then passed to a fresh
                        // load from the first page (more=false).
                        loadTable(currentTableInfo.useAppDatabase, currentTableInfo.tableName, whereClause, false);
                    }
                }
            });
            dialog.setTitle("Searching");
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Hides the text cursor once the dialog goes away.
                    text.setCursorVisible(false);
                }
            });
        }
        // item id 3 is consumed without any action
        else if (item.getItemId() != 3) {
            // Any other id falls through to the base class.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void showTableList() {
        // System database names are collected first, then the app database's, so a list position
        // maps straight to the TableInfo at that index.
        final ArrayList<TableInfo> tables = new ArrayList<TableInfo>();
        loadTableNames(false, tables);
        loadTableNames(true, tables);
        // Both lookups log and swallow their errors, so a failed read also ends here with an empty
        // list.
        if (tables.isEmpty()) {
            Dialogs.showAlert(context, "table not found", null);
            return;
        }

        String[] items = new String[tables.size()];
        for (int i = 0; i < tables.size(); i++) {
            items[i] = tables.get(i).tableName;
        }
        new AlertDialog.Builder(context)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before loading, so menu actions and long clicks act on the picked
                        // table even while its rows load.
                        currentTableInfo = tables.get(which);
                        loadTable(currentTableInfo.useAppDatabase, currentTableInfo.tableName, null, false);
                    }
                })
                .setTitle("Tables")
                .show()
                .setCanceledOnTouchOutside(true);
    }

    /**
     * Identifies one listed entry: which database holds it, its name, and whether it is a view,
     * which the long-click handlers refuse to edit or delete.
     */
    final class TableInfo {
        final boolean useAppDatabase;
        final String tableName;
        final boolean isView;

        public TableInfo(boolean useAppDatabase, String tableName, boolean isView) {
            this.useAppDatabase = useAppDatabase;
            this.tableName = tableName;
            this.isView = isView;
        }
    }

    private void loadTableNames(boolean useAppDatabase, ArrayList<TableInfo> tables) {
        // For each database, tables are added before views. SQLite's sequence bookkeeping table
        // and Android's android_metadata table are skipped.
        Cursor cursor = DatabaseViewerActivity.getDatabase(useAppDatabase).rawQuery("SELECT name FROM sqlite_master WHERE type='table'");
        try {
            String tableName;

            while (cursor.moveToNext()) {
                tableName = cursor.getString(0);
                if ("android_metadata".equals(tableName) || "sqlite_sequence".equals(tableName))
                    continue;
                tables.add(new TableInfo(useAppDatabase, tableName, false));
            }

        } catch (Exception ex) {
            // A failing read is logged, and the list keeps whatever entries were already added.
            Logger.logThrowable(ex);
        } finally {
            // Closed in finally, so the cursor is released even when reading fails.
            if (cursor != null)
                cursor.close();
        }

        // Same scan for views, flagged with isView=true.
        cursor = DatabaseViewerActivity.getDatabase(useAppDatabase).rawQuery("SELECT name FROM sqlite_master WHERE type='view'");
        try {
            String tableName;

            while (cursor.moveToNext()) {
                tableName = cursor.getString(0);
                if ("android_metadata".equals(tableName) || "sqlite_sequence".equals(tableName))
                    continue;
                tables.add(new TableInfo(useAppDatabase, tableName, true));
            }

        } catch (Exception ex) {
            Logger.logThrowable(ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Runs the query on a BackgroundTask and applies the result in onPostExecute; the task's
     * fields carry header labels and rows from one to the other. more=true asks for the page after
     * those already shown and appends it when the same table is still displayed; otherwise the
     * grid is rebuilt from the first page.
     */
    final void loadTable(final boolean useAppDatabase, final String tableName, final String whereClause, final boolean more) {
        new BackgroundTask() {

            String firstHeader;
            String[] headers;
            String[] columnNames;
            List<RowItem> resultRows;
            // Starts true and is cleared when a page comes back short.
            boolean hasMore = true;

            @Override
            public Object doInBackground() {
                // Query shape, e.g. SELECT rowid, * from notes WHERE ... LIMIT 300: column 0 is
                // always rowid, and column 1 is either the mapped label column or the table's
                // first column.
                String columnLabel = columnLabels.get(tableName);
                StringBuilder sb = StringBuilderPool.obtain();
                sb.append("SELECT rowid, ");
                if (StringUtils.isNotEmpty(columnLabel)) {
                    sb.append(columnLabel).append(", ");
                }
                sb.append("* from ").append(tableName);
                if (StringUtils.isNotEmpty(whereClause)) {
                    sb.append(" WHERE ").append(whereClause);
                }
                // pages of 300 rows; a "more" request continues after the pages already loaded
                if (pageIndex == 0 || !more) {
                    sb.append(" LIMIT ").append(300);
                } else {
                    // Example: pageIndex 2 gives LIMIT 600, 300, SQLite's offset-then-count form,
                    // which returns rows 601 to 900.
                    int offset = pageIndex * 300;
                    sb.append(" LIMIT ").append(offset).append(", ").append(300);
                }
                // recycle returns the built text and takes the builder back, so sb is not used
                // after this.
                String query = StringBuilderPool.recycle(sb);

                resultRows = new ArrayList<RowItem>();
                Cursor cursor = DatabaseViewerActivity.getDatabase(useAppDatabase).rawQuery(query);
                try {
                    String[] values;
                    int columnCount = cursor.getColumnCount();
                    int rowIndex = 0;
                    while (cursor.moveToNext()) {
                        // Headers are built once, from the first row, with suffixes taken from
                        // that row's value types, since SQLite types each value rather than the
                        // column; an empty result leaves them null.
                        if (headers == null) {
                            // Two fewer than the cursor's columns, because rowid becomes the row
                            // key and column 1 the row label.
                            headers = new String[columnCount - 2];
                            columnNames = new String[columnCount - 2];
                            firstHeader = cursor.getColumnName(1) + typeSuffix(cursor, 1);
                            for (int i = 2; i < columnCount; i++) {
                                headers[i - 2] = cursor.getColumnName(i) + typeSuffix(cursor, i);
                                columnNames[i - 2] = cursor.getColumnName(i);
                            }
                        }

                        // rowid becomes the row key that delete and update match against.
                        long key = cursor.getLong(0);
                        String firstValue = cursor.getType(1) == Cursor.FIELD_TYPE_BLOB ? blobText(cursor, 1) : cursor.getString(1);

                        values = new String[columnCount - 2];
                        for (int i = 2; i < columnCount; i++) {
                            // Floats and integers are read as numbers, blobs show their size, and
                            // anything else, including null, goes through getString.
                            if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                                values[i - 2] = String.valueOf(cursor.getDouble(i));
                            } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                                values[i - 2] = String.valueOf(cursor.getLong(i));
                            } else if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                                values[i - 2] = blobText(cursor, i);
                            } else {
                                values[i - 2] = cursor.getString(i);
                            }
                        }

                        DatabaseRow row = new DatabaseRow(key, firstValue, values, null);
                        // Every row shares rowListener for its long clicks; isFirst alternates and
                        // is true at even positions within this batch.
                        row.listener = rowListener;
                        row.isFirst = rowIndex % 2 == 0;
                        rowIndex++;
                        resultRows.add(row);
                    }

                    // A page with fewer than 300 rows is the last. A full page keeps More enabled
                    // even if nothing follows, and then the next More returns an empty page.
                    if (rowIndex < 300) {
                        hasMore = false;
                    }

                } catch (Exception ex) {
                    // A failed query is logged, and resultRows keeps what was read so far,
                    // possibly nothing.
                    Logger.logThrowable(ex);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                return null;
            }

            // a blob has no text form, so its size stands in for it
            private String blobText(Cursor cursor, int columnIndex) {
                return "(" + cursor.getBlob(columnIndex).length + " bytes)";
            }

            // Short tag for a value's storage type, appended to header labels: (f) float, (s)
            // text, (i) integer, (b) blob, and () for null.
            private String typeSuffix(Cursor cursor, int columnIndex) {
                int type = cursor.getType(columnIndex);
                if (type == Cursor.FIELD_TYPE_FLOAT) {
                    return "(f)";
                } else if (type == Cursor.FIELD_TYPE_STRING) {
                    return "(s)";
                } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                    return "(i)";
                } else if (type == Cursor.FIELD_TYPE_BLOB) {
                    return "(b)";
                }
                return "()";
            }

            @Override
            public void onPostExecute(Object result) {
                // Empty results never touch the shown grid; they only raise an alert.
                if (!resultRows.isEmpty()) {
                    getSupportActionBar().setTitle(tableName);
                    // Appends only if the same table is still on screen and a grid exists;
                    // otherwise even a More result rebuilds the grid.
                    if (more && tableName.equals(DatabaseViewerActivity.this.tableName) && tableView != null && rows != null) {
                        rows.addAll(resultRows);
                        // Only the new rows are handed to the view here, while rows holds the full
                        // list used by indexOf in the delete handler and by the subtitle count.
                        tableView.setRows(resultRows);
                        pageIndex++;
                        ToastHelper.showToastInternal(String.format("%d more item(s) added", resultRows.size()), false);
                    } else {
                        // Another table resets the search column, since the old header indexes no
                        // longer apply.
                        if (!tableName.equals(DatabaseViewerActivity.this.tableName)) {
                            selectedColumn = 0;
                        }
                        DatabaseViewerActivity.this.tableName = tableName;
                        DatabaseViewerActivity.this.whereClause = whereClause;
                        headerRow = new DatabaseRow(0, firstHeader, headers, columnNames);
                        headerRow.isHeader = true;
                        tableView = new DataTableView(context, headerRow);
                        rows = resultRows;
                        tableView.setRows(rows);
                        setContentView(tableView);
                        // The first page is now loaded, so the next More starts at offset 300.
                        pageIndex = 1;
                    }
                    // More follows hasMore; search needs headerRow, which is set by now.
                    moreMenuItem.setEnabled(hasMore);
                    searchMenuItem.setEnabled(true);
                    // Subtitle example: 42 items by name(s):"bob".
                    if (StringUtils.isNotEmpty(DatabaseViewerActivity.this.whereClause)) {
                        getSupportActionBar().setSubtitle(String.format("%d items by %s:\"%s\"", rows.size(), headerRow.headers[selectedColumn], searchKeyword));
                    } else {
                        getSupportActionBar().setSubtitle(String.format("%d items", rows.size()));
                    }
                } else {
                    Dialogs.showAlert(context, (more ? "More " : "") + "data not found!", null).setTitle(tableName);
                    // An empty More page leaves hasMore false, so the More item is turned off.
                    if (more) {
                        moreMenuItem.setEnabled(hasMore);
                    }
                }
            }

        }.attach(this).execute(new Object[] {null});
    }

    /**
     * Shared by every DatabaseRow built in loadTable; both handlers act on currentTableInfo and
     * refuse views.
     */
    DatabaseRow.OnRowLongClickListener rowListener = new DatabaseRow.OnRowLongClickListener() {
        @Override
        public void onRowLongClick(final DatabaseRow row) {
            if (currentTableInfo == null) {
                Dialogs.showAlert(context, "currentTableInfo is null");
                return;
            }
            if (currentTableInfo.isView) {
                Dialogs.showAlert(context, "currentTableInfo is VIEW");
                return;
            }

            // Deletes by rowid through a bound argument; the grid is patched only when the
            // database reports a removed row.
            Dialog dialog = Dialogs.showConfirm(context, "Do you want to delete?", null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        SqliteDatabase database = DatabaseViewerActivity.getDatabase(currentTableInfo.useAppDatabase);
                        String table = currentTableInfo.tableName;
                        String key = row.key;
                        Logger.logFormat("%s", table);
                        if (database.getWritableDatabase().delete(table, "rowid=?", new String[] {
                                key
                        }) > 0) {
                            // The row's position in rows is taken as its position in both child
                            // tables of the grid; the bounds check skips view removal when those
                            // tables are shorter, but the row still leaves the list.
                            int rowIndex = rows.indexOf(row);
                            if (rowIndex >= 0) {
                                DataTableView view = tableView;
                                if (rowIndex < view.rowHeaderTable.getChildCount() && rowIndex < view.contentTable.getChildCount()) {
                                    view.rowHeaderTable.removeViewAt(rowIndex);
                                    view.contentTable.removeViewAt(rowIndex);
                                }
                                rows.remove(row);
                            }
                        }

                    } catch (Exception ex) {
                        Logger.logThrowable(ex);
                    }
                }
            });
            dialog.setTitle(row.text);
            dialog.setCanceledOnTouchOutside(true);
        }

        @Override
        public void onCellLongClick(final DatabaseRow row, final int column) {
            if (currentTableInfo == null) {
                Dialogs.showAlert(context, "currentTableInfo is null");
                return;
            }
            if (currentTableInfo.isView) {
                Dialogs.showAlert(context, "currentTableInfo is VIEW");
                return;
            }

            // Index into the data values, which leave out the key and label columns.
            final String value = row.values[column];

            String[] items = new String[] {
                    "Copy value",
                    "Edit value"
            };
            Dialog dialog = new AlertDialog.Builder(context)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // An empty value copies nothing, and the chooser simply closes.
                                if (!StringUtils.isEmpty(value)) {
                                    ClipboardManager clipboardManager = ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE));
                                    clipboardManager.setText(value);
                                    ToastHelper.showToastInternal(new StringBuilder().append(value).append("\n\ncopyed!").toString(), false);
                                    return;
                                }
                            } else {
                                final EditText text = new EditText(context);
                                text.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
                                text.setText(value);
                                text.setMaxLines(5);
                                text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                Dialog editDialog = Dialogs.showViewDialog(context, context.getString(AppResources.Strings.edit), text, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The column name is taken from the header label at the
                                        // same index as the clicked cell.
                                        ContentValues values = new ContentValues();
                                        String value = text.getEditableText().toString();
                                        values.put(headerRow.headers[column], value);
                                        try {
                                            SqliteDatabase database = DatabaseViewerActivity.getDatabase(currentTableInfo.useAppDatabase);
                                            String table = currentTableInfo.tableName;
                                            String key = row.key;
                                            Logger.logFormat("%s", table);
                                            Logger.logFormat("%s", values);
                                            // On success the stored value is replaced and, if the
                                            // cell has a view, its text is updated and it is
                                            // recoloured with the header colour; a cell with no
                                            // view only gets its stored value changed.
                                            if (database.getWritableDatabase().update(table, values, "rowid=?", new String[] {
                                                    key
                                            }) > 0) {
                                                row.values[column] = value;
                                                if (row.views[column] != null) {
                                                    row.views[column].setText(value);
                                                    row.views[column].setBackgroundColor(row.views[column].getContext().getResources().getColor(AppResources.Colors.database_viewer_color_header));
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Logger.logThrowable(ex);
                                        }
                                    }
                                });
                                // Titled with the row's label so the edited row can be identified.
                                editDialog.setTitle(row.text);
                                editDialog.setCanceledOnTouchOutside(true);
                                editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        text.setCursorVisible(false);
                                    }
                                });
                            }
                        }
                    })
                    .setTitle(row.text + " \"" + value + "\"")
                    .show();
            // Tapping outside closes the chooser without copying or editing.
            dialog.setCanceledOnTouchOutside(true);
        }

    };
}
