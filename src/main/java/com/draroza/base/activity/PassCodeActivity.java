/*
 * Shows a four-digit keypad in one of three modes. Lock sets a new passcode by asking for it
 * twice; Confirm and Unlock check one entry against the stored passcode. Digits go into
 * firstEntry, or into confirmEntry once confirming is set, and enteredCount indexes both those
 * arrays and the four dot images. When the fourth digit arrives, the work is posted on handler
 * with a 200 ms delay to ResetEntryRunnable, EnableConfirmRunnable or VerifyPasscodeRunnable.
 * Those runnables write this activity's fields directly, on the same thread as the clicks.
 */
package com.draroza.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draroza.base.AppResources;
import com.draroza.base.BaseActivity;
import com.draroza.base.auth.FingerprintView;

public class PassCodeActivity extends BaseActivity {

    /**
     * Passes the mode as its ordinal, which onCreate maps back to the enum. FLAG_ACTIVITY_NEW_TASK
     * allows a non-activity context here.
     */
    public static void start(Context context, LockMode mode) {
        Intent intent  = new Intent(context, PassCodeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("mode", mode.ordinal());
        context.startActivity(intent);
    }

    final Handler handler = new Handler();

    /**
     * Kept when the intent carries no mode or an unknown ordinal.
     */
    LockMode mode = LockMode.Confirm;

    /**
     * One digit 0-9 per position. firstEntry holds the first round, and confirmEntry holds the
     * Lock mode repeat to compare against it.
     */
    int[] firstEntry = new int[4];
    int[] confirmEntry = new int[4];
    TextView titleView;
    TextView subTitleView;
    ImageView[] dotViews = new ImageView[4];
    /**
     * Digits typed in the current round, 0 to 4; it is also the index of the next dot and array
     * slot.
     */
    int enteredCount = 0;

    /**
     * Set only in Lock mode after the first four digits, so later digits go into confirmEntry.
     */
    boolean confirming = false;

    static final int emptyDotRes = AppResources.DrawableIds.ic_checkbox_blank_circle_outline_grey600_48dp;
    static final int filledDotRes = AppResources.DrawableIds.ic_check_circle_outline_grey600_48dp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.passcode_activity);

        Intent intent = getIntent();
        // Compares the ordinal with each constant; no match leaves mode at Confirm.
        int intMode = intent.getIntExtra("mode", LockMode.Confirm.ordinal());
        for (LockMode passCodeMode : LockMode.values()) {
            if (passCodeMode.ordinal() == intMode) {
                mode = passCodeMode;
                break;
            }
        }

        if (mode == LockMode.Lock || mode == LockMode.Unlock) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        titleView = findViewById(AppResources.AttrIds.title);
        subTitleView = findViewById(AppResources.AttrIds.subTitle);
        dotViews[0] = findViewById(AppResources.AttrIds.imageView01);
        dotViews[1] = findViewById(AppResources.AttrIds.imageView02);
        dotViews[2] = findViewById(AppResources.AttrIds.imageView03);
        dotViews[3] = findViewById(AppResources.AttrIds.imageView04);

        findViewById(AppResources.AttrIds.button_00).setOnClickListener(buttonClickListener);
        findViewById(AppResources.AttrIds.button_01).setOnClickListener(buttonClickListener);
        findViewById(AppResources.AttrIds.button_02).setOnClickListener(buttonClickListener);
        findViewById(AppResources.AttrIds.button_03).setOnClickListener(buttonClickListener);
        findViewById(AppResources.AttrIds.button_04).setOnClickListener(buttonClickListener);
        findViewById(AppResources.AttrIds.button_05).setOnClickListener(buttonClickListener);
        findViewById(AppResources.AttrIds.button_06).setOnClickListener(buttonClickListener);
        findViewById(AppResources.AttrIds.button_07).setOnClickListener(buttonClickListener);
        findViewById(AppResources.AttrIds.button_08).setOnClickListener(buttonClickListener);
        findViewById(AppResources.AttrIds.button_09).setOnClickListener(buttonClickListener);
        findViewById(AppResources.AttrIds.buttonCancel).setOnClickListener(buttonClickListener);
        findViewById(AppResources.AttrIds.buttonBackspace).setOnClickListener(buttonClickListener);

        // Confirm and Unlock share the same subtitle and differ only in title.
        if (mode == LockMode.Lock) {
            titleView.setText(AppResources.StringIds.passcode_set_passcode);
            subTitleView.setText(AppResources.StringIds.passcode_enter_a_passcode);
        } else if (mode == LockMode.Confirm) {
            titleView.setText(AppResources.StringIds.passcode_confirm_passcode);
            subTitleView.setText(AppResources.StringIds.passcode_enter_your_passcode);
        } else if (mode == LockMode.Unlock) {
            titleView.setText(AppResources.StringIds.passcode_unlock_passcode);
            subTitleView.setText(AppResources.StringIds.passcode_enter_your_passcode);
        }

