/*
 * Handles the name dialog for a new group. Empty input shows a toast and keeps the dialog open.
 * Otherwise it adds a project with that name and copies each captured task tree into it within one
 * transaction. Edit mode is switched on only after the transaction commits.
 */
package com.draroza.tasks.activity.main;

import android.app.Dialog;
import android.text.TextUtils;

import com.draroza.base.ServiceLocator;
import com.draroza.base.dialog.InputDialogBuilder;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.logging.Logger;
import com.draroza.tasks.R;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.TaskNode;

import java.util.List;

final class CreateGroupCallback implements InputDialogBuilder.InputListener {
	final TaskListController instance;
	final List tasks;

	CreateGroupCallback(TaskListController instance, List tasks) {
		this.instance = instance;
		this.tasks = tasks;
	}

	@Override
	public final void onInput(Dialog dlg, String input) {
		if (TextUtils.isEmpty(input)) {
			ToastHelper.showResourceToastDefault(R.string.input_value_empty);
			return;
		}
		// The dialog closes before the writes, so a later failure is reported only by toast.
		dlg.dismiss();
		TaskTable taskTable = instance.taskDatabase;
		List<TaskNode> list = tasks;
		try {
			taskTable.getHelper().getWritableDatabase().beginTransaction();
			long projectId = ServiceLocator.getOrCreate(ProjectTable.class).addProject(input);
			for (TaskNode task : list) {
				// Every tree is inserted under the new project id, with 0L passed for the other
				// two id arguments.
				taskTable.insertTaskTree(projectId, 0L, task, 0L);
			}
			taskTable.getHelper().getWritableDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			// a failure leaves the transaction unsuccessful, so it is rolled back
			Logger.logThrowable(e);
			ToastHelper.showResourceToastDefault(R.string.error_unknown);
			// Returning here skips edit mode; the finally block still ends the transaction.
			return;
		} finally {
			taskTable.getHelper().getWritableDatabase().endTransaction();
		}
		instance.callback.setEditMode(true);
	}
}
