/*
 * Applies an expand or collapse choice to the whole task tree inside one database transaction.
 * Item 0 expands every root recursively, and any other index collapses them.
 */
package com.draroza.tasks.activity.main;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.draroza.tasks.dto.TaskNode;

final class BulkActionClickListener implements DialogInterface.OnClickListener {
	final TaskListController instance;

	BulkActionClickListener(TaskListController instance) {
		this.instance = instance;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		SQLiteDatabase db = instance.taskDatabase.getHelper().getWritableDatabase();
		db.beginTransaction();
		try {
			if (which == 0) {
				instance.expandRecursive(instance.rootTasks);
			} else {
				instance.collapseRecursive(instance.rootTasks);
			}
			// Each root's updateChildren runs after the recursive change and before the adapter is
			// told the data changed.
			for (TaskNode node : instance.rootTasks) {
				node.updateChildren();
			}
			instance.adapter.notifyDataSetChanged();
			// Reached only when nothing above throws; otherwise the finally block ends the
			// transaction without marking it successful, so the work is rolled back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
