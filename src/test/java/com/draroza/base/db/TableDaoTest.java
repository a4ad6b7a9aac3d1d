/*
 * Exercises the database layer with a one-table SQLite database built from the schema classes. The
 * static block defines the item table and its index, Db creates both, and App hands Db out for the
 * DbHelper key so AppDatabaseProvider and TableDao use it. ItemDao, fetched from ServiceLocator,
 * maps rows to Item through its RowMapper. clearTable deletes all rows before each test so counts
 * start at zero. The tests cover insert, find, update, query, max, delete, position saving with
 * saveAll and adding a column.
 */
package com.draroza.base.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draroza.base.AppContext;
import com.draroza.base.AppDatabaseProvider;
import com.draroza.base.BaseApplication;
import com.draroza.base.Component;
import com.draroza.base.ServiceLocator;
import com.draroza.base.db.schema.BooleanColumn;
import com.draroza.base.db.schema.ColumnBuilder;
import com.draroza.base.db.schema.IndexDef;
import com.draroza.base.db.schema.IntColumn;
import com.draroza.base.db.schema.LongColumn;
import com.draroza.base.db.schema.TableBuilder;
import com.draroza.base.db.schema.TableDef;
import com.draroza.base.db.schema.TextColumn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TableDaoTest.App.class)
public class TableDaoTest {
    static final LongColumn ID;
    static final TextColumn NAME = new ColumnBuilder("name").textColumn();
    static final BooleanColumn DONE = new ColumnBuilder("done").defaultValue(false).booleanColumn();
    static final IntColumn ORDER;
    static final TableDef TABLE;

    static {
        // id becomes an auto-increment primary key by setting the builder's flags directly; it is
        // also named as the table's primary key.
        ColumnBuilder id = new ColumnBuilder("id");
        id.primaryKey = true;
        id.autoIncrement = true;
        ID = id.longColumn();
        ColumnBuilder order = new ColumnBuilder("order1");
        // Not null, so every insert must supply an order; add always does.
        order.notNull = true;
        ORDER = order.intColumn();
        TableBuilder builder = new TableBuilder("item").addColumn(ID).addColumn(NAME).addColumn(DONE).addColumn(ORDER).setPrimaryKey(ID);
        // The index covers done then order; its column list is the string form of the
        // IndexDef.Builder's columns, and tableName is set by hand before it joins the table's
        // indexes.
        IndexDef index = new IndexDef(false, "item_idx", new IndexDef.Builder("item_idx").addColumn(DONE).addColumn(ORDER).columns.toString(), (byte) 0);
        index.tableName = builder.name;
        builder.indexes.add(index);
        TABLE = builder.build();
    }

    static final class Db extends SqliteDatabase {
        static final Db INSTANCE = new Db();

