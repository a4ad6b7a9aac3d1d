/*
 * Drives the app lock under Robolectric from two sides. Host screens built on BaseActivity are set
 * up, paused, stopped and resumed with LockState's leftAt moved into the past, to see when a
 * resume starts PassCodeActivity. PassCodeActivity is launched in each LockMode and fed digit
 * taps, to see what it writes to AppSettings and whether it finishes. setUp resets the shared
 * LockState singleton before every test so no password or background time carries over.
 * resumeAfter, start and enter are the helpers the tests share.
 */
package com.draroza.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.draroza.base.AppResources;
import com.draroza.base.BaseActivity;
import com.draroza.base.BaseApplication;
import com.draroza.base.prefs.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

/** The app lock: BaseActivity's 10-minute rule and PassCodeActivity's Lock / Confirm / Unlock modes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class PassCodeLockTest {
    /**
     * Empty subclass, so BaseActivity's resume behaviour can be driven without a screen of its
     * own.
     */
    public static class HostActivity extends BaseActivity {
    }

    /**
     * Ten minutes in milliseconds (10 × 60 × 1000); tests place leftAt exactly this far back or
     * one minute less.
     */
    private static final long TEN_MINUTES = 600_000L;

    @Before
    public void setUp() {
        // Clears any passcode an earlier test set.
        LockState.setPassword("");
        // Sets leftAt to the largest long so no earlier background time carries over; tests that
        // need one overwrite it after stopping a screen.
        LockState.SingletonHolder.getInstance().leftAt = Long.MAX_VALUE;
    }

    @Test
    public void resumeAfterTenMinutesAwayAsksForPasscode() {
        LockState.setPassword("1234");
        // Exactly ten minutes away must already lock, so the boundary counts as expired.
        Intent next = resumeAfter(TEN_MINUTES);
        assertEquals(PassCodeActivity.class.getName(), next.getComponent().getClassName());
        // The lock screen must be asked to confirm the existing code, with the mode sent as the
        // enum ordinal under "mode"; the -1 default makes a missing extra fail.
        assertEquals(LockMode.Confirm.ordinal(), next.getIntExtra("mode", -1));
    }

    @Test
    public void resumeWithinTenMinutesDoesNotLock() {
        LockState.setPassword("1234");
        // Nine minutes away (600000 − 60000 = 540000 ms) must not start any screen.
        assertNull(resumeAfter(TEN_MINUTES - 60_000L));
    }

    @Test
    public void returningFromAnotherScreenAfterTenMinutesInUseDoesNotLock() {
        LockState.setPassword("1234");
        ActivityController<HostActivity> first = Robolectric.buildActivity(HostActivity.class).setup();
        first.pause();
        ActivityController<HostActivity> second = Robolectric.buildActivity(HostActivity.class).setup();
        first.stop();
        // Eleven minutes is written into leftAt while the second app screen is still in front;
        // bringing the first screen back after that must not lock.
        LockState.SingletonHolder.getInstance().leftAt = System.currentTimeMillis() - TEN_MINUTES - 60_000L;
        second.pause();
        first.restart().resume();
        // No lock screen even though leftAt lies eleven minutes back.
        assertNull(shadowOf(first.get()).getNextStartedActivity());
    }

    @Test
    public void lockModeSetsPasscodeEnteredTwice() {
        PassCodeActivity activity = start(LockMode.Lock);
        // Lock mode takes the code twice; only after the second matching entry is the code saved,
        // the lock enabled and the screen finished.
        enter(activity, 1, 2, 3, 4);
        enter(activity, 1, 2, 3, 4);
        assertTrue(AppSettings.enabledPasscode.getBoolean());
        assertEquals("1234", AppSettings.userPasscode.getString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmRefusesWrongCodeAndAcceptsRightOne() {
        LockState.setPassword("1234");
        PassCodeActivity activity = start(LockMode.Confirm);
        // A wrong code keeps the screen open and puts the invalid-passcode text in the subtitle.
        enter(activity, 9, 9, 9, 9);
        assertFalse(activity.isFinishing());
        TextView subTitle = activity.findViewById(AppResources.AttrIds.subTitle);
        assertEquals(activity.getString(AppResources.StringIds.passcode_invalid_passcode), subTitle.getText().toString());
        // The same screen accepts the right code after a failure.
        enter(activity, 1, 2, 3, 4);
        assertTrue(activity.isFinishing());
        assertTrue(AppSettings.enabledPasscode.getBoolean());
    }

    @Test
    public void unlockTurnsLockOff() {
        LockState.setPassword("1234");
        PassCodeActivity activity = start(LockMode.Unlock);
        // Unlock, given the right code, disables the lock and saves an empty string as the code.
        enter(activity, 1, 2, 3, 4);
        assertTrue(activity.isFinishing());
        assertFalse(AppSettings.enabledPasscode.getBoolean());
        assertEquals("", AppSettings.userPasscode.getString());
    }

    @Test
    public void fingerprintMatchUnlocksConfirm() {
        LockState.setPassword("1234");
        // Fingerprint use needs the permission, detected hardware and at least one enrolled print,
        // all set on Robolectric's shadow before the screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        PassCodeActivity activity = start(LockMode.Confirm);
        // A successful scan alone, with no digits typed, must finish the confirm screen.
        fingerprints.authenticationSucceeds();
        assertTrue(activity.isFinishing());
    }

    /** Resumes a host screen that went to the background awayMs ago; returns the screen it starts, if any. */
    private Intent resumeAfter(long awayMs) {
        // setup() runs create, start and resume, so the screen is in front before it goes to the
        // background.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        controller.pause().stop();
        // Written after stop so the away time is exactly awayMs before now, whatever stop
        // recorded.
        LockState.SingletonHolder.getInstance().leftAt = System.currentTimeMillis() - awayMs;
        controller.restart().resume();
        // Null when the resume started nothing.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private PassCodeActivity start(LockMode mode) {
        // The mode travels as the LockMode ordinal under "mode", the same form the lock check
        // uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassCodeActivity.class).putExtra("mode", mode.ordinal());
        return Robolectric.buildActivity(PassCodeActivity.class, intent).setup().get();
    }

    /**
     * Button ids indexed by digit, so DIGITS[3] is the button for 3.
     */
    private static final int[] DIGITS = {
            AppResources.AttrIds.button_00, AppResources.AttrIds.button_01, AppResources.AttrIds.button_02,
            AppResources.AttrIds.button_03, AppResources.AttrIds.button_04, AppResources.AttrIds.button_05,
            AppResources.AttrIds.button_06, AppResources.AttrIds.button_07, AppResources.AttrIds.button_08,
            AppResources.AttrIds.button_09
    };

    /** Taps four digits and lets the screen's 200 ms follow-up run. */
    private static void enter(PassCodeActivity activity, int... digits) {
        for (int digit : digits) {
            activity.findViewById(DIGITS[digit]).performClick();
        }
        // Advances the main looper 200 ms so work the screen posts after the last digit has run
        // before the test checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
