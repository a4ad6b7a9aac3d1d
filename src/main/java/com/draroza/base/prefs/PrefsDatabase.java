/*
 * Keeps preferences as rows of the common_settings table: a text id primary key, a not-null value,
 * and an extra column. The static block builds the column and table definitions once per class
 * load. Reads query through findByColumn and map each row to a PreferenceRow. Each write is passed
 * to UiThread.execute as an insertOrUpdate call.
 */
package com.draroza.base.prefs;

import android.content.ContentValues;
import android.database.Cursor;

import com.draroza.base.Component;
import com.draroza.base.db.TableDao;
import com.draroza.base.db.SqliteDatabase;
import com.draroza.base.db.SystemDatabaseProvider;
import com.draroza.base.db.ValuesBuilder;
import com.draroza.base.db.schema.ColumnBuilder;
import com.draroza.base.db.schema.TableBuilder;
import com.draroza.base.db.schema.TableDef;
import com.draroza.base.db.schema.TextColumn;
import com.draroza.base.task.UiThread;

public class PrefsDatabase extends TableDao implements Component {
    public static final class Label {
        public static final String TABLE_NAME = "common_settings";
        /**
         * Matches the name given to idColumn.
         */
        public static final String TITLE_COLUMN = "id";
    }

    public static final TextColumn idColumn;
    public static final TextColumn valueColumn;
    public static final TextColumn extraColumn;
    public static final TableDef table;

    /**
     * Fills only id and value; the extra column is not read.
     */
    final TableDao.RowMapper<PreferenceRow> rowMapper = new TableDao.RowMapper<PreferenceRow>() {
        @Override
        public PreferenceRow map(Cursor cursor) {
            PreferenceRow row = new PreferenceRow();
            row.id = idColumn.readString(cursor);
            row.value = valueColumn.readString(cursor);
            return row;
        }
    };

    static {
        {
            ColumnBuilder column = new ColumnBuilder("id");
            column.primaryKey = true;
            idColumn = column.textColumn();
        }

        {
            ColumnBuilder column = new ColumnBuilder("value");
            // value cannot be null; StringPref turns null into the empty string before writing.
            column.notNull = true;
            valueColumn = column.textColumn();
        }
        extraColumn = new ColumnBuilder("extra").textColumn();


        {
            TableBuilder builder = new TableBuilder("common_settings");
            builder.addColumn(idColumn);
            builder.addColumn(valueColumn);
            builder.addColumn(extraColumn);
            builder.setPrimaryKey(idColumn);
            table = builder.build();
        }
    }

    @Override
    public final TableDef getTable() {
        return table;
    }

    @Override
    public SqliteDatabase getHelper() {
        return SystemDatabaseProvider.getInstance();
    }

    /**
     * Returns the row's value for key, or defaultValue when no row is found. hasKey uses the same
     * lookup.
     */
    public final String getValue(String key, String defaultValue) {
        PreferenceRow row = findByColumn(key, rowMapper);
        if (row != null) {
            return row.value;
        }

        return defaultValue;
    }

    public final boolean hasKey(String key) {
        return findByColumn(key, rowMapper) != null;
    }

    public final void putValue(String key, String value) {
        // The ContentValues are built here, before the handoff, so the Runnable captures a
        // complete key and value pair.
        final ContentValues values = new ValuesBuilder()
                .put(idColumn, key)
                .put(valueColumn, value)
                .values;
        // The write runs inside the Runnable given to UiThread.execute, not within this call.
        UiThread.execute(new Runnable() {
            @Override
            public void run() {
                PrefsDatabase.this.insertOrUpdate(values);
            }
        });
    }
}
