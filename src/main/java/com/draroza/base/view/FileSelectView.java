/*
 * Shows the entries of one fixed directory in a RecyclerView inside a given FrameLayout and
 * reports taps through FileSelectListener. load() starts a FileListTask. Its compute() lists,
 * filters and sorts the directory into list items. Its onPostExecute() hides the progress bar and swaps
 * the adapter's items for the new list. compute() reads the filter and comparator when it runs, so
 * setFilter must be called before load() to take effect. A tap on a file row passes that file's
 * absolute path to onItemClicked, and a tap on the optional parent row passes the parent of this
 * view's path to onParentClicked.
 */
package com.draroza.base.view;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draroza.base.R;
import com.draroza.base.adapter.BaseViewHolder;
import com.draroza.base.adapter.ListItem;
import com.draroza.base.adapter.RecyclerListAdapter;
import com.draroza.base.adapter.RecyclerViewHolderFactory;
import com.draroza.base.common.FileUtils;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.dialog.InputDialogBuilder;
import com.draroza.base.task.BackgroundTask;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class FileSelectView {
    /**
     * Kept so load() can tell whether a listing is still running; each accepted load replaces it
     * with a fresh task.
     */
    private FileListTask loadTask;
    final boolean showParentItem;
    public final String path;
    @Nullable
    FileFilter fileFilter;
    @Nullable
    Comparator<File> comparator;
    @NonNull
    final FileSelectListener listener;

    @NonNull
    public final View rootView;
    @NonNull
    final View progressBar;

    @NonNull
    final RecyclerListAdapter adapter;
    @NonNull
    final RecyclerView recyclerView;

    public FileSelectView(boolean showParentItem, @NonNull String path, @NonNull FrameLayout parentLayout, @NonNull FileSelectListener listener) {
        super();
        this.showParentItem = showParentItem;
        this.path = path;
        this.listener = listener;

        Context context = parentLayout.getContext();
        rootView = LayoutInflater.from(parentLayout.getContext()).inflate(R.layout.select_file_view, null);
        parentLayout.addView(rootView);

        TextView textView = rootView.findViewById(R.id.directory_path);
        // The header shows the path exactly as passed in, not in an absolute or normalised form.
        textView.setText(path);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        progressBar = rootView.findViewById(R.id.progress_bar);

        RecyclerViewHolderFactory viewHolderFactory = new RecyclerViewHolderFactory() {
            @NonNull
            @Override
            public final BaseViewHolder<?> createViewHolder(int viewType, @NonNull View view) {
                // Item types are layout resource ids, so the type ParentItem returns selects
                // ParentViewHolder, and every other type, including FileItem's, gets a
                // FileViewHolder.
                if (viewType == R.layout.select_file_goto_parent) {
                    return new ParentViewHolder(view);
                } else {
                    return new FileViewHolder(view);
                }
            }
        };

        adapter = new RecyclerListAdapter(viewHolderFactory);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    public void setFilter(@Nullable FileFilter fileFilter, @Nullable Comparator<File> comparator) {
        this.fileFilter = fileFilter;
        this.comparator = comparator;
    }

    public void show() {
        rootView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    public void load() {
        // A new task starts only when none exists or the previous one reports FINISHED, so calling
        // load() again while a listing runs is ignored rather than starting a second one.
        if (loadTask == null || loadTask.status == AsyncTask.Status.FINISHED) {
            progressBar.setVisibility(View.VISIBLE);
            loadTask = new FileListTask();
            loadTask.executeForResult();
        }
    }

    public String getParentPath() {
        return new File(path).getParentFile().getAbsolutePath();
    }

    public interface FileSelectListener {
        void onItemClicked(String path);

        void onParentClicked(String path);
    }

    /**
     * Wraps one directory entry; both the icon choice and the clicked path are read from this
     * File.
     */
    static final class FileItem implements ListItem {
        final File file;

        FileItem(File file) {
            this.file = file;
        }

        @Override
        public final int getItemType() {
            return R.layout.select_file_item;
        }
    }

    /**
     * Carries no data; its presence at index 0 is what shows the go-to-parent row.
     */
    final class ParentItem implements ListItem {
        @Override
        public final int getItemType() {
            return R.layout.select_file_goto_parent;
        }
    }

    final class ParentViewHolder extends BaseViewHolder implements View.OnClickListener {
        public ParentViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public final void bind(ListItem item) {

        }

        @Override
        public final void onClick(View v) {
            // Reports the parent of this view's own path, not the parent of any listed entry.
            listener.onParentClicked(getParentPath());
        }
    }

    final class FileViewHolder extends BaseViewHolder implements View.OnClickListener {
        @NonNull
        private final View iconView;
        @NonNull
        private final TextView nameView;

        @Nullable
        private FileItem item;

        public FileViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.directory_icon);
            nameView = itemView.findViewById(R.id.directory_name);

            itemView.setOnClickListener(this);
        }

        @Override
        public final void bind(ListItem item) {
            this.item = (FileItem) item;

            File file = this.item.file;

            // INVISIBLE rather than GONE keeps the icon's space, so the names of files and
            // directories stay aligned.
            this.iconView.setVisibility(file.isDirectory() ? View.VISIBLE : View.INVISIBLE);
            this.nameView.setText(file.getName());
        }

        @Override
        public final void onClick(View v) {
            // item is set by bind, so a click relies on the holder having been bound first.
            listener.onItemClicked(item.file.getAbsolutePath());
        }
    }

    final class FileListTask extends BackgroundTask.ResultTask {
        @Override
        public final void onPostExecute(@NonNull Object result) {
            @SuppressWarnings("unchecked") List<ListItem> list = (List<ListItem>) result;
            progressBar.setVisibility(View.GONE);
            // The old items are cleared first so each load replaces the list instead of appending
            // to it. Both edits hold adapter.lock, and each notifies only when the adapter's
            // notifyEnabled flag is set.
            synchronized (adapter.lock) {
                adapter.items.clear();
            }
            if (adapter.notifyEnabled) {
                adapter.notifyDataSetChanged();
            }
            synchronized (adapter.lock) {
                adapter.items.addAll(list);
            }
            if (adapter.notifyEnabled) {
                adapter.notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public final Object compute() {
            File f = new File(path);
            // listFiles returns null when the path is not a readable directory, and a null
            // fileFilter accepts every entry.
            File[] files = f.listFiles(fileFilter);
            if (files != null) {
                if (comparator != null)
                    Arrays.sort(files, comparator);
                // The capacity leaves room for the parent row. With three entries and
                // showParentItem true it is 4, with the parent at index 0 and the entries at 1 to
                // 3.
                List<ListItem> items = new ArrayList<>(files.length + (showParentItem ? 1 : 0));
                for (File file : files)
                    items.add(new FileItem(file));
                // Inserting at index 0 after the loop keeps the parent row above all entries,
                // whatever order the comparator produced.
                if (showParentItem)
                    items.add(0, new ParentItem());
                return items;
            } else {
                // A missing or unreadable directory yields an empty list, without the parent row
                // even when showParentItem is set.
                return new ArrayList<ListItem>();
            }
        }
    }

    // Creates the directory entered in the dialog and appends it to the list.
    public static final class CreateDirectoryListener implements InputDialogBuilder.InputListener {
        final FileSelectView fileSelectView;

        public CreateDirectoryListener(FileSelectView fileSelectView) {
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
                if (adapter.notifyEnabled) {
                    adapter.notifyDataSetChanged();
                }
                this.fileSelectView.recyclerView.smoothScrollToPosition(this.fileSelectView.adapter.getItemCount() - 1);
            } else {
                ToastHelper.showResourceToastDefault(R.string.error_unknown);
            }
        }
    }
}
