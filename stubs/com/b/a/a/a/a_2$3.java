/*
 * Stand-in for the file chooser of an outside library (not served): its default cancel button.
 */
package com.b.a.a.a;

import android.content.DialogInterface;

public final class a_2$3 implements DialogInterface.OnClickListener {
    final a_2 chooser;

    public a_2$3(a_2 chooser) {
        this.chooser = chooser;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        chooser.c.cancel();
    }
}