        // A fingerprint view is added only in Confirm mode on API 23 and above. The callback given
        // to setOnAuthenticated finishes the activity, just as a correct passcode does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mode == LockMode.Confirm) {
                LinearLayout linearLayout = findViewById(AppResources.AttrIds.linearLayout1);
                FingerprintView fingerprintView = new FingerprintView(this, '\0');
                fingerprintView.setOnAuthenticated(new kotlin.jvm.functions.Function0<kotlin.Unit>() {
                    @Override public kotlin.Unit invoke() {
                        finish();
                        return null;
                    }
                });
                linearLayout.addView(fingerprintView);
            }
        }
    }

    /**
     * Lock and Unlock simply close. Confirm is never just finished here; it goes through exitApp
     * instead.
     */
    @Override public void onBackPressed() {
        if (mode == LockMode.Lock || mode == LockMode.Unlock) {
            finish();
        } else if (mode == LockMode.Confirm) {
            // Exit app
            exitApp();
        }
    }

    /**
     * Moves the whole task to the back first, then posts System.exit(0) 100 ms later on the
     * handler instead of calling it at once.
     */
    private void exitApp() {
        moveTaskToBack(true);
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                System.exit(0);
            }
        }, 100);
    }

    /**
     * A button's index in this array is the digit it enters: button_00 is 0 and button_09 is 9.
     */
    private int[] buttonIds = {
            AppResources.AttrIds.button_00, AppResources.AttrIds.button_01, AppResources.AttrIds.button_02,
            AppResources.AttrIds.button_03, AppResources.AttrIds.button_04, AppResources.AttrIds.button_05,
            AppResources.AttrIds.button_06, AppResources.AttrIds.button_07, AppResources.AttrIds.button_08,
            AppResources.AttrIds.button_09
    };

    /**
     * One listener serves all twelve keys. Cancel and backspace are told apart by id, and every
     * other key is treated as a digit.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override public final void onClick(View v) {
            if (v.getId() == AppResources.AttrIds.buttonCancel) {
                if (mode == LockMode.Lock || mode == LockMode.Unlock) {
                    finish();
                } else if (mode == LockMode.Confirm) {
                    exitApp();
                }
            } else if (v.getId() == AppResources.AttrIds.buttonBackspace) {
                // enteredCount never drops below zero. After stepping back it points at the last
                // filled dot, which is then emptied; with nothing typed, dot 0 is emptied again
                // and nothing changes.
                if (enteredCount > 0) {
                    enteredCount--;
                }
                if (enteredCount >= 0) {
                    dotViews[enteredCount].setImageResource(emptyDotRes);
                }
            } else {
                int buttonId = v.getId();
                // Digits past the fourth are ignored until a runnable or the Lock branch resets
                // enteredCount.
                if (enteredCount < 4) {
                    int entry = 0;
                    // The matching position in buttonIds is the digit recorded.
                    for (int i = 0; i <= buttonIds.length; i++) {
                        if (buttonId == buttonIds[i]) {
                            entry = i;
                            break;
                        }
                    }

                    if (confirming) {
                        confirmEntry[enteredCount] = entry;
                    } else {
                        firstEntry[enteredCount] = entry;
                    }
                    dotViews[enteredCount].setImageResource(filledDotRes);
                    enteredCount++;

                    // Pass code set mode.
                    if (mode == LockMode.Lock && enteredCount == 4 && confirming) {
                        // Builds the passcode string while comparing the two rounds. For example,
                        // 1,2,3,4 against 1,2,3,4 gives "1234", while a mismatch at any position
                        // stops the loop with same false.
                        String confirmedPassword = "";
                        boolean same = true;
                        for (int i = 0; i < 4; i++) {
                            if (firstEntry[i] == confirmEntry[i]) {
                                confirmedPassword += String.valueOf(firstEntry[i]);
                            } else {
                                same = false;
                                break;
                            }
                        }

                        // A match stores the passcode in LockState and closes the screen. A
                        // mismatch leaves the fourth dot filled for 200 ms before
                        // ResetEntryRunnable starts over from the first round.
                        if (same) {
                            LockState.SingletonHolder.getInstance().setPassword(confirmedPassword);
                            finish();
                        } else {
                            handler.postDelayed(new ResetEntryRunnable(PassCodeActivity.this), 200);
                        }
                    } else if (enteredCount == 4) {
                        // End of the first Lock round. enteredCount resets and the second round
                        // starts at once, and 200 ms later EnableConfirmRunnable empties the dots.
                        if (mode == LockMode.Lock) {
                            subTitleView.setText(AppResources.StringIds.passcode_enter_your_passcode);
                            enteredCount = 0;
                            confirming = true;
                            handler.postDelayed(new EnableConfirmRunnable(PassCodeActivity.this), 200);
                        } else {
                            // Confirm and Unlock join the digits into a string, e.g. 0,4,0,7
                            // becomes "0407", for VerifyPasscodeRunnable to compare with the
                            // stored passcode.
                            String confirmed = "";
                            for (int i = 0; i < 4; i++) {
                                confirmed += String.valueOf(firstEntry[i]);
                            }
                            handler.postDelayed(new VerifyPasscodeRunnable(PassCodeActivity.this, confirmed), 200);
                        }
                    }
                }
            }
        }
    };

}
