/*
 * Shares one main-thread Handler and one single-thread executor. post queues work on the main
 * looper, and execute runs work in submission order on one background thread. handler and
 * getHandler return the same Handler.
 */
package com.draroza.base.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UiThread {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static Handler handler() {
        return HANDLER;
    }

    public static Handler getHandler() {
        return HANDLER;
    }

    public static void post(Runnable runnable) {
        HANDLER.post(runnable);
    }

    public static ExecutorService executor() {
        return EXECUTOR;
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
