/*
 * Data access for the project table: the static block defines its four columns and TableDef,
 * getTable hands that definition to the TableDao base, and cursorReader turns each result row into
 * a Project. New projects go after the current highest order value, the list is read back sorted
 * by that value, and updateOrder writes a reordered list's positions back through valuesUpdater.
 */
package com.draroza.tasks.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.draroza.base.Component;
import com.draroza.base.db.TableDao;
import com.draroza.base.db.ValuesBuilder;
import com.draroza.base.db.schema.ColumnBuilder;
import com.draroza.base.db.schema.IntColumn;
import com.draroza.base.db.schema.LongColumn;
import com.draroza.base.db.schema.TableBuilder;
import com.draroza.base.db.schema.TableDef;
import com.draroza.base.db.schema.TextColumn;
import com.draroza.tasks.dto.Project;

import java.util.List;

@SuppressWarnings({"DanglingJavadoc", "WeakerAccess", "unused"})
public class ProjectTable extends TableDao implements Component {
    @Override
    public final TableDef getTable() {
        return table;
    }

    /*
     * Schema
     */
    public static final LongColumn idColumn;
    public static final TextColumn nameColumn;
    public static final IntColumn colorColumn;
    public static final IntColumn orderColumn;
    public static final TableDef table;

    static {
        ColumnBuilder idBuilder = new ColumnBuilder("id");
        idBuilder.primaryKey = true;
        idBuilder.autoIncrement = true;
        idColumn = idBuilder.longColumn();
        ColumnBuilder nameBuilder = new ColumnBuilder("name");
        nameBuilder.notNull = true;
        nameColumn = nameBuilder.textColumn();
        ColumnBuilder colorBuilder = new ColumnBuilder("color");
        colorBuilder.notNull = true;
        colorColumn = colorBuilder.intColumn();
        // Named order1 because ORDER is an SQL keyword and would need quoting as a column name.
        ColumnBuilder orderBuilder = new ColumnBuilder("order1");
        orderBuilder.notNull = true;
        orderColumn = orderBuilder.intColumn();

        table = new TableBuilder("project")
                .addColumn(idColumn)
                .addColumn(nameColumn)
                .addColumn(colorColumn)
                .addColumn(orderColumn)
                .setPrimaryKey(idColumn)
                .build();
    }

    /*
     * Routine query
     */
    final RowMapper<Project> cursorReader = new RowMapper<Project>() {
        @Override
        public Project map(Cursor cursor) {
            Project t = new Project();
            t.id = idColumn.readLong(cursor);
            t.name = nameColumn.readString(cursor);
            t.color = colorColumn.readInt(cursor, 0);
            t.order = orderColumn.readInt(cursor, 0);
            return t;
        }
    };

    public final long addProject(String projectName) {
        ValuesBuilder builder = new ValuesBuilder().put(nameColumn, projectName);
        // Places the new project last: if the highest stored order is 4, it gets 5; color starts
        // at 0.
        int newOrder = (int) queryMax(orderColumn) + 1;
        builder.put(orderColumn, newOrder).put(colorColumn, 0);
        return insert(builder.values);
    }

    public final Project getProject(long projectId) {
        return findById(projectId, cursorReader);
    }

    public final List<Project> getAllProjects() {
        // No filter; ascending order1 gives the display order.
        return queryList(null, null, orderColumn.name, cursorReader);
    }

    // Called with each project and its list position; only projects whose stored order differs
    // from the position are written, so reordering [A(0), C(2)] leaves A and writes C as 1. The
    // in-memory order follows only after the row update changed something, and the return value
    // tells whether this item was saved.
    final ValuesFiller<Project> valuesUpdater = new ValuesFiller<Project>() {
        @Override
        public boolean fillValues(Project t, int index, ContentValues values) {
            // 인덱스가 바뀐게 없으면 스킵
            if (t.order == index)
                return false;

            values.put(orderColumn.name, index);
            if (updateById(t.id, values) > 0) {
                t.order = index;
                return true;
            }
            return false;
        }
    };

    public final boolean updateOrder(List<Project> projects) {
        return saveAll(projects, valuesUpdater);
    }
}
