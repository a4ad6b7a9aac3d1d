/*
 * Base for per-table data access. A subclass supplies the TableDef, and every method takes the
 * table name, columns and primary key from it and opens the writable database from
 * AppDatabaseProvider. Reads turn each cursor row into an Entity through a RowMapper, and writes
 * pass ContentValues straight to SQLite. Query helpers catch and log exceptions and return null,
 * an empty list or 0, so callers cannot tell a failure from no data.
 */
package com.draroza.base.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.draroza.base.AppDatabaseProvider;
import com.draroza.base.db.schema.Column;
import com.draroza.base.db.schema.TableDef;
import com.draroza.base.logging.LogLevel;
import com.draroza.base.logging.Logger;
import com.draroza.base.logging.RemoteLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TableDao {
	public interface RowMapper<T extends Entity> {
		T map(Cursor cursor);
	}

	public interface ValuesFiller<T extends Entity> {
		boolean fillValues(T entity, int position, ContentValues values);
	}

	protected abstract TableDef getTable();

	public SqliteDatabase getHelper() {
		return AppDatabaseProvider.getDatabase();
	}

	protected final String getTableName() {
		return getTable().tableName;
	}

	protected final String getPrimaryKey() {
		return getTable().primaryKey;
	}

	public final long insert(ContentValues values) {
		SQLiteDatabase db = getHelper().getWritableDatabase();
		// Returns the new row id, or -1 when SQLite reports an error.
		return db.insert(getTable().tableName, null, values);
	}

	/**
	 * Tries a plain insert first; with CONFLICT_NONE a constraint violation such as an existing
	 * key is thrown as SQLException. The key is then saved, removed from the caller's values and
	 * used to update that row. The result is therefore a row id on insert or an affected row count
	 * on update.
	 */
	public final long insertOrUpdate(ContentValues values) {
		String idBackup = null;

		try {
			SQLiteDatabase db = getHelper().getWritableDatabase();
			return db.insertWithOnConflict(getTable().tableName, null, values, SQLiteDatabase.CONFLICT_NONE);
		} catch (SQLException e) {
			idBackup = values.getAsString(getTable().primaryKey);
		}

		values.remove(getTable().primaryKey);

		SQLiteDatabase db = getHelper().getWritableDatabase();
		return db.update(getTable().tableName, values, getTable().primaryKey + "=?", new String[]{idBackup});
	}

	/**
	 * Returns the number of rows changed, 0 when no row has that id; deleteById likewise returns
	 * the rows removed.
	 */
	public final long updateById(long id, ContentValues values) {
		SQLiteDatabase db = getHelper().getWritableDatabase();
		return db.update(getTable().tableName, values, getTable().primaryKey + "=?", new String[]{String.valueOf(id)});
	}

	public final long update(String selection, String[] selectionArgs, ContentValues values) {
		SQLiteDatabase db = getHelper().getWritableDatabase();
		return db.update(getTable().tableName, values, selection, selectionArgs);
	}

	public final long deleteById(long id) {
		SQLiteDatabase db = getHelper().getWritableDatabase();
		return db.delete(getTable().tableName, getTable().primaryKey + "=?", new String[]{String.valueOf(id)});
	}

	protected final <T extends Entity> T findById(long id, RowMapper<T> rowMapper) {
		return queryFirst(getTable().tableName, getTable().columnNames, getTable().primaryKey + "=?", new String[]{String.valueOf(id)}, rowMapper);
	}

	protected final <T extends Entity> T findByColumn(String key, RowMapper<T> rowMapper) {
		// Compares key as a string against the primary key column.
		return queryFirst(getTable().tableName, getTable().columnNames, getTable().primaryKey + "=?", new String[]{key}, rowMapper);
	}

	private <T extends Entity> T queryFirst(String tableName, String[] readColumns, String where, String[] args, RowMapper<T> rowMapper) {
		Cursor c = null;

		try {
			SQLiteDatabase db = getHelper().getWritableDatabase();
			c = db.query(tableName, readColumns, where, args, null, null, null);

			// More than one match is only logged, and only when the remote logger accepts errors;
			// the first row is still returned.
			boolean check = c.getCount() <= 1;
			Object[] message = {where, c.getCount()};
			if (!check && RemoteLogger.getInstance().shouldLog(LogLevel.Error)) {
				Logger.log(1, "check True failed!", "where=%s returns %d rows", message);
			}

			if (c.moveToFirst()) {
				return rowMapper.map(c);
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return null;
	}

	protected final <T extends Entity> T findFirstWhere(String where, String[] args, RowMapper<T> rowMapper) {
		return queryFirst(getTable().tableName, getTable().columnNames, where, args, rowMapper);
	}

	protected final <T extends Entity> List<T> queryList(String selection, String[] selectionArgs, String order, RowMapper<T> rowMapper) {
		Cursor c = null;
		// When there are no rows or an error occurs, the result is the shared immutable empty
		// list, so callers must not add to it.
		List<T> result = Collections.emptyList();

		try {
			SQLiteDatabase db = getHelper().getWritableDatabase();
			c = db.query(getTable().tableName, getTable().columnNames, selection, selectionArgs, null, null, order);
			if (c.getCount() > 0) {
				result = new ArrayList<T>();

				while (c.moveToNext()) {
					result.add(rowMapper.map(c));
				}
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	protected final <T extends Entity> List<T> queryListLimited(String where, String order, RowMapper<T> rowMapper) {
		Cursor c = null;
		List<T> result = Collections.emptyList();

		try {
			SQLiteDatabase db = getHelper().getWritableDatabase();
			// Capped at 50 rows and given no selection args, so where must carry its values
			// inline.
			c = db.query(getTable().tableName, getTable().columnNames, where, null, null, null, order, "50");
			if (c.getCount() > 0) {
				result = new ArrayList<T>();

				while (c.moveToNext()) {
					result.add(rowMapper.map(c));
				}
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	protected final long queryLong(String query, String[] selectionArgs) {
		Cursor c = null;

		try {
			SQLiteDatabase db = getHelper().getWritableDatabase();
			c = db.rawQuery(query, selectionArgs);
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// Returned both for no rows and for any error.
		return 0L;
	}

	public final long queryMax(Column column) {
		// Column and table names are formatted straight into the SQL text.
		String query = String.format("select max(%s) from %s", column.name, getTable().tableName);
		return queryLong(query, null);
	}

	protected final <T extends Entity> boolean saveAll(List<T> items, ValuesFiller<T> filler) {
		// An empty list returns false without opening a transaction.
		if (items.isEmpty()) {
			return false;
		}

		boolean changed = false;
		SQLiteDatabase db = getHelper().getWritableDatabase();
		db.beginTransaction();

		try {
			ContentValues values = new ContentValues();

			// Every item gets the same ContentValues instance and a 1-based position, and the
			// result is true if any call returned true. If a filler throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back.
			int i = 0;
			int position = 1;
			while (i < items.size()) {
				T item = items.get(i);

				boolean ret = filler.fillValues(item, position++, values);
				if (ret) {
					changed = true;
				}

				i++;
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return changed;
	}

}
