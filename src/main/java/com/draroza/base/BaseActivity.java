/*
 * Base activity that applies the current theme, forwards lifecycle events to registered
 * DialogCallbacks and enforces a passcode lock. onPause, onStop and onBackPressed stamp the time into the
 * shared LockState. The next onResume of any BaseActivity compares the clock against that stamp
 * and then resets it to Long.MAX_VALUE. Permission results go first to handlePermissionResult and,
 * if it does not consume them, are posted through SharedHolder.
 */
package com.draroza.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.draroza.base.activity.LockMode;
import com.draroza.base.activity.LockState;
import com.draroza.base.activity.PassCodeActivity;
import com.draroza.base.permission.PermissionResult;
import com.draroza.base.prefs.AppSettings;
import com.draroza.base.task.SharedHolder;
import com.draroza.base.theme.ThemeManager;
import com.draroza.base.util.DialogCallback;
import com.draroza.base.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    protected boolean destroyed;
    public final DialogHelper dialogHelper = new DialogHelper(this);
    protected final List<DialogCallback> listeners = new ArrayList<>();
    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;

        Pair themeIds = ThemeManager.getInstance().themeIds;

        // The theme has to be set before super.onCreate so it is in effect when the window and
        // views are built; with no theme pair the manifest theme stays.
        if (themeIds != null) {
            int themeId = (Integer) themeIds.first;
            setTheme(themeId);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        for (DialogCallback callback : listeners) {
            callback.onShown();
        }

        LockState lockState = LockState.SingletonHolder.getInstance();
        boolean passcodeEnabled = AppSettings.enabledPasscode.getBoolean();

        // ask for the pass code after 10 minutes in the background
        if (passcodeEnabled && (System.currentTimeMillis() - lockState.leftAt >= 600000L) && !(this instanceof PassCodeActivity)) {
            PassCodeActivity.start(this, LockMode.Confirm);
        }

        // This disarms the check until the next onStop or back press records a new time.
        lockState.leftAt = Long.MAX_VALUE;
    }

    @Override
    public void onPause() {
        // Every registered callback gets onCancel on each pause and onShown again on the next
        // resume.
        for (DialogCallback callback : listeners) {
            callback.onCancel();
        }
        LockState.SingletonHolder.getInstance().leftAt = System.currentTimeMillis();

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        LockState lockState = LockState.SingletonHolder.getInstance();
        lockState.leftAt = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        // Set first so isFinishingOrDestroyed already returns true while callbacks run onDismiss.
        destroyed = true;

        for (DialogCallback callback : listeners) {
            callback.onDismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        LockState lockState = LockState.SingletonHolder.getInstance();
        // Recording the time here starts the lock timer when the user leaves by back, not only on
        // onStop.
        lockState.leftAt = System.currentTimeMillis();

        // If the base back handling throws IllegalStateException, the activity is finished
        // directly instead of crashing.
        try {
            super.onBackPressed();
        } catch (IllegalStateException exception) {
            finish();
        }
    }

    public final boolean isFinishingOrDestroyed() {
        return destroyed || super.isFinishing();
    }

    protected final void addListener(DialogCallback callback) {
        // Duplicates, compared by equals, are ignored so a callback is notified only once per
        // event.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // ActionBar 의 UP/BACK 버튼이 눌린 경우
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionResult result = new PermissionResult(this, requestCode, permissions, grantResults);

        // A subclass returns true from handlePermissionResult to consume the result; otherwise it
        // is posted through SharedHolder.get().
        if (!handlePermissionResult(result)) {
            SharedHolder.get().post(result);
        }
    }

    protected boolean handlePermissionResult(PermissionResult result) {
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return super.getMenuInflater();
    }
}
