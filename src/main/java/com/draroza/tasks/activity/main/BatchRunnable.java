/*
 * Runnable that, when run, passes the task list captured at construction to updateAll on the
 * controller's task table.
 */
package com.draroza.tasks.activity.main;

import java.util.List;

final class BatchRunnable implements java.lang.Runnable {
	final TaskListController instance;
	final List tasks;

	BatchRunnable(TaskListController instance, List tasks) {
		this.instance = instance;
		this.tasks = tasks;
	}

	@Override
	public final void run() {
		instance.taskDatabase.updateAll(tasks);
	}
}
