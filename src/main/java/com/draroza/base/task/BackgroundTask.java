/*
 * Runs work on a shared executor and delivers the outcome to the main thread, in the manner of
 * AsyncTask. start runs onPreExecute on the caller, then submits doInBackground. However that
 * ends, it posts a finish message to a main-looper handler, which dismisses any progress dialog,
 * calls onCancelled if the task was cancelled, and then calls onPostExecute. attach queues a
 * show-dialog message on the same handler, and failures are stored in exception rather than thrown
 * to the caller.
 */
package com.draroza.base.task;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draroza.base.BaseActivity;
import com.draroza.base.dialog.Dialogs.ProgressHolder;
import com.draroza.base.logging.DebugNotifier;
import com.draroza.base.util.DialogHelper;
import com.draroza.base.util.StringBuilderPool;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask<Params, Progress, Result> implements Cancelable {
    private static final ExecutorService EXECUTOR = UiThread.executor();
    /**
     * Every task shares one handler, and each message carries its task inside a TaskMessage.
     */
    private static final TaskHandler MAIN_HANDLER = new TaskHandler(Looper.getMainLooper());

    private Future<Result> future;
    /**
     * The starting caller's stack, captured in start and logged with any failure.
     */
    private StackTraceElement[] stackTrace;
    protected Exception exception;

    public volatile AsyncTask.Status status = AsyncTask.Status.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();

    private DialogHelper dialogManager;
    private ProgressHolder progressHolder;
    private int pendingProgress = -1;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground();

    protected abstract void onPostExecute(Result result);

    protected void onCancelled() {
    }

    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        start(EXECUTOR, params);
        return this;
    }

    private BackgroundTask<Params, Progress, Result> start(
            ExecutorService executorService, Params... params) {
        // Every field is reset first so a task object can be started again. onPreExecute runs here
        // on the calling thread, before the work is submitted.
        stackTrace = Thread.currentThread().getStackTrace();
        pendingProgress = -1;
        progressHolder = null;
        cancelled.set(false);
        exception = null;
        status = AsyncTask.Status.PENDING;
        future = null;
        onPreExecute();
        future = executorService.submit(new Callable<Result>() {
            @Override
            public Result call() {
                status = AsyncTask.Status.RUNNING;
                Result result = null;

                try {
                    result = doInBackground();
                } catch (Throwable e) {
                    DebugNotifier.logUnreached(e, "AsyncTaskEx", stackTraceString(BackgroundTask.this));

                    // Out-of-memory is wrapped after the VM is asked to finalize and collect.
                    // Other Errors are rethrown into the Future, exceptions are kept as they are,
                    // and any other Throwable is wrapped. In every case the result stays null.
                    if (e instanceof OutOfMemoryError) {
                        System.runFinalization();
                        System.gc();
                        exception = new RuntimeException(e);
                    } else if (e instanceof Error) {
                        throw (Error) e;
                    } else if (e instanceof Exception) {
                        exception = (Exception) e;
                    } else {
                        exception = new RuntimeException(e);
                    }
                } finally {
                    // This runs even when an Error is rethrown, so onPostExecute always follows a
                    // started run, with null after a failure.
                    MAIN_HANDLER.obtainMessage(1, new TaskMessage<>(BackgroundTask.this, result)).sendToTarget();
                }

                return result;
            }
        });
        return this;
    }

    @Override
    public final boolean cancel() {
        // Sets the flag that finish reads and interrupts the worker. It returns false if nothing
        // has been submitted yet. A task cancelled before the executor ran it never reaches the
        // finally below, so its finish message is posted here.
        cancelled.set(true);
        boolean stopped = future != null && future.cancel(true);
        if (stopped && status == AsyncTask.Status.PENDING) {
            MAIN_HANDLER.obtainMessage(1, new TaskMessage<>(this, (Object) null)).sendToTarget();
        }
        return stopped;
    }

    public final BackgroundTask attach(Activity activity) {
        // The dialog helper is chosen once per task: a BaseActivity's own dialogHelper, or otherwise
        // a new DialogHelper for the activity.
        if (dialogManager == null) {
            if (activity instanceof BaseActivity) {
                dialogManager = ((BaseActivity) activity).dialogHelper;
            } else {
                dialogManager = new DialogHelper(activity);
            }
        }

        // The first -1 goes to showDialog. The second -1 makes the dialog indeterminate.
        MAIN_HANDLER.obtainMessage(3, new TaskMessage(this, -1, -1)).sendToTarget();

        return this;
    }

    public static void executeWithDialog(Activity activity, final Runnable r) {
        VoidTask task = new VoidTask() {
            @Override
            protected void compute() {
                r.run();
            }
        };
        // attach runs first so the show-dialog message is queued before the finish message that
        // dismisses the dialog.
        task.attach(activity);
        task.execute();
    }

    private static String stackTraceString(BackgroundTask task) {
        if (task.stackTrace == null) {
            return "";
        }

        // Frames from VMStack, Thread and this class are dropped, leaving one line per caller
        // frame; with no stack captured the result is "".
        StringBuilder sb = StringBuilderPool.obtain();

        for (StackTraceElement frame : task.stackTrace) {
            if (!frame.getClassName().equals("dalvik.system.VMStack")
                    && !frame.getClassName().equals("java.lang.Thread")
                    && !frame.getClassName().equals(BackgroundTask.class.getName())) {
                sb.append(frame.toString());
                sb.append("\n");
            }
        }

        return StringBuilderPool.recycle(sb);
    }

    private static void finish(BackgroundTask task, Object result) {
        // Runs on the main thread for message 1. onPostExecute is called even after a cancel,
        // right after onCancelled.
        if (task.dialogManager != null) {
            task.dialogManager.dismissDialog();
        }

        if (task.cancelled.get()) {
            task.onCancelled();
        }

        task.onPostExecute(result);
        task.status = AsyncTask.Status.FINISHED;
    }

    static final class TaskMessage<T> {
        BackgroundTask task;
        /**
         * Arguments by message: 1 holds the result; 3 holds the dialog argument and the progress;
         * 4 holds an Integer progress; 5 holds the text.
         */
        T[] args;

        TaskMessage(BackgroundTask task, T... args) {
            this.task = task;
            this.args = args;
        }
    }

    static final class TaskHandler extends Handler {
        TaskHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public final void handleMessage(Message message) {
            TaskMessage taskMessage = (TaskMessage) message.obj;
            // 1: finished, 3: show dialog, 4: progress value, 5: progress text
            switch (message.what) {
                case 1:
                    finish(taskMessage.task, taskMessage.args[0]);
                    return;
                case 3:
                    Dialog dialog = taskMessage.task.dialogManager.showDialog(
                            taskMessage.task, ((Integer) taskMessage.args[0]));
                    int progress = (Integer) taskMessage.args[1];

                    if (dialog != null) {
                        // A progress of 0 or more means determinate, and a pending value replaces
                        // the posted one. For example, a posted 0 with pendingProgress 40 shows
                        // 40.
                        boolean isDeterminate = progress >= 0;
                        if (isDeterminate && taskMessage.task.pendingProgress >= 0) {
                            progress = taskMessage.task.pendingProgress;
                        }

                        ProgressHolder holder = new ProgressHolder(dialog, isDeterminate);
                        if (isDeterminate) {
                            holder.setProgress(progress);
                        }

                        // Kept for messages 4 and 5, which are dropped while this is null.
                        taskMessage.task.progressHolder = holder;
                    }
                    return;
                case 4:
                    if (taskMessage.task.progressHolder != null) {
                        taskMessage.task.progressHolder.setProgress((Integer) taskMessage.args[0]);
                    }
                    return;
                case 5:
                    if (taskMessage.task.progressHolder != null) {
                        taskMessage.task.progressHolder.loadingText.setText((String) taskMessage.args[0]);
                    }
            }
        }
    }

    public abstract static class VoidTask extends BackgroundTask<Void, Void, Void> {
        public final VoidTask execute() {
            // A single null fills the varargs, and the outcome is ignored.
            super.execute(new Void[]{null});

            return this;
        }

        @Override
        protected final Void doInBackground() {
            compute();
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
        }

        protected abstract void compute();

    }

    public abstract static class ResultTask<T> extends BackgroundTask<Void, Void, T> {
        /**
         * Returns compute's value, and onPostExecute stays abstract so subclasses receive it.
         */
        public final ResultTask<T> executeForResult() {
            super.execute(new Void[]{null});

            return this;
        }

        @Override
        protected final T doInBackground() {
            return compute();
        }

        protected abstract T compute();
    }
}
