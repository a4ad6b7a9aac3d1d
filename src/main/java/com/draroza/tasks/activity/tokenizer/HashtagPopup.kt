/*
 * Inserts hashtags into a multi-token text field and loads frequent words from the task table as
 * its autocomplete suggestions. Tag views share tagClickListener, which reads the tag text from
 * the clicked view's tag. RecentTagsLoader fetches the words in the background, then sets up the
 * field with a tokenizer and adapter and stores the words in tags.
 */
package com.draroza.tasks.activity.tokenizer

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.MultiAutoCompleteTextView
import android.widget.PopupWindow
import com.draroza.base.ServiceLocator
import com.draroza.base.task.BackgroundTask
import com.draroza.tasks.R
import com.draroza.tasks.database.TaskTable
import com.draroza.tasks.widget.FlowLayout

class HashtagPopup(@JvmField val context: Context,
                   val editText: MultiAutoCompleteTextView,
                   @JvmField internal val hashtagIconView: View) {
    @JvmField var tags: Array<String>? = null
    @JvmField var flowLayout: FlowLayout? = null
    @JvmField var popupWindow: PopupWindow? = null

    @JvmField val tagClickListener = View.OnClickListener { view ->
        val tag = view.tag as String
        popupWindow?.dismiss()
        val str = editText.editableText.toString()
        // Keeps one space between tokens: text "buy" becomes "buy " followed by the tag and a
        // space, while "buy " only gets the tag and a space appended.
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

    class RecentTagsLoader(private val popup: HashtagPopup) : BackgroundTask<Void, Void, Array<String>?>() {
        override fun doInBackground(): Array<String>? {
            return ServiceLocator.getOrCreate(TaskTable::class.java).getFrequentWords()
        }

        override fun onPostExecute(result: Array<String>?) {
            // A null result leaves the icon, the field's adapter and tags unchanged.
            if (result == null) return
            // 목록이 없을 때, 해시태그 버튼을 누르지 않게하자.
            popup.hashtagIconView.visibility = if (result.isEmpty()) View.GONE else View.VISIBLE

            val adapter = ArrayAdapter(popup.context, R.layout.hashtag_list_item,
                    R.id.hashtag, result)
            // Suggestions are matched per token as split by SpaceTokenizer, rather than against
            // the whole text.
            popup.editText.setTokenizer(SpaceTokenizer())
            popup.editText.setAdapter(adapter)
            popup.tags = result
        }
    }
}
