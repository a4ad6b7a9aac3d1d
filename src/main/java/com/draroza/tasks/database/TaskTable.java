/*
 * Data access for the task table, whose rows form per-project trees: parent_id points to the
 * parent task, depth holds the level and order1 sorts siblings. The static block builds the
 * columns, a (project_id, depth, order1) index and the TableDef; taskReader maps a row to a
 * TaskNode, and the writers copy a new value into the passed TaskNode only after an update changes
 * a row. Completing tasks in some alarm modes, deleting tasks and deleting a project also cancel
 * scheduled alarms through AlarmScheduler. Hashtags are stored space-padded so searchTasks and
 * getFrequentWords can work on whole words.
 */
package com.draroza.tasks.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draroza.base.Component;
import com.draroza.base.db.TableDao;
import com.draroza.base.db.ValuesBuilder;
import com.draroza.base.db.schema.BooleanColumn;
import com.draroza.base.db.schema.ColumnBuilder;
import com.draroza.base.db.schema.IndexDef;
import com.draroza.base.db.schema.IntColumn;
import com.draroza.base.db.schema.LongColumn;
import com.draroza.base.db.schema.TableBuilder;
import com.draroza.base.db.schema.TableDef;
import com.draroza.base.db.schema.TextColumn;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.logging.Logger;
import com.draroza.tasks.R;
import com.draroza.tasks.alarm.AlarmScheduler;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.dto.TaskNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"DanglingJavadoc", "WeakerAccess", "unused"})
public class TaskTable extends TableDao implements Component {
    @Override
    public final TableDef getTable() {
        return table;
    }

    /*
     * Schema
     */
    public static final LongColumn idColumn;
    public static final LongColumn projectIdColumn;
    public static final IntColumn depthColumn;
    // A child's parent_id is its parent's id; getTasksByProject with a task id as parentId
    // therefore lists that task's children, which is how deleteTask walks a subtree.
    public static final LongColumn parentIdColumn;
    public static final TextColumn nameColumn;
    public static final BooleanColumn doneColumn;
    public static final IntColumn styleColumn;
    public static final IntColumn textSizeColumn;
    public static final IntColumn colorColumn;
    public static final BooleanColumn hiddenColumn;
    public static final BooleanColumn expandColumn;
    public static final IntColumn orderColumn;
    public static final BooleanColumn isAlarmColumn;
    public static final IntColumn repeatAlarmFlagColumn;
    public static final LongColumn alarmDatetimeColumn;
    public static final IntColumn alarmFlagColumn;
    public static final IntColumn bgColorColumn;
    public static final TextColumn memoColumn;
    public static final TextColumn attachmentColumn;
    public static final LongColumn createdAtColumn;
    // Stored as the trimmed tag with one space on each side, as built in buildValues.
    public static final TextColumn hashtagColumn;
    public static final TableDef table;

