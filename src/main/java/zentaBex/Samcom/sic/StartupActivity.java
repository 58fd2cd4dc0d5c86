/*
 * The launcher screen: it starts and binds SICService, then reacts only to the service's
 * broadcasts. Progress text is appended to the log, STARTUP_FINISH closes the screen, and
 * SHOW_CENTRAL_POPUP offers the centrals to register with. Registering sends a RegisterDevice
 * packet asynchronously, and a reply with a positive DeviceId lets the service go on with startup.
 * The binding fills SRef.sicService, which SICApplication.post and the rest of the app use.
 */
package zentaBex.Samcom.sic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RegisterDevice;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RegisterDeviceReply;
import zentaBex.Samcom.SICJsonProtocol.Objects.Central;
import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;

/**
 * The launcher: starts and binds SICService, shows its startup log and lets an unregistered
 * device pick a central to register with. SICService opens LoginActivity itself and then sends
 * STARTUP_FINISH, which ends this screen.
 */
public class StartupActivity extends Activity
{
	private TextView startupText;

	/**
	 * Created with the activity, so onDestroy unregisters the very object that was registered.
	 */
	private BroadcastReceiver startupReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("STARTUP_PROGRESS_MESSAGE"))
			{
				String text = intent.getStringExtra("text");
				// isHtml marks text with markup, which Html.fromHtml turns into styled text; plain
				// text is appended as it is.
				if (intent.getBooleanExtra("isHtml", false))
					startupText.append(Html.fromHtml(text));
				else
					startupText.append(text);
			}
			else if (intent.getAction().equals("STARTUP_FINISH"))
			{
				finish();
			}
			else if (intent.getAction().equals("SHOW_CENTRAL_POPUP"))
			{
				@SuppressWarnings("unchecked")
				ArrayList<Central> centrals = (ArrayList<Central>) intent.getSerializableExtra("Centrals");
				showCentralPopup(centrals);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_startup);

		// The service needs a current activity for its notification.
		SRef.currentActivity = this;

		startupText = (TextView) findViewById(R.id.startup_text);

		IntentFilter filter = new IntentFilter("STARTUP_PROGRESS_MESSAGE");
		filter.addAction("STARTUP_FINISH");
		filter.addAction("SHOW_CENTRAL_POPUP");
		// Registered before the service is started, so its first progress message has a receiver.
		registerReceiver(startupReceiver, filter);

		// Kept in SRef so that bindService and unbindService get the same object.
		SRef.serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				SRef.sicService = ((SICService.LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				SRef.sicService = null;
			}
		};

		Intent serviceIntent = new Intent(this, SICService.class);
		// Started as well as bound, so the service keeps running after this screen's binding ends.
		startService(serviceIntent);
		// SRef.sicService is set only when onServiceConnected runs later on the main thread, not
		// when this returns.
		bindService(serviceIntent, SRef.serviceConnection, Context.BIND_AUTO_CREATE);
	}
	//endm onCreate

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The started service outlives this screen; only the binding ends here.
		unregisterReceiver(startupReceiver);
		unbindService(SRef.serviceConnection);
	}
	//endm onDestroy

	/**
	 * Lets the driver pick one of the centrals and registers the device there.
	 */
	private void showCentralPopup(final ArrayList<Central> centrals)
	{
		String[] names = new String[centrals.size()];
		// Names keep the list's order, so the index the dialog reports picks the same central.
		for (int i = 0; i < centrals.size(); i++)
			names[i] = centrals.get(i).Name;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_central);
		builder.setItems(names, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				registerDevice(centrals.get(which));
			}
		});
		// Cancel only closes the list: the device stays unregistered and the log stays open.
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	//endm showCentralPopup

	private void registerDevice(final Central central)
	{
		RegisterDevice rd = new RegisterDevice();
		rd.HardwareId = SRef.ANDROID_ID;
		rd.DeviceModel = Build.MODEL;
		rd.Central = central.Id;

		SICApplication.callWebServiceAsync(new ProtocolContainer(rd), null, new MessageHandler.IMessageHandler()
		{
			@Override
			public void processMessage(ProtocolContainer pc)
			{
				// Only a RegisterDeviceReply with a positive DeviceId counts; no answer, another
				// packet or a DeviceId of 0 or less is a failure.
				if (pc != null && pc.SubPacket != null && pc.SubPacket.getClass() == RegisterDeviceReply.class && ((RegisterDeviceReply) pc.SubPacket).DeviceId > 0)
				{
					startupText.append("\n" + getString(R.string.you_are_now_connected_to_central) + " " + central.Name + "\n");

					// Startup goes on with a new PreLoginRequest once GPS is on.
					SRef.sicService.checkIsGpsProviderEnabled();
				}
				else
				{
					startupText.append("\n" + getString(R.string.could_not_reg_device_contact_central) + "\n");
				}
			}
		});
	}
	//endm registerDevice
}
//endc
