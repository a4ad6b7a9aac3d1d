/*
 * Describes one project tab for the pager: it builds the tab's fragment, titles the tab with the
 * project name, and keys it by the project id as text.
 */
package com.draroza.tasks.activity.main.tabs

import androidx.fragment.app.Fragment
import com.draroza.base.view.PagerItem

class TabFragmentModel(val projectId: Long, var projectName: String, var color: Int) : PagerItem {
    override fun getFragment(): Fragment {
        return ProjectTabFragment.newInstance(projectId, projectName)
    }

    override fun getTitle(): CharSequence {
        return projectName
    }

    val idText = projectId.toString()
    override fun getKey(): String {
        return idText
    }
}
