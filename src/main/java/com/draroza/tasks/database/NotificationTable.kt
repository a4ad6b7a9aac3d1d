/*
 * Defines the notifications table and its data access. The column definitions build the schema.
 * Each write method stores a title, a text color, a JSON notification config and the current time,
 * then reads the row back through a shared cursor mapper as a NotificationDto. upsert keys rows on
 * task id, while the plain insert stores task id 0 and looks the new row up by the id it gets
 * back. The companion object exposes a single instance.
 */
package com.draroza.tasks.database

import android.database.Cursor
import com.draroza.base.db.TableDao
import com.draroza.base.db.TableDao.RowMapper
import com.draroza.base.db.ValuesBuilder
import com.draroza.base.db.schema.ColumnBuilder
import com.draroza.base.db.schema.TableBuilder
import com.draroza.base.db.schema.TableDef
import com.draroza.tasks.TaskPrefs.NotiConfig
import com.draroza.tasks.dto.NotificationDto

class NotificationTable private constructor() : TableDao() {
    companion object TableTag {
        private val ID = ColumnBuilder("_id").apply { primaryKey = true; autoIncrement = true }.longColumn()
        private val PROJECT_ID = ColumnBuilder("project_id").longColumn()
        private val TASK_ID = ColumnBuilder("task_id").longColumn()
        private val TITLE = ColumnBuilder("title").textColumn()
        private val TEXT_COLOR = ColumnBuilder("text_color").intColumn()
        private val NOTI_CONFIG = ColumnBuilder("noti_confing").textColumn()
        private val UPDATED_TIME = ColumnBuilder("updated_time").longColumn()

        @JvmField
        val TABLE = TableBuilder("notifications")
            .addColumn(ID)
            .setPrimaryKey(ID)
            .addColumn(PROJECT_ID)
            .addColumn(TASK_ID)
            .addColumn(TITLE)
            .addColumn(TEXT_COLOR)
            .addColumn(NOTI_CONFIG)
            .addColumn(UPDATED_TIME)
            .build()

        val instance = NotificationTable()
    }

    override fun getTable(): TableDef = TABLE

    /**
     * Updates every row with this task id, or inserts one if none matched, and returns the first
     * row with that task id. It returns null when the insert fails. It is synchronized so that two
     * calls on this instance cannot both miss the update and insert duplicate rows.
     */
    @Synchronized
    fun upsert(
        projectId: Long,
        taskId: Long,
        title: String,
        textColor: Int,
        notiConfig: NotiConfig,
    ): NotificationDto? {
        val values = ValuesBuilder()
            .put(TableTag.TITLE, title)
            .put(TableTag.TEXT_COLOR, textColor)
            .put(TableTag.NOTI_CONFIG, notiConfig.toJson())
            .put(TableTag.UPDATED_TIME, System.currentTimeMillis())
            .build()

        val condition = "${NotificationTable.TableTag.TASK_ID.name} = ?"
        val conditionArgs = arrayOf(taskId.toString())
        return when (update(condition, conditionArgs, values) > 0) {
            true -> {
                findFirstWhere(condition, conditionArgs, cursorToDtoConverter)
            }

            else -> {
                // Project and task ids are written only on insert, so an existing row keeps the
                // project id it was first stored with.
                values.put(NotificationTable.TableTag.PROJECT_ID.name, projectId)
                values.put(NotificationTable.TableTag.TASK_ID.name, taskId)

                when (insert(values) > 0) {
                    true -> {
                        findFirstWhere(condition, conditionArgs, cursorToDtoConverter)
                    }

                    else -> {
                        null
                    }
                }
            }
        }
    }

    /**
     * Adds a row that is not tied to a task (task id 0, no project id set) and returns it, looked
     * up by the new row id. Returns null when the insert returns 0 or less.
     */
    fun insert(title: String, textColor: Int, notiConfig: NotiConfig): NotificationDto? {
        val contentValues = ValuesBuilder()
            .put(TableTag.TASK_ID, 0L)
            .put(TableTag.TITLE, title)
            .put(TableTag.TEXT_COLOR, textColor)
            .put(TableTag.NOTI_CONFIG, notiConfig.toJson())
            .put(TableTag.UPDATED_TIME, System.currentTimeMillis())
            .build()
        val id = insert(contentValues)
        return when (id > 0) {
            true -> {
                findFirstWhere("${TableTag.ID.name} = ?", arrayOf(id.toString()), cursorToDtoConverter)
            }

            else -> null
        }
    }

    /**
     * Returns every row, unfiltered, ordered by the updated-time column.
     */
    fun getAll(): List<NotificationDto> = queryList(
        null,
        null,
        TableTag.UPDATED_TIME.name,
        cursorToDtoConverter
    )

    private val cursorToDtoConverter = CursorConverter.instance

    private class CursorConverter : RowMapper<NotificationDto> {
        companion object {
            val instance = CursorConverter()
        }

        /**
         * The config comes back as the stored JSON string, and 0 is given as the fallback for the
         * text color.
         */
        override fun map(cursor: Cursor) = with(TableTag) {
            NotificationDto(
                id = ID.readLong(cursor),
                projectId = PROJECT_ID.readLong(cursor),
                taskId = TASK_ID.readLong(cursor),
                title = TITLE.readString(cursor),
                textColor = TEXT_COLOR.readInt(cursor, 0),
                notiConfig = NOTI_CONFIG.readString(cursor),
                updatedTime = UPDATED_TIME.readLong(cursor),
            )
        }
    }
}
