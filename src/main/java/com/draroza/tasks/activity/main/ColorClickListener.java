/*
 * Opens the color picker using TaskNotifier's context; a confirmed pick is applied to colorView by
 * ColorSelectedListener, which reads this listener's field.
 */
package com.draroza.tasks.activity.main;

import android.view.View;

import com.draroza.base.dialog.Dialogs;

final class ColorClickListener implements View.OnClickListener {
	final TaskNotifier instance;
	final View colorView;

	ColorClickListener(TaskNotifier instance, View colorView) {
		this.instance = instance;
		this.colorView = colorView;
	}

	@Override
	public final void onClick(View v) {
		Dialogs.showColorPicker(instance.context, 0, new ColorSelectedListener(this));
	}
}
