/*
 * Fetches the waiting packets from the central on each start, with a 2000 ms timeout, and hands
 * the answer, or null, to MainMessageHandler.
 */
package zentaBex.Samcom.sic;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by a push: the central has messages waiting. They are fetched on the service's worker
 * thread and handled like the polled ones.
 */
public class GCMIntentService extends IntentService
{
	public GCMIntentService()
	{
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		MainMessageHandler.processMessage(SICApplication.getMessages(2000));
	}
}
//endc
