/*
 * Builds and posts ongoing task notifications. showConfigDialog shows a form prefilled from the
 * saved notification settings and from the task's background color when one is set. On OK it saves
 * the settings, stores a notification row through NotificationTable (upsert for a task, insert for
 * free text) and posts it. notifyTask does the same with the saved settings and no dialog, and
 * postAllNotifications reposts every stored row. postNotification turns a stored row into either a
 * custom RemoteViews layout or a standard notification with a close action, using ids derived from
 * the row id.
 */
package com.draroza.tasks.activity.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.draroza.base.ServiceLocator;
import com.draroza.base.dialog.ChoiceItems;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.task.UiThread;
import com.draroza.base.common.NotificationHelper;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.common.ViewUtils;
import com.draroza.tasks.R;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.TaskPrefs.NotiConfig;
import com.draroza.tasks.activity.TaskWriteActivity;
import com.draroza.tasks.database.NotificationTable;
import com.draroza.tasks.database.ProjectTable;
import com.draroza.tasks.dto.NotificationDto;
import com.draroza.tasks.dto.Project;
import com.draroza.tasks.dto.TaskNode;
import com.draroza.tasks.receiver.NotificationEventReceiver;

import java.util.List;

public final class TaskNotifier {

	/**
	 * Used for inflating, dialogs, pending intents and system services, and also read by the color
	 * and text size listeners.
	 */
	final Context context;

	public TaskNotifier(Context context) {
		this.context = context;
	}

