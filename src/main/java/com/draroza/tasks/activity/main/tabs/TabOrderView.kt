/*
 * Builds an editable list of tabs for reordering and removal, seeded from the saved tab snapshot
 * JSON. createView must run first, because it initializes the list view and the adapter that the
 * row holders, drop listener and onOK all use. Drags and removals mark the state dirty. onOK,
 * reached through OkFunctionAdapter from a dialog's OK button, rebuilds the same JSON shape from
 * the adapter's current order and passes it to onChanged. The active tab is tracked by id rather
 * than by position, so its index can be recomputed after the tabs are reordered.
 */
package com.draroza.tasks.activity.main.tabs

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.draroza.base.adapter.ItemAdapter
import com.draroza.base.adapter.ViewHolder
import com.draroza.base.adapter.ViewHolderFactory
import com.draroza.base.common.ToastHelper
import com.draroza.base.logging.Logger
import com.draroza.tasks.R
import com.draroza.tasks.TabSnapshotSetting
import com.mobeta.android.dslv.DragSortListView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TabOrderView(val context: Context, private val onChanged: (String) -> Unit) {
    data class TabInfo(val id: Long, val name: String, val color: Int)
    private lateinit var listView: DragSortListView
    internal lateinit var adapter: ItemAdapter<TabInfo>
    /**
     * Id of the tab selected in the snapshot; it stays 0 if no tab position matches the stored
     * index.
     */
    private var activeTabId = 0L
    /**
     * Set by any drag or removal; onOK does nothing while this is false.
     */
    private var dirty = false

    fun createView(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.change_tab_order, null)
        listView = view.findViewById<DragSortListView>(R.id.list_view)!!
        listView.dividerHeight = 0
        adapter = ItemAdapter(context, null, ViewHolderFactory {
            TabViewHolder()
        })
        listView.setDragEnabled(true)
        listView.setDropListener(dropListener)
        listView.adapter = adapter

        try {
            val tabSnapshot = TabSnapshotSetting.instance.tabSnapshot
            val jsonText = tabSnapshot.get()
            val tabSnapshotRoot = JSONObject(jsonText)
            val jsonTabs = tabSnapshotRoot.getJSONArray("tabs")
            val activeTabIndex = tabSnapshotRoot.getInt("index")
            val tabCount = jsonTabs.length()
            for (i in 0 until tabCount) {
                val jsonTab = jsonTabs.getJSONObject(i)
                val info = TabInfo(jsonTab.getLong("id"), jsonTab.getString("name"), jsonTab.getInt("color"))
                adapter.add(info)
                // Example: index 1 with tabs whose ids are 7, 9 and 4 sets activeTabId to 9.
                if (i == activeTabIndex) {
                    activeTabId = jsonTab.getLong("id")
                }
            }
        } catch (e: JSONException) {
            // On malformed JSON, tabs parsed before the error stay in the list and the rest are
            // dropped.
            Logger.logThrowable(e)
        }
        adapter!!.notifyDataSetChanged()
        return view
    }

    internal fun onOK() {
        if (!dirty) return
        val tabSnapshotRoot = JSONObject()
        val jsonTabs = JSONArray()
        val tabInfos: List<TabInfo> = adapter.items
        var tabIndex = 0
        tabInfos.forEachIndexed { i, tabInfo ->
            val jsonTab = JSONObject()
            jsonTab.put("id", tabInfo.id)
            jsonTab.put("name", tabInfo.name)
            jsonTab.put("color", tabInfo.color)
            jsonTabs.put(jsonTab)
            // If the active tab was removed, no id matches and index 0 is written.
            if (activeTabId == tabInfo.id) {
                tabIndex = i
            }
        }
        tabSnapshotRoot.put("tabs", jsonTabs)
        tabSnapshotRoot.put("index", tabIndex)
        onChanged(tabSnapshotRoot.toString())
    }

    inner class TabViewHolder : ViewHolder<TabInfo> {
        private lateinit var nameView: TextView
        private lateinit var removeView: View
        override fun createView(inflater: LayoutInflater): View {
            val view = inflater.inflate(R.layout.change_tab_item, null)
            nameView = view.findViewById<TextView>(R.id.name)!!
            removeView = view.findViewById<View>(R.id.delete)!!
            return view
        }

        override fun bind(item: TabInfo) {
            nameView.text = item.name
            var color = item.color
            if (color == 0) {
                // default color
                color = Color.DKGRAY
            }
            nameView.setTextColor(color)
            // A new listener is attached on each bind, so the button removes the item this row
            // currently shows.
            removeView.setOnClickListener(TabRemoveClickListener(item))
        }

        private inner class TabRemoveClickListener(val item: TabInfo) : View.OnClickListener {
            override fun onClick(view: View) {
                // 마지막 남은것 하나 제거는 불가
                if (adapter!!.count == 1) {
                    ToastHelper.showResourceToast(R.string.can_not_remove_last_one)
                    return
                }
                adapter!!.remove(item)
                adapter!!.notifyDataSetChanged()
                markDirty()
            }
        }
    }

    /**
     * Moves an item by removing it and then inserting it at the target, which indexes into the
     * shortened list: from 0 to 2 on [A, B, C] gives [B, C] and then [B, C, A].
     */
    private val dropListener = DragSortListView.DropListener { from, to ->
        val info = adapter!!.getItem(from) as TabInfo
        adapter!!.remove(info)
        adapter!!.insert(info, to)
        adapter!!.notifyDataSetChanged()
        markDirty()
    }

    internal fun markDirty() {
        dirty = true
    }

    /**
     * Lets a dialog's OK button be given as a Kotlin function type; both arguments are ignored.
     */
    class OkFunctionAdapter(private val tabOrder: TabOrderView) : ((DialogInterface, Int) -> Unit) {
        override fun invoke(p1: DialogInterface, p2: Int) {
            tabOrder.onOK()
        }
    }
}
