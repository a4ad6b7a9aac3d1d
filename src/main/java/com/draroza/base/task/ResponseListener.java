/*
 * Receives the outcome of a request: the response on success, or the exception on failure.
 */
package com.draroza.base.task;

public interface ResponseListener<T> {
	void onSuccess(T response);

	void onError(Exception exception);
}
