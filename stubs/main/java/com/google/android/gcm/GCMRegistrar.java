package com.google.android.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import zentaBex.Samcom.sic.MyC2dmReceiver;

/**
 * Stand-in for the push sign-up service's registrar. No push service exists here: the registration id
 * is whatever the app's registration receiver stored in the default SharedPreferences under
 * MyC2dmReceiver.REGISTRATION_KEY, and register() reaches no push server, so it stores nothing new
 * (the app then keeps to polling the central for its messages).
 */
public final class GCMRegistrar
{
	public static void checkDevice(Context context)
	{
		// Any device can keep a registration id in its preferences.
	}

	/**
	 * Throws IllegalStateException when the manifest declares no receiver to take the registration.
	 */
	public static void checkManifest(Context context)
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
			if (info.receivers == null || info.receivers.length == 0)
				throw new IllegalStateException("No receiver declared in the manifest for the registration");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException("Could not read the manifest", e);
		}
	}

	public static String getRegistrationId(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(MyC2dmReceiver.REGISTRATION_KEY, "");
	}

	public static void register(Context context, String... senderIds)
	{
		Log.i("GCMRegistrar", "No push service to register with; registration id stays " + (getRegistrationId(context).length() == 0 ? "empty" : "unchanged"));
	}
}
