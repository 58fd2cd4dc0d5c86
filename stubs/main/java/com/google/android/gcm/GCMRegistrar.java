package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import zentaBex.Samcom.sic.MyC2dmReceiver;

/**
 * Stand-in for the push sign-up service's registrar. The registration id is whatever the app's
 * registration receiver stored in the default SharedPreferences under MyC2dmReceiver.REGISTRATION_KEY;
 * register() does the sign-up service's part in its plainest form: it hands the app's registration
 * receiver a REGISTRATION intent with an id made from the sender id and this device's hardware id.
 */
public final class GCMRegistrar
{
	/**
	 * Empty here; the real checks throw on an unsupported device or manifest.
	 */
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

	/**
	 * No server call; the id is made locally.
	 */
	public static void register(Context context, String... senderIds)
	{
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		registration.setPackage(context.getPackageName());
		registration.putExtra("registration_id", senderIds[0] + ":" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		context.sendBroadcast(registration);
	}
}
