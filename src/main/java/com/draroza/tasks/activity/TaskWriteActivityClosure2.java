package com.draroza.tasks.activity;

import android.content.DialogInterface;

final class TaskWriteActivityClosure2 implements DialogInterface.OnClickListener {
  final TaskWriteActivity activity;
  final String filePath;
  final String anId;
  final String aTxt;

  TaskWriteActivityClosure2(TaskWriteActivity paramTaskWriteActivity, String paramFilePath, String paramId, String paramText) {
    this.activity = paramTaskWriteActivity;
    this.filePath = paramFilePath;
    this.anId = paramId;
    this.aTxt = paramText;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    this.activity.onConfirmed(this.filePath, this.anId, this.aTxt);
  }
}
