/*
 * Adapts a Kotlin lambda to a dialog click listener, forwarding the dialog and button index
 * unchanged.
 */
package com.draroza.tasks.activity.main.tabs

import android.content.DialogInterface

class DialogOkListener(private val callback: (DialogInterface?, Int) -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback(dialog, which)
    }
}
