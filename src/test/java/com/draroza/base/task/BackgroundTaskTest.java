/*
 * Checks that a BackgroundTask cancelled while still queued never runs its work. It must still go
 * through onCancelled and then onPostExecute with a null result, and end FINISHED. A blocking job
 * holds the executor so that cancel lands before the task starts.
 */
package com.draroza.base.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    @Test
    public void aTaskCancelledBeforeItRunsStillFinishes() throws Exception {
        // the shared executor is kept busy so the task waits in its queue
        CountDownLatch release = new CountDownLatch(1);
        UiThread.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        List<String> calls = new ArrayList<>();
        BackgroundTask<Void, Void, String> task = new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground() {
                calls.add("run");
                return "done";
            }

            @Override
            protected void onCancelled() {
                calls.add("cancelled");
            }

            @Override
            protected void onPostExecute(String result) {
                calls.add("post " + result);
            }
        };
        task.execute();
        // The task is only queued at this point, so cancel is expected to succeed.
        assertTrue(task.cancel());
        release.countDown();
        // Runs the callbacks posted to the main looper once the queue drains.
        shadowOf(Looper.getMainLooper()).idle();

        // "run" must be absent, and onPostExecute receives null since no result was produced.
        assertEquals(List.of("cancelled", "post null"), calls);
        assertEquals(AsyncTask.Status.FINISHED, task.status);
    }
}
