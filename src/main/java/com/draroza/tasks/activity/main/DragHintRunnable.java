/*
 * Once posted, checks whether the loaded list runs past the screen. If it does, it enables
 * dragging by the drag icon and shows a hint toast.
 */
package com.draroza.tasks.activity.main;

import com.draroza.base.common.ToastHelper;
import com.draroza.tasks.R;

import java.util.List;

final class DragHintRunnable implements java.lang.Runnable {
	final TaskListController.TaskLoader loader;
	final List tasks;

	DragHintRunnable(TaskListController.TaskLoader loader, List tasks) {
		this.loader = loader;
		this.tasks = tasks;
	}

	@Override
	public final void run() {
		// Example: with 10 tasks and last visible position 6, 6 < 9 so the hint shows; at position
		// 9 every row is visible and nothing happens.
		if (loader.instance.listView.getLastVisiblePosition() < tasks.size() - 1) {
			loader.instance.dragController.setDragHandleId(R.id.drag_icon);
			ToastHelper.showResourceToastDefault(R.string.drag_and_drop_icon_to_change_order);
		}
	}
}
