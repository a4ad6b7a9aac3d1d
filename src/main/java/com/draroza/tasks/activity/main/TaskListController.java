/*
 * Drives a drag-sortable list of a project's tasks. TaskLoader reads the tasks in the background,
 * builds a parent/child tree in rootTasks and taskMap, and hands a flattened list to TaskAdapter,
 * which keeps only the nodes that report isShown() unless the list is read-only. User actions such
 * as checking, expanding, deleting, renaming, recoloring, drag-reordering, cloning and exporting
 * write through TaskTable first, and only when that write reports success do they patch the
 * in-memory tree and refresh the adapter. rootTasks and taskMap stay null until a load has
 * finished, so the actions that walk the tree depend on a completed TaskLoader run.
 */
package com.draroza.tasks.activity.main;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draroza.base.ServiceLocator;
import com.draroza.base.annotation.ViewById;
import com.draroza.base.task.BackgroundTask;
import com.draroza.base.task.UiThread;
import com.draroza.base.common.FileUtils;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.common.Triple;
import com.draroza.base.common.ViewInjector;
import com.draroza.base.db.ValuesBuilder;
import com.draroza.base.dialog.ChoiceItems;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.dialog.InputDialogBuilder;
import com.draroza.base.adapter.ItemAdapter;
import com.draroza.base.adapter.ListStateController;
import com.draroza.base.adapter.ListStateViews;
import com.draroza.base.adapter.ViewHolder;
import com.draroza.base.adapter.ViewHolderFactory;
import com.draroza.base.logging.Logger;
import com.draroza.base.util.StringBuilderPool;
import com.draroza.tasks.ChangeLog;
import com.draroza.tasks.R;
import com.draroza.tasks.TaskJson;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.activity.ChangeOrderActivity;
import com.draroza.tasks.activity.SelectParentActivity;
import com.draroza.tasks.activity.TaskWriteActivity;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.Project;
import com.draroza.tasks.dto.TaskNode;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Owns the list view, its adapter and the loaded task tree for one project, and routes every row
 * interaction back into TaskTable writes followed by in-memory updates.
 */
