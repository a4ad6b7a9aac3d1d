/*
 * Holds the project tabs shown in the main pager, keyed by project id text. Tabs come either from
 * one project row loaded through ProjectTable or from a snapshot JSON of tabs plus a selected
 * index. That snapshot is the same shape serialize writes and TabOrderView edits, so saving and
 * restoring carries over id, name, color and selection.
 */
package com.draroza.tasks.activity.main.tabs

import androidx.fragment.app.FragmentManager
import com.draroza.base.ServiceLocator
import com.draroza.base.view.CommonFragmentPagerAdapter
import com.draroza.tasks.database.ProjectTable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TabPagerAdapter(fm: FragmentManager) : CommonFragmentPagerAdapter<TabFragmentModel>(fm) {
    fun positionOf(id: Long): Int {
        // Matches the key TabFragmentModel returns, so the result is the position of that
        // project's tab.
        return indexOfKey(id.toString())
    }

    fun addTabFromDb(projectId: Long): Int {
        val projectTable = ServiceLocator.getOrCreate(ProjectTable::class.java)
        val project = projectTable.getProject(projectId)
        if (project != null) {
            addItem(TabFragmentModel(project.id, project.name, project.color))
            // The new tab is appended, so its position is the last index; -1 means no project was
            // found for the id.
            return count - 1
        }
        return -1
    }

    fun serialize(selectedIndex: Int): String {
        val tabSnapshotRoot = JSONObject()
        val jsonTabs = JSONArray()
        for (tabFragmentModel in items) {
            val tabSnapshotJson = JSONObject()
            tabSnapshotJson.put("id", tabFragmentModel.projectId)
            tabSnapshotJson.put("name", tabFragmentModel.projectName)
            tabSnapshotJson.put("color", tabFragmentModel.color)
            jsonTabs.put(tabSnapshotJson)
        }
        tabSnapshotRoot.put("tabs", jsonTabs)
        tabSnapshotRoot.put("index", selectedIndex)
        return tabSnapshotRoot.toString()
    }

    // return selected index
    fun restore(json: String): Int {
        try {
            val tabSnapshotRoot = JSONObject(json)
            val tabGroupJsonArray = tabSnapshotRoot.getJSONArray("tabs")
            // An empty tabs array gives the empty range 0..-1 and adds nothing.
            for (i in 0..tabGroupJsonArray.length() - 1) {
                val tabSnapshotJson = tabGroupJsonArray.getJSONObject(i)
                val projectId = tabSnapshotJson.getLong("id")
                val projectName = tabSnapshotJson.getString("name")
                val color = tabSnapshotJson.getInt("color")
                addItem(TabFragmentModel(
                        projectId,
                        projectName,
                        color))
            }
            // The stored index is returned as is, without comparing it to the number of tabs.
            return tabSnapshotRoot.getInt("index")
        } catch (e: JSONException) {
            // Tabs added before the parse error remain in the adapter.
            return -1
        }
    }
}