	/**
	 * A null taskNode means a free-text notification: the name starts empty and focused, the
	 * dialog sits at the top, auto cancel is disabled, and OK inserts a row instead of upserting
	 * one.
	 */
	public final void showConfigDialog(final TaskNode taskNode) {
		View root = LayoutInflater.from(context).inflate(R.layout.noti_config, null);
		EditText nameEditText = ViewUtils.findView(root, R.id.name);
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.send_to_notification)
				.setView(root)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, null)
				.create();
		// custom view
		CheckBox customViewCheckBox = ViewUtils.findView(root, R.id.custom_view);
		// background color
		View backgroundColorLayout = ViewUtils.findView(root, R.id.background_layout);
		View backgroundColorView = ViewUtils.findView(root, R.id.background_color);
		// text size
		View textSizeLayout = ViewUtils.findView(root, R.id.text_size_layout);
		TextView textSizeView = ViewUtils.findView(root, R.id.text_size);
		// auto cancel
		CheckBox autoCancelCheckBox = ViewUtils.findView(root, R.id.auto_cancel);
		CheckBox randomColorCheckBox = ViewUtils.findView(root, R.id.random_color);
		CheckBox hideStatusBarIconCheckBox = ViewUtils.findView(root, R.id.hide_status_bar_icon);
		CheckBox centerAlignCheckBox = ViewUtils.findView(root, R.id.center_align);
		// postNotification uses auto cancel only for rows with a task id, so the box is disabled
		// when there is no task.
		autoCancelCheckBox.setEnabled(taskNode != null);
		// text size choices
		final ChoiceItems textSizeItems = new ChoiceItems.Builder()
				.addResource(R.string.extra_large, 30)
				.addResource(R.string.large, 20)
				.addResource(R.string.medium, 15)
				.addResource(R.string.small, 9)
				.build();
		final NotiConfig notiConfig = TaskPrefs.getNotiConfig();
		customViewCheckBox.setChecked(notiConfig.customView);
		int color = notiConfig.backgroundColor;
		// A task's own background color overrides the saved one; 0 counts as unset.
		if (taskNode != null && taskNode.bgColor != 0) {
			color = taskNode.bgColor;
		}
		backgroundColorView.setBackgroundColor(color);
		// The tag holds the current color so the OK handler can read it back;
		// ColorSelectedListener keeps background and tag in step.
		backgroundColorView.setTag(color);
		// The label is looked up by the saved size value, one of 30, 20, 15 or 9, which
		// postNotification later applies in sp.
		textSizeView.setText(textSizeItems.getLabel(notiConfig.textSize));
		textSizeView.setTag(notiConfig.textSize);

		autoCancelCheckBox.setChecked(notiConfig.autoCancel);
		randomColorCheckBox.setChecked(notiConfig.randomColor);
		hideStatusBarIconCheckBox.setChecked(notiConfig.hideStatusBarIcon);
		centerAlignCheckBox.setChecked(notiConfig.centerAlign);
		backgroundColorLayout.setOnClickListener(new ColorClickListener(this, backgroundColorView));
		textSizeLayout.setOnClickListener(new TextSizeClickListener(this, textSizeItems, textSizeView));
		if (taskNode != null) {
			nameEditText.setText(taskNode.title);
		} else {
			// With no task, the dialog moves to the top and the keyboard request is posted. Focus
			// is taken below, before that posted callback checks it.
			dialog.getWindow().setGravity(Gravity.TOP);
			UiThread.post(() -> showSoftKeyboard(dialog, nameEditText));
			nameEditText.requestFocus();
		}
		dialog.show();
		// getButton is called after show, and the OK button's listener is replaced so empty input
		// can keep the dialog open; it is dismissed by hand below.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				String input = nameEditText.getText().toString();
				if (TextUtils.isEmpty(input)) {
					ToastHelper.showResourceToastDefault(R.string.input_value_empty);
					return;
				}
				CheckBox customViewV = ViewUtils.findView(root, R.id.custom_view);
				View backgroundColor = ViewUtils.findView(root, R.id.background_color);
				TextView textSize = ViewUtils.findView(root, R.id.text_size);
				CheckBox autoCancel = ViewUtils.findView(root, R.id.auto_cancel);
				CheckBox randomColor = ViewUtils.findView(root, R.id.random_color);
				CheckBox hideStatusBarIcon = ViewUtils.findView(root, R.id.hide_status_bar_icon);
				CheckBox centerAlign = ViewUtils.findView(root, R.id.center_align);

				NotiConfig newNotiConfig = new NotiConfig();
				newNotiConfig.customView = customViewV.isChecked();
				// Casting the tags unboxes the Integer values set above and by the listeners.
				newNotiConfig.backgroundColor = (int) backgroundColor.getTag();
				newNotiConfig.textSize = (int) textSize.getTag();
				newNotiConfig.autoCancel = autoCancel.isChecked();
				newNotiConfig.randomColor = randomColor.isChecked();
				newNotiConfig.hideStatusBarIcon = hideStatusBarIcon.isChecked();
				newNotiConfig.centerAlign = centerAlign.isChecked();
				// Settings are saved before the row is written, so they persist even if storing
				// fails.
				TaskPrefs.setNotiConfig(newNotiConfig);

				NotificationDto notificationDto;
				// Free text gets 0, which postNotification draws as dark gray in the custom
				// layout.
				final int textColor = taskNode != null ? taskNode.color : 0;
				if (taskNode != null) {
					notificationDto = NotificationTable.TableTag.getInstance()
							.upsert(taskNode.getProjectId(), taskNode.id, input, textColor, newNotiConfig);
				} else {
					notificationDto = NotificationTable.TableTag.getInstance()
							.insert(input, textColor, newNotiConfig);
				}
				dialog.dismiss();
				// A null result means no row was stored; the dialog is already closed, so only a
				// toast reports it.
				if (notificationDto != null) {
					postNotification(notificationDto);
				} else {
					ToastHelper.showResourceToastDefault(R.string.error_unknown);
				}
			}
		});

	}

	/**
	 * Runs from a posted callback, so it checks again that the dialog is still showing and the
	 * field still has focus before asking for the keyboard. It then moves the cursor to the end of
	 * the text.
	 */
	private void showSoftKeyboard(AlertDialog dialog, EditText nameEditText) {
		if (!dialog.isShowing()) {
			return;
		}
		if (!nameEditText.hasFocus()) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
		nameEditText.setSelection(nameEditText.getText().length());
	}

	/**
	 * Uses the saved settings unchanged, with the task's own title and text color. A null task or
	 * an upsert that returns null posts nothing.
	 */
	public final void notifyTask(TaskNode task) {
		if (task == null) {
			return;
		}
		NotiConfig notiConfig = TaskPrefs.getNotiConfig();
		NotificationDto notificationDto = NotificationTable.TableTag.getInstance().upsert(task.getProjectId(),
				task.id, task.title, task.color, notiConfig);
		if (notificationDto != null) {
			postNotification(notificationDto);
		}
	}

	/**
	 * Derives ids, builds the content, attaches an open-task intent when the row has a task, then
	 * cancels and re-notifies.
	 */
	public final void postNotification(NotificationDto dto) {
		// The long row id is cast to int before the offsets are added. Example for row 7:
		// notification 1000007, close broadcast 2000007, open activity 3000007.
		int id = (int) dto.getId();
		// separate id ranges for the notification and its pending intents
		final int notificationId = id + 1000000;
		final int activityRequestCode = id + 3000000;
		final int cancelRequestCode = id + 2000000;
		final long projectId = dto.getProjectId();
		final long taskId = dto.getTaskId();
		final NotiConfig notiConfig = NotiConfig.fromJson(dto.getNotiConfig());
		RemoteViews remoteViews = null;
		if (notiConfig.customView) {
			remoteViews = new RemoteViews(context.getPackageName(),
					notiConfig.centerAlign ? R.layout.noti_item_center_align : R.layout.noti_item);
			// color
			int textColor = dto.getTextColor() == 0 ? Color.DKGRAY : dto.getTextColor();
			remoteViews.setTextColor(R.id.noti_name, textColor);
			// A random color chosen with the text color passed in is used when randomColor is set,
			// otherwise the saved color. A result of 0 leaves the layout's own background.
			int backgroundColor = 0;
			if (notiConfig.randomColor) {
				backgroundColor = Dialogs.pickUnusedColor(new int[]{textColor});
			} else if (notiConfig.backgroundColor != 0) {
				backgroundColor = notiConfig.backgroundColor;
			}
			if (backgroundColor != 0) {
				remoteViews.setInt(R.id.noti_layout, "setBackgroundColor", backgroundColor);
			}
			remoteViews.setTextViewText(R.id.noti_name, dto.getTitle());
			// Sizes of 0 or less fall back to 1 sp.
			int textSize = notiConfig.textSize > 0 ? notiConfig.textSize : 1;
			// The unit-taking setTextViewTextSize exists only from Jelly Bean; older versions call
			// setTextSize through setFloat, whose single-argument form is in sp.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				remoteViews.setTextViewTextSize(R.id.noti_name, TypedValue.COMPLEX_UNIT_SP, textSize);
			} else {
				remoteViews.setFloat(R.id.noti_name, "setTextSize", textSize);
			}
			// The custom layout carries its own close button, wired here; the standard style gets
			// a close action further down instead.
			Intent cancelIntent = NotificationEventReceiver.createCancelIntent(context, id, notificationId);
			remoteViews.setOnClickPendingIntent(R.id.cancel_noti, PendingIntent.getBroadcast(context, cancelRequestCode, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		String projectName = null;
		PendingIntent contentIntent = null;
		// Only rows tied to a task get a project subtitle and a tap intent; free-text rows open
		// nothing when tapped.
		if (taskId > 0) {
			ProjectTable projectTable = ServiceLocator.getOrCreate(ProjectTable.class);
			Project project = projectTable.getProject(projectId);
			projectName = project != null ? project.name : null;
			// With autoCancel on, the notification id and row id go to the activity; otherwise
			// both are 0.
			Intent eventIntent = TaskWriteActivity.newFromNotificationIntent(context, projectId, taskId,
					notiConfig.autoCancel ? notificationId : 0,
					notiConfig.autoCancel ? id : 0);
			contentIntent = PendingIntent.getActivity(context, activityRequestCode, eventIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		String appName = context.getString(R.string.app_name);
		final NotificationCompat.Builder builder = new NotificationHelper.NotificationBuilder(context)
				.setContentTitle(appName)
				.setSubText(projectName)
				.setContentText(dto.getTitle())
				.setSmallIcon(R.drawable.ic_checkbox_marked_outline_white_24dp)
				.setContentIntent(contentIntent)
				.setContent(remoteViews)
				.setAutoCancel(false);
		// Marked ongoing, with auto cancel off, so a tap alone doesn't remove it; closing goes
		// through the cancel intent.
		builder.setOngoing(true);
		// minimum priority hides the status bar icon
		builder.setPriority(notiConfig.hideStatusBarIcon ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_DEFAULT);
		// define action
		if (!notiConfig.customView) {
			Intent cancelIntent = NotificationEventReceiver.createCancelIntent(context, id, notificationId);
			PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, cancelRequestCode, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.addAction(R.drawable.ic_close_grey600_24dp, context.getString(R.string.close), cancelPendingIntent);
		}
		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first makes a repost replace any earlier notification for the same row.
		notificationManager.cancel(notificationId);
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Reposts every stored row through a fresh TaskNotifier on the same context; an empty table
	 * posts nothing.
	 */
	public final void postAllNotifications() {
		List<NotificationDto> notiList = NotificationTable.TableTag.getInstance().getAll();
		TaskNotifier instance = new TaskNotifier(context);
		for (NotificationDto notiDto : notiList) {
			instance.postNotification(notiDto);
		}
	}
}
