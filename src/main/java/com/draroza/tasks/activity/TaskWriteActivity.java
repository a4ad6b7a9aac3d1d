/*
 * Lets the user create one task, create a tree of tasks from indented lines, or edit a stored
 * task, covering its style, colors, text size, hashtags and alarm. The static factories build the
 * intents. onCreate reads their extras to pick edit or create mode and fills the views through
 * bindTaskToViews, and the options menu saves through TaskTable. The sample view is shared state:
 * its plain tag holds the text color and its color_view tag the background color, and both are
 * read back when saving. Date and time live as formatted strings in the tags of dateText and
 * timeText. buildAlarmSettings parses those tags into an AlarmSettings, which is scheduled only
 * after a row is written.
 */
package com.draroza.tasks.activity;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draroza.base.BaseActivity;
import com.draroza.base.ServiceLocator;
import com.draroza.base.annotation.Click;
import com.draroza.base.annotation.LongClick;
import com.draroza.base.annotation.ViewById;
import com.draroza.base.common.DensityUtil;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.common.Triple;
import com.draroza.base.common.ViewInjector;
import com.draroza.base.db.ValuesBuilder;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.logging.Logger;
import com.draroza.tasks.R;
import com.draroza.tasks.activity.main.MainActivity;
import com.draroza.tasks.activity.main.TaskNotifier;
import com.draroza.tasks.activity.tokenizer.HashtagPopup;
import com.draroza.tasks.alarm.AlarmSettings;
import com.draroza.tasks.alarm.AlarmTimeUtils;
import com.draroza.tasks.database.NotificationTable;
import com.draroza.tasks.database.TaskTable;
import com.draroza.tasks.dto.TaskNode;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.widget.FlowLayout;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;

public class TaskWriteActivity extends BaseActivity {

    @ViewById(id = R.id.edit_text) EditText editText;
    @ViewById(id = R.id.name) TextView nameView;
    @ViewById(id = R.id.edit_memo) EditText memoEdit;
    @ViewById(id = R.id.bold) CheckBox boldCheck;
    @ViewById(id = R.id.italic) CheckBox italicCheck;
    @ViewById(id = R.id.text_size) EditText textSizeEdit;
    @ViewById(id = R.id.basic_text_size) TextView basicTextSizeView;
    @ViewById(id = R.id.complete) CheckBox completeCheck;
    @ViewById(id = R.id.guide) View guideView;
    @ViewById(id = R.id.sample) TextView sampleView;
    @ViewById(id = R.id.date_picker_layout) View datePickerLayout;
    @ViewById(id = R.id.repeat_layout) View repeatLayout;
    @ViewById(id = R.id.create_sticky) CheckBox createStickyCheck;
    @ViewById(id = R.id.set_alarm) CheckBox setAlarmCheck;
    @ViewById(id = R.id.set_repeat) CheckBox setRepeatCheck;
    @ViewById(id = R.id.date_text) TextView dateText;
    @ViewById(id = R.id.time_text) TextView timeText;
    @ViewById(id = R.id.alarm_vibrate) CheckBox alarmVibrate;
    @ViewById(id = R.id.alarm_wakeup) CheckBox alarmWakeup;
    @ViewById(id = R.id.alarm_sound) CheckBox alarmSound;
    @ViewById(id = R.id.auto_uncheck) CheckBox autoUncheck;
    @ViewById(id = R.id.hashtag) MultiAutoCompleteTextView hashtagEdit;
    @ViewById(id = R.id.hashtag_icon) View hashtagIconView;
    @ViewById(id = R.id.alarm_settings) View alarmSettingsView;

    /**
     * The seven weekday toggles of the repeat row. setupRepeatDays gives them labels and bit tags
     * in the locale's week order, so index 0 is not always the same weekday.
     */
    static final int[] repeatDayIds = new int[] {
            R.id.repeat_1,
            R.id.repeat_2,
            R.id.repeat_3,
            R.id.repeat_4,
            R.id.repeat_5,
            R.id.repeat_6,
            R.id.repeat_7,
    };

    /**
     * parentId and depth are used only in create mode; they place new rows under a parent and at a
     * level. taskId is above zero only when editing, and that switches the menu to a single save
     * action.
     */
    long parentId;
    int depth;
    long taskId;
    long projectId;

    HashtagPopup hashtagPopup;

    final TaskTable taskTable = ServiceLocator.getOrCreate(TaskTable.class);

    /**
     * Top-level task in a project. parent_id and depth go in as ints, and onCreate reads parent_id
     * back with getLongExtra.
     */
    public static Intent newProjectIntent(Context context, long projectDtoId) {
        Intent intent = new Intent(context, TaskWriteActivity.class);
        intent.putExtra("project_id", projectDtoId);
        intent.putExtra("parent_id", 0);
        intent.putExtra("depth", 0);
        return intent;
    }