    static {
        ColumnBuilder idBuilder = new ColumnBuilder("id");
        idBuilder.primaryKey = true;
        idBuilder.autoIncrement = true;
        idColumn = idBuilder.longColumn();
        ColumnBuilder projectIdBuilder = new ColumnBuilder("project_id");
        projectIdBuilder.notNull = true;
        projectIdColumn = projectIdBuilder.longColumn();
        ColumnBuilder depthBuilder = new ColumnBuilder("depth");
        depthBuilder.notNull = true;
        depthColumn = depthBuilder.intColumn();
        ColumnBuilder parentIdBuilder = new ColumnBuilder("parent_id");
        parentIdBuilder.notNull = true;
        parentIdColumn = parentIdBuilder.longColumn();
        ColumnBuilder nameBuilder = new ColumnBuilder("name");
        nameBuilder.notNull = true;
        nameColumn = nameBuilder.textColumn();
        doneColumn = new ColumnBuilder("done").defaultValue(false).booleanColumn();
        ColumnBuilder styleBuilder = new ColumnBuilder("style");
        styleBuilder.defaultText = "0";
        styleColumn = styleBuilder.intColumn();
        ColumnBuilder textSizeBuilder = new ColumnBuilder("text_size");
        textSizeBuilder.defaultText = "0";
        textSizeColumn = textSizeBuilder.intColumn();
        ColumnBuilder colorBuilder = new ColumnBuilder("color");
        colorBuilder.defaultText = "0";
        colorColumn = colorBuilder.intColumn();
        hiddenColumn = new ColumnBuilder("hidden").defaultValue(false).booleanColumn();
        expandColumn = new ColumnBuilder("expand").defaultValue(true).booleanColumn();
        ColumnBuilder orderBuilder = new ColumnBuilder("order1");
        orderBuilder.notNull = true;
        orderColumn = orderBuilder.intColumn();

        isAlarmColumn = new ColumnBuilder("is_alarm").defaultValue(false).booleanColumn();
        ColumnBuilder repeatAlarmFlagBuilder = new ColumnBuilder("repeat_alarm_flag");
        repeatAlarmFlagBuilder.defaultText = "0";
        repeatAlarmFlagColumn = repeatAlarmFlagBuilder.intColumn();
        ColumnBuilder alarmDatetimeBuilder = new ColumnBuilder("alarm_datetime");
        alarmDatetimeBuilder.defaultText = "0";
        alarmDatetimeColumn = alarmDatetimeBuilder.longColumn();
        ColumnBuilder alarmFlagBuilder = new ColumnBuilder("alarm_flag");
        alarmFlagBuilder.defaultText = "0";
        alarmFlagColumn = alarmFlagBuilder.intColumn();
        ColumnBuilder bgColorBuilder = new ColumnBuilder("bg_color");
        bgColorBuilder.defaultText = "0";
        bgColorColumn = bgColorBuilder.intColumn();
        // These four columns carry no builder flags; MainDatabase adds them to older databases
        // through ColumnMigrator during upgrades.
        memoColumn = new TextColumn("memo");
        attachmentColumn = new TextColumn("attachment");
        createdAtColumn = new LongColumn("createdAt");
        hashtagColumn = new TextColumn("hashtag");

        TableBuilder tableBuilder = new TableBuilder("task")
                .addColumn(idColumn)
                .addColumn(projectIdColumn)
                .addColumn(depthColumn)
                .addColumn(parentIdColumn)
                .addColumn(nameColumn)
                .addColumn(doneColumn)
                .addColumn(styleColumn)
                .addColumn(textSizeColumn)
                .addColumn(colorColumn)
                .addColumn(hiddenColumn)
                .addColumn(expandColumn)
                .addColumn(orderColumn)
                .addColumn(isAlarmColumn)
                .addColumn(repeatAlarmFlagColumn)
                .addColumn(alarmDatetimeColumn)
                .addColumn(alarmFlagColumn)
                .addColumn(bgColorColumn)
                .addColumn(memoColumn)
                .addColumn(attachmentColumn)
                .addColumn(createdAtColumn)
                .addColumn(hashtagColumn)
                .setPrimaryKey(idColumn);
        // task_idx 인덱스 (project_id, depth, order1)
        IndexDef.Builder indexBuilder = new IndexDef.Builder("task_idx");
        if (indexBuilder.columns.length() > 0)
            indexBuilder.columns.append(", ");
        indexBuilder.columns.append(projectIdColumn.name);
        IndexDef.Builder indexColumns = indexBuilder.addColumn(depthColumn).addColumn(orderColumn);
        IndexDef index = new IndexDef(indexColumns.unique, indexColumns.name, indexColumns.columns.toString(), (byte) 0);
        // The finished index is tied to the task table and added to the builder before build(), so
        // it becomes part of table.
        index.tableName = tableBuilder.name;
        tableBuilder.indexes.add(index);
        table = tableBuilder.build();
    }

