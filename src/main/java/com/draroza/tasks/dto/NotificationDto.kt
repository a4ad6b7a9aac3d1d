/*
 * Holds one notifications row as read by NotificationTable, with its notification config kept as a
 * raw JSON string.
 */
package com.draroza.tasks.dto

import com.draroza.base.db.Entity

class NotificationDto(
    val id: Long,
    val projectId: Long,
    val taskId: Long,
    val title: String,
    val textColor: Int,
    val notiConfig: String,
    private val updatedTime: Long,
) : Entity()
