/*
 * Stand-in for the file chooser of an outside library (not served): its OK button, which hands
 * the current directory to the result callback.
 */
package com.b.a.a.a;

import android.content.DialogInterface;

public final class a_2$2 implements DialogInterface.OnClickListener {
    final a_2 chooser;

    public a_2$2(a_2 chooser) {
        this.chooser = chooser;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        chooser.e.onChoosePath(chooser.a.getAbsolutePath(), chooser.a);
    }
}
