/*
 * Shows the results of a keyword or hashtag search as one flat list, in which each project's tasks
 * follow a header row. A header row is a TaskNode with only its tag and projectId set. onCreate
 * reads the search terms from the intent and calls controller.retry(), and the search menu goes
 * the same way with new terms; LoadTasksTask builds the list in the background and fills the
 * adapter. Tapping a header returns that project's id to the caller. Tapping a task opens its
 * editor with request code 2, and editing a task or toggling it done adds its project id to the
 * result sent back.
 */
package com.draroza.tasks.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import com.draroza.base.BaseActivity
import com.draroza.base.ServiceLocator
import com.draroza.base.dialog.InputDialogBuilder
import com.draroza.base.adapter.ItemAdapter
import com.draroza.base.adapter.ListStateController
import com.draroza.base.adapter.ListStateViews
import com.draroza.base.adapter.ViewHolder
import com.draroza.base.adapter.ViewHolderFactory
import com.draroza.base.task.BackgroundTask
import com.draroza.tasks.TaskPlaceholder.ListViewProvider
import com.draroza.tasks.R
import com.draroza.tasks.TaskPrefs
import com.draroza.tasks.activity.main.ClickableLinkMovementMethod
import com.draroza.tasks.activity.main.TaskItemBinder
import com.draroza.tasks.database.ProjectTable
import com.draroza.tasks.database.TaskTable
import com.draroza.tasks.dto.TaskNode
import com.mobeta.android.dslv.DragSortListView

class SearchActivity : BaseActivity() {
    private lateinit var adapter: TaskListAdapter

    /**
     * Resolved on first access, which happens in onCreate after setContentView has inflated the
     * layout.
     */
    private val listView: DragSortListView by lazy(ListViewProvider(this))

    lateinit var controller: ListStateViews
    var keyword: String = ""
    var isHashtag = false

    /**
     * Ids of projects whose tasks changed on this screen. As a set, repeated edits in one project
     * add that id only once, and the whole set is put again under "reload_ids" after each change.
     */
    private val reloadIds = HashSet<Long>()
    /**
     * A single intent is reused for every setResult call. Extras set earlier, such as
     * "reload_ids", are therefore still present when "activate_project_id" is added just before
     * finish.
     */
    private val resultIntent = Intent()
    private val actionListener = object : TaskItemBinder.TaskClickListener {
        override fun onClick(dto: TaskNode) {
            onTaskSelected(dto)
        }
    }

    // 길게 누르면 줄여서 보여주던 메모 전체를 펼친다.
    private val memoLongClickListener = View.OnLongClickListener { v ->
        val memoView = v as TextView
        // The tag holds the full memo text only while the memo is collapsed. Clearing it below
        // makes a second long press do nothing, though the listener still consumes the event by
        // returning true.
        if (memoView.getTag(R.id.data_text) != null) {
            val cs = memoView.getTag(R.id.data_text) as CharSequence
            memoView.setText(cs, TextView.BufferType.SPANNABLE)
            memoView.maxLines = Integer.MAX_VALUE
            memoView.setTag(R.id.data_text, null)
        }
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.simple_drag_list)

        controller = ListStateViews(window.decorView)
        // LoadTasksTask is started only from this listener; onCreate and the search dialog both
        // call controller.retry() to reload.
        controller.setRetryListener(object : ListStateController.OnRetryListener {
            override fun onRetry() {
                LoadTasksTask().execute()
            }
        })

