/*
 * Applies a confirmed color pick to the owning listener's colorView as both its background and its
 * tag. The config dialog reads that tag back as an int, and a cancelled pick changes nothing.
 */
package com.draroza.tasks.activity.main;

import com.draroza.base.dialog.Dialogs;

final class ColorSelectedListener implements Dialogs.ColorSelectedListener {
	final ColorClickListener listener;

	ColorSelectedListener(ColorClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onColorSelected(boolean positiveResult, int color) {
		if (positiveResult) {
			listener.colorView.setBackgroundColor(color);
			listener.colorView.setTag(color);
		}
	}
}
