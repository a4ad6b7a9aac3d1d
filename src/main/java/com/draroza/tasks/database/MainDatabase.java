/*
 * Owns the app's main SQLite database as one shared instance at schema version 9. onCreate builds
 * the current schema in one pass: project, task and extra tables, the task indexes and the
 * notification table. onUpgrade brings an older file to that same shape step by step, each step
 * adding what a later version introduced.
 */
package com.draroza.tasks.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.draroza.base.AppContext;
import com.draroza.base.db.ColumnMigrator;
import com.draroza.base.db.SqliteDatabase;
import com.draroza.base.db.ValuesBuilder;

public final class MainDatabase extends SqliteDatabase {
    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
     * initialization makes that happen once even across threads.
     */
    static final class InstanceHolder {
        private static final MainDatabase INSTANCE = new MainDatabase();
    }

    public static MainDatabase getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private MainDatabase() {
        // onUpgrade has steps for old versions 1 through 8, so raising the 9 here needs a matching
        // new case there.
        super(AppContext.getApplication(), "main.db", 9);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Tables
        db.execSQL(ProjectTable.table.createTableSql());
        db.execSQL(TaskTable.table.createTableSql());
        db.execSQL(MainDbProvider.extraTable.createTableSql());
        // 인덱스 생성
        for(String sql : TaskTable.table.createIndexSql())
            db.execSQL(sql);

        // 알림
        db.execSQL(NotificationTable.TABLE.createTableSql());
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases have no break and fall through, so every step from oldVersion onward runs in
        // order; from version 5, for example, createdAt and hashtag are added, the notification
        // table is created and the color rewrite runs.
        switch(oldVersion) {
            case 1:
                // 인덱스 생성
                for(String sql : TaskTable.table.createIndexSql())
                    db.execSQL(sql);
            case 2:
                // 알림 관련 컬럼
                ColumnMigrator.addColumnIfMissing(db, TaskTable.table, TaskTable.isAlarmColumn);
                ColumnMigrator.addColumnIfMissing(db, TaskTable.table, TaskTable.repeatAlarmFlagColumn);
                ColumnMigrator.addColumnIfMissing(db, TaskTable.table, TaskTable.alarmDatetimeColumn);
                ColumnMigrator.addColumnIfMissing(db, TaskTable.table, TaskTable.alarmFlagColumn);
            case 3:
                ColumnMigrator.addColumnIfMissing(db, TaskTable.table, TaskTable.bgColorColumn);
                ColumnMigrator.addColumnIfMissing(db, TaskTable.table, TaskTable.memoColumn);
                ColumnMigrator.addColumnIfMissing(db, TaskTable.table, TaskTable.attachmentColumn);
            case 4:
                db.execSQL(MainDbProvider.extraTable.createTableSql());
            case 5:
                ColumnMigrator.addColumnIfMissing(db, TaskTable.table, TaskTable.createdAtColumn);
                ColumnMigrator.addColumnIfMissing(db, TaskTable.table, TaskTable.hashtagColumn);
            // Version 6 has no step of its own and falls straight into 7.
            case 6:
            case 7:
                // 알림
                db.execSQL(NotificationTable.TABLE.createTableSql());
            case 8:
                // 8버전에서 아무 색이 없는 유형의 기본값을 -1->0으로 수정
                ContentValues values = new ValuesBuilder().put(TaskTable.colorColumn, 0).values;
                db.update(TaskTable.table.tableName, values, TaskTable.colorColumn.name + " = ?", new String[]{"-1"});

                values = new ValuesBuilder().put(TaskTable.bgColorColumn, 0).values;
                db.update(TaskTable.table.tableName, values, TaskTable.bgColorColumn.name + " = ?", new String[]{"-1"});
            // Version 9 or any value not listed runs nothing.
            default:
                break;
        }
    }
}
