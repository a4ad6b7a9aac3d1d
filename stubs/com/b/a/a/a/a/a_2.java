/*
 * Stand-in for the file chooser of an outside library (not served): lets through readable folders
 * and, unless only folders are wanted, files with one of the given extensions.
 */
package com.b.a.a.a.a;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public final class a_2 implements FileFilter {
    final boolean dirOnly;
    final String[] extensions;

    public a_2(boolean dirOnly, String[] extensions) {
        this.dirOnly = dirOnly;
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return file.canRead();
        }
        if (dirOnly) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }
}
