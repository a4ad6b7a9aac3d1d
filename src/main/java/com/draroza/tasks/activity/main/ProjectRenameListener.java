package com.draroza.tasks.activity.main;

import com.draroza.base.dialog.InputDialogBuilder;
import com.draroza.tasks.dto.Project;

final class ProjectRenameListener implements InputDialogBuilder.OkListener {
    final MainActivity activity;
    final Project project;

    ProjectRenameListener(MainActivity activity, Project project) {
        this.activity = activity;
        this.project = project;
    }

    @Override
    public final void onOk(String text) {
        this.activity.renameProject(this.project.id, text);
    }
}