        adapter = TaskListAdapter(this, controller, object : ViewHolderFactory<TaskNode> {
            override fun create(viewType: Int): ViewHolder<TaskNode> {
                return TaskRowHolder()
            }
        })
        listView.divider = null
        listView.dividerHeight = 0
        // Dragging is turned off, so this drag list only displays rows.
        listView.setDragEnabled(false)
        listView.adapter = adapter
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Header rows come through here too; onTaskSelected tells them apart by their tag.
                onTaskSelected(adapter.getItem(position) as TaskNode)
            }
        })

        // The !! throws if the extra is missing; createIntent always sets it.
        keyword = intent.getStringExtra(KEYWORD)!!
        isHashtag = intent.getBooleanExtra(IS_HASHTAG, false)

        supportActionBar?.title = if (isHashtag) "#$keyword" else keyword
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        controller.retry()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The value 2 matches the request code used in onTaskSelected.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) return

                // A missing id reads as 0, and a null from getTask ends the handling with the list
                // unchanged.
                val taskId = data.getLongExtra("id", 0)
                val dbTask = ServiceLocator.getOrCreate(TaskTable::class.java).getTask(taskId) ?: return
                val itemList = adapter.getItems()

                for (i in itemList.indices) {
                    val task = itemList[i]
                    if (task.id == taskId) {
                        // The edited task is replaced in place, so its position under its project
                        // header stays the same, and the loop stops at the first matching id.
                        itemList[i] = dbTask
                        adapter.notifyDataSetChanged()

                        // The project id is taken from the fresh database copy of the task.
                        reloadIds.add(itemList[i].projectId)
                        resultIntent.putExtra("reload_ids", reloadIds)
                        setResult(Activity.RESULT_OK, resultIntent)
                        break
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == R.id.action_search) {
            InputDialogBuilder(context)
                    .setTitle(R.string.search)
                    .setSingleLine()
                    .setDefaultHint()
                    .setText(TaskPrefs.lastSearchKeyword.string)
                    .setOkListener(object : InputDialogBuilder.OkListener {
                        override fun onOk(newKeyword: String) {
                            keyword = newKeyword
                            // The keyword is trimmed before it is saved as the last search, so the
                            // dialog will offer the trimmed text next time.
                            keyword = keyword.trim()
                            TaskPrefs.lastSearchKeyword.string = keyword

                            isHashtag = false
                            if (keyword.isNotEmpty()) {
                                // Input counts as a hashtag only if it is a single word starting
                                // with '#'. For example, "#work" becomes the keyword "work" with
                                // isHashtag true, while "#work home" contains a space and stays a
                                // plain search that includes the '#'. Empty input skips this check
                                // and leaves isHashtag false.
                                val firstIdx = keyword.indexOf(' ')
                                if (firstIdx < 0 && keyword[0] == '#') {
                                    keyword = keyword.substring(1)
                                    isHashtag = true
                                }
                            }
                            supportActionBar?.title = if (isHashtag) "#$keyword" else keyword
                            controller.retry()
                        }
                    })
                    .create()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun onTaskSelected(task: TaskNode) {
        // An empty tag marks a real task; a non-empty tag marks a project header row.
        if (task.tag.isNullOrEmpty()) {
            startActivityForResult(TaskWriteActivity.newEditIntent(context, task.id), 2)
        } else {
            resultIntent.putExtra("activate_project_id", task.projectId)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun applyTaskUpdate(task: TaskNode, done: Boolean) {
        val taskTable = ServiceLocator.getOrCreate(TaskTable::class.java)
        // Only when setDone returns true is the list redrawn and the project recorded for reload.
        val isDone = taskTable.setDone(task, done)
        if (isDone) {
            adapter.notifyDataSetChanged()

            reloadIds.add(task.projectId)
            resultIntent.putExtra("reload_ids", reloadIds)
            setResult(Activity.RESULT_OK, resultIntent)
        }
    }

    inner class TaskListAdapter(context: Context, listController: ListStateController?,
            viewHolderCreator: ViewHolderFactory<TaskNode>) : ItemAdapter<TaskNode>(context, listController, viewHolderCreator)

    inner class TaskRowHolder : ViewHolder<TaskNode> {
        private lateinit var baseView: View
        private lateinit var rowBg: View
        private lateinit var dragIcon: View
        private lateinit var space: View
        private lateinit var checkBoxLayout: View
        private lateinit var checkBoxView: View
        private lateinit var name: TextView
        private lateinit var addSubTask: View
        private lateinit var deleteView: View
        private lateinit var expandView: ImageView
        private lateinit var alarmIcon: View
        private lateinit var memoView: TextView

        override fun createView(inflater: LayoutInflater): View {
            baseView = inflater.inflate(R.layout.task_listitem, null)
            rowBg = baseView.findViewById(R.id.drag_handle)!!
            dragIcon = baseView.findViewById(R.id.drag_icon)!!
            space = baseView.findViewById(R.id.space)!!
            checkBoxLayout = baseView.findViewById(R.id.checkbox_layout)!!
            checkBoxView = baseView.findViewById(R.id.checkbox)!!
            name = baseView.findViewById(R.id.name)!!
            addSubTask = baseView.findViewById(R.id.add_sub_task)!!
            deleteView = baseView.findViewById(R.id.delete)!!
            expandView = baseView.findViewById(R.id.expand)!!
            alarmIcon = baseView.findViewById(R.id.alarm_icon)!!
            memoView = baseView.findViewById(R.id.memo)!!

            checkBoxLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // This relies on the layout's tag being the row's TaskNode. It asks for the
                    // opposite of the view's current selected state.
                    applyTaskUpdate(v.tag as TaskNode, !v.isSelected)
                }
            })

            memoView.movementMethod = ClickableLinkMovementMethod(actionListener)
            memoView.setOnLongClickListener(memoLongClickListener)
            return baseView
        }

        override fun bind(item: TaskNode?) {
            // The cast throws if the adapter ever binds a null item.
            val task = item as TaskNode

            TaskItemBinder.bind(context, task, rowBg, space, checkBoxLayout,
                checkBoxView, name, memoView, deleteView, addSubTask, expandView, dragIcon, alarmIcon,
                    false, false, actionListener)

            // These run after TaskItemBinder.bind, so they hide the spacer and the add-subtask
            // button whatever bind set.
            space.visibility = View.GONE
            addSubTask.visibility = View.GONE

            // Header rows override the name text, typeface, colour and background after the shared
            // binding.
            if (!task.tag.isNullOrEmpty()) {
                // 프로젝트 제목 행
                checkBoxView.visibility = View.GONE
                name.text = task.tag
                name.setTypeface(null, Typeface.BOLD)
                name.setTextColor(0xFF7092BE.toInt())
                rowBg.setBackgroundColor(0xFFCCCCCC.toInt())
            }
        }
    }

    inner class LoadTasksTask : BackgroundTask<Void, Void, Any?>() {
        override fun doInBackground(): Any? {
            val projectIds = HashSet<Long>()
            val list = ArrayList<TaskNode>()
            // A header is inserted the first time each project id appears in the results. For
            // example, results ordered A1, A2, B1, A3 become [header A, A1, A2, header B, B1, A3].
            // A3 gets no second header because A is already in projectIds.
            val tasks = ServiceLocator.getOrCreate(TaskTable::class.java).searchTasks(keyword, isHashtag)
            val projectTable = ServiceLocator.getOrCreate(ProjectTable::class.java)
            for (item in tasks) {
                if (!projectIds.contains(item.projectId)) {
                    val project = projectTable.getProject(item.projectId)
                    val dummyTask = TaskNode()
                    dummyTask.tag = project.name
                    dummyTask.projectId = project.id
                    list.add(dummyTask)
                    projectIds.add(item.projectId)
                }
                list.add(item)
            }
            return list
        }

        override fun onPostExecute(result: Any?) {
            val tasks = result as List<TaskNode>?
            adapter.clear()
            adapter.addAll(tasks)
            controller.setLoadingMore(tasks!!.isEmpty())
            adapter.notifyDataSetChanged()
        }
    }

    companion object {
        private const val KEYWORD = "extra_keyword"
        private const val IS_HASHTAG = "extra_is_hashtag"

        /**
         * The screen title puts '#' before the keyword when isHashtag is true, so callers pass the
         * keyword without it, as the search dialog does after stripping it.
         */
        fun createIntent(context: Context, keyword: String, isHashtag: Boolean): Intent {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra(KEYWORD, keyword)
            intent.putExtra(IS_HASHTAG, isHashtag)
            return intent
        }
    }
}
