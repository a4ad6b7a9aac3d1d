/*
 * Stand-in for the file chooser dialog of an outside library that is not served, under the names
 * MainActivity uses: lists the folders and the files its filter lets through in directory a, opens a
 * folder on tap and hands a chosen file to the result callback e.
 */
package com.b.a.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public final class a_2 implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
    public interface Result {
        void onChoosePath(String path, File file);
    }

    public File a;
    public Context b;
    public AlertDialog c;
    public ListView d_3;
    public Result e;
    public boolean f;
    public FileFilter g;
    public int h, i, j;
    public int k = -1;
    public int l = -1;
    public DialogInterface.OnClickListener m;
    public DialogInterface.OnCancelListener n;
    private com.b.a.a.a.b.a_2 adapter;

    // (re)lists directory a: ".." first, then folders, then files, each by name
    public com.b.a.a.a.b.a_2 a() {
        if (adapter == null) {
            adapter = new com.b.a.a.a.b.a_2(b);
        }
        adapter.clear();
        adapter.up = a.getParentFile();
        if (adapter.up != null) {
            adapter.add(adapter.up);
        }
        File[] files = a.listFiles(g);
        if (files != null) {
            Arrays.sort(files, (x, y) -> x.isDirectory() != y.isDirectory()
                    ? (x.isDirectory() ? -1 : 1) : x.getName().compareToIgnoreCase(y.getName()));
            adapter.addAll(files);
        }
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onClick(c, position);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File file = adapter.getItem(which);
        if (file.isDirectory()) {
            a = file;
            a();
        } else {
            c.dismiss();
            e.onChoosePath(file.getAbsolutePath(), file);
        }
    }

    /** The OK button, which hands the current directory to the result callback. */
    public static final class OkClickListener implements DialogInterface.OnClickListener {
        final a_2 chooser;

        public OkClickListener(a_2 chooser) {
            this.chooser = chooser;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            chooser.e.onChoosePath(chooser.a.getAbsolutePath(), chooser.a);
        }
    }

    /** The default cancel button. */
    public static final class CancelClickListener implements DialogInterface.OnClickListener {
        final a_2 chooser;

        public CancelClickListener(a_2 chooser) {
            this.chooser = chooser;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            chooser.c.cancel();
        }
    }
}
