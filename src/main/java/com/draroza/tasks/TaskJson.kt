/*
 * Converts a tree of TaskNode objects to and from JSON text, and opens a share chooser for an
 * exported file. toJson wraps the list in an envelope with the package name, app version and a
 * fixed db version. toJsonArray then recurses into each node's children under the same taskList
 * key. fromJson checks the package name first, and fromJsonArray and fromJsonObject rebuild the
 * tree the same way. Both public conversion methods report failures with a toast and return null
 * instead of throwing.
 */
package com.draroza.tasks

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.draroza.base.AppContext
import com.draroza.base.common.AppInfo
import com.draroza.base.common.ToastHelper
import com.draroza.tasks.dto.TaskNode
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object TaskJson {
    // keys
    private const val KEY_APP_ID = "appId"
    private const val KEY_NAME = "name"
    private const val KEY_MEMO = "memo"
    private const val KEY_DEPTH = "depth"
    private const val KEY_STYLE = "style"
    private const val KEY_COLOR = "color"
    private const val KEY_TEXT_SIZE = "textSize"
    private const val KEY_IS_ALARM = "isAlarm"
    private const val KEY_REPEAT_ALARM_FLAG = "repeatAlarmFlag"
    private const val KEY_ALARM_DATE_TIME = "alarmDateTime"
    private const val KEY_ALARM_FLAG = "alarmFlag"
    private const val KEY_BG_COLOR = "bgColor"
    private const val KEY_ORDER = "order"
    private const val KEY_HASHTAG = "hashtag"
    private const val KEY_DONE = "done"
    private const val KEY_IS_EXPAND = "isExpand"
    private const val KEY_CREATED_AT = "createdAt"
    private const val KEY_TASK_LIST = "taskList"

    /**
     * Returns the serialized envelope, or null after a toast if building it threw an exception or
     * ran out of memory.
     */
    @JvmStatic
    fun toJson(taskDtoList: List<TaskNode>): String? {
        try {
            val jsonObject = JSONObject()
            jsonObject.put(KEY_APP_ID, AppContext.getApplication().packageName)
            jsonObject.put("versionCode", AppInfo.getVersionCode())
            jsonObject.put("versionName", AppInfo.getVersionName())
            // This value is written as a constant. fromJson here never reads versionCode,
            // versionName or dbVersion back.
            jsonObject.put("dbVersion", 9)
            jsonObject.put(KEY_TASK_LIST, toJsonArray(taskDtoList))
            return jsonObject.toString()
        } catch (e: Exception) {
            ToastHelper.showToast(e.message)
        } catch (e: OutOfMemoryError) {
            System.gc()
            ToastHelper.showResourceToast(R.string.error_unknown)
        }
        return null
    }

    /**
     * Each node becomes one object. A node whose children is null gets no taskList key, while an
     * empty children list gives an empty array. The recursion goes as deep as the tree.
     */
    private fun toJsonArray(list: List<TaskNode>): JSONArray {
        val jsonArray = JSONArray()
        for (task in list) {
            val json = JSONObject()
            json.put(KEY_NAME, task.title)
            json.put(KEY_MEMO, task.note)
            json.put(KEY_DEPTH, task.depth)
            json.put(KEY_STYLE, task.style)
            json.put(KEY_COLOR, task.color)
            json.put(KEY_TEXT_SIZE, task.textSize)
            json.put(KEY_IS_ALARM, task.isAlarmOn)
            json.put(KEY_REPEAT_ALARM_FLAG, task.repeatFlags)
            json.put(KEY_ALARM_DATE_TIME, task.alarmTime)
            json.put(KEY_ALARM_FLAG, task.alarmFlags)
            json.put(KEY_BG_COLOR, task.bgColor)
            json.put(KEY_ORDER, task.order)
            json.put(KEY_HASHTAG, task.hashtag)
            json.put(KEY_DONE, task.isChecked)
            json.put(KEY_IS_EXPAND, task.isExpanded)
            json.put(KEY_CREATED_AT, task.createdAt)
            // This local list hides the parameter of the same name, and only the child list is
            // passed down.
            val list = task.children
            list?.let { json.put(KEY_TASK_LIST, toJsonArray(it)) }
            jsonArray.put(json)
        }
        return jsonArray
    }

    /**
     * Returns null when the document's appId differs from this app's package name, when there is
     * no taskList array, or when parsing fails. A missing appId also fails the check.
     */
    @JvmStatic
    fun fromJson(json: String): List<TaskNode>? {
        try {
            val jsonObject = JSONObject(json)
            val appId = jsonObject.optString(KEY_APP_ID)
            if (AppContext.getApplication().packageName != appId) {
                return null
            }
            val jsArray = jsonObject.optJSONArray(KEY_TASK_LIST)
            return if (jsArray != null) {
                fromJsonArray(jsArray)
            } else {
                null
            }
        } catch (e: Exception) {
            ToastHelper.showToast(e.message)
        } catch (e: OutOfMemoryError) {
            System.gc()
            ToastHelper.showResourceToast(R.string.error_unknown)
        }
        return null
    }

    private fun fromJsonArray(array: JSONArray): List<TaskNode> {
        val taskList = ArrayList<TaskNode>()
        for (index in 0 until array.length()) {
            // getJSONObject throws if an element is not an object. fromJson catches that
            // exception, so one bad element discards the whole import.
            val jsonObject = array.getJSONObject(index)
            taskList.add(fromJsonObject(jsonObject))
        }
        return taskList
    }

    /**
     * Absent keys fall back to the opt defaults: text becomes an empty string, numbers become 0
     * and flags become false. depth is taken as stored, not worked out from the nesting.
     */
    private fun fromJsonObject(obj: JSONObject): TaskNode {
        val node = TaskNode()
        node.title = obj.optString(KEY_NAME)
        node.note = obj.optString(KEY_MEMO)
        node.depth = obj.optInt(KEY_DEPTH)
        node.style = obj.optInt(KEY_STYLE)
        node.color = obj.optInt(KEY_COLOR)
        node.textSize = obj.optInt(KEY_TEXT_SIZE)
        node.isAlarmOn = obj.optBoolean(KEY_IS_ALARM)
        node.repeatFlags = obj.optInt(KEY_REPEAT_ALARM_FLAG)
        node.alarmTime = obj.optLong(KEY_ALARM_DATE_TIME)
        node.alarmFlags = obj.optInt(KEY_ALARM_FLAG)
        node.bgColor = obj.optInt(KEY_BG_COLOR)
        node.order = obj.optInt(KEY_ORDER)
        node.hashtag = obj.optString(KEY_HASHTAG)
        node.isChecked = obj.optBoolean(KEY_DONE)
        node.isExpanded = obj.optBoolean(KEY_IS_EXPAND)
        node.createdAt = obj.optLong(KEY_CREATED_AT)

        // Child objects are parsed first, then attached in file order with addChild.
        val subJsonArr = obj.optJSONArray(KEY_TASK_LIST)
        subJsonArr?.let {
            for (child in fromJsonArray(it)) {
                node.addChild(child)
            }
        }
        return node
    }

    @JvmStatic
    fun shareFile(context: Context, filePath: String, json: Boolean) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        // When json is true the type is application/json, otherwise text/csv.
        shareIntent.type = if (json) "application/json" else "text/csv"

        // 7.0 부터는 FileProvider로 파일을 공유해야한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The grant flag lets the chosen app read the content URI. The authority is the
            // package name plus .fileprovider and must match a provider declared for this app.
            // getUriForFile sits outside the try, so its exceptions reach the caller.
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(filePath)))
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://$filePath"))
        }
        try {
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_project)))
        } catch (e: Exception) {
            ToastHelper.showToast(e.message)
        }
    }
}
