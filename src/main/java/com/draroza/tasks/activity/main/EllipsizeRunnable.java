/*
 * Cuts a laid-out subtitle down to two visible lines plus "..." and caches the result in the
 * task's displaySubtitle, so later binds can skip this work. TaskItemBinder posts it on the view
 * right after setting the text.
 */
package com.draroza.tasks.activity.main;

import android.widget.TextView;

import com.draroza.tasks.R;
import com.draroza.tasks.dto.TaskNode;

final class EllipsizeRunnable implements Runnable {
    final TextView textView;

    EllipsizeRunnable(TextView textView) {
        this.textView = textView;
    }

    @Override
    public final void run() {
        // A later bind replaces this tag, so a stale post on a reused view returns here without
        // changes.
        if (textView.getTag(R.id.data_runnable) != this) {
            return;
        }

        TaskNode task = (TaskNode) textView.getTag();
        CharSequence text = task.displayTitle;
        int lineCount = textView.getLayout().getLineCount();
        if (lineCount > 2) {
            int lineEnd = textView.getLayout().getLineVisibleEnd(1);
            CharSequence sub = text.subSequence(0, lineEnd);
            textView.setText(sub, TextView.BufferType.SPANNABLE);
            textView.append("...");

            // Cache the result
            task.displaySubtitle = textView.getText();
        } else {
            task.displaySubtitle = text;
            textView.setTag(R.id.data_text, null);
        }
    }
}
