/*
 * Tells the push service's two intents apart by their action. A new registration id is stored both
 * in the preferences and in SICApplication.gcmRegId, and a waiting-messages push starts
 * GCMIntentService.
 */
package zentaBex.Samcom.sic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's intents: a REGISTRATION keeps the registration id in the preference
 * REGISTRATION_KEY, a RECEIVE (the central has messages waiting) starts GCMIntentService.
 */
public class MyC2dmReceiver extends BroadcastReceiver
{
	public static final String REGISTRATION_KEY = "registrationKey";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
		{
			String regId = intent.getStringExtra("registration_id");
			// An intent without a registration id leaves the stored one unchanged.
			if (regId != null)
			{
				SICApplication.SetPreference(REGISTRATION_KEY, regId);
				SICApplication.gcmRegId = regId;
			}
		}
		else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
		{
			context.startService(new Intent(context, GCMIntentService.class));
		}
	}
}
//endc
