/*
 * Moves a FileBrowser to the storage root chosen in a dialog.
 */
package com.draroza.base.view;

import android.content.DialogInterface;

import com.draroza.base.dialog.ChoiceItems;

/**
 * RootSelectListener
 * FileBrowser 에서 선택한 루트 경로로 이동할 때 사용됩니다.
 */
public final class RootSelectListener implements DialogInterface.OnClickListener {

    final FileBrowser browser;
    final ChoiceItems choices;

    public RootSelectListener(FileBrowser browser, ChoiceItems choices) {
        this.browser = browser;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog row is mapped through choices to an index into browser.roots, so dialog rows
        // need not follow root order.
        int rootIndex = choices.getValue(which);
        browser.navigateTo(browser.roots[rootIndex].getAbsolutePath());
    }
}