        Db() {
            super(AppContext.getApplication(), "test.db", 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each index statement runs after the table exists.
            db.execSQL(TABLE.createTableSql());
            for (String sql : TABLE.createIndexSql())
                db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static class App extends BaseApplication {
        @Override
        public Object createComponent(AppDatabaseProvider.ServiceKey serviceKey) {
            // Only the DbHelper key is answered; any other key gets null.
            return serviceKey == AppDatabaseProvider.ServiceKey.DbHelper ? Db.INSTANCE : null;
        }
    }

    static final class Item extends Entity {
        long id;
        String name;
        boolean done;
        int order;
    }

    public static class ItemDao extends TableDao implements Component {
        @Override
        protected TableDef getTable() {
            return TABLE;
        }

        final RowMapper<Item> mapper = c -> {
            Item item = new Item();
            item.id = ID.readLong(c);
            item.name = NAME.readString(c);
            item.done = DONE.readBoolean(c);
            item.order = ORDER.readInt(c, -1);
            return item;
        };

        long add(String name, int order) {
            // done is left out, so its default of false applies.
            return insert(new ValuesBuilder().put(NAME, name).put(ORDER, order).values);
        }
    }

    @Before
    public void clearTable() {
        Db.INSTANCE.getWritableDatabase().delete(TABLE.tableName, null, null);
    }

    @Test
    public void daoComesFromServiceLocatorAndUsesTheApplicationDatabase() {
        ItemDao dao = ServiceLocator.getOrCreate(ItemDao.class);
        assertSame(dao, ServiceLocator.getOrCreate(ItemDao.class));
        assertSame(Db.INSTANCE, AppDatabaseProvider.getDatabase());
        assertSame(Db.INSTANCE, dao.getHelper());
    }

    @Test
    public void insertSelectUpdateDelete() {
        ItemDao dao = ServiceLocator.getOrCreate(ItemDao.class);
        long a = dao.add("a", 2);
        long b = dao.add("b", 1);
        // The auto-increment key gives positive, rising ids.
        assertTrue(a > 0 && b > a);

        Item item = dao.findById(a, dao.mapper);
        assertEquals("a", item.name);
        assertEquals(false, item.done);
        assertEquals(2, item.order);

        assertEquals(1, dao.updateById(b, new ValuesBuilder().put(DONE, true).values));
        // The boolean true is stored as 1, so the filter matches "1".
        List<Item> done = dao.queryList(DONE.name + " = ?", new String[]{"1"}, null, dao.mapper);
        assertEquals(1, done.size());
        assertEquals(b, done.get(0).id);
        // queryMax returns the largest order, 2 from item a.
        assertEquals(2, dao.queryMax(ORDER));

        List<Item> ordered = dao.queryList(null, null, ORDER.name, dao.mapper);
        // Ordering by order puts b (1) before a (2).
        assertEquals("b", ordered.get(0).name);

        assertEquals(1, dao.deleteById(a));
        // findById returns null once the row is gone.
        assertNull(dao.findById(a, dao.mapper));
        assertEquals(1, dao.queryList(null, null, null, dao.mapper).size());
    }

    @Test
    public void saveAllGivesOneBasedPositionsInOneTransaction() {
        ItemDao dao = ServiceLocator.getOrCreate(ItemDao.class);
        dao.add("x", 5);
        dao.add("y", 1);
        // Rows come back as x (5) then y (1).
        List<Item> items = dao.queryList(null, null, ORDER.name + " DESC", dao.mapper);
        // saveAll hands the callback one-based positions: x gets 1 and y gets 2. Neither equals
        // its stored order, so both are updated and changed is true; a row already at its position
        // returns false and is skipped.
        boolean changed = dao.saveAll(items, (item, position, values) -> {
            if (item.order == position)
                return false;
            values.put(ORDER.name, position);
            return dao.updateById(item.id, values) > 0;
        });

        assertTrue(changed);
        List<Item> after = dao.queryList(null, null, ORDER.name, dao.mapper);
        assertEquals(Arrays.asList("x", "y"), Arrays.asList(after.get(0).name, after.get(1).name));
        assertEquals(1, after.get(0).order);
        assertEquals(2, after.get(1).order);
    }

    @Test
    public void addColumnIfMissingAddsOnce() {
        SQLiteDatabase db = Db.INSTANCE.getWritableDatabase();
        ColumnBuilder memo = new ColumnBuilder("memo");
        // The default is SQL text with its quotes, so rows read back as -.
        memo.defaultText = "'-'";
        TextColumn column = memo.textColumn();
        ColumnMigrator.addColumnIfMissing(db, TABLE, column);
        // The second call must do nothing now that the column exists; the test fails if it throws.
        ColumnMigrator.addColumnIfMissing(db, TABLE, column);

        // A row inserted after the migration takes the new column's default.
        ServiceLocator.getOrCreate(ItemDao.class).add("m", 1);
        Cursor c = db.rawQuery("SELECT memo FROM item", null);
        assertTrue(c.moveToFirst());
        assertEquals("-", c.getString(0));
        c.close();
    }
}
