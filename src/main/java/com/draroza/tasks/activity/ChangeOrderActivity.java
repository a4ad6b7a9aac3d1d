/*
 * Opens a screen for reordering a project's tasks. createIntent packs the project id and parent id
 * as extras. onCreate passes them to a TaskListController built over the list view's parent, then
 * starts the first load through the controller's list state.
 */
package com.draroza.tasks.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.draroza.base.BaseActivity;
import com.draroza.tasks.R;
import com.draroza.tasks.activity.main.TaskListController;

public class ChangeOrderActivity extends BaseActivity {

    TaskListController listHelper;

    public static Intent createIntent(Context context, long projectId, long parentId) {
        Intent intent = new Intent(context, ChangeOrderActivity.class);
        intent.putExtra("project_id", projectId);
        intent.putExtra("parent_id", parentId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_order);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The controller takes its Activity from the views' context, which the decor view does not carry.
        listHelper = new TaskListController(null, (View) findViewById(R.id.list_view).getParent(), true);
        Intent intent = getIntent();
        listHelper.projectId = intent.getLongExtra("project_id", 0L);
        listHelper.parentId = intent.getLongExtra("parent_id", 0L);
        // The ids are assigned before retry() so the first load already uses them; an extra that
        // is absent reads as 0.
        listHelper.listState.retry();
    }
}
