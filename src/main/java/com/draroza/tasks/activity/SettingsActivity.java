/*
 * Settings screen for the task app: it shows each task preference on a settings row and writes the
 * user's changes back to TaskPrefs, AppSettings or BillingSettings. onCreate injects the views,
 * registers with the shared event bus and wires the list dialogs, while onResume re-reads every
 * preference into its row, so changes made on other screens, such as the passcode screen, appear
 * on return. Most clicks flip a checkbox and store the new boolean, and many also set RESULT_OK so
 * the launching activity can see something changed. Ad removal goes through BillingHelper or a
 * promotion key, and both paths end in a PurchaseCompletedEvent that hides the remove-ads row.
 */
package com.draroza.tasks.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.app.billing.A2Closure3;
import com.app.billing.BillingHelper;
import com.app.billing.BillingSettings;
import com.app.billing.PurchaseCompletedEvent;
import com.draroza.base.activity.LayoutActivity;
import com.draroza.base.activity.LockMode;
import com.draroza.base.activity.LockState;
import com.draroza.base.activity.PassCodeActivity;
import com.draroza.base.annotation.Click;
import com.draroza.base.annotation.ViewById;
import com.draroza.base.dialog.ChoiceClickListener;
import com.draroza.base.dialog.ChoiceItems;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.dialog.InputDialogBuilder;
import com.draroza.base.logging.Logger;
import com.draroza.base.prefs.AppSettings;
import com.draroza.base.prefs.BooleanPref;
import com.draroza.base.prefs.PreferenceBase;
import com.draroza.base.common.AppInfo;
import com.draroza.base.common.LicenseChecker;
import com.draroza.base.common.ToastHelper;
import com.draroza.base.common.ViewUtils;
import com.draroza.base.common.ViewInjector;
import com.draroza.base.view.CommonSettingsView;
import com.draroza.base.view.SettingsActionHandler;
import com.draroza.base.task.AsyncCallback;
import com.draroza.base.task.SharedHolder;
import com.squareup.otto.Subscribe;
import com.draroza.tasks.ChangeLog;
import com.draroza.tasks.R;
import com.draroza.tasks.TaskPrefs;
import com.draroza.tasks.activity.main.TaskNotifier;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsActivity extends LayoutActivity {
	/**
	 * Font sizes offered in the text-size dialog, filled by the static initializer; textSizeLabels
	 * holds the same numbers as strings, so the dialog's index selects both the size and its
	 * label.
	 */
	private static int[] textSizes;
	private static String[] textSizeLabels;

	@ViewById(R.id.developer_another_apps)
	CommonSettingsView developerAnotherAppsView;
	@ViewById(R.id.add_task_to_top)
	CommonSettingsView addTaskToTopView;
	@ViewById(R.id.add_taskname_padding)
	CommonSettingsView addTaskNamePaddingView;
	@ViewById(R.id.passcode)
	CommonSettingsView passcodeView;
	@ViewById(R.id.completed_task_to_bottom)
	CommonSettingsView completedTaskToBottomView;
	@ViewById(R.id.remove_ads)
	CommonSettingsView removeAdsView;
	@ViewById(R.id.complete_child_tasks_when_completed)
	CommonSettingsView completeChildTasksView;
	@ViewById(R.id.hide_done_task)
	CommonSettingsView hideDoneTaskView;
	@ViewById(R.id.slide_on_right)
	CommonSettingsView slideOnRightView;
	@ViewById(R.id.cannot_checked_unless_all_checked)
	CommonSettingsView cannotCheckedUnlessAllView;
	@ViewById(R.id.check_parent_when_all_checked)
	CommonSettingsView checkParentWhenAllView;
	@ViewById(R.id.dark_mode)
	CommonSettingsView darkModeView;
	@ViewById(R.id.hide_fast_scrollbar)
	CommonSettingsView hideFastScrollbarView;
	@ViewById(R.id.uncheck_parent_task_when_child_unchecked)
	CommonSettingsView uncheckParentView;

	CommonSettingsView textSizeView;
	CommonSettingsView completeByClickView;
	CommonSettingsView completedTaskItalicView;
	CommonSettingsView updateHistoryView;
	CommonSettingsView appRatingView;
	CommonSettingsView taskNameMaxLinesView;

	/**
	 * Created on the first remove-ads click and disposed in onDestroy, so it stays null until
	 * then.
	 */
	BillingHelper billingHelper;
	/**
	 * Long presses on the remove-ads row; never reset, so once it reaches 3 every later long press
	 * opens the promotion dialog.
	 */
	private int promoTapCount;

	/**
	 * Maps each label to a max-lines value, with 0 meaning no limit; onResume looks up the label
	 * by the stored value.
	 */
	ChoiceItems maxLinesOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before the base onCreate runs; the @ViewById fields can be used only after the
		// injection on the next line.
		layoutResId = R.layout.settings_main;
		super.onCreate(savedInstanceState);
		ViewInjector.injectActivity(this);
		// Registration is what delivers PurchaseCompletedEvent to onPurchaseItemCompleted;
		// onDestroy unregisters to balance it.
		SharedHolder.get().register(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.settings);

		textSizeView = ViewUtils.findView(this, R.id.basic_text_size);
		completeByClickView = ViewUtils.findView(this, R.id.complete_by_click);
		completedTaskItalicView = ViewUtils.findView(this, R.id.completed_task_italic);
		updateHistoryView = ViewUtils.findView(this, R.id.update_history);
		appRatingView = findViewById(R.id.app_rating);
		taskNameMaxLinesView = ViewUtils.findView(this, R.id.task_name_max_lines);

		updateHistoryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String changeLog = ChangeLog.getText();
				// An empty change log shows no dialog at all.
				if (!TextUtils.isEmpty(changeLog)) {
					Dialogs.showAlert(context, changeLog);
				}
			}
		});

		maxLinesOptions = new ChoiceItems.Builder()
				.addResource(R.string.taskname_maxline_1, 1)
				.addResource(R.string.taskname_maxline_3, 3)
				.addResource(R.string.taskname_maxline_5, 5)
				.addResource(R.string.taskname_maxline_no_limit, 0)
				.build();
		taskNameMaxLinesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialogs.showListDialog(context, context.getString(R.string.taskname_maxlines),
						maxLinesOptions.getLabels(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog's index is used for both label and value, so they
								// always come from the same entry; e.g. which=2 shows the 5-line
								// label and stores 5.
								taskNameMaxLinesView.setValueText(maxLinesOptions.getLabels()[which]);
								TaskPrefs.taskNameMaxLines.setInt(maxLinesOptions.getValue(which));
								setResult(RESULT_OK);
							}
						});
			}
		});

		// Checked once at creation: if ads are already removed, the long-press promotion entry is
		// never attached.
		if (!BillingSettings.purchased.getBoolean()) {
			removeAdsView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					SettingsActivity.access$2600(SettingsActivity.this);
					return true;
				}
			});
		}
	}

	SettingsActionHandler settingsItemListener = new SettingsActionHandler(this) {

		@Override
		public final void handleAction(String prefKey, PreferenceBase prefObject,
					  final CommonSettingsView view, String currentValue) {
			// Only the text-size, complete-by-click and italic rows are handled here; every other
			// row falls through to the base handler.
			if (view == textSizeView) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the shared arrays, e.g. which=11 stores 22 and shows "22".
						TaskPrefs.textSize.setInt(textSizes[which]);
						view.setValueText(textSizeLabels[which]);
						SettingsActivity.this.setResult(RESULT_OK, null);
					}
				};
				Dialogs.showListDialog(SettingsActivity.this.context,
						SettingsActivity.this.context.getString(R.string.basic_text_size),
						textSizeLabels, listener);
			} else if (view == completeByClickView) {
				// Unlike the italic branch, this toggle does not set RESULT_OK.
				toggleCheckState(TaskPrefs.completeTaskByClick, completeByClickView);
			} else if (view == completedTaskItalicView) {
				toggleCheckState(TaskPrefs.completedTaskItalic, completedTaskItalicView);
				SettingsActivity.this.setResult(RESULT_OK, null);
			} else {
				super.handleAction(prefKey, prefObject, view, currentValue);
			}
		}
	};

	@Override
	public final SettingsActionHandler getActionHandler() {
		return settingsItemListener;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rows are refreshed here rather than in onCreate, so values changed while this screen was
		// hidden are shown again on return.
		if (textSizeView != null) {
			textSizeView.setValueText(TaskPrefs.textSize.valueString());
		}

		if (completeByClickView != null) {
			completeByClickView.setChecked(TaskPrefs.completeTaskByClick.getBoolean());
		}

		if (completedTaskItalicView != null) {
			completedTaskItalicView.setChecked(TaskPrefs.completedTaskItalic.getBoolean());
		}

		if (appRatingView != null) {
			appRatingView.setValueText(AppInfo.getVersionName());
		}

		appRatingView.setValueText(AppInfo.getVersionName());

		// 변경 시각 표시
		String dateString = SimpleDateFormat.getDateInstance().format(new Date(1563289813533L));
		// The description line is forced visible to show the formatted update date under the
		// version name.
		appRatingView.getDescriptionView().setVisibility(View.VISIBLE);
		appRatingView.getDescriptionView().setText(getString(R.string.updated_at_fmt, dateString));

		// Turns the stored value back into its label, e.g. 0 gives the no-limit label.
		String maxLines = maxLinesOptions.getLabel(TaskPrefs.taskNameMaxLines.getInt());
		taskNameMaxLinesView.setValueText(maxLines);

		addTaskNamePaddingView.setChecked(TaskPrefs.addTaskNamePadding.getBoolean());
		addTaskToTopView.setChecked(TaskPrefs.addTaskTopPosition.getBoolean());
		LockState.SingletonHolder.getInstance();
		// After PassCodeActivity returns, this re-reads the passcode flag so the checkbox matches
		// what was chosen there.
		passcodeView.setChecked(AppSettings.enabledPasscode.getBoolean());
		completedTaskToBottomView.setChecked(TaskPrefs.moveTaskBottomWhenCompleted.getBoolean());
		// Hidden once the purchase flag is set, whether by billing or by a promotion key.
		removeAdsView.setVisibility(BillingSettings.purchased.getBoolean() ? View.GONE : View.VISIBLE);
		completeChildTasksView.setChecked(TaskPrefs.completeChildTaskListAlso.getBoolean());
		hideDoneTaskView.setChecked(TaskPrefs.hideDoneTask.getBoolean());
		slideOnRightView.setChecked(TaskPrefs.slideOnRight.getBoolean());
		cannotCheckedUnlessAllView.setChecked(TaskPrefs.cannotCheckUnlessAllChecked.getBoolean());
		checkParentWhenAllView.setChecked(TaskPrefs.checkParentAllChecked.getBoolean());
		// darkModeOptions is a field initializer, so it already exists when the first onResume
		// runs.
		darkModeView.setValueText(darkModeOptions.getLabel(TaskPrefs.darkMode.getInt()));

		hideFastScrollbarView.setChecked(TaskPrefs.hideFastScrollbar.getBoolean());
		uncheckParentView.setChecked(TaskPrefs.uncheckParentWhenChildUnchecked.getBoolean());
	}

	@Click(R.id.add_taskname_padding)
	public void onClickAddTaskNamePadding(View view) {
		// The checkbox's current state is the source of truth here: it is inverted, shown, then
		// stored.
		boolean newValue = !addTaskNamePaddingView.checkBox.isChecked();
		addTaskNamePaddingView.setChecked(newValue);
		TaskPrefs.addTaskNamePadding.setBoolean(newValue);
		// RESULT_OK tells the caller to pick up the new padding setting.
		setResult(RESULT_OK);
	}

	@Click(R.id.developer_another_apps)
	public void onClickDeveloperAnotherApps(View view) {
		settingsItemListener.handleView(developerAnotherAppsView);
	}

	@Click(R.id.add_task_to_top)
	public void onClickAddTaskToTopPosition(View view) {
		boolean newValue = !addTaskToTopView.checkBox.isChecked();
		addTaskToTopView.setChecked(newValue);
		TaskPrefs.addTaskTopPosition.setBoolean(newValue);
	}

	@Click(R.id.passcode)
	public void onClickPasscode(View view) {
		LockState.SingletonHolder.getInstance();
		// Passcode on opens the passcode screen in Unlock mode and passcode off opens it in Lock
		// mode; the checkbox is only refreshed by onResume.
		LockMode lockMode = AppSettings.enabledPasscode.getBoolean()
				? LockMode.Unlock
				: LockMode.Lock;
		PassCodeActivity.start(context, lockMode);
	}

	@Click(R.id.completed_task_to_bottom)
	public void onClickCompletedTaskToBottom(View view) {
		BooleanPref pref = TaskPrefs.moveTaskBottomWhenCompleted;
		// Unlike the other toggles, the stored preference is flipped first and the checkbox is
		// then set from it.
		pref.setBoolean(!pref.getBoolean());
		completedTaskToBottomView.setChecked(TaskPrefs.moveTaskBottomWhenCompleted.getBoolean());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with request code 2001 go to the billing client so it can finish its purchase
		// flow; all others go to the base class.
		if (requestCode == 2001) {
			billingHelper.client.handleActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	static {
		// Fourteen sizes from 10 to 30, stepping by 1 up to 20 and then by 2, 3 and 5.
		textSizes = new int[] {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 25, 30};
		textSizeLabels = new String[textSizes.length];
		for (int i = 0; i < textSizes.length; ++i) {
			textSizeLabels[i] = String.valueOf(textSizes[i]);
		}
	}

	@Override
	public void onDestroy() {
		SharedHolder.get().unregister(this);
		// Disposed only if a remove-ads click ever created the helper.
		if (billingHelper != null) {
			billingHelper.client.dispose();
		}
		super.onDestroy();
	}

	@Click(R.id.remove_ads)
	public void onClickRemoveAds() {
		if (billingHelper == null) {
			billingHelper = new BillingHelper();
		}
		// The helper is created lazily and reused, so billing setup is done at most once while the
		// screen lives.
		final BillingHelper helper = billingHelper;
		if (!BillingSettings.purchased.getBoolean()) {
			try {
				// If setup is already finished the purchase starts at once; otherwise setup is
				// started and A2Closure3 receives the helper and this activity.
				if (helper.client.setupDone) {
					helper.requestPurchase(this);
				} else {
					helper.client.startSetup(new A2Closure3(helper, this));
				}
			} catch (Exception e) {
				// Failures are logged and swallowed, so the user sees no error and the row stays
				// visible.
				Logger.logThrowableMessage(e, "BillingHelper requestPurchase > startSetup");
			}
		}
	}

	@Subscribe
	public void onPurchaseItemCompleted(PurchaseCompletedEvent event) {
		// Fires for billing purchases and for promotion-key success alike, both of which post this
		// event.
		removeAdsView.setVisibility(View.GONE);
	}

	@Click(R.id.complete_child_tasks_when_completed)
	public void onClickCompleteChildTaskWhenCompleted() {
		boolean newValue = !completeChildTasksView.checkBox.isChecked();
		completeChildTasksView.setChecked(newValue);
		// This toggle does not set RESULT_OK.
		TaskPrefs.completeChildTaskListAlso.setBoolean(newValue);
	}

	@Click(R.id.hide_done_task)
	public void onClickHideDoneTask() {
		boolean newValue = !hideDoneTaskView.checkBox.isChecked();
		hideDoneTaskView.setChecked(newValue);
		TaskPrefs.hideDoneTask.setBoolean(newValue);
		setResult(RESULT_OK);
	}

	@Click(R.id.send_comment)
	public void onClickSendComment() {
		// A mailto SENDTO intent offers only mail apps in the chooser.
		Intent intent = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts("mailto", "feedback@tasks-app.example", null));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		// Prefills the body with the OS API level, app version code, manufacturer and model.
		intent.putExtra(Intent.EXTRA_TEXT, "OS version=" + Build.VERSION.SDK_INT
				+ "\nApp version=" + AppInfo.getVersionCode()
				+ "\nManufacturer=" + Build.MANUFACTURER
				+ "\nModel=" + Build.MODEL
				+ "\n\nHi\n\n(In English, please.)");
		try {
			// With no mail app the ActivityNotFoundException is swallowed and nothing happens.
			startActivity(Intent.createChooser(intent, getString(R.string.send_comment)));
		} catch (ActivityNotFoundException e) {
			// no app can send the mail
		}
	}

	@Click(R.id.slide_on_right)
	public void onClickSlideOnRight() {
		boolean newValue = !slideOnRightView.checkBox.isChecked();
		slideOnRightView.setChecked(newValue);
		TaskPrefs.slideOnRight.setBoolean(newValue);
		setResult(RESULT_OK);
	}

	@Click(R.id.cannot_checked_unless_all_checked)
	public void onClickCannotCheckedUnlessAllCheckedView() {
		boolean newValue = !cannotCheckedUnlessAllView.checkBox.isChecked();
		cannotCheckedUnlessAllView.setChecked(newValue);
		TaskPrefs.cannotCheckUnlessAllChecked.setBoolean(newValue);
		setResult(RESULT_OK);
	}

	@Click(R.id.check_parent_when_all_checked)
	public void onClickCheckParentWhenAllCheckedView() {
		boolean newValue = !checkParentWhenAllView.checkBox.isChecked();
		checkParentWhenAllView.setChecked(newValue);
		TaskPrefs.checkParentAllChecked.setBoolean(newValue);
		setResult(RESULT_OK);
	}

	@Click(R.id.recover_sticky_notification)
	public void onClickRecoverStickyNotification() {
		// Re-posts the sticky task notifications, then confirms with a toast.
		new TaskNotifier(this).postAllNotifications();
		ToastHelper.showResourceToastDefault(R.string.done);
	}

	final ChoiceItems darkModeOptions = new ChoiceItems.Builder()
			.addResource(R.string.dark_mode_auto, AppCompatDelegate.MODE_NIGHT_AUTO_TIME)
			.addResource(R.string.dark_mode_yes, AppCompatDelegate.MODE_NIGHT_YES)
			.addResource(R.string.dark_mode_no, AppCompatDelegate.MODE_NIGHT_NO)
			.build();

	@Click(R.id.dark_mode)
	public void onClickDarkMode() {
		// The value stored before the dialog opens; the listener compares against it so choosing
		// the same mode writes nothing.
		final int currentValue = TaskPrefs.darkMode.getInt();
		ChoiceItems options = darkModeOptions;
		ChoiceItems.OnChoiceListener choiceListener = new ChoiceItems.OnChoiceListener() {
			@Override
			public void onChoiceSelected(int newValue) {
				if (currentValue != newValue) {
					TaskPrefs.darkMode.setInt(newValue);
					// Applies the chosen mode through AppCompat at once, without waiting for a
					// restart.
					AppCompatDelegate.setDefaultNightMode(newValue);
				}
			}
		};
		String title = getString(R.string.dark_mode);
		String[] labels = options.getLabels();
		// index of the current value among the choices, -1 if it is not there
		int checkedIndex = 0;
		// Linear search over the options: e.g. a stored MODE_NIGHT_YES matches entry 1, which is
		// the one preselected in the dialog.
		while (true) {
			if (checkedIndex >= options.items.size()) {
				checkedIndex = -1;
				break;
			}
			if (options.items.get(checkedIndex).value == currentValue) {
				break;
			}
			checkedIndex++;
		}
		// ChoiceClickListener turns the chosen row into its value before calling onChoiceSelected.
		Dialogs.showSingleChoiceDialog(this, title, labels, checkedIndex,
				new ChoiceClickListener(options, choiceListener));
	}

	@Click(R.id.hide_fast_scrollbar)
	public void onClickHideFastScrollbar() {
		boolean newValue = !hideFastScrollbarView.checkBox.isChecked();
		hideFastScrollbarView.setChecked(newValue);
		TaskPrefs.hideFastScrollbar.setBoolean(newValue);
		setResult(RESULT_OK);
	}

	@Click(R.id.uncheck_parent_task_when_child_unchecked)
	public void onClickUncheckParentWhenChildUnchecked() {
		boolean newValue = !uncheckParentView.checkBox.isChecked();
		uncheckParentView.setChecked(newValue);
		// This toggle does not set RESULT_OK.
		TaskPrefs.uncheckParentWhenChildUnchecked.setBoolean(newValue);
	}

	// every third long press on "remove ads" asks for a promotion key
	static void access$2600(SettingsActivity activity) {
		// Once ads are removed, long presses are ignored and not counted.
		if (!BillingSettings.purchased.getBoolean()) {
			activity.promoTapCount++;
			if (activity.promoTapCount >= 3) {
				InputDialogBuilder builder = new InputDialogBuilder(activity);
				builder.title = "Enter Promotion Key";
				builder.okListener = new InputDialogBuilder.OkListener() {
					@Override
					public final void onOk(String paramString) {
						// The progress dialog stays up until the request calls back with either an
						// error or a success.
						final Dialog dialog = Dialogs.showProgressDialog(activity);
						// Surrounding whitespace in the key is trimmed before it is sent.
						LicenseChecker.requestPromotion(paramString.trim(), new AsyncCallback<Object>() {
							@Override
							public final void handleError(Exception param1Exception) {
								dialog.dismiss();
								// The alert shows the exception's message after the failure text.
								Dialogs.showAlert(activity, "Key authentication failed:\n" + param1Exception.getMessage());
							}

							@Override
							public final void handleSuccess(Object param1Object) {
								dialog.dismiss();
								// Stores the purchase flag, then posts the event that makes
								// onPurchaseItemCompleted hide the remove-ads row.
								BillingSettings.purchased.setBoolean(true);
								SharedHolder.get().post(new PurchaseCompletedEvent());
								ToastHelper.showToastInternal("Thank you", false);
							}
						});
					}
				};
				builder.create();
			}
		}
	}
}
