/*
 * Only writes to logcat; the real client also keeps these for crash reports.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-report service's client: there is no report service here, so what the app
 * hands it (log lines, caught exceptions, user and key/value data) goes to android.util.Log.
 */
public class Crashlytics
{
	private static final String TAG = "Crashlytics";

	public static void log(String msg)
	{
		Log.i(TAG, msg);
	}

	public static void log(int priority, String tag, String msg)
	{
		Log.println(priority, tag, msg);
	}

	public static void logException(Throwable throwable)
	{
		Log.w(TAG, "Caught exception", throwable);
	}

	public static void setUserName(String name)
	{
		Log.i(TAG, "User name: " + name);
	}

	public static void setUserIdentifier(String identifier)
	{
		Log.i(TAG, "User id: " + identifier);
	}

	public static void setString(String key, String value)
	{
		Log.i(TAG, key + "=" + value);
	}
}
