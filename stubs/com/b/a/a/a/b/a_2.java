/*
 * Stand-in for the file chooser of an outside library (not served): the list of a directory's
 * entries, the parent shown as "..", folders ending in "/".
 */
package com.b.a.a.a.b;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;

public final class a_2 extends ArrayAdapter<File> {
    public File up;

    public a_2(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        File file = getItem(position);
        view.setText(file == up ? ".." : file.isDirectory() ? file.getName() + "/" : file.getName());
        return view;
    }
}
