/*
 * Takes over item taps on a formatting menu dialog once the dialog is shown. Each menu value maps
 * to one action: close, text or background color through the picker, a bold or italic bit toggle,
 * or a text size step. Changes are written for every task in the captured list through
 * updateFields, and the adapter refreshes only when that call reports success. New values are
 * computed from the single taskNode, so all listed tasks end up with the same style or size.
 */
package com.draroza.tasks.activity.main;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.draroza.base.dialog.ChoiceItems;
import com.draroza.base.dialog.Dialogs;
import com.draroza.tasks.dto.TaskNode;

import java.util.List;

final class MenuShowListener implements DialogInterface.OnShowListener {
	final TaskListController instance;
	final AlertDialog dialog;
	final ChoiceItems items;
	final List tasks;
	final TaskNode taskNode;

	MenuShowListener(TaskListController instance, AlertDialog dialog, ChoiceItems items, List tasks, TaskNode taskNode) {
		this.instance = instance;
		this.dialog = dialog;
		this.items = items;
		this.tasks = tasks;
		this.taskNode = taskNode;
	}

	@Override
	public final void onShow(DialogInterface d) {
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			private void applyTextColor(List tasks, boolean positiveResult, int color) {
				if (positiveResult) {
					// updateFields takes four flag-and-value pairs, and only enabled pairs are
					// written. Here only the first pair, used for text color, is enabled, so size,
					// style and background stay as they are.
					if (instance.taskDatabase.updateFields(tasks, true, color, false, 0, false, 0,
							false, 0)) {
						instance.adapter.notifyDataSetChanged();
					}
				}
			}

			private void applyBackgroundColor(List tasks, boolean positiveResult, int color) {
				if (positiveResult) {
					// Only the fourth pair, used for background color, is enabled.
					if (instance.taskDatabase.updateFields(tasks, false, 0, false, 0, false, 0,
							true, color)) {
						instance.adapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The switch uses the value stored for the tapped row, not its position, so
				// reordering the menu doesn't change the actions.
				int menuId = items.getValue(position);
				switch (menuId) {
					case 22:
						dialog.dismiss();
						break;
					case 12:
						Dialogs.showColorPicker(instance.context, 0,
								(positiveResult, color) ->
										applyTextColor(tasks, positiveResult, color));
						break;
					case 25:
						Dialogs.showColorPicker(instance.context, 0,
								(positiveResult, color) ->
										applyBackgroundColor(tasks, positiveResult, color));
						break;
					case 13:
						// toggle the lowest flag bit
						int boldToggled = ((taskNode.style & 0x1) == 0x1) ? taskNode.style & ~0x1 : taskNode.style | 0x1;
						// Example: style 2 becomes 3 and style 3 becomes 2, and that one value is
						// written to every listed task.
						if (instance.taskDatabase.updateFields(tasks, false, 0, false, 0, true,
								boldToggled, false, 0)) {
							instance.adapter.notifyDataSetChanged();
						}
						break;
					case 14:
						// toggle the second flag bit
						int italicToggled = ((taskNode.style & 0x2) == 0x2) ? taskNode.style & ~0x2 : taskNode.style | 0x2;
						// Example: style 1 becomes 3 and style 3 becomes 1; the other bits are
						// kept.
						if (instance.taskDatabase.updateFields(tasks, false, 0, false, 0, true, italicToggled, false, 0)) {
							instance.adapter.notifyDataSetChanged();
						}
						break;
					case 15:
						// Steps up by one from taskNode's size, e.g. 14 becomes 15, and writes the
						// result through the second pair.
						int largerSize = taskNode.textSize + 1;
						if (instance.taskDatabase.updateFields(tasks, false, 0, true, largerSize, false, 0,
								false, 0)) {
							instance.adapter.notifyDataSetChanged();
						}
						break;
					case 16:
						// Steps down by one, e.g. 14 becomes 13.
						int smallerSize = taskNode.textSize - 1;
						if (instance.taskDatabase.updateFields(tasks, false, 0, true, smallerSize, false, 0,
								false, 0)) {
							instance.adapter.notifyDataSetChanged();
						}
						break;
					// Unlisted values do nothing, and the dialog stays open.
					default:
						break;
				}
			}
		});
	}
}
