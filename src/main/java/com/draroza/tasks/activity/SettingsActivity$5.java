package com.draroza.tasks.activity;

import android.app.Dialog;

import com.inapp.billing.Billing;
import com.inapp.billing.PurchaseEvent;
import com.draroza.base.dialog.Dialogs;
import com.draroza.base.dialog.InputDialogBuilder;
import com.draroza.base.event.AsyncCallback;
import com.draroza.base.event.Bus;
import com.draroza.base.common.LicenseChecker;
import com.draroza.base.common.ToastHelper;

final class SettingsActivity$5 implements InputDialogBuilder.OkListener {
  final SettingsActivity activity;

  SettingsActivity$5(SettingsActivity paramSettingsActivity) {
    this.activity = paramSettingsActivity;
  }

  @Override
  public final void onOk(String paramString) {
    final Dialog dialog = Dialogs.showProgressDialog(this.activity);
    LicenseChecker.requestPromotion(paramString.trim(), new AsyncCallback() {
          @Override
          public final void onFailure(Exception param1Exception) {
            dialog.dismiss();
            Dialogs.showAlert(SettingsActivity$5.this.activity, "Key authentication failed:\n" + param1Exception.getMessage());
          }

          @Override
          public final void onSuccess(Object param1Object) {
            dialog.dismiss();
            Billing.purchased.setBoolean(true);
            Bus.getInstance().post(new PurchaseEvent());
            ToastHelper.showToastInternal("Thank you", false);
          }
        });
  }
}
