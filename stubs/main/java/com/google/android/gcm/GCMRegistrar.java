package com.google.android.gcm;

import android.content.Context;
import android.preference.PreferenceManager;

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
	}

	public static void checkManifest(Context context)
	{
	}

	public static String getRegistrationId(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(MyC2dmReceiver.REGISTRATION_KEY, "");
	}

	public static void register(Context context, String... senderIds)
	{
	}
}
