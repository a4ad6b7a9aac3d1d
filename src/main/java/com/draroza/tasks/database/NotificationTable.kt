package com.draroza.tasks.database

import android.database.Cursor
import com.draroza.base.db.Table
import com.draroza.base.db.Table.RowConverter
import com.draroza.base.db.ValuesBuilder
import com.draroza.base.db.schema.ColumnBuilder
import com.draroza.base.db.schema.TableBuilder
import com.draroza.base.db.schema.TableDef
import com.draroza.tasks.NotiConfig
import com.draroza.tasks.dto.NotificationDto

class NotificationTable private constructor() : Table() {
    companion object TableTag {
        private val ID = ColumnBuilder("_id").primaryKey().autoIncrement().toLongColumn()
        private val PROJECT_ID = ColumnBuilder("project_id").toLongColumn()
        private val TASK_ID = ColumnBuilder("task_id").toLongColumn()
        private val TITLE = ColumnBuilder("title").toTextColumn()
        private val TEXT_COLOR = ColumnBuilder("text_color").toIntColumn()
        private val NOTI_CONFIG = ColumnBuilder("noti_confing").toTextColumn()
        private val UPDATED_TIME = ColumnBuilder("updated_time").toLongColumn()

        @JvmField
        val TABLE = TableBuilder("notifications")
            .addColumn(ID)
            .primaryKey(ID)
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
                selectOne(condition, conditionArgs, cursorToDtoConverter)
            }

            else -> {
                values.put(NotificationTable.TableTag.PROJECT_ID.name, projectId)
                values.put(NotificationTable.TableTag.TASK_ID.name, taskId)

                when (insert(values) > 0) {
                    true -> {
                        selectOne(condition, conditionArgs, cursorToDtoConverter)
                    }

                    else -> {
                        null
                    }
                }
            }
        }
    }

    fun insert(title: String, textColor: Int, notiConfig: NotiConfig): NotificationDto? {
        val contentValues = ValuesBuilder()
            .put(TableTag.TASK_ID, 0L)
            .put(TableTag.TITLE, title)
            .put(TableTag.TEXT_COLOR, textColor)
            .put(TableTag.NOTI_CONFIG, notiConfig.toJson())
            .put(TableTag.UPDATED_TIME, System.currentTimeMillis())
            .build()
        return when (insert(contentValues) > 0) {
            true -> {
                val query = "SELECT last_insert_rowid()"
                readFirst(rawQuery(query, null), cursorToDtoConverter)
            }

            else -> null
        }
    }

    fun getAll(): List<NotificationDto> = selectList(
        null,
        null,
        TableTag.UPDATED_TIME.name,
        cursorToDtoConverter
    )

    private val cursorToDtoConverter = CursorConverter.instance

    private class CursorConverter : RowConverter<NotificationDto> {
        companion object {
            val instance = CursorConverter()
        }

        override fun convert(cursor: Cursor) = with(TableTag) {
            NotificationDto(
                id = ID.readLong(cursor),
                projectId = PROJECT_ID.readLong(cursor),
                taskId = TASK_ID.readLong(cursor),
                title = TITLE.getString(cursor),
                textColor = TEXT_COLOR.readInt(cursor),
                notiConfig = NOTI_CONFIG.getString(cursor),
                updatedTime = UPDATED_TIME.readLong(cursor),
            )
        }
    }
}
