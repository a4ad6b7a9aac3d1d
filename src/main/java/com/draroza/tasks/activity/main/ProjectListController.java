/*
 * Drives the project list on the main screen. On construction it loads every project from
 * ProjectTable on a background task and shows them in a drag-sortable list. A tap selects a
 * project, or renames it in edit mode; a long press offers rename, color change and delete; the
 * add and edit buttons create projects and toggle edit mode. Each edit writes the database first
 * and touches the in-memory Project, the adapter and the ProjectListener only when at least one
 * row was affected. View holders read editMode when they bind, and a selectedProjectId of 0 means
 * nothing is selected.
 */
package com.draroza.tasks.activity.main;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.draroza.base.ServiceLocator;
import com.draroza.base.adapter.ItemAdapter;
import com.draroza.base.adapter.ViewHolder;
import com.draroza.base.adapter.ViewHolderFactory;
import com.draroza.base.annotation.Click;
import com.draroza.base.task.BackgroundTask;
import com.draroza.base.db.ValuesBuilder;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.dialog.InputDialogBuilder;
import com.draroza.base.common.ViewInjector;
import com.draroza.tasks.R;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.Project;
import com.draroza.tasks.TaskPrefs;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public final class ProjectListController {

    final Context context;
    final ProjectTable projectDao;
    final DragSortListView listView;
    final ItemAdapter<Project> adapter;
    final ProjectListener listener;
    final TextView editButton;
    /**
     * Id of the project last selected; 0 means none, which lets onClickAdd auto-select the first
     * project created.
     */
    long selectedProjectId;
    /**
     * When true, rows show their drag handle and delete button, dragging is enabled, and a tap
     * renames instead of selecting.
     */
    boolean editMode;
    /**
     * One listener shared by every row's delete button; it finds its project through the view tag
     * that bind sets.
     */
    View.OnClickListener deleteClickListener;

    public ProjectListController(ProjectListener listener, View rootView) {
        this.projectDao = ServiceLocator.getOrCreate(ProjectTable.class);
        this.deleteClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Project item = (Project) view.getTag();
                ProjectListController.this.confirmDelete(item);
            }
        };

        // Hooks this object's @Click-annotated methods up to views under rootView, so onClickAdd
        // and onClickEdit need no manual listener.
        ViewInjector.bindClickEvents(this, rootView);
        this.listener = listener;
        this.context = rootView.getContext();
        // The adapter starts with no data; ProjectLoader fills it once the background query
        // finishes.
        this.adapter = new ItemAdapter<>(this.context, null, new ViewHolderFactory<Project>() {
            @Override
            public final ViewHolder<Project> create(int viewType) {
                return new ProjectViewHolder();
            }
        });
        this.editButton = rootView.findViewById(R.id.edit_button);
        this.listView = rootView.findViewById(R.id.list_view);
        // editMode is still false here, so dragging starts disabled until onClickEdit turns it on.
        this.listView.setDragEnabled(this.editMode);
        // dropListener is a field initializer, and Java runs those before the constructor body, so
        // it is already set here.
        this.listView.setDropListener(this.dropListener);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Project item = ProjectListController.this.adapter.getItem(position);
                // In edit mode a tap only opens the rename dialog and leaves the current selection
                // untouched.
                if (ProjectListController.this.editMode) {
                    ProjectListController.this.renameProject(item);
                    return;
                }
                // The host clears its old selection first, then the new id is stored, the host is
                // told of the new project, and the id is saved in TaskPrefs.lastProjectId.
                ProjectListController.this.listener.clearSelection();
                ProjectListController.this.selectedProjectId = item.id;
                ProjectListController.this.listener.selectProject(item);
                TaskPrefs.lastProjectId.set(item.id);
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Project item = ProjectListController.this.adapter.getItem(position);
                Dialogs.showListDialog(ProjectListController.this.context, item.name,
                        new String[]{ProjectListController.this.context.getString(R.string.rename_project),
                                ProjectListController.this.context.getString(R.string.change_color),
                                ProjectListController.this.context.getString(R.string.delete)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // which indexes the three labels above: 0 renames, 1 picks a
                                // color, and any other index goes to the delete confirmation.
                                if (which == 0) {
                                    ProjectListController.this.renameProject(item);
                                    return;
                                }
                                if (which == 1) {
                                    // The picker opens with 0 as its initial color, not the
                                    // project's current color.
                                    Dialogs.showColorPicker(ProjectListController.this.context, 0, new Dialogs.ColorSelectedListener() {
                                        @Override
                                        public final void onColorSelected(boolean isSelected, int color) {
                                            // Dismissing without a choice stores color 0, which
                                            // bind renders with the default projectColor resource.
                                            if (!isSelected) {
                                                color = 0;
                                            }
                                            ContentValues values = new ValuesBuilder().put(ProjectTable.colorColumn, color).values;
                                            // The in-memory color and the list refresh follow only
                                            // when the update touched a row, so the screen shows
                                            // no color the database lacks.
                                            boolean isSuccess = ProjectListController.this.projectDao.updateById(item.id, values) > 0L;
                                            if (isSuccess) {
                                                item.color = color;
                                            }
                                            if (isSuccess) {
                                                ProjectListController.this.adapter.notifyDataSetChanged();
                                                ProjectListController.this.listener.onProjectChanged(item);
                                            }
                                        }
                                    });
                                    return;
                                }
                                ProjectListController.this.confirmDelete(item);
                            }
                        }
                );
                // Returning true consumes the long press, so the ordinary item click does not fire
                // as well.
                return true;
            }
        });
        new ProjectLoader().execute();
    }

    final DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public final void drop(int i, int j) {
            // Moves the item from position i to j; e.g. drop(0, 2) on [A, B, C] removes A to give
            // [B, C], then inserts it at 2 to give [B, C, A].
            Project project = ProjectListController.this.adapter.getItem(i);
            ProjectListController.this.adapter.remove(project);
            ProjectListController.this.adapter.insert(project, j);
            ProjectListController.this.adapter.notifyDataSetChanged();
            // The whole new order is written on a background task with a progress dialog; the cast
            // requires the context to be an Activity.
            BackgroundTask.executeWithDialog((Activity) ProjectListController.this.context, new Runnable() {
                @Override
                public final void run() {
                    ProjectListController.this.projectDao.updateOrder(ProjectListController.this.adapter.getItems());
                }
            });
        }
    };

    final DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public final void remove(int position) {
            ProjectListController.this.adapter.remove(ProjectListController.this.adapter.getItem(position));
        }
    };
    // Drag-scroll speed: rises gently, then jumps sharply near the edge.
    final DragSortListView.DragScrollProfile dragSpeedCurve = new DragSortListView.DragScrollProfile() {
        @Override
        public final float getSpeed(float value, long time) {
            if (value > 0.8f) {
                return ProjectListController.this.adapter.getCount() / 0.001f;
            }
            return 10.0f * value;
        }
    };

    final void renameProject(final Project item) {
        InputDialogBuilder builder = new InputDialogBuilder(this.context).setTitle(R.string.rename_project);
        // Prefills the input with the project's current name.
        builder.text = item.name;
        builder.okListener = new InputDialogBuilder.OkListener() {
            @Override
            public final void onOk(String value) {
                ContentValues values = new ValuesBuilder().put(ProjectTable.nameColumn, value).values;
                // Only an update that touched a row changes item.name and refreshes the row and
                // the host.
                boolean isUpdated = ProjectListController.this.projectDao.updateById(item.id, values) > 0L;
                if (isUpdated) {
                    item.name = value;
                }
                if (isUpdated) {
                    ProjectListController.this.adapter.notifyDataSetChanged();
                    ProjectListController.this.listener.onProjectChanged(item);
                }
            }
        };
        builder.create();
    }

    @Click(viewId = R.id.add)
    public final void onClickAdd() {
        InputDialogBuilder builder = new InputDialogBuilder(this.context).setTitle(R.string.add_project);
        builder.okListener = new InputDialogBuilder.OkListener() {
            @Override
            public final void onOk(String projectName) {
                // addProject returns the new row id; 0 or less is taken as failure and nothing is
                // added to the list.
                long id = ProjectListController.this.projectDao.addProject(projectName);
                if (id > 0) {
                    // The project is read back from the table so the list holds the stored row
                    // with its id, not just the typed name.
                    Project project = ProjectListController.this.projectDao.getProject(id);
                    if (project != null) {
                        ProjectListController.this.adapter.add(project);
                        // With nothing selected, the project just added becomes the selection.
                        if (ProjectListController.this.selectedProjectId == 0) {
                            ProjectListController.this.selectedProjectId = project.id;
                            ProjectListController.this.listener.selectProject(project);
                        }
                    }
                }
            }
        };
        builder.create();
    }

    @Click(viewId = R.id.edit_button)
    public final void onClickEdit() {
        // notifyDataSetChanged makes every visible row rebind, which is where the drag handle and
        // delete button read editMode.
        this.editMode = !this.editMode;
        this.listView.setDragEnabled(this.editMode);
        this.adapter.notifyDataSetChanged();
        this.editButton.setText(this.editMode ? R.string.done : R.string.edit);
    }

    final void confirmDelete(final Project item) {
        // Asks for confirmation with a message naming the project, and the positive button is
        // relabelled with the delete string; deletion runs in the click listener passed here.
        Dialogs.showConfirm(this.context,
                this.context.getString(R.string.delete_confirm_fmt, item.name),
                null, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The project's tasks are deleted only after the project row itself is
                        // gone.
                        boolean isDeleted = ProjectListController.this.projectDao.deleteById(item.id) > 0;
                        if (isDeleted) {
                            ServiceLocator.getOrCreate(TaskTable.class).deleteByProjectId(item.id);
                        }
                        if (isDeleted) {
                            // Deleting the selected project resets selectedProjectId to 0, so the
                            // next project added is auto-selected.
                            if (ProjectListController.this.selectedProjectId == item.id) {
                                ProjectListController.this.selectedProjectId = 0;
                            }
                            ProjectListController.this.adapter.remove(item);
                            // The host gets the first remaining project as the new current one, or
                            // null once the list is empty.
                            if (ProjectListController.this.adapter.getDataCount() > 0) {
                                Project next = ProjectListController.this.adapter.getItem(0);
                                ProjectListController.this.listener.onProjectDeleted(item.id, next);
                            } else {
                                ProjectListController.this.listener.onProjectDeleted(item.id, null);
                            }
                        }
                    }
                }).getButton(DialogInterface.BUTTON_POSITIVE)
                .setText(R.string.delete);
    }

    /**
     * Each row's views are built once in createView and refilled by bind for whichever project the
     * row shows.
     */
    final class ProjectViewHolder implements ViewHolder {

        TextView nameView;
        View dragHandle;
        View deleteButton;

        @Override
        public final View createView(LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.project_listitem, null);
            this.nameView = (TextView) view.findViewById(R.id.textView);
            this.dragHandle = view.findViewById(R.id.drag_handle);
            this.deleteButton = view.findViewById(R.id.delete);
            // All rows share deleteClickListener; bind stores the project in the button's tag for
            // it to read.
            this.deleteButton.setOnClickListener(ProjectListController.this.deleteClickListener);
            return view;
        }

        @Override
        public final void bind(Object o) {
            Project project = (Project) o;
            // The edit-only controls use GONE, so outside edit mode they take no space.
            this.dragHandle.setVisibility(ProjectListController.this.editMode ? View.VISIBLE : View.GONE);
            this.deleteButton.setVisibility(ProjectListController.this.editMode ? View.VISIBLE : View.GONE);
            // Color 0 means no custom color, so the projectColor resource is used instead.
            if (project.color == 0) {
                this.nameView.setTextColor(ProjectListController.this.context.getResources().getColor(R.color.projectColor));
            } else {
                this.nameView.setTextColor(project.color);
            }
            this.nameView.setText(project.name);
            this.deleteButton.setTag(project);
        }
    }

    /**
     * Queries every project off the UI thread, then replaces the adapter contents on the UI thread
     * when it completes.
     */
    final class ProjectLoader extends BackgroundTask<Void, Void, Object> {

        @Override
        public final Object doInBackground() {
            return ProjectListController.this.projectDao.getAllProjects();
        }

        @Override
        public final void onPostExecute(Object projectList) {
            List<Project> list = (List<Project>) projectList;
            // A null result leaves the current list as it is; otherwise the adapter is cleared
            // first, so repeated loads never duplicate rows.
            if (list != null) {
                ProjectListController.this.adapter.clear();
                ProjectListController.this.adapter.addAll(list);
                ProjectListController.this.adapter.notifyDataSetChanged();
            }
        }
    }
}
