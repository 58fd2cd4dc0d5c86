package zentaBex.Samcom.sic;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;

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
		Log.i("Samcom", "GCM push, GetMessages!");
		ProtocolContainer pc = SICApplication.getMessages(2000);
		if (pc != null)
			MainMessageHandler.processMessage(pc);
	}
}
//endc