    /**
     * The parent's project id goes in as project_id, its id as parent_id, and one more than its
     * depth as the child's depth. The parent's title becomes the name extra, which shows the
     * "parent task" label.
     */
    public static Intent newSubTaskIntent(Context context, TaskNode parentTask) {
        Intent intent = new Intent(context, TaskWriteActivity.class);
        intent.putExtra("project_id", parentTask.getProjectId());
        intent.putExtra("parent_id", parentTask.id);
        intent.putExtra("depth", parentTask.depth + 1);
        intent.putExtra("name", parentTask.title);
        return intent;
    }

    /**
     * Carries only task_id, so onCreate takes the edit branch with projectId 0, and
     * returnToProjectIfFromNoti will not open the main screen.
     */
    public static Intent newEditIntent(Context context, long taskDtoId) {
        Intent intent = new Intent(context, TaskWriteActivity.class);
        intent.putExtra("task_id", taskDtoId);
        return intent;
    }

    /**
     * Passes zero for the notification id, so onCreate cancels no notification and deletes no
     * notification row.
     */
    public static Intent newFromNotificationIntent(Context context, long userId, long taskDtoId) {
        return newFromNotificationIntent(context, userId, taskDtoId, 0, 0);
    }

    /**
     * The userId is stored as project_id, which the back and save paths use to reopen the main
     * screen on that project. FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-activity
     * context such as a notification.
     */
    public static Intent newFromNotificationIntent(Context context, long userId, long taskDtoId, int cancelNotificationId, long notificationDtoId) {
        Intent intent = new Intent(context, TaskWriteActivity.class);
        intent.putExtra("task_id", taskDtoId);
        intent.putExtra("project_id", userId);
        intent.putExtra("from_noti", true);
        intent.putExtra("cancel_notification_id", cancelNotificationId);
        intent.putExtra("notidto_id", notificationDtoId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_write);

        // Views must be injected before anything below touches the annotated fields. Click binding
        // wires the @Click methods of this class.
        ViewInjector.injectViews(this, getWindow().getDecorView());
        ViewInjector.bindClickEvents(this, getWindow().getDecorView());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        hashtagPopup = new HashtagPopup(context, hashtagEdit, hashtagIconView);
        new HashtagPopup.RecentTagsLoader(hashtagPopup).execute();

        // Offset from the default text size, stored in the task's depth field. It stays 0 for new
        // tasks and for a missing task.
        int textSizePercent = 0;
        Intent intent = getIntent();
        // Opening from a notification removes that notification from the status bar and deletes
        // its row, so it does not remain after the task is shown. An id of 0 skips both steps.
        if (intent.hasExtra("cancel_notification_id")) {
            int cancelNotificationId = intent.getIntExtra("cancel_notification_id", 0);
            if (cancelNotificationId != 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(cancelNotificationId);
                NotificationTable.TableTag.getInstance().deleteById(intent.getLongExtra("notidto_id", 0));
            }
        }
        if (intent.hasExtra("task_id")) {
            taskId = intent.getLongExtra("task_id", 0);
            projectId = intent.getLongExtra("project_id", 0);
            TaskNode taskNode = taskTable.getTask(taskId);
            if (taskNode != null) {
                editText.setText(taskNode.title);
                memoEdit.setText(taskNode.note);
                hashtagEdit.setText(taskNode.hashtag);
                int style = taskNode.style;
                // Bit 1 is bold and bit 2 is italic, the same layout the save paths write into
                // styleColumn; style 3 checks both boxes.
                if ((style & 1) == 1)
                    boldCheck.setChecked(true);
                if ((style & 2) == 2)
                    italicCheck.setChecked(true);
                textSizePercent = taskNode.textSize;
                textSizeEdit.setText(String.valueOf(textSizePercent));
                completeCheck.setChecked(taskNode.checked);
                guideView.setVisibility(View.GONE);

                bindTaskToViews(taskNode);

                // A status of 0 means no custom text color. The tag is cleared so getTaskColor
                // returns 0 again, and the theme color is only displayed.
                if (taskNode.color == 0) {
                    sampleView.setTag(null);
                    sampleView.setTextColor(getResources().getColor(R.color.taskColor));
                } else {
                    sampleView.setTag(taskNode.color);
                    sampleView.setTextColor(taskNode.color);
                }
                // The background color follows the same rule, keyed by R.id.color_view so it does
                // not collide with the text-color tag.
                if (taskNode.bgColor == 0) {
                    sampleView.setTag(R.id.color_view, null);
                    sampleView.setBackgroundColor(getResources().getColor(R.color.taskBgColor));
                } else {
                    sampleView.setTag(R.id.color_view, taskNode.bgColor);
                    sampleView.setBackgroundColor(taskNode.bgColor);
                }

            } else {
                // The task row no longer exists. finish only schedules the close, so the rest of
                // onCreate still runs on the empty views.
                finish();
                ToastHelper.showResourceToastDefault(R.string.task_deleted);
            }
            getSupportActionBar().setTitle(R.string.edit_task);
        } else {
            // Create mode: completion makes no sense for a new task, and only new tasks offer the
            // sticky-notification option.
            completeCheck.setVisibility(View.GONE);
            projectId = intent.getLongExtra("project_id", 0);
            parentId = intent.getLongExtra("parent_id", 0);
            depth = intent.getIntExtra("depth", 0);

            if (parentId > 0) {
                getSupportActionBar().setTitle(R.string.write_sub_task);
            } else {
                getSupportActionBar().setTitle(R.string.write_new_task);
            }
            if (intent.hasExtra("name")) {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(getString(R.string.parent_task_fmt, intent.getStringExtra("name")));
                nameView.setTextSize(TaskPrefs.textSize.get());
            }
            createStickyCheck.setVisibility(View.VISIBLE);

            bindTaskToViews(null);

            editText.requestFocus();
        }

        // The field shows the offset and the label shows the absolute size. With a default of 16
        // and a stored offset of 2, the label reads 18 and the sample is drawn at 18.
        textSizePercent = textSizePercent + TaskPrefs.textSize.get();
        basicTextSizeView.setText(String.valueOf(textSizePercent));
        sampleView.setTextSize(textSizePercent);
        updateTextStyle();

        // Installed after bindTaskToViews, so the initial visibility is set directly there rather
        // than by this listener. The repeat row and the single-date row are mutually exclusive.
        final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                repeatLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                datePickerLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        };
        setRepeatCheck.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1, 3 and 4 are the ones onOptionsItemSelected switches on. Editing offers only
        // save (3), and creating offers add (1) and add-multiple (4).
        if (taskId > 0) {
            menu.add(Menu.NONE, 3, 0, R.string.save)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(Menu.NONE, 1, 0, R.string.add)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, 4, 0, R.string.add_multiple)
                    .setIcon(R.drawable.ic_format_list_numbers_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Add. A multi-line text where any line starts with '.' or '?' may mean an outline.
            // The user is asked whether to save the whole text as one task or split it with
            // saveMultipleTasks. Otherwise the whole text becomes one task.
            case 1: {
                String name = editText.getText().toString();
                String memo = memoEdit.getText().toString();
                String hashtag = getHashtagText();
                if (TextUtils.isEmpty(name)) {
                    ToastHelper.showResourceToastDefault(R.string.input_value_empty);
                    return true;
                }

                String[] names = name.split("\n");
                if (names != null && names.length > 1) {
                    boolean isMulti = false;
                    for (String n : names) {
                        if (n.startsWith(".") || n.startsWith("?")) {
                            isMulti = true;
                            break;
                        }
                    }

                    if (isMulti) {
                        Dialogs.showConfirm(context, R.string.confirm_multiple_add, new Runnable() {
                                    @Override
                                    public void run() {
                                        saveNewTask(name, memo, hashtag);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        saveMultipleTasks();
                                    }
                        });
                        return true;
                    }
                }

                saveNewTask(name, memo, hashtag);
                return true;
            }

            // Save an edit. An empty title does nothing, and a null AlarmSettings means
            // buildAlarmSettings already showed why. Any exception, including a non-numeric size
            // field, is logged and ends the case with nothing written.
            case 3:
                try {
                    String name = editText.getText().toString();
                    String memo = memoEdit.getText().toString();
                    String hashtag = getHashtagText();

                    if (TextUtils.isEmpty(name))
                        return true;

                    int style = 0;
                    if (boldCheck.isChecked())
                        style = style | 1;
                    if (italicCheck.isChecked())
                        style = style | 2;

                    int textSize = Integer.valueOf(textSizeEdit.getText().toString());

                    AlarmSettings alarmSettings = buildAlarmSettings();
                    if (alarmSettings != null) {
                        boolean checked = completeCheck.isChecked();
                        int color = getTaskColor();
                        int bgColor = getTaskBgColor();
                        if (!TextUtils.isEmpty(hashtag)) {
                            // Stored hashtags are padded with one space on each side, so "a b"
                            // becomes " a b ". The insert path passes the text unpadded.
                            hashtag = " " + hashtag.trim() + " ";
                        }
                        long result = taskTable.updateById(taskId,
                                new ValuesBuilder()
                                        .put(TaskTable.nameColumn, name)
                                        .put(TaskTable.memoColumn, memo)
                                        .put(TaskTable.doneColumn, checked)
                                        .put(TaskTable.styleColumn, style)
                                        .put(TaskTable.colorColumn, color)
                                        .put(TaskTable.textSizeColumn, textSize)
                                        .put(TaskTable.isAlarmColumn, alarmSettings.enabled)
                                        .put(TaskTable.repeatAlarmFlagColumn, alarmSettings.repeatFlags)
                                        .put(TaskTable.alarmDatetimeColumn, alarmSettings.triggerTime)
                                        .put(TaskTable.alarmFlagColumn, alarmSettings.alarmFlags)
                                        .put(TaskTable.bgColorColumn, bgColor)
                                        .put(TaskTable.hashtagColumn, hashtag).values);
                        // The alarm is scheduled only after the row update succeeds, and the
                        // caller receives the task id as the result.
                        if (result > 0) {
                            alarmSettings.schedule(taskId);
                            Intent intent = new Intent();
                            intent.putExtra("id", taskId);
                            setResult(RESULT_OK, intent);
                            finish();
                            returnToProjectIfFromNoti();
                        }
                    }
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
                return true;

            case 4:
                saveMultipleTasks();
                return true;

            case android.R.id.home:
                finish();

                returnToProjectIfFromNoti();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only an activity started from a notification reopens the main screen, and only when a
     * project id was given. Back, home and a successful save all call this after finish.
     */
    private void returnToProjectIfFromNoti() {
        Intent intent = getIntent();
        if (intent.hasExtra("from_noti") && projectId > 0) {
            startActivity(MainActivity.newActivateProjectIntent(this, projectId));
        }
    }

    /**
     * Writes one task from the whole text. It returns without a result when the alarm input is
     * incomplete, and it logs any exception, such as a non-numeric size, instead of saving.
     */
    final void saveNewTask(String name, String memo, String hashtag) {
        try {
            int style = 0;
            if (boldCheck.isChecked())
                style = style | 1;
            if (italicCheck.isChecked())
                style = style | 2;

            int textSize = Integer.valueOf(textSizeEdit.getText().toString());

            AlarmSettings alarmSettings = buildAlarmSettings();
            if (alarmSettings == null) {
                 return;
            }

            // The top-position preference decides whether insertTask places the new row first in
            // its list.
            final boolean top = TaskPrefs.addTaskTopPosition.get();
            long taskDtoId = taskTable.insertTask(projectId, name, memo, depth, parentId, style, getTaskColor(), textSize, top,
                    alarmSettings,
                    getTaskBgColor(),
                    hashtag);

            // Scheduling and the sticky notification need the new row id, so both wait for a
            // positive insert result. The notifier reloads the row so it shows the stored values.
            if (taskDtoId > 0) {
                alarmSettings.schedule(taskDtoId);
                if (createStickyCheck.isChecked()) {
                    new TaskNotifier(this).notifyTask(taskTable.getTask(taskDtoId));
                }

                Intent intent = new Intent();
                intent.putExtra("id", taskDtoId);
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * Inserts one task per non-blank line, with leading '.' or '?' characters setting the nesting
     * level. For "A", ".B", "..C", "D": A sits at the start level under parentId, B is a child of
     * A, C is a child of B, and D pops back under parentId. The result id is the first inserted
     * row.
     */
    final void saveMultipleTasks() {
        AlarmSettings alarmSettings = buildAlarmSettings();
        if (alarmSettings == null) return;

        TaskNotifier taskNotifier = new TaskNotifier(this);
        boolean isSticky = createStickyCheck.isChecked();

        try {
            String content = editText.getText().toString();
            String memo = memoEdit.getText().toString();
            String hashtag = getHashtagText();
            if (TextUtils.isEmpty(content)) {
                ToastHelper.showResourceToastDefault(R.string.input_value_empty);
                return;
            }

            int style = 0;
            if (boldCheck.isChecked())
                style = style | 1;
            if (italicCheck.isChecked())
                style = style | 2;

            int textSize = Integer.valueOf(textSizeEdit.getText().toString());

            final String[] tasks = content.split("\n");
            // Holds the parent ids of the enclosing levels. Its size plus the starting depth is
            // the stored depth of each row.
            ArrayDeque<Long> parentStack = new ArrayDeque<>();
            ArrayDeque<Integer> depthStack = new ArrayDeque<>();
            int orgDepth = depth;
            long tmpParentId = parentId;
            boolean firstLine = true;
            long firstTaskDtoId = 0;
            long lastTaskDtoId = 0;
            int prevDepth = 0;
            for (String title : tasks) {
                title = title.trim();
                if (title.isEmpty()) continue;

                int tmpDepth;
                if (firstLine) {
                    // the first line always stays at the starting level
                    tmpDepth = prevDepth;
                    firstLine = false;
                } else {
                    // leading '.' or '?' characters give the nesting level of the line
                    tmpDepth = 0;
                    for (int i=0; i<title.length(); i++) {
                        if (title.charAt(i) == '.' || title.charAt(i) == '?') {
                            tmpDepth++;
                        } else {
                            title = title.substring(i).trim();
                            break;
                        }
                    }

                    // Going deeper pushes the current parent once and makes the last inserted row
                    // the parent, even when the dot count jumps by more than one. After "A" and
                    // "..B", B is stored one level down, not two.
                    if (tmpDepth > prevDepth) {
                        parentStack.push(tmpParentId);
                        depthStack.push(prevDepth);
                        tmpParentId = lastTaskDtoId;
                    } else if (tmpDepth < prevDepth) {
                        // Going shallower pops every enclosing level whose dot count is not below
                        // the line's, so ".C" after "A", "..B" stays under A.
                        while (!depthStack.isEmpty() && depthStack.peek() >= tmpDepth) {
                            depthStack.pop();
                            tmpParentId = parentStack.pop();
                        }
                    }
                }

                // 1depth 까지만 최상단에 붙일수 있다.
                boolean top = parentStack.size() == 0 && TaskPrefs.addTaskTopPosition.get();
                // If an insert fails, lastTaskDtoId keeps the previous row, so a deeper next line
                // attaches to that earlier row instead.
                long id = taskTable.insertTask(projectId, title, memo, parentStack.size() + orgDepth, tmpParentId, style, getTaskColor(), textSize, top, alarmSettings,
                        getTaskBgColor(), hashtag);
                // Only the first inserted task gets the alarm. After scheduling, the shared
                // settings are reset to disabled with flag value 3, which is wakeup plus vibrate
                // in buildAlarmSettings' bits, and later rows are inserted with those values.
                if (alarmSettings.enabled) {
                    alarmSettings.schedule(id);
                    alarmSettings.enabled = false;
                    alarmSettings.repeatFlags = 0;
                    alarmSettings.triggerTime = 0;
                    alarmSettings.alarmFlags = 3;
                }
                if (id > 0 && firstTaskDtoId == 0) {
                    firstTaskDtoId = id;
                }

                if (id > 0) {
                    if (isSticky) {
                        taskNotifier.notifyTask(taskTable.getTask(id));
                    }
                    lastTaskDtoId = id;
                }

                // The memo and hashtags belong only to the first task, and the rows that follow
                // get null for both.
                memo = null;
                hashtag = null;
                prevDepth = tmpDepth;
            }
            if (firstTaskDtoId > 0) {
                Intent intent = new Intent();
                intent.putExtra("id", firstTaskDtoId);
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * textSizeEdit holds the offset from the default size. At offset 0 with default 16, minus
     * makes it -1 and the sample 15. A non-numeric field is ignored.
     */
    @Click(R.id.text_size_minus)
    public void onClickTextSizeMinus(View view) {
        try {
            int textSize = Integer.valueOf(textSizeEdit.getText().toString());
            textSize = textSize - 1;
            textSizeEdit.setText(String.valueOf(textSize));
            textSize = textSize + TaskPrefs.textSize.get();
            sampleView.setTextSize(textSize);
            basicTextSizeView.setText(String.valueOf(textSize));
        } catch (Exception e) {}
    }
    /**
     * Resets the offset to 0, so the sample and label return to the default size.
     */
    @Click(R.id.basic_text_size)
    public void onClickTextSize(View view) {
        try {
            textSizeEdit.setText(String.valueOf(0));
            int textSize = 0 + TaskPrefs.textSize.get();
            sampleView.setTextSize(textSize);
            basicTextSizeView.setText(String.valueOf(textSize));
        } catch (Exception e) {}
    }
    @Click(R.id.text_size_plus)
    public void onClickTextSizePlus(View view) {
        try {
            int textSize = Integer.valueOf(textSizeEdit.getText().toString());
            textSize = textSize + 1;
            textSizeEdit.setText(String.valueOf(textSize));
            textSize = textSize + TaskPrefs.textSize.get();
            sampleView.setTextSize(textSize);
            basicTextSizeView.setText(String.valueOf(textSize));
        } catch (Exception e) {}
    }

    @Click(R.id.color_picker)
    public void onClickColorPicker(View view) {
        // A dialog result of 0 stores 0 in the tag, which saves as "no custom color", while the
        // theme color is displayed. Closing without a pick leaves the tag unchanged.
        Dialogs.showColorPicker(context, 0, new Dialogs.ColorSelectedListener() {
            @Override
            public void onColorSelected(boolean dialogShown, int selectedColor) {
                if (dialogShown) {
                    sampleView.setTag(selectedColor);
                    if (selectedColor == 0) {
                        sampleView.setTextColor(getResources().getColor(R.color.taskColor));
                    } else {
                        sampleView.setTextColor(selectedColor);
                    }
                }
            }
        });
    }

    /**
     * Same scheme as the text color, stored under the color_view key that getTaskBgColor reads.
     */
    @Click(R.id.bg_color_picker)
    public void onClickBgColorPicker(View view) {
        Dialogs.showColorPicker(context, 0, new Dialogs.ColorSelectedListener() {
            @Override
            public void onColorSelected(boolean dialogShown, int selectedColor) {
                if (dialogShown) {
                    sampleView.setTag(R.id.color_view, selectedColor);
                    if (selectedColor == 0) {
                        sampleView.setBackgroundColor(getResources().getColor(R.color.taskBgColor));
                    } else {
                        sampleView.setBackgroundColor(selectedColor);
                    }
                }
            }
        });
    }

    /**
     * Text color to save. A missing or non-integer tag gives 0, the value the loader treats as the
     * default color.
     */
    private int getTaskColor() {
        Object tag = sampleView.getTag();
        if (tag instanceof Integer) {
            return (int) tag;
        }

        return 0;
    }

    /**
     * Hashtags are stored without '#', the form the tag search looks for between spaces.
     */
    private String getHashtagText() {
        return hashtagEdit.getText().toString().replaceAll("(^|\\s)#+", "$1");
    }

    /**
     * Style values 0 to 3 follow Typeface's normal, bold, italic and bold-italic constants, the
     * same bits stored in the style column.
     */
    private void updateTextStyle() {
        boolean bold = boldCheck.isChecked();
        boolean italic = italicCheck.isChecked();

        if (bold && italic) {
            sampleView.setTypeface(null, Typeface.BOLD_ITALIC);
        } else if (bold) {
            sampleView.setTypeface(null, Typeface.BOLD);
        } else if (italic) {
            sampleView.setTypeface(null, Typeface.ITALIC);
        } else {
            sampleView.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Click(R.id.bold)
    public void onClickBold(View v) {
        updateTextStyle();
    }

    @Click(R.id.italic)
    public void onClickItalic(View v) {
        updateTextStyle();
    }

    /**
     * Returns null, after a toast, when the alarm is on but incomplete, and every caller then
     * aborts the save. With the alarm off it still returns settings carrying the option flags,
     * with zero trigger and repeat.
     */
    private AlarmSettings buildAlarmSettings() {
        boolean isAlarm = setAlarmCheck.isChecked();
        int flag = 0;
        int repeatFlag = 0;
        long triggerTime = 0;

        if (isAlarm) {
            // 날짜, 시간이 다 선택 되어 있는지 확인.
            if (setRepeatCheck.isChecked()) {
                String time = (String)timeText.getTag();
                if (time != null) {
                    Pair<Integer, Integer> pair = AlarmTimeUtils.parseTime(time);
                    int dayOfWeek = 0;
                    // Each selected day view carries its 1 << Calendar day bit. Monday (2) and
                    // Wednesday (4) give 4 | 16 = 20, passed on as the repeat flags.
                    for (int i = 0; i < repeatDayIds.length; i++) {
                        TextView dayView = findViewById(repeatDayIds[i]);
                        if (dayView.isSelected()) {
                            dayOfWeek |= (int) dayView.getTag();
                        }
                    }
                    if (dayOfWeek > 0) {
                        repeatFlag = dayOfWeek;
                        triggerTime = AlarmTimeUtils.nextWeeklyTrigger(dayOfWeek, pair.first, pair.second);
                    } else {
                        ToastHelper.showResourceToastDefault(R.string.set_alarm_failed_pick_dayofweek);
                        return null;
                    }
                } else {
                    ToastHelper.showResourceToastDefault(R.string.set_alarm_failed_pick_time);
                    return null;
                }
            } else {
                String date = (String)dateText.getTag();
                String time = (String)timeText.getTag();
                if (date != null && time != null) {
                    Triple<Integer, Integer, Integer> p1 = AlarmTimeUtils.parseDate(date);
                    Pair<Integer, Integer> p2 = AlarmTimeUtils.parseTime(time);

                    Calendar cal = Calendar.getInstance();
                    // The date tag stores a 1-based month and Calendar wants 0-based, so 3 becomes
                    // March. Seconds are zeroed, but milliseconds keep the current instant's
                    // value.
                    cal.set(p1.first, p1.second-1, p1.third, p2.first, p2.second, 0);
                    triggerTime = cal.getTimeInMillis();

                    // A one-time alarm must lie in the future. A time already passed, even by
                    // seconds, is rejected.
                    if (triggerTime > System.currentTimeMillis()) {
                        // ok
                    } else {
                        ToastHelper.showResourceToastDefault(R.string.set_alarm_failed_pick_time_is_past);
                        return null;
                    }
                } else {
                    ToastHelper.showResourceToastDefault(R.string.set_alarm_failed_pick_date_time);
                    return null;
                }
            }
        }

        // Option bits: wakeup 1, vibrate 2, auto-uncheck 4, sound 8. They are saved in the
        // alarm-flag column and read back from the task's alarmFlags by the AlarmSettings helpers.
        if (alarmVibrate.isChecked()) {
            flag |= 2;
        }
        if (alarmWakeup.isChecked()) {
            flag |= 1;
        }
        if (alarmSound.isChecked()) {
            flag |= 8;
        }
        if (autoUncheck.isChecked()) {
            flag |= 4;
        }

        AlarmSettings settings = new AlarmSettings();
        settings.enabled = isAlarm;
        settings.repeatFlags = repeatFlag;
        settings.triggerTime = triggerTime;
        settings.alarmFlags = flag;

        return settings;
    }

    /**
     * Shows a task's alarm state, or defaults for a new task, with vibrate and sound on. It also
     * rebuilds the weekday row and enables or disables the alarm controls. Both steps run last, so
     * they see the checkbox values set here.
     */
    private void bindTaskToViews(TaskNode taskNode) {
        if (taskNode != null) {
            // A nonzero repeatFlags holds the weekday bits and means a weekly alarm. Only the
            // time of the next trigger is shown, as its date varies.
            if (taskNode.repeatFlags > 0) {
                repeatLayout.setVisibility(View.VISIBLE);
                datePickerLayout.setVisibility(View.GONE);

                setAlarmCheck.setChecked(taskNode.alarmOn);
                setRepeatCheck.setChecked(true);

                long alarmTime = taskNode.alarmTime;
                if (alarmTime > 0) {
                    DateFormat dateFormat = SimpleDateFormat.getTimeInstance();

                    Date date = new Date(alarmTime);
                    timeText.setText(dateFormat.format(date));

                    {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(alarmTime);
                        // The tag keeps a locale-independent hour:minute string for
                        // AlarmTimeUtils.parseTime, while the text shows the localized time.
                        timeText.setTag(AlarmTimeUtils.formatTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
                    }
                }
            } else {
                repeatLayout.setVisibility(View.GONE);
                datePickerLayout.setVisibility(View.VISIBLE);

                setAlarmCheck.setChecked(taskNode.alarmOn);
                setRepeatCheck.setChecked(false);

                long alarmTime = taskNode.alarmTime;
                if (alarmTime > 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(alarmTime);

                    // set date
                    setDateText(cal);
                    setTimeText(cal);
                }
            }

            // The same alarmFlags value carries all four option bits.
            alarmVibrate.setChecked(AlarmSettings.isVibrateFlag(taskNode.alarmFlags));
            alarmWakeup.setChecked(AlarmSettings.isWakeFlag(taskNode.alarmFlags));
            alarmSound.setChecked(AlarmSettings.isSoundFlag(taskNode.alarmFlags));
            autoUncheck.setChecked(AlarmSettings.isNotifyFlag(taskNode.alarmFlags));
        } else {
            setRepeatCheck.setChecked(false);
            setRepeatCheck.setChecked(false);
            alarmVibrate.setChecked(true);
            alarmSound.setChecked(true);
            repeatLayout.setVisibility(View.GONE);
            datePickerLayout.setVisibility(View.VISIBLE);
        }

        setupRepeatDays(taskNode != null ? taskNode.repeatFlags : 0);

        // setAlarmCheck's listener is installed only inside setupRepeatDays. The setChecked calls
        // above do not reach setAlarmEnabled, so it is called here directly.
        setAlarmEnabled(taskNode != null ? taskNode.alarmOn : false);
    }

    /**
     * Calendar weekdays run from 1 (Sunday) to 7, which also index getShortWeekdays. The loop
     * starts at the locale's first day and wraps 7 back to 1. With a Monday start, the views show
     * Monday through Saturday, then Sunday.
     */
    private void setupRepeatDays(int flag) {
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] dayNames = symbols.getShortWeekdays();

        Calendar calendar = Calendar.getInstance();
        int firstDay = calendar.getFirstDayOfWeek();
        for (int i=0, day=firstDay; i<repeatDayIds.length; i++) {

            TextView dayView = findViewById(repeatDayIds[i]);
            dayView.setText(dayNames[day]);
            dayView.setTag(1 << day);
            dayView.setSelected(AlarmTimeUtils.isDaySelected(flag, day));
            dayView.setOnClickListener(dayClickListener);

            if (++day > 7) {
                day = 1;
            }
        }

        // Replaces the alarm checkbox listener each time this runs, so toggling it enables or
        // disables the dependent controls.
        CompoundButton.OnCheckedChangeListener onCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               setAlarmEnabled(isChecked);
            }
        };
        setAlarmCheck.setOnCheckedChangeListener(onCheckedChanged);
    }

    /**
     * Selection is the only state a day view keeps. buildAlarmSettings reads it when saving.
     */
    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
        }
    };

    /**
     * From Android O, vibration and sound are set per notification channel. Their boxes stay
     * disabled there, and a button to the channel settings is shown instead.
     */
    private void setAlarmEnabled(boolean e) {
        setRepeatCheck.setEnabled(e);
        findViewById(R.id.date_picker).setEnabled(e);
        findViewById(R.id.time_picker).setEnabled(e);

        boolean oreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        alarmVibrate.setEnabled(e && !oreo);
        alarmWakeup.setEnabled(e);
        alarmSound.setEnabled(e && !oreo);
        autoUncheck.setEnabled(e);

        alarmSettingsView.setVisibility(oreo ? View.VISIBLE : View.GONE);

        // Enabling the alarm fills any empty date or time with the current moment, so
        // buildAlarmSettings finds both tags set. Values already picked are kept.
        if (e) {
            String dateTag = (String) dateText.getTag();
            String timeTag = (String) timeText.getTag();
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            now.set(Calendar.SECOND, 0);
            if (dateTag == null) {
                setDateText(now);
            }
            if (timeTag == null) {
                setTimeText(now);
            }
        }
    }

    /**
     * The text uses the device's date format. The tag holds year, 1-based month and day for
     * parseDate, so the month is shifted by one.
     */
    private void setDateText(Calendar cal) {
        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        dateText.setText(dateFormat.format(cal.getTime()));
        dateText.setTag(AlarmTimeUtils.formatDate(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH)));
    }

    private void setTimeText(Calendar cal) {
        DateFormat dateFormat = SimpleDateFormat.getTimeInstance();
        timeText.setText(dateFormat.format(cal.getTime()));
        timeText.setTag(AlarmTimeUtils.formatTime(
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE)));
    }

    /**
     * Opens on the stored date, or on today when the tag gives no parsed date. DatePickerDialog
     * takes a 0-based month, hence the -1.
     */
    @Click(R.id.date_picker)
    public void onClickDatePicker(View view) {
        String dateTag = (String)dateText.getTag();
        Triple<Integer, Integer, Integer> date = AlarmTimeUtils.parseDate(dateTag);
        if (date == null) {
            // set current time
            Calendar cal = Calendar.getInstance();
            date = new Triple<>(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
        }
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker datePicker, int year, int month, int day) {
                // The listener's month is already 0-based, so it goes into Calendar unchanged.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DATE, day);
                setDateText(cal);
            }
        }, date.first, date.second -1, date.third);
        dialog.show();
    }

    @Click(R.id.time_picker)
    public void onClickTimePicker(View view) {
        String timeTag = (String)timeText.getTag();
        // Opens on the stored time, or the current time, in 24-hour view. Seconds are zeroed in
        // the result.
        Pair<Integer, Integer> time = AlarmTimeUtils.parseTime(timeTag);
        if (time == null) {
            // set current time
            Calendar cal = Calendar.getInstance();
            time = new Pair<>(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker timePicker, int hour, int minute) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);
                setTimeText(cal);
            }
        }, time.first, time.second, true);
        dialog.show();
    }

    /**
     * Background color to save. It is 0 when no color was chosen or the task had none.
     */
    private int getTaskBgColor() {
        if (sampleView.getTag(R.id.color_view) instanceof Integer) {
            return (int) sampleView.getTag(R.id.color_view);
        }

        return 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        returnToProjectIfFromNoti();
    }

    /**
     * Builds the popup window and one button per recent tag on the first click, then reuses it.
     * Tags present in popup.tags at that moment are the only ones shown on later clicks.
     */
    @Click(R.id.hashtag_icon)
    public void onClickHashtagIcon() {
        HashtagPopup popup = hashtagPopup;
        // the popup and its tag buttons are built on first use
        if (popup.popupWindow == null) {
            popup.flowLayout = new FlowLayout(popup.context);
            popup.flowLayout.setBackgroundResource(R.drawable.popup_bg);
            PopupWindow window = new PopupWindow(popup.flowLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setContentView(popup.flowLayout);
            window.setOutsideTouchable(true);
            window.setFocusable(false);
            window.setBackgroundDrawable(new ColorDrawable(0));
            popup.popupWindow = window;
            String[] tags = popup.tags;
            if (tags != null) {
                for (String tag : tags) {
                    // Tag buttons use 5 dp of padding on all sides but the top, 15 sp text and an
                    // orange color.
                    int padding = DensityUtil.dpToPx(popup.context, 5.0f);
                    TextView tagView = new TextView(popup.context);
                    tagView.setPadding(padding, 0, padding, padding);
                    tagView.setText(tag);
                    tagView.setTag(tag);
                    tagView.setGravity(Gravity.CENTER);
                    tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    tagView.setTextColor(0xFFFF9933);
                    tagView.setBackgroundResource(R.drawable.setting_button_bg);
                    tagView.setOnClickListener(popup.tagClickListener);
                    popup.flowLayout.addView(tagView);
                }
            }
        }
        popup.popupWindow.showAsDropDown(popup.hashtagIconView);
    }

    /**
     * A long press on the icon clears all hashtags typed so far.
     */
    @LongClick(R.id.hashtag_icon)
    public void onLongClickHashtagIcon() {
        hashtagEdit.getEditableText().clear();
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Click(R.id.alarm_settings)
    public void onClickAlarmSettingsView() {
        // Channel settings exist only from Android O. The "alarm" channel id must match the
        // channel the alarms post on. A device without that screen shows the exception message
        // instead.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            try {
                Intent intent=new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "alarm");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastHelper.showToastInternal(e.getMessage(), false);
            }
        }
    }
}
