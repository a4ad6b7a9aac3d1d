/*
 * Handles the text from a new-directory input dialog for a FileSelectView. It checks the name,
 * creates the directory under the view's path and adds it to the end of the shown list.
 */
package com.draroza.base.view;

import android.app.Dialog;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.draroza.base.R;
import com.draroza.base.adapter.RecyclerListAdapter;
import com.draroza.base.common.FileUtils;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.dialog.InputDialogBuilder;

import java.io.File;

// Creates the directory entered in the dialog and appends it to the list.
public final class FileSelectView$2 implements InputDialogBuilder.InputListener {
    final FileSelectView fileSelectView;

    public FileSelectView$2(FileSelectView fileSelectView) {
        this.fileSelectView = fileSelectView;
    }

    @Override
    public final void onInput(@NonNull Dialog dialog, @NonNull String inputText) {
        String name = FileUtils.sanitizeFileName(inputText);
        // The input is rejected if sanitizing changes it at all, so the user must type a name that
        // FileUtils.sanitizeFileName leaves unchanged.
        if (!TextUtils.equals(name, inputText)) {
            ToastHelper.showResourceToastDefault(R.string.input_value_filename);
            return;
        }

        File newDirectory = new File(this.fileSelectView.path, name);
        if (newDirectory.exists()) {
            ToastHelper.showResourceToastDefault(R.string.file_already_exists);
            return;
        }

        // Success is judged by checking existence again, not by the return value of mkdirs; on
        // every failure the dialog stays open.
        newDirectory.mkdirs();
        if (newDirectory.exists()) {
            dialog.dismiss();
            RecyclerListAdapter adapter = this.fileSelectView.adapter;
            FileSelectView.FileItem fileItem = new FileSelectView.FileItem(newDirectory);
            synchronized (adapter.lock) {
                // The new entry is appended unsorted after the existing rows, and the scroll then
                // targets that last position.
                adapter.items.add(fileItem);
            }
            if (adapter.notifyOnChange) {
                adapter.notifyDataSetChanged();
            }
            this.fileSelectView.recyclerView.smoothScrollToPosition(this.fileSelectView.adapter.getItemCount() - 1);
        } else {
            ToastHelper.showResourceToastDefault(R.string.error_unknown);
        }
    }
}
