/*
 * Dialog button listener that calls the controller's uncheckAll whichever button is pressed,
 * ignoring the which index.
 */
package com.draroza.tasks.activity.main;

import android.content.DialogInterface;

final class ActionClickListener implements DialogInterface.OnClickListener {
	final TaskListController instance;

	ActionClickListener(TaskListController instance) {
		this.instance = instance;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		instance.uncheckAll();
	}
}