    /*
     * Routine query
     */
    final RowMapper<TaskNode> taskReader = new RowMapper<TaskNode>() {
        @Override
        public TaskNode map(Cursor cursor) {
            TaskNode t = new TaskNode();
            t.id = idColumn.readLong(cursor);
            t.setProjectId(projectIdColumn.readLong(cursor));
            t.depth = depthColumn.readInt(cursor, 0);
            t.parentId = parentIdColumn.readLong(cursor);
            t.title = nameColumn.readString(cursor);
            t.checked = doneColumn.readBoolean(cursor);
            t.style = styleColumn.readInt(cursor, 0);
            t.textSize = textSizeColumn.readInt(cursor, 0);
            t.color = colorColumn.readInt(cursor, -1);
            t.hidden = hiddenColumn.readBoolean(cursor);
            t.expanded = expandColumn.readBoolean(cursor);
            t.order = orderColumn.readInt(cursor, 0);
            t.alarmOn = isAlarmColumn.readBoolean(cursor);
            t.repeatFlags = repeatAlarmFlagColumn.readInt(cursor, 0);
            t.alarmTime = alarmDatetimeColumn.readLong(cursor);
            t.alarmFlags = alarmFlagColumn.readInt(cursor, 0);
            t.bgColor = bgColorColumn.readInt(cursor, 0);
            t.note = memoColumn.readString(cursor);
            t.tag = attachmentColumn.readString(cursor);
            t.createdAt = createdAtColumn.readLong(cursor);
            t.setHashtag(hashtagColumn.readString(cursor));
            return t;
        }
    };

    // A default AlarmSettings reused by insertTaskTree, so copied tasks take these alarm values
    // instead of the source task's.
    private final AlarmSettings alarmManager = new AlarmSettings();

    private ContentValues buildValues(long projectId, String title, String memo, int depth, long parentId, int style, int color, int textSize, boolean newLoc, AlarmSettings alarmSettings, int bgColor, String tag) {
        // 태그 앞뒤에 공백을 넣어줘야 검색시 태그가 인식됨
        String keyword = !TextUtils.isEmpty(tag) ? ((" " + tag.trim()) + " ") : tag;
        ValuesBuilder builder = new ValuesBuilder()
                .put(projectIdColumn, projectId)
                .put(nameColumn, title)
                .put(memoColumn, memo)
                .put(depthColumn, depth)
                .put(parentIdColumn, parentId)
                .put(styleColumn, style)
                .put(colorColumn, color)
                .put(textSizeColumn, textSize)
                .put(isAlarmColumn, alarmSettings.enabled)
                .put(repeatAlarmFlagColumn, alarmSettings.repeatFlags)
                .put(alarmDatetimeColumn, alarmSettings.triggerTime)
                .put(alarmFlagColumn, alarmSettings.alarmFlags)
                .put(bgColorColumn, bgColor);

        // Position among siblings with the same project and parent: newLoc false goes after the
        // highest order, newLoc true before the lowest. With siblings at 3 through 7 the first
        // gives 8 and the second 2, so orders can become negative after repeated front inserts.
        int newOrder = !newLoc
                ? getNextOrder(projectId, parentId)
                : (int) queryLong(String.format("SELECT min(%s) from %s WHERE %s = ? AND %s = ?", orderColumn.name, table.tableName, projectIdColumn.name, parentIdColumn.name), new String[]{String.valueOf(projectId), String.valueOf(parentId)}) - 1;

        builder.put(orderColumn, newOrder).put(hashtagColumn, keyword);
        return builder.values;
    }

    public final long insertTask(long projectId, String title, String memo, int depth, long parentId, int style, int color, int textSize, boolean newLoc, AlarmSettings alarmSettings, int bgColor, String tag) {
        ContentValues values = buildValues(projectId, title, memo, depth, parentId, style, color, textSize, newLoc, alarmSettings, bgColor, tag);
        // createdAt is set here and in insertTaskTree but not in buildValues, and searchTasks
        // sorts on it. insertTaskTree uses the returned value as the new task's id.
        values.put(createdAtColumn.name, System.currentTimeMillis());
        return insert(values);
    }

