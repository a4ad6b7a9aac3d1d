/*
 * Routes success and error callbacks to handleSuccess and handleError. When the call arrives on
 * the main looper they run at once. From any other thread the call is posted through
 * UiThread.handler() and runs later on that handler.
 */
package com.draroza.base.task;

import android.os.Looper;

public abstract class AsyncCallback<T> implements ResponseListener<T> {
	@Override
	public final void onSuccess(final T response) {
		// Running inline on the main thread avoids an extra post and keeps the call synchronous.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			handleSuccess(response);
			return;
		}

		UiThread.handler().post(new Runnable() {
			@Override
			public void run() {
				handleSuccess(response);
			}
		});
	}

	@Override
	public final void onError(final Exception error) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			handleError(error);
			return;
		}

		UiThread.handler().post(new Runnable() {
			@Override
			public void run() {
				handleError(error);
			}
		});
	}

	public abstract void handleSuccess(T response);

	public abstract void handleError(Exception error);
}