public final class TaskListController {
    /**
     * 상태 표시 뷰 어댑터
     */
    public final ListStateViews listState;
    /**
     * 상위 태스크의 리모트 id
     */
    public long parentId = -1;
    /**
     * 상위 프로젝트 리모트 id
     */
    public long projectId;
    /**
     * 최상위 태스크 목록
     */
    List<TaskNode> rootTasks;
    /**
     * Maps each loaded task id to its node so parent links can be followed upward (parentId to
     * node); a lookup that returns null means the task is a root or was not loaded.
     */
    HashMap<Long, TaskNode> taskMap;
    /**
     * 태스크 순서 변경 모드 여부
     */
    boolean dragMode;
    final Context context;
    /**
     * When true, whole rows drag, item clicks and row buttons are not wired, and the adapter lists
     * every node regardless of isShown().
     */
    final boolean readOnly;
    final DragSortListView listView;
    final DragSortController dragController;
    final TaskAdapter adapter;
    /**
     * Shared TaskTable instance from ServiceLocator; every persistent change made here goes
     * through it before the in-memory tree is touched.
     */
    final TaskTable taskDatabase = ServiceLocator.getOrCreate(TaskTable.class);
    /**
     * Receives deselectProject after tasks are cloned into another project.
     */
    final ProjectListener callback;
    /**
     * View types reported by TaskAdapter: a task row for each visible node and a footer for the
     * extra load-more position; every type other than TYPE_TASK is built as a blank Space by
     * SpacerFactory.
     */
    static final int TYPE_TASK = 0, TYPE_SPACER = 1, TYPE_FOOTER = 2;
    static final int VIEW_TYPE_COUNT = 3;
    /**
     * Shared by the memo link movement method and the row binder so that taps on a task, wherever
     * they come from, go through onTaskClick and obey drag mode and preferences.
     */
    private final TaskItemBinder.TaskClickListener taskClickListener = new TaskItemBinder.TaskClickListener() {
        @Override
        public void onClick(TaskNode task) {
            onTaskClick(task);
        }
    };
    private final View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Row buttons carry their TaskNode in the view tag, set when the row is bound; the
            // selected state of the checkbox is the current done state, so it is inverted here.
            TaskNode task = (TaskNode) v.getTag();
            setCheckedState(task, !v.isSelected());
        }
    };
    private final View.OnClickListener addSubTaskListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 하위 태스크 추가 버튼 클릭 처리. 생성 화면 호출.
            TaskNode task = (TaskNode) v.getTag();
            ((Activity) context).startActivityForResult(TaskWriteActivity.newSubTaskIntent(context, task), 1);
        }
    };
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Deletion is never immediate: the confirmation dialog performs the actual delete.
            TaskNode task = (TaskNode) v.getTag();
            confirmDelete(task);
        }
    };
    private final View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 태스크 펼치기/접기 노드 클릭
            final TaskNode task = (TaskNode) v.getTag();
            // The node is updated in memory only when the database write succeeds; updateChildren
            // then recomputes the children's shown state before the adapter rebuilds its visible
            // rows.
            if (taskDatabase.setExpanded(task, !task.expanded)) {
                task.updateChildren();
                adapter.notifyDataSetChanged();
            }
        }
    };
    private final View.OnLongClickListener menuLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on the expand icon offers expand-all and collapse-all for the whole
            // subtree instead of just one level.
            return showExpandMenu(v);
        }
    };

    private final View.OnLongClickListener memoLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on the memo either restores a stashed full memo text or, if none is
            // stashed, opens the task menu.
            return toggleMemo(v);
        }
    };

    /**
     * Wires the adapter, the drag-sort controller and the click handlers onto the list view inside
     * fragmentContent; the context is taken from that view and is cast to Activity wherever a
     * screen is started, so it must be an Activity.
     */
    public TaskListController(ProjectListener callback, View fragmentContent, boolean readOnly) {
        this.callback = callback;
        this.readOnly = readOnly;
        context = fragmentContent.getContext();
        listState = new ListStateViews(fragmentContent);
        listState.retryListener = new ListStateController.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retrying after an error starts a fresh background load of the whole task list.
                new TaskLoader().execute();
            }
        };
        // 1. ListView 에 보여줄 아답터
        adapter = new TaskAdapter(context, listState, new ViewHolderFactory<TaskNode>() {
            @Override
            public ViewHolder<TaskNode> create(int viewType) {
                // Only TYPE_TASK gets a real row; the footer type falls through to an empty Space.
                if (viewType == TYPE_TASK) {
                    return new TaskViewHolder();
                } else {
                    return new SpacerFactory();
                }
            }
        });
        // 2. TaskList 를 보여줄 ListView
        listView = fragmentContent.findViewById(R.id.list_view);
        // The preference stores "hide", so it is inverted here and again in refresh() so a changed
        // setting is picked up.
        listView.setFastScrollEnabled(!TaskPrefs.hideFastScrollbar.get());
        listView.setAdapter(adapter);
        dragController = new DragSortController(listView);
        listView.setFloatViewManager(dragController);
        listView.setOnTouchListener(dragController);
        // Read-only lists let any part of a row start a drag; editable lists start a drag only
        // from the drag_icon handle, and dragging there is switched on and off by toggleDragMode.
        if (readOnly) {
            // 전체 드래그 모드
            listView.setDragEnabled(true);
        } else {
            // 드래그 핸들 설정
            dragController.setDragHandleId(R.id.drag_icon);
        }
        // 드래그 핸들로 아이템을 드래그 해서 옮길때의 처리를 정의한다.
        listView.setDropListener(new DragSortListView.DropListener() {
            // Positions from the list are adapter positions in the visible rows; they are turned
            // into indexes in the sibling list of the dragged task, because order is kept only
            // among tasks with the same parent.
            @Override
            public void drop(int from, int to) {
                // 태스크 위치 이동
                if (from == to) {
                    return;
                }
                // True when the row was dragged upward; together with a different parent this
                // means the task should land just below the found ancestor rather than in its
                // place.
                boolean addBelowToTop = from > to;
                TaskNode fromTask = adapter.getTask(from);
                TaskNode toTask = adapter.getTask(to);
                // 부모가 다를 경우
                boolean difParent = false;
                // Dropping onto a row with another parent walks up that row's ancestors until it
                // hits either the dragged task itself, which would put a task inside its own
                // subtree and is refused, or an ancestor that shares the dragged task's parent,
                // which becomes the real drop target.
                if (fromTask.parentId != toTask.parentId) {
                    boolean cantParentToChild = false;
                    // toTask 의 상위 태스크 중 fromTask 와 같은 부모를 둔 것을 찾는다.
                    while ((toTask = taskMap.get(toTask.parentId)) != null) {
                        if (fromTask.id == toTask.id) {
                            ToastHelper.showResourceToastDefault(R.string.sorting_cannot_parent_to_child);
                            cantParentToChild = true;
                            break;
                        } else if (fromTask.parentId == toTask.parentId) {
                            break;
                        }
                    }
                    if (cantParentToChild) {
                        return;
                    }
                    // The walk reached the top without finding a same-level ancestor, so the two
                    // rows are on unrelated branches and the move is refused.
                    if (toTask == null) {
                        // 같은 레벨의 상위 태스크를 찾지 못한 경우
                        ToastHelper.showResourceToastDefault(R.string.sorting_must_be_same_level);
                        return;
                    } else {
                        difParent = true;
                    }
                }
                // 같은 부모를 가진 노드들 끼리의 처리
                List<TaskNode> siblings;
                // A parentId with no node in taskMap means the dragged task is a root, so
                // rootTasks is the sibling list.
                TaskNode parent = taskMap.get(fromTask.parentId);
                if (parent != null) {
                    siblings = parent.children;
                } else {
                    siblings = rootTasks;
                }
                from = siblings.indexOf(fromTask);
                to = siblings.indexOf(toTask);
                // Example with siblings [A, B, C]: dragging B up onto a child of A finds A at 0
                // and B at 1, so B already sits right below A and nothing changes; dragging C up
                // there gives from 2, to 0, so C is removed and reinserted at 1, giving [A, C, B];
                // dragging A down onto a child of C inserts A at index 2, giving [B, C, A].
                if (difParent && addBelowToTop && from == to + 1) {
                    // 이미 그 위치에 있으므로 바꾸지 않는다.
                } else {
                    // 위치 바꾼다.
                    siblings.remove(fromTask);
                    // 다른 부모의 태스크 위로 올릴 때는 찾은 상위 태스크의 아래에 둔다.
                    int newOrderedPosition = difParent && addBelowToTop ? to + 1 : to;
                    siblings.add(newOrderedPosition, fromTask);
                    // adapter 의 item list 에 적용 후
                    ArrayList<TaskNode> visibles = new ArrayList<>();
                    collectTasks(visibles, rootTasks, false);
                    adapter.clear();
                    adapter.addAll(visibles);
                    adapter.notifyDataSetChanged();
                    // The reordered sibling list is handed to BatchRunnable, run with a progress
                    // dialog, after the screen has already been updated.
                    BackgroundTask.executeWithDialog((Activity) context, new BatchRunnable(TaskListController.this, siblings));
                    // In read-only mode the hosting screen reports RESULT_OK so its caller knows
                    // the order changed.
                    if (readOnly) {
                        // 태스크 이동 했으니 호출한 화면에 알린다.
                        ((Activity) context).setResult(Activity.RESULT_OK, null);
                    }
                }
            }
        });
        // Row taps and long presses exist only in editable mode; in read-only mode a row can only
        // be dragged.
        if (!readOnly) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onTaskClick(adapter.getTask(position));
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    showTaskMenu(adapter.getTask(position));
                    return true;
                }
            });
        }

        // Limits how fast the list auto-scrolls while an item is dragged near its edges; dividers
        // are removed so rows draw their own separation.
        listView.setMaxScrollSpeed((float) 3.0);
        listView.setDivider(null);
        listView.setDividerHeight(0);
    }

    /**
     * Asks the state views to retry, which reloads the list, and reapplies the fast-scroll
     * preference in case it changed.
     */
    public void refresh() {
        listState.retry();
        listView.setFastScrollEnabled(!TaskPrefs.hideFastScrollbar.get());
    }

    /**
     * Writes a task and its whole subtree as plain text, one line per task, indented with four
     * spaces per depth level and prefixed by a check mark or empty box; newlines in titles become
     * spaces so each task stays on one line.
     */
    void appendTaskText(StringBuilder builder, TaskNode task) {
        for (int i = 0; i < task.depth; i++) {
            builder.append("    ");
        }
        builder.append(task.checked ? "✔" : "⬜");
        builder.append(task.title.replace('\n', ' '));
        builder.append("\n");
        if (task.children != null) {
            for (TaskNode child : task.children) {
                appendTaskText(builder, child);
            }
        }
    }

    /**
     * Same layout as appendTaskText but indented with tabs and followed by a tab and the note when
     * there is one; the CSV export uses this form, so a task's depth becomes its column position.
     */
    private void appendTaskTabbed(StringBuilder builder, TaskNode task) {
        for (int i = 0; i < task.depth; i++) {
            builder.append("\t");
        }
        builder.append(task.checked ? "✔" : "⬜");
        builder.append(task.title.replace('\n', ' '));
        if (!TextUtils.isEmpty(task.note)) {
            builder.append("\t");
            builder.append(task.note.replace('\n', ' '));
        }
        builder.append("\n");
        if (task.children != null) {
            for (TaskNode child : task.children) {
                appendTaskTabbed(builder, child);
            }
        }
    }

    /**
     * Handles the folder-pick results for export: request 4 writes tab-separated text, request 6
     * writes JSON. Both return true, even when cancelled, so the caller treats the result as
     * handled; any other request code returns false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4: CSV 내보내기, 6: JSON 내보내기
        final boolean isJson;
        if (requestCode == 4) {
            isJson = false;
        } else {
            isJson = true;
        }
        if (requestCode == 4 || requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                String text = null;
                if (isJson) {
                    // Export is refused when the adapter has no visible rows, even if hidden tasks
                    // exist in rootTasks.
                    if (adapter.getTaskCount() != 0) {
                        text = TaskJson.INSTANCE.toJson(rootTasks);
                    } else {
                        ToastHelper.showResourceToastDefault(R.string.there_is_no_data);
                        return true;
                    }
                } else {
                    if (adapter.getTaskCount() != 0) {
                        StringBuilder builder = StringBuilderPool.obtain();
                        for (TaskNode task : rootTasks) {
                            appendTaskTabbed(builder, task);
                        }
                        text = StringBuilderPool.recycle(builder);
                    } else {
                        ToastHelper.showResourceToastDefault(R.string.there_is_no_data);
                        return true;
                    }
                }
                // The picked folder comes back as a "path" extra, so data must be present on
                // RESULT_OK.
                String path = data.getStringExtra("path");
                Project project = ServiceLocator.getOrCreate(ProjectTable.class).getProject(projectId);
                if (project != null) {
                    // The file is named after the project plus the format extension, with
                    // characters that cannot appear in file names removed by FileUtils.
                    String fileName = FileUtils.sanitizeFileName(project.name + (isJson ? ".json" : ".csv"));
                    final File file = new File(path, fileName);
                    // 중복된 이름이 있으면 다른 이름을 쓴다.
                    final File finalFile;
                    // If a file with that name already exists, FileUtils supplies a free base name
                    // and extension, which are joined into a new file in the same folder, so an
                    // existing export is not overwritten.
                    if (file.exists()) {
                        Triple nameParts = FileUtils.uniqueNameParts(file);
                        finalFile = new File(path, (String) nameParts.first + (String) nameParts.second);
                    } else {
                        finalFile = file;
                    }
                    final String finalPath = finalFile.getAbsolutePath();
                    // On a successful write, the confirm dialog's positive button is relabeled
                    // Share and passes the saved path to shareExport.
                    if (FileUtils.writeFile(finalFile, text)) {
                        // 성공
                        Dialogs.showConfirm(context,
                                context.getString(R.string.file_saved_fmt, finalFile.getAbsolutePath()),
                                null,
                                (dialog, which) -> shareExport(finalPath, isJson, dialog, which)
                        ).getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.share);
                    } else {
                        ToastHelper.showResourceToastDefault(R.string.error_unknown);
                    }
                } else {
                    // 프로젝트를 알 수 없는 경우
                    ToastHelper.showResourceToastDefault(R.string.error_unknown);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The dialog arguments are unused; only the file path and the format are passed on to
     * TaskJson.shareFile.
     */
    private void shareExport(String filePath, boolean isJson, DialogInterface dialog, int which) {
        TaskJson.INSTANCE.shareFile(context, filePath, isJson);
    }

    /**
     * True both before the first load finishes and when the loaded tree has no roots.
     */
    public boolean isEmpty() {
        return rootTasks == null || rootTasks.isEmpty();
    }

    /**
     * Post-order delete of finished work: a task is deleted only if it is checked and every child
     * returned true, so one unchecked descendant keeps it and all its ancestors. Example: a
     * checked parent with a checked child and an unchecked child deletes the first child only and
     * keeps the parent.
     */
    boolean deleteIfDone(TaskNode task) {
        boolean allChildrenDeleted = true;
        if (task.children != null) {
            for (TaskNode child : task.children) {
                if (!deleteIfDone(child)) {
                    allChildrenDeleted = false;
                }
            }
        }
        if (allChildrenDeleted && task.checked) {
            return taskDatabase.deleteTask(task);
        }
        return false;
    }

    /**
     * Any id above zero triggers a reload for that project; zero or below means no project is
     * selected, so the rows are cleared without touching the database.
     */
    public void setProjectId(long projectId) {
        this.projectId = projectId;
        if (projectId > 0) {
            listState.retry();
        } else {
            // 프로젝트가 선택되지 않았으면 ListView 를 모두 비워준다.
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    boolean toggleDragMode() {
        // Entering drag mode needs at least one visible task, while leaving it is always allowed;
        // the return value is the mode after the call.
        if (!dragMode && adapter.getTaskCount() == 0) {
            ToastHelper.showResourceToastDefault(R.string.there_is_no_data);
            return dragMode;
        }
        dragMode = !dragMode;
        listView.setDragEnabled(dragMode);
        adapter.notifyDataSetChanged();
        return dragMode;
    }

    /**
     * 프로젝트의 모든 태스크를 미완료 상태로 바꾼다.
     */
    final void uncheckAll() {
        // Only when the database reports the project was updated are the in-memory flags cleared,
        // and this covers every adapter item, including rows that are currently hidden.
        if (taskDatabase.setProjectUndone(projectId)) {
            Iterator<TaskNode> iterator = adapter.getItems().iterator();
            while (iterator.hasNext()) {
                iterator.next().checked = false;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the empty Space used for footer and non-task positions; bind has nothing to fill in.
     */
    final class SpacerFactory implements ViewHolder {
        @Override
        public View createView(LayoutInflater layoutInflater) {
            return new Space(context);
        }

        @Override
        public void bind(Object item) {

        }
    }

    /**
     * R.layout.task_listitem 의 뷰홀더
     */
    final class TaskViewHolder implements ViewHolder {
        @ViewById(R.id.drag_handle)
        View dragHandle;
        @ViewById(R.id.space)
        View spaceView;
        @ViewById(R.id.checkbox_layout)
        View checkboxLayout;
        @ViewById(R.id.checkbox)
        View checkBox;
        @ViewById(R.id.name)
        TextView nameText;
        @ViewById(R.id.add_sub_task)
        View addSubTaskButton;
        @ViewById(R.id.delete)
        View deleteButton;
        @ViewById(R.id.expand)
        ImageView expandIcon;
        @ViewById(R.id.alarm_icon)
        View alarmIcon;
        @ViewById(R.id.memo)
        TextView memoText;
        @ViewById(R.id.drag_icon)
        View dragIcon;

        /**
         * Inflates R.layout.task_listitem and injects the annotated fields by id; the click and
         * long-press listeners are attached only for editable lists, while clickable memo links
         * work in both modes.
         */
        @Override
        public View createView(LayoutInflater layoutInflater) {
            View view = layoutInflater.inflate(R.layout.task_listitem, null);
            ViewInjector.injectViews(this, view);
            if (!readOnly) {
                checkboxLayout.setOnClickListener(checkClickListener);
                addSubTaskButton.setOnClickListener(addSubTaskListener);
                deleteButton.setOnClickListener(deleteClickListener);
                expandIcon.setOnClickListener(expandClickListener);
                expandIcon.setOnLongClickListener(menuLongClickListener);
                memoText.setOnLongClickListener(memoLongClickListener);
            }
            memoText.setMovementMethod(new ClickableLinkMovementMethod(taskClickListener));
            return view;
        }

        @Override
        public void bind(Object item) {
            // TaskItemBinder does all per-row work, including setting view tags to the task, so
            // that the shared listeners above can find their TaskNode.
            TaskNode task = (TaskNode) item;
            TaskItemBinder.bind(context, task, dragHandle, spaceView, checkboxLayout, checkBox, nameText,
                    memoText, deleteButton, addSubTaskButton, expandIcon, dragIcon, alarmIcon, readOnly, dragMode,
                    taskClickListener);
        }
    }

    /**
     * The data_text tag holds a memo text saved away when the memo was shown shortened; restoring
     * it puts back the full spannable text, lifts the line limit and clears the tag, so the next
     * long press on the memo opens the task menu instead.
     */
    private boolean toggleMemo(View v) {
        TextView textView = (TextView) v;
        CharSequence oldText;
        if ((oldText = (CharSequence) textView.getTag(R.id.data_text)) != null) {
            textView.setText(oldText, TextView.BufferType.SPANNABLE);
            textView.setMaxLines(Integer.MAX_VALUE);
            textView.setTag(R.id.data_text, null);
        } else {
            showTaskMenu((TaskNode) v.getTag());
        }
        return true;
    }

    /**
     * Expands the task and all its descendants inside one database transaction, so either all
     * expanded flags are written or none are; nodes that are already expanded are not written
     * again.
     */
    private boolean expandTree(TaskNode task) {
        SQLiteDatabase db = taskDatabase.getHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            if (!task.expanded) {
                taskDatabase.setExpanded(task, true);
            }
            expandRecursive(task.children);
            task.updateChildren();
            adapter.notifyDataSetChanged();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Depth-first walk that sets expanded on every descendant; a null child list ends that branch.
     */
    void expandRecursive(List<TaskNode> children) {
        if (children == null) {
            return;
        }
        for (TaskNode child : children) {
            if (!child.expanded) {
                taskDatabase.setExpanded(child, true);
            }
            expandRecursive(child.children);
        }
    }

    /**
     * Mirror of expandTree: collapses the task and every descendant in one transaction, writing
     * only nodes that are currently expanded.
     */
    private boolean collapseTree(TaskNode task) {
        SQLiteDatabase db = taskDatabase.getHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            if (task.expanded) {
                taskDatabase.setExpanded(task, false);
            }
            collapseRecursive(task.children);
            task.updateChildren();
            adapter.notifyDataSetChanged();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Depth-first walk that clears expanded on every descendant; a null child list ends that
     * branch.
     */
    void collapseRecursive(List<TaskNode> children) {
        if (children == null) {
            return;
        }
        for (TaskNode child : children) {
            if (child.expanded) {
                taskDatabase.setExpanded(child, false);
            }
            collapseRecursive(child.children);
        }
    }

    /**
     * The task comes from the view tag of the long-pressed expand icon; each menu item acts on the
     * whole subtree of that task.
     */
    private boolean showExpandMenu(View v) {
        TaskNode task = (TaskNode) v.getTag();
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.getMenu().add(R.string.expand_all).setOnMenuItemClickListener(
                (item) -> onExpandAll(task, item));
        popupMenu.getMenu().add(R.string.collapse_all).setOnMenuItemClickListener(
                (item) -> onCollapseAll(task, item));
        popupMenu.show();
        return true;
    }

    private boolean onExpandAll(TaskNode task, MenuItem item) {
        return expandTree(task);
    }

    private boolean onCollapseAll(TaskNode task, MenuItem item) {
        return collapseTree(task);
    }

    /**
     * Keeps all nodes in the inherited items list and rebuilds a second list, tasks, holding only
     * the rows to display; positions, counts and getItem all refer to tasks.
     */
    final class TaskAdapter extends ItemAdapter {
        /**
         * Visible rows, rebuilt on every notifyDataSetChanged; any position outside this list is
         * the footer.
         */
        private final ArrayList<TaskNode> tasks = new ArrayList<TaskNode>(100);

        TaskAdapter(Context context, ListStateController listStateHost, ViewHolderFactory<TaskNode> factory) {
            super(context, listStateHost, factory);
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // The position one past the last task is the load-more footer, which exists only while
            // hasLoadMore() is true.
            if (tasks.size() == position) {
                return TYPE_FOOTER;
            } else {
                return TYPE_TASK;
            }
        }

        /**
         * 태스크 목록에 실제 보일 태스크를 반환한다.
         */
        public TaskNode getTask(int position) {
            return tasks.get(position);
        }

        public int getTaskCount() {
            return tasks.size();
        }

        @Override
        public int getCount() {
            // One extra row is counted for the footer while more can be loaded.
            return tasks.size() + (hasLoadMore() ? 1 : 0);
        }

        /**
         * Every change to the tree or to expanded and checked flags must end in this call, because
         * it is what refilters items into tasks; read-only lists keep every node.
         */
        @Override
        public void notifyDataSetChanged() {
            tasks.clear();
            int nodeCount = items.size();
            for (int i = 0; i < nodeCount; i++) {
                if (readOnly || ((TaskNode) items.get(i)).isShown()) {
                    tasks.add((TaskNode) items.get(i));
                }
            }
            super.notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they change whenever rows move and are not tied to a
            // task.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getTask(position);
        }
    }

    /**
     * 클릭된 태스크의 메뉴를 보이거나, 완료 여부를 바꾸거나, 편집 화면으로 이동한다.
     */
    final void onTaskClick(TaskNode task) {
        // In drag mode a tap opens the task menu. Otherwise the completeTaskByClick preference
        // decides whether the tap toggles the done state or opens the editor with request code 2.
        if (dragMode) {
            showTaskMenu(task);
        } else {
            if (!dragMode && TaskPrefs.completeTaskByClick.get()) {
                setCheckedState(task, !task.checked);
            } else {
                // 편집 상태로 만든다.
                ((Activity) context).startActivityForResult(TaskWriteActivity.newEditIntent(context, task.id), 2);
            }
        }
    }

    /**
     * 태스크의 완료 상태를 바꾸고, 그에따른 자식/부모 태스크 상태를 적절히 변경한다.
     *
     * @param task 대상 태스크
     * @param done 완료 상태 여부
     */
    final void setCheckedState(TaskNode task, boolean done) {
        // 설정에 따라, 하위 태스크가 모두 완료되지 않았으면 현재 태스크를 완료 할 수 없도록 한다.
        if (done && task.children != null && TaskPrefs.cannotCheckUnlessAllChecked.get()) {
            if (!allChildrenDone(task.children)) {
                ToastHelper.showResourceToastDefault(R.string.all_tasks_must_be_completed_first);
                return;
            }
        }
        // All follow-up work, including child completion, parent propagation and moving to the
        // bottom, runs only when the task's own state was saved.
        if (taskDatabase.setDone(task, done, true)) {
            boolean needPositionChange = false;
            if (done) {
                // 자식 항목들도 완료 처리
                if (TaskPrefs.completeChildTaskListAlso.get()) {
                    if (task != null && task.children != null && !task.children.isEmpty()) {
                        // Children are completed inside one transaction; on an exception the error
                        // is logged, the transaction is not marked successful, and the parent
                        // stays checked.
                        SQLiteDatabase db = taskDatabase.getHelper().getWritableDatabase();
                        db.beginTransaction();
                        try {
                            taskDatabase.completeTasks(task.children);
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            Logger.logThrowable(e);
                        } finally {
                            db.endTransaction();
                        }
                    }
                }
                // 부모의 자식 항목이 모두 완료되면 부모도 완료 처리한다.
                if (TaskPrefs.checkParentAllChecked.get()) {
                    TaskNode ptr = task;
                    while ((ptr = taskMap.get(ptr.parentId)) != null) {
                        // 부모가 재귀적으로 완료되는 동안만, 계속해서 그 부모를 본다.
                        if (ptr.children != null && allChildrenDone(ptr.children)) {
                            // 부모가 선택되지 않은 경우에만.
                            if (!ptr.checked) {
                                taskDatabase.setDone(ptr, true, true);
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else {
                if (TaskPrefs.uncheckParentWhenChildUnchecked.get()) {
                    // 미완료 처리되는 경우 재귀적으로 부모들을 검색하여 완료된 부모를 모두 미완료 처리함.
                    TaskNode ptr = task;
                    // Unchecking walks every ancestor up to the root and unchecks each one that is
                    // checked, since none of them can count as finished anymore.
                    while ((ptr = taskMap.get(ptr.parentId)) != null) {
                        if (ptr.checked) {
                            taskDatabase.setDone(ptr, false, true);
                        }
                    }
                }
            }

            // 태스크가 체크되면, 그 태스크를 부모 리스트의 가장 아래로 보낸다.
            if (task.checked && TaskPrefs.moveTaskBottomWhenCompleted.get()) {
                if (rootTasks != null && taskMap != null) {
                    // 같은 레벨의 다른 형제들을 가져온다.
                    List<TaskNode> taskList = null;
                    if (task.parentId == 0) {
                        taskList = rootTasks;
                    } else {
                        TaskNode parent = taskMap.get(task.parentId);
                        if (parent != null) {
                            taskList = parent.children;
                        }
                    }
                    if (taskList != null) {
                        // 자신의 index 를 찾아서,
                        int index = taskList.indexOf(task);
                        // Example: in [A, B, C], checking A (index 0, below 2) moves it to give
                        // [B, C, A], while checking C (already last) only refreshes the rows.
                        if (index >= 0 && index < taskList.size() - 1) {
                            // 가장 아래가 아닌 경우 가장 아래 order 를 구해서 업데이트 한다.
                            int newOrder = taskDatabase.getNextOrder(task.getProjectId(), task.parentId);
                            boolean changed = taskDatabase.updateById(task.id,
                                    new ValuesBuilder()
                                            .put(TaskTable.orderColumn, newOrder)
                                            .values) > 0;
                            if (changed) {
                                // 화면상의 리스트도 한번 업데이트 한다. 모든 리스트를 업데이트하고 ListView 에도 반영한다.
                                task.order = newOrder;
                                // The tree order is changed only after the database row update
                                // succeeds, then the adapter is refilled from the whole tree in
                                // the new order.
                                ArrayList<TaskNode> visibleTasks;
                                taskList.remove(index);
                                taskList.add(task);
                                needPositionChange = true;
                                visibleTasks = new ArrayList<TaskNode>();
                                collectTasks(visibleTasks, rootTasks, false);
                                adapter.clear();
                                adapter.addAll(visibleTasks);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                // Whenever the rows were not rebuilt above, they still need one refresh so the new
                // check state is drawn.
                if (!needPositionChange) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * True only when every node in the list and every descendant below it is checked; an empty
     * list counts as done.
     */
    private boolean allChildrenDone(List<TaskNode> children) {
        for (TaskNode child : children) {
            if (!child.checked) {
                return false;
            } else {
                if (child.children != null) {
                    if (!allChildrenDone(child.children)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Flattens the tree depth-first, each parent followed by its subtree. When hideDone is true
     * and the hideDoneTask preference is on, a checked task is skipped together with its whole
     * subtree.
     */
    private void collectTasks(ArrayList<TaskNode> visibleTasks, List<TaskNode> tasks, boolean hideDone) {
        for (TaskNode task : tasks) {
            if (hideDone && TaskPrefs.hideDoneTask.get() && task.checked) {
                // 설정에서 체크된 태스크를 숨기기로 되어있으면 넘어간다.
                continue;
            }
            visibleTasks.add(task);
            if (task.children != null) {
                collectTasks(visibleTasks, task.children, hideDone);
            }
        }
    }

    /**
     * 태스크 전체를 백그라운드에서 읽어온다.
     * <ul>
     * <li>모든 태스크를 DB 에서 읽어온다.</li>
     * <li>태스크를 트리 구조로 조립한다.</li>
     * <li>View 에서 보여줄 실제 태스크를 선별한다.</li>
     * </ul>
     */
    final class TaskLoader extends BackgroundTask.ResultTask<Object> {
        /**
         * Holds its own taskMap and taskList while computing in the background; they are installed
         * into the controller only in onPostExecute, so the controller fields are never left
         * half-built.
         */
        final TaskListController instance = TaskListController.this;
        HashMap<Long, TaskNode> taskMap = new HashMap<Long, TaskNode>();
        ArrayList<TaskNode> taskList = new ArrayList<TaskNode>();

        @Override
        public Object compute() {
            // A parentId of zero or more selects a flat list of that task's direct children; the
            // default -1 loads the whole project as a tree.
            List<TaskNode> tasks = taskDatabase.getTasksByProject(projectId, parentId);
            if (parentId >= 0) {
                // 특정 태스크의 하위 태스크 목록을 읽어온다.
                taskList.addAll(tasks);
                for (TaskNode task : tasks) {
                    taskMap.put(task.id, task);
                }
                return tasks;
            } else {
                // Builds the tree in one pass: a task with parentId 0 is a root, and any other
                // task is attached to a parent found in taskMap. A child that comes before its
                // parent in the returned list finds no parent and is left out, so the tree depends
                // on parents appearing first.
                taskList = new ArrayList<TaskNode>();
                for (TaskNode task : tasks) {
                    if (task.parentId == 0) {
                        // 최상위 태스크.
                        if (!TaskPrefs.hideDoneTask.get() || !task.checked) {
                            taskList.add(task);
                        }
                    } else {
                        // 부모를 찾아서 그 부모에게 추가한다.
                        TaskNode parent = taskMap.get(task.parentId);
                        if (parent != null) {
                            if (!TaskPrefs.hideDoneTask.get() || !task.checked) {
                                parent.addChild(task);
                            }
                        }
                    }
                    // Every task is recorded in taskMap even when hidden as done, so parent
                    // lookups and upward walks still find it.
                    taskMap.put(task.id, task);
                }

                // 보여주기 위한 taskList 를 구성.
                ArrayList<TaskNode> visibleTasks = new ArrayList<TaskNode>();
                // Only the flattened rows go to the adapter; updateChildren is called on each so
                // the expand state of every parent is applied before the first filtering.
                collectTasks(visibleTasks, taskList, true);
                for (TaskNode t : visibleTasks) {
                    t.updateChildren();
                }

                return visibleTasks;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onPostExecute(Object result) {
            // A null result switches the state views to the error state and drops the tree so no
            // action walks stale data; otherwise the tree and map replace the controller's, and
            // the rows are refilled.
            List<TaskNode> tasks = (List<TaskNode>) result;
            if (tasks != null) {
                rootTasks = this.taskList;
                TaskListController.this.taskMap = this.taskMap;
                listState.setLoadingMore(tasks.isEmpty());
                adapter.clear();
                adapter.addAll(tasks);
                adapter.notifyDataSetChanged();
                if (readOnly) {
                    // In read-only mode DragHintRunnable is posted to the UI thread after the rows
                    // are filled, so it runs once the list has been laid out.
                    UiThread.handler().post(new DragHintRunnable(this, tasks));
                }
            } else {
                TaskListController.this.taskMap = null;
                rootTasks = null;
                listState.setError();
            }
        }
    }

    /**
     * Item 0 of the clone dialog is the new-project entry, so any other choice is shifted by one
     * into projects; for example choice 2 targets projects.get(1).
     */
    private void onCloneProjectChosen(List<TaskNode> selected, List<Project> projects, DialogInterface dialog, int which) {
        if (which == 0) {
            // 새 프로젝트를 만들고
            InputDialogBuilder builder = new InputDialogBuilder(context).setTitle(R.string.add_project);
            // For a new project, copying is left to CreateGroupCallback once a name has been
            // entered.
            builder.inputListener = new CreateGroupCallback(this, selected);
            builder.create();
        } else {
            // 기존 프로젝트에 포함한다.
            long targetProjectId = projects.get(which - 1).id;
            TaskTable table = taskDatabase;
            SQLiteDatabase db = table.getHelper().getWritableDatabase();
            // Each selected task is copied with its subtree as a root of the target project, all
            // in one transaction. On failure the error is logged and shown, and deselectProject is
            // not called.
            try {
                db.beginTransaction();
                for (TaskNode task : selected) {
                    table.insertTaskTree(targetProjectId, 0, task, 0);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Logger.logThrowable(e);
                ToastHelper.showResourceToastDefault(R.string.error_unknown);
                return;
            } finally {
                db.endTransaction();
            }
            callback.deselectProject(targetProjectId);
            ToastHelper.showResourceToastDefault(R.string.done);
        }
    }

    /**
     * 태스크 메뉴를 보여준다.
     */
    final void showTaskMenu(TaskNode selected) {
        // The sibling list decides whether reorder and sibling-style entries are offered; both
        // need at least two tasks on the same level.
        List<TaskNode> siblings = null;
        if (selected.parentId > 0) {
            TaskNode parent = taskMap.get(selected.parentId);
            if (parent != null) {
                siblings = parent.children;
            }
        } else {
            siblings = rootTasks;
        }
        final List<TaskNode> finalSiblings = siblings;
        // ChoiceItems pairs each label with a code so the switch below works on codes, whichever
        // optional items are present. Edit is listed only when a tap completes tasks, because
        // otherwise a tap already opens the editor.
        final ChoiceItems choiceItems = new ChoiceItems.Builder()
                .addResource(R.string.rename_task, 11)
                .addItemIf(TaskPrefs.completeTaskByClick.get(), R.string.edit_task, 10)
                .addResource(R.string.change_parent_task, 19)
                .addItemIf(siblings != null && siblings.size() > 1, R.string.change_task_order, 20)
                .addItemIf(siblings != null && siblings.size() > 1, R.string.change_sibling_tasks_styles, 21)
                .addResource(R.string.change_color, 12)
                .addResource(R.string.choose_bg_color, 25)
                .addResource(R.string.copy_task_name, 17)
                .addResource(R.string.clone_task, 27)
                .addResource(R.string.share_task, 24)
                .addResource(R.string.send_to_notification, 23)
                .addResource(R.string.delete, 18)
                .build();
        Dialogs.showListDialog(context, selected.title, choiceItems.getLabels(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface menuDialog, int which) {
                switch (choiceItems.getValue(which)) {
                    case 10:
                        // 태스크 편집 화면을 연다.
                        ((Activity) context).startActivityForResult(TaskWriteActivity.newEditIntent(context, selected.id), 2);
                        break;
                    case 11: {
                        InputDialogBuilder builder = new InputDialogBuilder(context).setTitle(R.string.rename_task);
                        builder.text = selected.title;
                        builder.okListener = new InputDialogBuilder.OkListener() {
                            @Override
                            public void onOk(String newText) {
                                // The title in memory changes only when at least one row was
                                // updated.
                                boolean changed = taskDatabase.updateById(selected.id,
                                        new ValuesBuilder()
                                                .put(TaskTable.nameColumn, newText)
                                                .values) > 0;

                                if (changed) {
                                    selected.title = newText;
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        };
                        builder.create();
                    }
                    break;

                    case 12: {
                        Dialogs.showColorPicker(context, 0, new Dialogs.ColorSelectedListener() {
                            @Override
                            public void onColorSelected(boolean ok, int color) {
                                if (ok && taskDatabase.setColor(selected, color)) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    break;

                    // Codes 13 to 16 are not in this menu; they appear only in the sibling-style
                    // dialog built under code 21. The style value is treated as a bit set in which
                    // bit 1 means bold and bit 2 means italic, toggled with XOR.
                    case 13: // 폰트 굵기 (스타일 비트 1 토글)
                        if (taskDatabase.setStyle(selected, selected.style ^ 1)) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 14: // 폰트 기울기 (스타일 비트 2 토글)
                        if (taskDatabase.setStyle(selected, selected.style ^ 2)) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 15: {
                        // The size is changed in steps of 3; this code sets no upper or lower
                        // limit.
                        if (taskDatabase.setTextSize(selected, selected.textSize + 3)) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                    case 16: {
                        if (taskDatabase.setTextSize(selected, selected.textSize - 3)) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                    case 17: {
                        // Copies the title followed by the subtree, one task per line, indented
                        // with one dot per level; for example A with child B and grandchild C
                        // copies "A\n.B\n..C".
                        StringBuilder builder = StringBuilderPool.obtain();
                        builder.append(selected.title);
                        if (selected.children != null) {
                            appendTaskTree(builder, 1, selected.children);
                        }
                        String text = StringBuilderPool.recycle(builder);
                        // 클립보드에 복사한다.
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData cd = ClipData.newPlainText("label", text);
                        cm.setPrimaryClip(cd);
                        ToastHelper.showResourceToastDefault(R.string.copy_done);
                    }
                    break;

                    case 18: // 삭제
                        confirmDelete(selected);
                        break;

                    // Parent change, reorder and edit all use request code 2, so the hosting
                    // screen handles their results the same way.
                    case 19: {
                        //부모 태스크를 변경한다.
                        ((Activity) context).startActivityForResult(SelectParentActivity.createIntent(context,
                                selected.getProjectId(),
                                selected.id
                        ), 2);
                    }
                    break;

                    case 20:
                        ((Activity) context).startActivityForResult(ChangeOrderActivity.createIntent(context, selected.getProjectId(), selected.parentId), 2);
                        break;

                    case 21: {
                        // 나와 같은 레벨의 형제들의 스타일을 모두 바꿔준다. 바꿀 스타일을 선택하는 다이얼로그를 띄운다.
                        final ChoiceItems choices = new ChoiceItems.Builder()
                                .addResource(R.string.change_color, 12)
                                .addResource(R.string.choose_bg_color, 25)
                                .addResource(R.string.bold_toggle, 13)
                                .addResource(R.string.italic_toogle, 14)
                                .addResource(R.string.text_size_larger, 15)
                                .addResource(R.string.text_size_smaller, 16)
                                .addResource(R.string.cancel, 22)
                                .build();
                        // The dialog is built with no item listener; MenuShowListener is attached
                        // before show(), and it receives the sibling list, the choices and the
                        // selected task.
                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle(context.getString(R.string.all_sibling_tasks_fmt, finalSiblings.size()))
                                .setItems(choices.getLabels(), null)
                                .create();
                        dialog.setOnShowListener(new MenuShowListener(TaskListController.this, dialog, choices, finalSiblings, selected));
                        dialog.show();
                    }
                    break;

                    case 23:
                        new TaskNotifier(context).notifyTask(selected);
                        break;

                    case 24: {
                        // The shared text is the title, with the note in parentheses on a new line
                        // when the note is not empty.
                        StringBuilder builder = StringBuilderPool.obtain();
                        builder.append(selected.title);
                        if (!TextUtils.isEmpty(selected.note)) {
                            builder.append("\n(");
                            builder.append(selected.note);
                            builder.append(")");
                        }
                        ChangeLog.shareText(context, StringBuilderPool.recycle(builder));
                    }
                    break;
                    case 25: {
                        Dialogs.showColorPicker(context, 0, new Dialogs.ColorSelectedListener() {
                            @Override
                            public void onColorSelected(boolean ok, int color) {
                                if (ok && taskDatabase.setBgColor(selected, color)) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    break;
                    // Cloning reuses the list-based clone dialog with a one-element list.
                    case 27: {
                        // 태스크(들)를 다른 프로젝트로 복제합니다.
                        final ArrayList<TaskNode> arr = new ArrayList<>();
                        arr.add(selected);
                        showCloneDialog(arr);
                    }
                    break;
                }
            }
        });
    }

    /**
     * The list shows a new-project entry followed by every project in the order ProjectTable
     * returns them; onCloneProjectChosen relies on that one-slot offset.
     */
    public void showCloneDialog(List<TaskNode> selected) {
        final List<Project> projects = ServiceLocator.getOrCreate(ProjectTable.class).getAllProjects();
        String[] items = new String[projects.size() + 1];
        items[0] = context.getString(R.string.new_project);
        for (int i = 0; i < projects.size(); i++) {
            items[i + 1] = projects.get(i).name;
        }
        Dialogs.showListDialog(context, context.getString(R.string.clone_to_project), items, (dialog, which) -> onCloneProjectChosen(selected, projects, dialog, which));
    }

    /**
     * Each child starts on a new line with depth dots before its title; recursion adds one dot per
     * level.
     */
    final void appendTaskTree(StringBuilder sb, int depth, List<TaskNode> children) {
        final String indentMark = ".";
        for (TaskNode task : children) {
            sb.append("\n");
            for (int i = 0; i < depth; i++) {
                sb.append(indentMark);
            }
            sb.append(task.title);
            if (task.children != null) {
                appendTaskTree(sb, depth + 1, task.children);
            }
        }
    }

    /**
     * Nothing is deleted until the user confirms, and the positive button is relabeled Delete.
     */
    final void confirmDelete(TaskNode selected) {
        Dialogs.showConfirm(context, context.getString(R.string.delete_confirm_fmt, selected.title),
                null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the database delete succeeds, the task and its whole subtree are
                        // removed from the adapter and from taskMap, and the task is detached from
                        // its parent's children or from rootTasks. Adapter notifications are
                        // switched off first, and one explicit refresh follows at the end.
                        if (taskDatabase.deleteTask(selected)) {
                            // 화면상에 리스트에도 delete 해준다.
                            adapter.notifyEnabled = false;
                            adapter.remove(selected);
                            if (selected.children != null) {
                                removeTasksRecursive(selected.children);
                            }
                            if (taskMap != null) {
                                TaskNode parent = taskMap.get(selected.parentId);
                                if (parent != null) {
                                    if (parent.children != null) {
                                        parent.children.remove(selected);
                                    }
                                } else {
                                    rootTasks.remove(selected);
                                }
                                taskMap.remove(selected.id);
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }
                }).getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.delete);
    }

    /**
     * Removes every descendant from the adapter rows and from taskMap depth-first, so no stale
     * node can be reached by later parent lookups.
     */
    final void removeTasksRecursive(List<TaskNode> children) {
        for (TaskNode task : children) {
            adapter.remove(task);
            if (task.children != null) {
                removeTasksRecursive(task.children);
            }
            taskMap.remove(task.id);
        }
    }
}
