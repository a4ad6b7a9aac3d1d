package com.draroza.tasks.activity;

import android.content.Intent;
import android.os.Bundle;

import com.draroza.base.BaseActivity;
import com.draroza.tasks.R;
import com.draroza.tasks.activity.main.TaskListController;

public class ChangeOrderActivity extends BaseActivity {

    TaskListController listHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_order);

        c().a().a(true);

        listHelper = new TaskListController(null, getWindow().getDecorView(), true);
        Intent intent = getIntent();
        listHelper.projectId = intent.getLongExtra("project_id", 0L);
        listHelper.parentId = intent.getLongExtra("parent_id", 0L);
        listHelper.stateView.load();
    }
}
