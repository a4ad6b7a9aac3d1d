/*
 * Wraps an Activity so that each call looks up its R.id.list_view DragSortListView, throwing
 * NullPointerException when absent.
 */
package com.draroza.tasks

import android.app.Activity
import com.mobeta.android.dslv.DragSortListView

class TaskPlaceholder {
    /** Supplies the activity's list view when invoked. */
    class ListViewProvider(private val activity: Activity) : () -> DragSortListView {
        override fun invoke(): DragSortListView {
            return activity.findViewById(R.id.list_view)!!
        }
    }
}
