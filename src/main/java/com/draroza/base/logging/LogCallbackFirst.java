/*
 * Hands an OkHttp answer to a ResponseListener: the body of a 2xx answer, else the error.
 */
package com.draroza.base.logging;

import com.draroza.base.task.ResponseListener;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public final class LogCallbackFirst implements Callback
{
	final RemoteLogger remoteLogger;
	/**
	 * May be null; the answer is then still read and dropped.
	 */
	final ResponseListener<String> callback;

	public LogCallbackFirst(RemoteLogger remoteLogger, ResponseListener<String> callback)
	{
		this.remoteLogger = remoteLogger;
		this.callback = callback;
	}

	@Override
	public void onFailure(Request request, IOException e)
	{
		if (callback != null)
		{
			callback.onError(e);
		}
	}

	@Override
	public void onResponse(Response response)
	{
		String body;
		try
		{
			// readBody throws CodedException for a non-2xx answer, which turns HTTP errors into
			// onError.
			body = remoteLogger.readBody(response);
		}
		catch (Exception e)
		{
			if (callback != null)
			{
				callback.onError(e);
			}
			return;
		}
		if (callback != null)
		{
			callback.onSuccess(body);
		}
	}
}