    public final int getNextOrder(long projectId, long parentId) {
        // Highest order among tasks under parentId in projectId, plus one.
        return (int) queryLong(String.format("SELECT max(%s) from %s WHERE %s = ? AND %s = ?", orderColumn.name, table.tableName, projectIdColumn.name, parentIdColumn.name), new String[]{String.valueOf(projectId), String.valueOf(parentId)}) + 1;
    }

    public final TaskNode getTask(long taskId) {
        return findById(taskId, taskReader);
    }

    public final List<TaskNode> getTasksByProject(long projectId, long parentId) {
        String selection;
        String[] args;
        // A negative parentId drops the parent filter and returns every task of the project;
        // sorting by depth then order1 lists each level before the next.
        if (parentId >= 0) {
            selection = String.format("%s = ? AND %s = ?", projectIdColumn.name, parentIdColumn.name);
            args = new String[]{String.valueOf(projectId), String.valueOf(parentId)};
        } else {
            selection = String.format("%s = ?", projectIdColumn.name);
            args = new String[]{String.valueOf(projectId)};
        }
        return queryList(selection, args, depthColumn.name + "," + orderColumn.name, taskReader);
    }

    public final boolean setDone(TaskNode t, boolean done) {
        return setDone(t, done, true);
    }

    public final boolean setDone(TaskNode t, boolean done, boolean showToast) {
        ValuesBuilder builder = new ValuesBuilder().put(doneColumn, done);
        // Finishing a task with an active alarm whose flags are not the notify kind also turns the
        // alarm off in the same update; marking a task not done never touches alarms.
        boolean clearAlarm = done && t.alarmOn && !AlarmSettings.isNotifyFlag(t.alarmFlags);
        if (clearAlarm)
            builder.put(isAlarmColumn, false);

        ContentValues cv = builder.values;
        // TaskNode fields change, the scheduled alarm is cancelled and the toast shows only if a
        // row was updated; on false the node is left as it was.
        if (updateById(t.id, cv) > 0) {
            t.checked = done;
            if (clearAlarm) {
                t.alarmOn = false;
                AlarmScheduler.getInstance().cancelAlarm(t.id);
                if (showToast)
                    ToastHelper.showResourceToastDefault(R.string.alarm_was_removed);
            }
            return true;
        }
        return false;
    }

    public final void completeTasks(List<TaskNode> tasks) {
        // Walks the tree depth first; tasks already checked are not written, but their children
        // are still visited. Toasts are suppressed for bulk completion.
        for (TaskNode t : tasks) {
            if (!t.checked)
                setDone(t, true, false);
            if (t.children != null)
                completeTasks(t.children);
        }
    }

    public final void deleteByProjectId(long projectId) {
        // 프로젝트 삭제시 알림도 전부 삭제를 위해서
        List<TaskNode> list = queryList(String.format("%s = ? AND %s = ?", isAlarmColumn.name, projectIdColumn.name), new String[]{"1", String.valueOf(projectId)}, null, taskReader);
        for (TaskNode t : list) {
            if (t.alarmOn)
                AlarmScheduler.getInstance().cancelAlarm(t.id);
        }
        // 프로젝트의 항목을 모두 한번에 삭제함
        getHelper().getWritableDatabase().delete(getTableName(), projectIdColumn.name + "=?", new String[]{String.valueOf(projectId)});
    }

