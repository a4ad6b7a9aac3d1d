/*
 * Maps the tapped index to its size value, e.g. index 1 in the config dialog's list gives 20. It
 * then shows that value's label and stores the value in the view's tag for the OK handler.
 */
package com.draroza.tasks.activity.main;

import android.content.DialogInterface;

final class TextSizeSelectListener implements DialogInterface.OnClickListener {
	final TextSizeClickListener listener;

	TextSizeSelectListener(TextSizeClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int size = listener.items.getValue(which);
		listener.textSizeView.setText(listener.items.getLabel(size));
		listener.textSizeView.setTag(size);
	}
}
