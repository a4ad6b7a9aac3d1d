/*
 * Callbacks a host implements to learn of project selection, changes, deletions and edit-mode
 * switches from the project list.
 */
package com.draroza.tasks.activity.main;

import com.draroza.tasks.dto.Project;

public interface ProjectListener {

    void clearSelection();

    void deselectProject(long projectId);

    void onProjectChanged(Project changedProject);

    void onProjectDeleted(long projectId, Project currentProject);

    void selectProject(Project currentProject);

    void setEditMode(boolean isEditMode);
}
