package com.draroza.tasks.activity.main.tabs

import androidx.fragment.app.Fragment
import com.draroza.base.view.PageModel

class TabFragmentModel(val projectId: Long, var projectName: String, var color: Int) : PageModel {
    override fun createFragment(): Fragment {
        return ProjectTabFragment.newInstance(projectId, projectName)
    }

    override fun title(): CharSequence {
        return projectName
    }

    val idText = projectId.toString()
    override fun key(): String {
        return idText
    }
}
