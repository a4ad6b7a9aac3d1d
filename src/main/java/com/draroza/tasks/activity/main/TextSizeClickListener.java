/*
 * Opens a list dialog of the text size labels using TaskNotifier's context. TextSizeSelectListener
 * reads this listener's items and textSizeView to apply the pick, so a tapped index maps back to a
 * size through getValue.
 */
package com.draroza.tasks.activity.main;

import android.view.View;
import android.widget.TextView;

import com.draroza.base.dialog.ChoiceItems;
import com.draroza.base.dialog.Dialogs;

final class TextSizeClickListener implements View.OnClickListener {
	final TaskNotifier instance;
	final ChoiceItems items;
	final TextView textSizeView;

	TextSizeClickListener(TaskNotifier instance, ChoiceItems items, TextView textSizeView) {
		this.instance = instance;
		this.items = items;
		this.textSizeView = textSizeView;
	}

	@Override
	public final void onClick(View v) {
		Dialogs.showListDialog(instance.context, items.getLabels(), new TextSizeSelectListener(this));
	}
}
