/*
 * Tests crash reporting, level-filtered warnings and the version check against a local
 * RemoteServer that records posted logs and serves settings. Before each test the server starts on
 * a free port, "remote.server" points at it and the log level is set to v. After each test the
 * default uncaught exception handler saved at construction is restored, the server stops and the
 * property is cleared. await polls a condition while idling the main looper, and
 * SendCommentActivityTest uses it too.
 */
package com.draroza.base.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.draroza.base.AppResources;
import com.draroza.base.BaseActivity;
import com.draroza.base.BaseApplication;
import com.draroza.base.common.AppInfo;
import com.draroza.base.prefs.AppSettings;
import com.draroza.base.version.VersionCheckCallback;
import com.draroza.server.RemoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Crash reports, warnings and the version check against the RemoteServer stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class RemoteLoggingTest {
    public static class HostActivity extends BaseActivity {
    }

    RemoteServer server;
    /**
     * Captured when the test instance is built, before any test replaces it, so stopServer can put
     * it back.
     */
    final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void startServer() throws Exception {
        server = new RemoteServer(0);
        System.setProperty("remote.server", "http://127.0.0.1:" + server.port());
        // Starts each test at level v; the warning test lowers it to w and then e.
        AppSettings.logLevel.setString("v");
    }

    @After
    public void stopServer() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        server.stop();
        System.clearProperty("remote.server");
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds, idling the main looper each
     * round so posted callbacks run; the last assert fails the test if the condition never held.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void uncaughtExceptionIsReportedBeforeThePreviousHandlerRuns() throws Exception {
        final List<Integer> logsSeenByPrevious = new ArrayList<>();
        // This handler records the server's log count when it is called; seeing 1 proves the crash
        // was sent before this earlier handler ran.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> logsSeenByPrevious.add(server.logs.size()));
        // init runs after the test's handler is installed, so that is the handler it must call on
        // after reporting.
        LogManager.init();

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join returns only after the handlers have run on that thread, so the recorded count is
        // final.
        thread.join();

        assertEquals(List.of(1), logsSeenByPrevious);
        Map<String, String> report = server.logs.get(0);
        assertEquals("CRASH", report.get("tag"));
        // The level is sent as LogLevel.Fatal's numeric level.
        assertEquals(String.valueOf(LogLevel.Fatal.level), report.get("level"));
        assertEquals("java.lang.IllegalStateException: boom", report.get("message"));
        assertTrue(report.get("text").contains("IllegalStateException: boom"));
    }

    @Test
    public void warningsAreSentOnlyWhenTheServerLevelAllowsThem() throws Exception {
        // At w, both the logged throwable and the warning are sent, two logs.
        AppSettings.logLevel.setString("w");
        Logger.logThrowable(new RuntimeException("logged"));
        DebugNotifier.logWarning(new RuntimeException("noted"), "TAG", "details");
        await(() -> server.logs.size() == 2);

        // At e, both quiet calls are dropped, but the failed checkTrue still sends its ASSERT log,
        // making three.
        AppSettings.logLevel.setString("e");
        Logger.logThrowable(new RuntimeException("quiet"));
        DebugNotifier.logWarning(new RuntimeException("quiet"), "TAG", "details");
        Logger.checkTrue(false);
        await(() -> server.logs.size() == 3);
        // Extra wait so any late quiet log would have arrived before the final count.
        Thread.sleep(200);

        List<String> tags = new ArrayList<>();
        for (Map<String, String> log : server.logs) {
            tags.add(log.get("tag"));
            assertFalse(log.get("message").contains("quiet"));
        }
        assertTrue(tags.containsAll(List.of("NOT Reached", "TAG", "ASSERT")));
        assertEquals(3, server.logs.size());
    }

    @Test
    public void serverMinimumAboveTheAppShowsForcedUpdate() throws Exception {
        // The server minimum is one above the app's version code, so the app is below it.
        server.settings.setProperty("minVersion", String.valueOf(AppInfo.getVersionCode() + 1));
        server.settings.setProperty("description", "Please update");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        // The callback built on the activity must show the update dialog there.
        RemoteLogger.getInstance().checkVersion(new VersionCheckCallback(activity));
        await(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A forced update can't be dismissed with back or by tapping outside.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(AppResources.Strings.min_version_alert_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Please update", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the negative button must finish the activity behind the dialog.
        assertTrue(activity.isFinishing());
    }
}
