package com.draroza.tasks.activity;

import android.content.DialogInterface;

final class TaskWriteActivityClosure3 implements DialogInterface.OnClickListener {
  final TaskWriteActivity activity;

  TaskWriteActivityClosure3(TaskWriteActivity paramTaskWriteActivity) {
    this.activity = paramTaskWriteActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    this.activity.onConfirmed();
  }
}