    // Same reorder rule as for projects: index is the list position, unchanged tasks are skipped
    // and t.order follows only a successful write.
    final ValuesFiller<TaskNode> taskUpdater = new ValuesFiller<TaskNode>() {
        @Override
        public boolean fillValues(TaskNode t, int index, ContentValues values) {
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

    public final boolean updateAll(List<TaskNode> tasks) {
        // Only order1 is saved through taskUpdater; other TaskNode changes are not written here.
        return saveAll(tasks, taskUpdater);
    }

    public final boolean deleteTask(TaskNode task) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        // The task and its descendants are deleted inside one transaction; an exception is logged,
        // skips setTransactionSuccessful and makes the method return false, and finally always
        // ends the transaction.
        db.beginTransaction();
        try {
            db.delete(getTableName(), getPrimaryKey() + "=?", new String[]{String.valueOf(task.id)});
            if (task.alarmOn)
                AlarmScheduler.getInstance().cancelAlarm(task.id);
            // Children are found by parent_id, so deleting the parent row first does not hide
            // them.
            deleteTasksRecursively(db, getTasksByProject(task.getProjectId(), task.id));
            db.setTransactionSuccessful();
            return true;

        } catch (Exception e) {
            Logger.logThrowable(e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    // Depth first: each task row is deleted and its alarm cancelled before its own children are
    // looked up and removed the same way; recursion ends at tasks with no children.
    private void deleteTasksRecursively(SQLiteDatabase db, List<TaskNode> tasks) {
        for (TaskNode t : tasks) {
            db.delete(getTableName(), getPrimaryKey() + "=?", new String[]{String.valueOf(t.id)});
            if (t.alarmOn)
                AlarmScheduler.getInstance().cancelAlarm(t.id);
            deleteTasksRecursively(db, getTasksByProject(t.getProjectId(), t.id));
        }
    }

    // This and the next four setters share one pattern: write one column by id, and copy the value
    // into the TaskNode only when a row was changed.
    public final boolean setTextSize(TaskNode task, int textSize) {
        ContentValues values = new ValuesBuilder().put(textSizeColumn, textSize).values;
        boolean result = updateById(task.id, values) > 0;
        if (result)
            task.textSize = textSize;
        return result;
    }

    public final boolean setStyle(TaskNode task, int styleFlag) {
        ContentValues values = new ValuesBuilder().put(styleColumn, styleFlag).values;
        boolean result = updateById(task.id, values) > 0;
        if (result)
            task.style = styleFlag;
        return result;
    }

    public final boolean setColor(TaskNode task, int colorFlag) {
        ContentValues values = new ValuesBuilder().put(colorColumn, colorFlag).values;
        boolean result = updateById(task.id, values) > 0;
        if (result)
            task.color = colorFlag;
        return result;
    }

    public final boolean setDepth(TaskNode task, int depth) {
        ContentValues values = new ValuesBuilder().put(depthColumn, depth).values;
        boolean result = updateById(task.id, values) > 0;
        if (result)
            task.depth = depth;
        return result;
    }

    public final boolean setBgColor(TaskNode task, int bgColor) {
        ContentValues values = new ValuesBuilder().put(bgColorColumn, bgColor).values;
        boolean result = updateById(task.id, values) > 0;
        if (result)
            task.bgColor = bgColor;
        return result;
    }

    public final boolean updateFields(List<TaskNode> nodes, boolean updateColor, int color, boolean updateTextSize, int textSize, boolean updateStyle, int style, boolean updateBgColor, int bgColor) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            // Each selected setter runs per node; their boolean results are not checked, so true
            // means only that nothing threw.
            for(TaskNode t : nodes) {
                if(updateColor)
                    setColor(t, color);
                if(updateTextSize)
                    setTextSize(t, textSize);
                if(updateStyle)
                    setStyle(t, style);
                if(updateBgColor)
                    setBgColor(t, bgColor);
            }
            db.setTransactionSuccessful();
            return true;

        } catch (Exception e) {
            Logger.logThrowable(e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public final boolean clearAlarm(TaskNode task) {
        // Turns off only the stored is_alarm flag; the TaskNode's alarmOn and any scheduled alarm
        // are left as they are.
        ContentValues values = new ValuesBuilder().put(TaskTable.isAlarmColumn, false).values;
        return updateById(task.id, values) > 0;
    }

    public final boolean setExpanded(TaskNode task, boolean expand) {
        ContentValues values = new ValuesBuilder().put(expandColumn, expand).values;
        boolean result = updateById(task.id, values) > 0;
        if (result)
            task.expanded = expand;
        return result;
    }

    public final List<TaskNode> getAlarmTasks() {
        // Boolean columns are compared with '1', the stored form of true, as in deleteByProjectId.
        return queryList(isAlarmColumn.name + "=?", new String[]{"1"}, null, taskReader);
    }

    public final boolean setProjectUndone(long projectId) {
        // Clears done on every task of the project at once; true if at least one row changed.
        ContentValues values = new ValuesBuilder().put(doneColumn, false).values;

        String selection = String.format("%s = ?", projectIdColumn.name);
        String[] args = {String.valueOf(projectId)};
        return getHelper().getWritableDatabase().update(getTableName(), values, selection, args) > 0;
    }

    public final void insertTaskTree(long projectId, long parentId, TaskNode t, long depth) {
        // newLoc false puts each copied task after its existing siblings, and alarm fields come
        // from the default alarmManager rather than t; done, expand, colors and createdAt are then
        // written from t and the clock.
        ContentValues values = buildValues(projectId, t.title, t.note, t.depth, parentId, t.style, t.color, t.textSize, false, alarmManager, t.bgColor, t.hashtag);
        values.put(doneColumn.name, t.checked);
        values.put(expandColumn.name, t.expanded);
        values.put(colorColumn.name, t.color);
        values.put(bgColorColumn.name, t.bgColor);
        values.put(createdAtColumn.name, System.currentTimeMillis());
        // 0 이상이면 depth를 덮어쓰고 자식은 한 단계 깊게 넣음
        if (depth >= 0) {
            values.put(depthColumn.name, depth);
            depth++;
        }
        // The new row's id becomes parentId for the children, rebuilding the same tree shape under
        // the new parent.
        long parent = insert(values);
        if (t.children != null) {
            for (TaskNode child : t.children) {
                insertTaskTree(projectId, parent, child, depth);
            }
        }
    }

    public final List<TaskNode> searchTasks(String search, boolean tag) {
        String selection;
        String[] args;
        // Tag search pads the term with spaces to fit the padded hashtag column, so 'work' finds '
        // work ' but not ' homework '. Plain search matches the term anywhere in name or memo. In
        // both, % and _ inside the term act as LIKE wildcards.
        if (tag) {
            selection = String.format("%s LIKE ?", hashtagColumn.name);
            args = new String[]{("% " + search) + " %"};

        } else {
            selection = String.format("%s LIKE ? or %s LIKE ?", nameColumn.name, memoColumn.name);
            args = new String[]{("%" + search) + "%", ("%" + search) + "%"};
        }
        // Grouped by project, newest first within each project.
        return queryList(selection, args, projectIdColumn.name + " , " + createdAtColumn.name + " DESC", taskReader);
    }

    public final String[] getFrequentWords() {
        // Only rows whose hashtag is neither null nor empty; IFNULL turns a null length into 0.
        String selection = String.format("IFNULL(LENGTH(%s),0) > 0", hashtagColumn.name);

        // Rows come newest id first; how many is up to queryListLimited.
        List<TaskNode> tasks = queryListLimited(selection, idColumn.name + " DESC", taskReader);
        if (tasks.isEmpty())
            return new String[0];

        HashMap<String, Integer> wordsMap = new HashMap<>();
        for (TaskNode t : tasks) {
            // Splits on runs of spaces and counts each piece in wordsMap across all rows.
            String[] words = TextUtils.split(t.hashtag, " +");
            if (words != null && words.length > 0) {
                for (String w : words) {
                    Integer total = wordsMap.get(w);
                    if (total == null) {
                        wordsMap.put(w, 1);
                    } else {
                        wordsMap.put(w, total + 1);
                    }
                }
            }
        }

        // 많이 쓰인 순서로 정렬
        List<Map.Entry<String, Integer>> list = new ArrayList<>(wordsMap.entrySet());
        // Descending by count; Collections.sort is stable, so words with equal counts keep
        // HashMap's unspecified order.
        Collections.sort(list, (o1, o2) -> o2.getValue().compareTo(o1.getValue()));
        String[] hashtags = new String[list.size()];
        for(int i = 0; i < list.size(); i++)
            hashtags[i] = list.get(i).getKey();
        return hashtags;
    }
}
