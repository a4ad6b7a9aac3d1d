/*
 * Client of the log, crash, comment and version server. Requests go to the host the code names;
 * the system property "remote.server" (e.g. http://127.0.0.1:8080) sends them to another server.
 */
package com.draroza.base.logging;

import android.os.Build;

import com.draroza.base.AppContext;
import com.draroza.base.common.AppInfo;
import com.draroza.base.common.CodedException;
import com.draroza.base.prefs.AppSettings;
import com.draroza.base.task.ResponseListener;
import com.draroza.base.task.UiThread;
import com.draroza.base.version.VersionData;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public final class RemoteLogger
{
	/**
	 * Base for the /log and /version paths; route can swap its scheme, host and port on each
	 * request.
	 */
	public static final String SERVER = "http://comments.example";

	/**
	 * One shared instance, so all callers share one HTTP client and one request id sequence.
	 */
	private static final RemoteLogger instance = new RemoteLogger();

	private final OkHttpClient client = new OkHttpClient();
	/**
	 * Seeded with the clock in milliseconds and advanced atomically, so ids within a process are
	 * unique and rising across threads.
	 */
	private final AtomicLong requestId = new AtomicLong(System.currentTimeMillis());

	public static RemoteLogger getInstance()
	{
		return instance;
	}

	public long nextRequestId()
	{
		return requestId.incrementAndGet();
	}

	/**
	 * Hex SHA-256 of the request id and the parts, joined by '|'.
	 */
	public static String computeSignature(String requestId, String[] parts)
	{
		StringBuilder text = new StringBuilder(requestId);
		for (String part : parts)
		{
			text.append('|').append(part);
		}
		try
		{
			StringBuilder hex = new StringBuilder();
			// For example, request id "7" with parts {"a","b"} hashes "7|a|b" as UTF-8. %02x
			// prints a byte's unsigned value, so -1 gives "ff", and the result has 64 hex digits.
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes("UTF-8")))
			{
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		}
		catch (Exception e)
		{
			// A missing SHA-256 or UTF-8 becomes an unchecked error.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The level set by the version server (its first letter: v, d, w, e, f), the accepted app
	 * versions (comma separated, empty = all) and the sampling percent of devices (0 = all).
	 */
	public boolean shouldLog(LogLevel level)
	{
		String minLevel = AppSettings.logLevel.getString();
		for (LogLevel each : LogLevel.values())
		{
			// The level whose first letter matches the stored setting sets the threshold. For
			// example, "w" picks Warning: Debug (Log.DEBUG, 3, below Log.WARN, 5) is dropped and
			// Error passes. A setting that matches no letter skips this check.
			if (each.name().substring(0, 1).equalsIgnoreCase(minLevel) && level.level < each.level)
			{
				return false;
			}
		}
		String accept = AppSettings.logAcceptVersion.getString();
		// The split allows spaces around commas, so "131, 132" accepts version code 132. A null or
		// empty list accepts every version.
		if (accept != null && accept.length() > 0
				&& !Arrays.asList(accept.split("\\s*,\\s*")).contains(String.valueOf(AppInfo.getVersionCode())))
		{
			return false;
		}
		int sampling = AppSettings.logSampling.getInt();
		// Masking the sign bit makes the uuid hash non-negative, giving each install a fixed
		// bucket from 0 to 99. A sampling of 30 logs buckets 0 to 29; 100 or more logs all.
		return sampling <= 0 || (AppSettings.getAppUuid().hashCode() & 0x7fffffff) % 100 < sampling;
	}

	/**
	 * appId, appVersion, osVersion, requestId and their securityKey, as every request carries them.
	 */
	public FormEncodingBuilder signedForm()
	{
		String appId = AppContext.getApplication().getPackageName();
		String appVersion = String.valueOf(AppInfo.getVersionCode());
		String osVersion = String.valueOf(Build.VERSION.SDK_INT);
		// Each call uses a new request id. The signature covers the id, appId, appVersion and
		// osVersion in that order, but not environment. Callers add their own fields before build.
		String id = String.valueOf(nextRequestId());
		return new FormEncodingBuilder()
				.add("appId", appId)
				.add("appVersion", appVersion)
				.add("osVersion", osVersion)
				.add("environment", "appVersion:" + appVersion + " osVersion:" + osVersion)
				.add("requestId", id)
				.add("securityKey", computeSignature(id, new String[] {appId, appVersion, osVersion}));
	}

	private Request logRequest(int level, String tag, String message, String details)
	{
		// Null details go out as empty text.
		return new Request.Builder()
				.url(SERVER + "/log")
				.post(signedForm()
						.add("level", String.valueOf(level))
						.add("tag", tag)
						.add("message", message)
						.add("text", details == null ? "" : details)
						.build())
				.build();
	}

	public void logAsync(int level, String tag, String message, String details, ResponseListener<String> callback)
	{
		// The listener is called on OkHttp's thread, not the main thread.
		enqueue(logRequest(level, tag, message, details), new LogCallbackFirst(this, callback));
	}

	/**
	 * Sends on the calling thread and returns when the server answered or failed.
	 */
	public void logBlocking(int level, String tag, String message, String details)
	{
		try
		{
			// readBody makes a non-2xx answer throw. Every failure is only printed, and the body
			// is discarded.
			readBody(client.newCall(route(logRequest(level, tag, message, details))).execute());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the version settings, stores them in AppSettings and calls back on the main thread.
	 */
	public void checkVersion(final ResponseListener<? super VersionData> listener)
	{
		Request request = new Request.Builder().url(SERVER + "/version").post(signedForm().build()).build();
		enqueue(request, new LogCallbackFirst(this, new ResponseListener<String>()
		{
			@Override
			public void onSuccess(String body)
			{
				final VersionData data = new VersionData();
				try
				{
					JSONObject json = new JSONObject(body);
					data.code = json.optInt("code");
					data.description = json.optString("description");
					data.logAcceptVersion = json.optString("logAcceptVersion");
					data.logSampling = json.optInt("logSampling");
					data.logLevel = json.optString("logLevel", "v");
					// minVersion and currentVersion are required, so a missing one fails the whole
					// check. The other fields default to 0, empty, or "v" for the level, which
					// lets every level through.
					data.minVersion = json.getInt("minVersion");
					data.recommendIntervalDay = json.optInt("recommendIntervalDay");
					data.recommendVersion = json.optInt("recommendVersion");
					data.currentVersion = json.getInt("currentVersion");
				}
				catch (Exception e)
				{
					onError(e);
					return;
				}
				// Compared before the stored version is overwritten, so the alert flag is raised
				// only when the server version grows, e.g. stored 131 and received 132. The flag
				// is not cleared here.
				if (data.currentVersion > AppSettings.serverVersion.getInt())
				{
					AppSettings.showNewVersionAlert.setBoolean(true);
				}
				AppSettings.serverVersion.setInt(data.currentVersion);
				AppSettings.minVersion.setInt(data.minVersion);
				AppSettings.recommendMinVersion.setInt(data.recommendVersion);
				AppSettings.recommendIntervalDay.setInt(data.recommendIntervalDay);
				AppSettings.newVersionDescription.setString(data.description);
				AppSettings.logLevel.setString(data.logLevel);
				AppSettings.logAcceptVersion.setString(data.logAcceptVersion);
				AppSettings.logSampling.setInt(data.logSampling);
				// Settings are saved before the listener is posted, so it sees the new values. The
				// check time is stamped only on success.
				AppSettings.lastVersionCheckTime.setLong(System.currentTimeMillis());
				UiThread.post(() -> listener.onSuccess(data));
			}

			@Override
			public void onError(Exception exception)
			{
				// Parse errors and network or HTTP errors all end here and reach the listener on
				// the main thread.
				UiThread.post(() -> listener.onError(exception));
			}
		}));
	}

	public void enqueue(Request request, Callback callback)
	{
		client.newCall(route(request)).enqueue(callback);
	}

	/**
	 * The body of a 2xx answer; any other answer throws a CodedException with the HTTP status.
	 */
	String readBody(Response response) throws IOException
	{
		// The body is read before the status check, so every answer's body is consumed. The error
		// text looks like "404 Not Found".
		String body = response.body().string();
		if (!response.isSuccessful())
		{
			throw new CodedException(response.code() + " " + response.message(), response.code());
		}
		return body;
	}

	private static Request route(Request request)
	{
		// An unset or unparseable property makes HttpUrl.parse return null, and the request goes
		// out unchanged.
		HttpUrl server = HttpUrl.parse(System.getProperty("remote.server", ""));
		if (server == null)
		{
			return request;
		}
		// Only scheme, host and port change; the path and form body stay, e.g. /log remains /log.
		return request.newBuilder()
				.url(request.httpUrl().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build())
				.build();
	}
}
