package com.draroza.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.draroza.base.logging.RemoteLoggingTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import com.draroza.base.AppResources;
import com.draroza.base.BaseApplication;
import com.draroza.base.logging.RemoteLogger;
import com.draroza.server.RemoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Sending a comment to the comment board (the RemoteServer stand-in on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class SendCommentActivityTest {
    RemoteServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back through port().
        server = new RemoteServer(0);
        System.setProperty("remote.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("remote.server");
    }

    static ActivityController<SendCommentActivity> send(String text) {
        ActivityController<SendCommentActivity> controller = Robolectric.buildActivity(SendCommentActivity.class).setup();
        EditText editText = controller.get().findViewById(AppResources.AttrIds.editText);
        editText.setText(text);
        // Menu item 1 is the send action; clickMenuItem returns false when no such item exists,
        // failing the test at once.
        assertTrue(shadowOf(controller.get()).clickMenuItem(1));
        return controller;
    }

    static String string(int resId) {
        return BaseApplication.getInstance().getString(resId);
    }

    @Test
    public void sendPostsSignedCommentThenClearsDraftAndCloses() throws Exception {
        ActivityController<SendCommentActivity> controller = send("Great app");
        // Sending completes off the main thread, so the test polls until the screen finishes.
        await(() -> controller.get().isFinishing());

        assertEquals(1, server.comments.size());
        Map<String, String> form = server.comments.get(0);
        assertEquals("Great app", form.get("text"));
        assertEquals("COMMENT", form.get("tag"));
        assertEquals("COMMENT", form.get("message"));
        assertEquals(BaseApplication.getInstance().getPackageName(), form.get("appId"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), form.get("osVersion"));
        // securityKey must equal the signature of requestId over appId, appVersion and osVersion
        // in that order, computed by the same RemoteLogger helper.
        assertEquals(RemoteLogger.computeSignature(form.get("requestId"),
                new String[] {form.get("appId"), form.get("appVersion"), form.get("osVersion")}), form.get("securityKey"));
        assertEquals(string(AppResources.StringIds.thank_you), ShadowToast.getTextOfLatestToast());

        controller.destroy();
        // A fresh screen after destroy shows an empty field, so a successful send leaves no saved
        // draft.
        EditText next = Robolectric.buildActivity(SendCommentActivity.class).setup().get().findViewById(AppResources.AttrIds.editText);
        assertEquals("", next.getText().toString());
    }

    @Test
    public void emptyCommentIsRefusedAndNothingSent() throws Exception {
        ActivityController<SendCommentActivity> controller = send("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(AppResources.StringIds.input_value_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());
        // Gives any stray background send time to arrive before checking that none did.
        Thread.sleep(200);
        assertTrue(server.comments.isEmpty());
    }

    @Test
    public void unreachableServerKeepsScreenAndText() throws Exception {
        // With the server stopped before sending, the connection fails.
        server.stop();
        ActivityController<SendCommentActivity> controller = send("Keep me");
        String error = string(AppResources.StringIds.error_network);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(controller.get().isFinishing());
        EditText editText = controller.get().findViewById(AppResources.AttrIds.editText);
        // The typed text stays so the user can send it again.
        assertEquals("Keep me", editText.getText().toString());
    }
}
