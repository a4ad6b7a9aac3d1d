/*
 * Lets the user pick a new parent for one task in a project. TaskListLoader reads the project's
 * tasks on a background thread, links each to its parent through an id map, and flattens the tree
 * depth-first. It disables the moved task, its subtree and its current parent; the UI thread then
 * publishes the map and the list. Tapping an enabled row rewrites the task's parent, order and
 * depth, plus every descendant's depth, in one transaction, then finishes with RESULT_OK.
 */
package com.draroza.tasks.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draroza.base.AppDatabaseProvider;
import com.draroza.base.BaseActivity;
import com.draroza.base.ServiceLocator;
import com.draroza.base.annotation.ViewById;
import com.draroza.base.task.BackgroundTask;
import com.draroza.base.db.ValuesBuilder;
import com.draroza.base.adapter.ItemAdapter;
import com.draroza.base.adapter.ListStateController;
import com.draroza.base.adapter.ListStateViews;
import com.draroza.base.adapter.ViewHolder;
import com.draroza.base.adapter.ViewHolderFactory;
import com.draroza.base.logging.Logger;
import com.draroza.base.common.DensityUtil;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.common.ViewInjector;
import com.draroza.base.common.ViewUtils;
import com.draroza.tasks.R;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.TaskNode;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectParentActivity extends BaseActivity {

    /**
     * Resolved from the service locator once, when the activity object is created.
     */
    final TaskTable taskDao = ServiceLocator.getOrCreate(TaskTable.class);

    TextView descText;
    DragSortListView listView;
    ListStateViews stateView;
    ItemAdapter<TaskNode> taskAdapter;

    long taskId;
    long projectId;
    /**
     * A synthetic row that moves the task to the root; it stays null unless the task already has a
     * parent and is compared by identity.
     */
    TaskNode topLevelItem;
    /**
     * Maps id to node from the last successful load; it is set to null after a failed one. The
     * click handler reads it to find the moved task.
     */
    HashMap<Long, TaskNode> taskMap;

    public static Intent createIntent(Context context, long projectId, long excludeTaskId) {
        Intent intent = new Intent(context, SelectParentActivity.class);
        intent.putExtra("project_id", projectId);
        intent.putExtra("task_id", excludeTaskId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_parent);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        descText = ViewUtils.findView(this, R.id.change_parent_desc);
        projectId = getIntent().getLongExtra("project_id", 0);
        taskId = getIntent().getLongExtra("task_id", 0);

        stateView = new ListStateViews(getWindow().getDecorView());
        // Each retry from the state view runs a new loader.
        stateView.retryListener = new ListStateController.OnRetryListener() {
            @Override
            public void onRetry() {
                new TaskListLoader().execute();
            }
        };
        taskAdapter = new ItemAdapter<TaskNode>(context, stateView, new ViewHolderFactory<TaskNode>() {
            @Override
            public ViewHolder<TaskNode> create(int viewType) {
                return new TaskViewHolder();
            }
        });
        listView = findViewById(R.id.list_view);
        listView.setAdapter(taskAdapter);
        listView.setDragEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectParentActivity activity = SelectParentActivity.this;
                TaskNode item = activity.taskAdapter.getItem(position);
                // Disabled rows are the task itself, its descendants and its current parent;
                // choosing one would make a cycle or change nothing.
                if (!item.enabled) {
                    ToastHelper.showResourceToastDefault(R.string.select_other_task);
                    return;
                }

                SQLiteDatabase db = AppDatabaseProvider.getDatabase().getWritableDatabase();
                db.beginTransaction();
                try {
                    // If the task is absent, the return skips setTransactionSuccessful, so the
                    // finally block ends the transaction with nothing committed.
                    TaskNode task = activity.taskMap.get(activity.taskId);
                    if (task == null) {
                        return;
                    }

                    // Picking a row at depth 2 gives parentId equal to that row's id and a depth
                    // of 3; the top-level row keeps parentId 0 and depth 0.
                    long parentId = 0;
                    int depth = 0;
                    if (item != activity.topLevelItem) {
                        parentId = item.id;
                        depth = item.depth + 1;
                    }

                    ContentValues values = new ValuesBuilder()
                            .put(TaskTable.parentIdColumn, parentId)
                            .put(TaskTable.orderColumn, 1).values;
                    // The in-memory parentId changes only when the update reports at least one
                    // changed row.
                    if (activity.taskDao.updateById(task.id, values) > 0) {

                        task.parentId = parentId;
                    }
                    activity.taskDao.setDepth(task, depth);

                    // Descendants shift with the task: each level below gets one more than the
                    // level above it.
                    if (task.children != null) {
                        activity.updatePositions(task.children, depth + 1);
                    }

                    db.setTransactionSuccessful();

                    // The result and finish run only after success is marked. If anything throws,
                    // it is logged, the transaction rolls back and the screen stays open.
                    activity.setResult(RESULT_OK);
                    activity.finish();
                } catch (Exception e) {
                    Logger.logThrowable(e);
                } finally {
                    db.endTransaction();
                }
            }
        });
        listView.setDivider(null);
        listView.setDividerHeight(0);
        stateView.retry();
    }

    /**
     * Works depth-first inside the caller's transaction. For a task moved to depth 1, its children
     * become 2 and its grandchildren 3.
     */
    final void updatePositions(List<TaskNode> tasks, int depth) {
        for (TaskNode task : tasks) {
            taskDao.setDepth(task, depth);
            if (task.children != null) {
                updatePositions(task.children, depth + 1);
            }
        }
    }

    final class TaskViewHolder implements ViewHolder {

        @ViewById(id = R.id.checkbox_layout)
        View checkboxLayout;
        @ViewById(id = R.id.checkbox)
        View checkbox;
        @ViewById(id = R.id.name)
        TextView nameView;
        @ViewById(id = R.id.memo)
        TextView memoView;
        @ViewById(id = R.id.delete)
        View deleteButton;
        @ViewById(id = R.id.drag_icon)
        View dragIcon;
        @ViewById(id = R.id.space)
        View spaceView;
        @ViewById(id = R.id.drag_handle)
        View dragHandle;
        @ViewById(id = R.id.expand)
        ImageView expandIcon;
        @ViewById(id = R.id.add_sub_task)
        View addSubTaskButton;
        @ViewById(id = R.id.alarm_icon)
        View alarmIcon;

        @Override
        public View createView(LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.task_listitem, null);
            ViewInjector.injectViews(this, view);
            return view;
        }

        @Override
        public void bind(Object object) {
            TaskNode newTask = (TaskNode) object;
            dragHandle.setVisibility(newTask.isShown() ? View.VISIBLE : View.GONE);
            // Disabled rows get a gray background on the drag handle so they read as not
            // selectable.
            dragHandle.setBackgroundColor(newTask.enabled ? Color.TRANSPARENT : 0xFFBBBBBB);

            checkboxLayout.setTag(newTask);
            deleteButton.setTag(newTask);
            addSubTaskButton.setTag(newTask);
            dragIcon.setTag(newTask);
            expandIcon.setTag(newTask);

            checkboxLayout.setSelected(newTask.checked);
            checkboxLayout.setAlpha(newTask.checked ? 0.2f : 1);
            if (newTask.checked) {
                // OR and AND-NOT toggle only the strike-through bit and keep the other paint
                // flags.
                nameView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                nameView.setPaintFlags(nameView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            nameView.setText(newTask.title);

            if (newTask.checked) {
                nameView.setTextColor(getResources().getColor(R.color.taskDoneColor));
            } else {
                // A color of 0 means the task has no custom color, so the theme's task color is
                // used.
                if (newTask.color == 0) {
                    nameView.setTextColor(context.getResources().getColor(R.color.taskColor));
                } else {
                    nameView.setTextColor(newTask.color);
                }
            }

            {
                // bit 1 marks bold, bit 2 marks italic
                boolean isBold = (newTask.style & 1) == 1;
                // Completed tasks are italic when completedTaskItalic is on, whatever their own
                // style bits say.
                boolean isItalic = (newTask.checked && TaskPrefs.completedTaskItalic.getBoolean())
                        || (newTask.style & 2) == 2;
                if (isBold && isItalic) {
                    nameView.setTypeface(null, Typeface.BOLD_ITALIC);
                } else if (isBold) {
                    nameView.setTypeface(null, Typeface.BOLD);
                } else if (isItalic) {
                    nameView.setTypeface(null, Typeface.ITALIC);
                } else {
                    nameView.setTypeface(null, Typeface.NORMAL);
                }
            }

            {
                // The task's textSize is an offset on the global size, and the sum is clamped to
                // at least 1. With a global 16 and an offset of -4 the name is 12. The memo uses
                // max(size - 10, 11), so a size of 16 gives 11 and 24 gives 14.
                int textSize = TaskPrefs.textSize.getInt() + newTask.textSize;
                if (textSize <= 0) {
                    textSize = 1;
                }
                nameView.setTextSize(textSize);
                if (!TextUtils.isEmpty(newTask.note)) {
                    memoView.setVisibility(View.VISIBLE);
                    memoView.setText(newTask.note);
                    memoView.setTextSize(Math.max(textSize - 10, 11));
                } else {
                    memoView.setVisibility(View.GONE);
                }
            }

            dragIcon.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            addSubTaskButton.setVisibility(View.GONE);
            checkbox.setVisibility(View.VISIBLE);

            int depth = newTask.depth;
            // While the top-level row is shown, every real task is indented one extra level under
            // it. A root task then gets 20dp of space.
            if (topLevelItem != null && topLevelItem != newTask) {
                depth = depth + 1;
            }
            if (depth > 0) {
                spaceView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = spaceView.getLayoutParams();
                layoutParams.width = depth * DensityUtil.dpToPx(20f);
                spaceView.setLayoutParams(layoutParams);
            } else {
                spaceView.setVisibility(View.GONE);
            }

            // The expand icon appears only for a non-empty child list, and the expanded flag
            // selects minus or plus.
            boolean childExist = newTask.children != null && newTask.children.isEmpty() == false;
            if (childExist) {
                expandIcon.setVisibility(View.VISIBLE);
                if (newTask.expanded) {
                    expandIcon.setImageResource(R.drawable.ic_minus_box_grey600_18dp);
                } else {
                    expandIcon.setImageResource(R.drawable.ic_plus_box_grey600_18dp);
                }
            } else {
                expandIcon.setVisibility(View.GONE);
            }

            ViewUtils.setVisible(alarmIcon, newTask.alarmOn);
        }
    }

    /**
     * Fills its own taskMap off the UI thread and hands it to the activity only in onPostExecute,
     * so the click handler never sees a half-built map.
     */
    final class TaskListLoader extends BackgroundTask<Void, Void, Object> {

        HashMap<Long, TaskNode> taskMap = new HashMap<Long, TaskNode>();

        @Override
        public void onPostExecute(Object data) {
            // A null result leads to the error state and clears the activity's map.
            List<TaskNode> children = (List<TaskNode>) data;
            if (children != null) {
                // The node found by taskId is the task being moved; its title fills the
                // description.
                TaskNode parent = taskMap.get(taskId);
                if (parent != null) {
                    descText.setText(getString(R.string.select_parent_fmt, parent.title));

                    // The top-level row is added only when the task is not already at the root. It
                    // is inserted after flattening, so it is not in taskMap and keeps a new
                    // TaskNode's fields.
                    if (parent.parentId != 0) {
                        topLevelItem = new TaskNode();
                        topLevelItem.title = getString(R.string.move_to_top_level_desc);
                        children.add(0, topLevelItem);
                    }
                }

                SelectParentActivity.this.taskMap = taskMap;

                stateView.setLoadingMore(children.isEmpty());
                taskAdapter.clear();
                taskAdapter.addAll(children);
                taskAdapter.notifyDataSetChanged();
            } else {
                SelectParentActivity.this.taskMap = null;
                stateView.setError();
            }
        }

        /**
         * Appends nodes in depth-first order, each parent before its children. Once the moved task
         * is reached, it and all its descendants are disabled, and so is its parent through the
         * map. When moving B, which sits under A and has a child C, rows A, B and C are disabled.
         */
        private void collectTasks(ArrayList<TaskNode> tasks, List<TaskNode> children, boolean disable) {
            for (TaskNode child : children) {
                boolean disableChild = disable || child.id == taskId;
                if (disableChild) {
                    child.enabled = false;
                    if (child.id == taskId) {
                        TaskNode parent = taskMap.get(child.parentId);
                        if (parent != null) {
                            parent.enabled = false;
                        }
                    }
                }
                tasks.add(child);
                if (child.children != null) {
                    collectTasks(tasks, child.children, disableChild);
                }
            }
        }

        @Override
        public Object doInBackground() {
            ArrayList<TaskNode> tasks = new ArrayList<>();
            List<TaskNode> children = taskDao.getTasksByProject(projectId, -1L);
            for (TaskNode child : children) {
                // A child is linked only if its parent was read earlier, so parents must come
                // before children in the query order. A child whose parent comes later is still
                // put in the map but left out of the tree.
                if (child.parentId == 0) {
                    tasks.add(child);
                } else {
                    TaskNode parent = taskMap.get(child.parentId);
                    if (parent != null) {
                        parent.addChild(child);
                    }
                }
                taskMap.put(child.id, child);
            }
            final ArrayList<TaskNode> childrenOrder = new ArrayList<>();
            collectTasks(childrenOrder, tasks, false);
            // Runs on every flattened node only after all parent links exist.
            for (TaskNode child : childrenOrder) {
                child.updateChildren();
            }
            return childrenOrder;
        }
    }
}
