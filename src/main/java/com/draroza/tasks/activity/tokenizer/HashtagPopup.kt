package com.draroza.tasks.activity.tokenizer

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.MultiAutoCompleteTextView
import android.widget.PopupWindow
import com.draroza.base.ModuleManager
import com.draroza.base.task.BackgroundTask
import com.draroza.tasks.R
import com.draroza.tasks.database.TaskTable
import com.draroza.tasks.widget.FlowLayout

class HashtagPopup(val context: Context,
                   val editText: MultiAutoCompleteTextView,
                   internal val hashtagIconView: View) {
    var tags: Array<String>? = null
    var tagSource: FlowLayout? = null
    lateinit var popupWindow: PopupWindow

    val itemClickListener = View.OnClickListener { view ->
        val tag = view.tag as String
        popupWindow.dismiss()
        val str = editText.editableText.toString()
        if (str.isEmpty()) {
            editText.editableText.append(tag).append(" ")
        } else {
            if (str.last() != ' ') {
                editText.editableText.append(" ").append(tag).append(" ")
            } else {
                editText.editableText.append(tag).append(" ")
            }
        }
        editText.requestFocus()
    }

    class RecentTagsLoader(private val popup: HashtagPopup) : BackgroundTask.Callback<Array<String>>() {
        override fun doInBackground(): Array<String> {
            val tags = ModuleManager.getInstance(TaskTable::class.java).getRecentTags()
            return tags
        }

        override fun onPostExecute(result: Array<String>) {
            // 목록이 없을 때, 해시태그 버튼을 누르지 않게하자.
            popup.hashtagIconView.visibility = if (result.isEmpty()) View.GONE else View.VISIBLE

            val adapter = ArrayAdapter(popup.context, R.layout.hashtag_list_item,
                    R.id.hashtag, result)
            popup.editText.setTokenizer(SpaceTokenizer())
            popup.editText.setAdapter(adapter)
            popup.tags = result
        }
    }
}
