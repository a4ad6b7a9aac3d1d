package com.draroza.tasks

import android.app.Activity
import android.view.View

class TaskPlaceholder {
    /** Supplies the activity's list view when invoked. */
    class ListViewProvider(private val activity: Activity) : () -> View {
        override fun invoke(): View {
            return activity.findViewById(R.id.list_view)
        }
    }
}
