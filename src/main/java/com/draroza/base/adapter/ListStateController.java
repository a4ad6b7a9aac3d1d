/*
 * Holds the load state of a paged list and turns public calls into view updates through three
 * abstract show methods, which a subclass maps onto real views. retry, setError and setLoadingMore
 * switch the whole screen state. loadState and hasMore are read by the adapters and footer rows to
 * drive paging.
 */
package com.draroza.base.adapter;

import com.draroza.base.logging.Logger;

public abstract class ListStateController {
	public static final class LoadState {
		public static final int IDLE = 1;
		public static final int LOADING = 2;
		public static final int FAILED = 3;
		public static final int DONE = 4;
		private static final int[] ALL = new int[]{IDLE, LOADING, FAILED, DONE};
	}

	public interface OnRetryListener {
		void onRetry();
	}

	int state = LoadState.IDLE;
	public OnRetryListener retryListener;
	/**
	 * Paging state read by the footer holders: IDLE lets a footer start a load, and FAILED makes
	 * it show retry.
	 */
	int loadState = LoadState.IDLE;
	/**
	 * Read by the adapters to decide whether a footer row is added.
	 */
	boolean hasMore = false;
	boolean loading = false;

	///////////////////////////////////////////////////////////////////////////
	// Public APIs
	///////////////////////////////////////////////////////////////////////////
	public final void setRetryListener(OnRetryListener listener) {
		retryListener = listener;
	}

	public final void retry() {
		state = LoadState.LOADING;
		showContent();
		if (retryListener != null) {
			retryListener.onRetry();
		}
	}

	public final void loadNextPage() {
		// Footers calling this are only added while hasMore is true.
		Logger.checkTrue(hasMore);
		loadState = LoadState.LOADING;
	}

	public final void setError() {
		state = LoadState.FAILED;
		showError();
	}

	public final void setLoadingMore(boolean isEmpty) {
		state = LoadState.DONE;
		// The argument is stored in loading and passed on as isEmpty, and ItemAdapter relies on
		// both.
		loading = isEmpty;
		showContentOrEmpty(isEmpty);
	}

	protected abstract void showContent();

	protected abstract void showContentOrEmpty(boolean isEmpty);

	protected abstract void showError();
}
