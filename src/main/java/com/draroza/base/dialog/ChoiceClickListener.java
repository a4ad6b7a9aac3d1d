package com.draroza.base.dialog;

import android.content.DialogInterface;

/**
 * Hands the value of the chosen row to the listener and closes the dialog.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    final ChoiceItems items;
    final ChoiceItems.OnChoiceListener listener;

    public ChoiceClickListener(ChoiceItems items, ChoiceItems.OnChoiceListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        listener.onChoiceSelected(items.getValue(which));
    }
}
