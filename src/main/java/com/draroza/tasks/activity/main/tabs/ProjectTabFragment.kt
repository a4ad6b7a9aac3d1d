/*
 * Shows one project's task list as a pager tab. newInstance stores the project id and name in the
 * arguments bundle, and onCreateView reads the id back, inflates the drag list layout and hands it
 * to a TaskListController wired to the host activity's project listener. refresh forwards to that
 * controller and does nothing before the view has been created.
 */
package com.draroza.tasks.activity.main.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.draroza.tasks.R
import com.draroza.tasks.activity.main.MainActivity
import com.draroza.tasks.activity.main.TaskListController

class ProjectTabFragment : Fragment() {
    var projectId = NONE_ID
        private set
    var listController: TaskListController? = null
        private set

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // A missing arguments bundle leaves the id at NONE_ID (0).
        projectId = arguments?.getLong(EXTRA_PROJECT_ID) ?: NONE_ID

        // Requires a non-null container whose context is MainActivity; otherwise the cast throws.
        val activity = container?.context as MainActivity
        val projectEventListener = activity.projectListener
        val rootView = inflater.inflate(R.layout.simple_drag_list, container, false)
        val listController = TaskListController(projectEventListener, rootView, false)
        this.listController = listController
        listController.setProjectId(projectId)
        return rootView
    }

    fun refresh() {
        listController?.refresh()
    }

    companion object {
        private const val NONE_ID = 0L
        private const val EXTRA_PROJECT_NAME = "projectName"
        private const val EXTRA_PROJECT_ID = "projectId"

        fun newInstance(projectId: Long, projectName: String): ProjectTabFragment {
            val bundle = Bundle()
            bundle.putLong(EXTRA_PROJECT_ID, projectId)
            bundle.putString(EXTRA_PROJECT_NAME, projectName)
            val fragment = ProjectTabFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
