/*
 * Runs the main driver screen of the vehicle client: a job list, a map, one options page per
 * dispatch system and a history page, all held in one ViewFlipper. Events arrive as MAIN_MESSAGE
 * broadcasts whose command extra selects the reaction: redrawing the list, popping up new,
 * cancelled or changed jobs, refreshing the route line or the status icon. SIP packets go straight
 * on to MainMessageHandler. Driver actions become protocol packets, are wrapped in
 * ProtocolContainer and are sent through SICApplication.callWebServiceAsync. Shared state lives in
 * SRef: the running service, ids, system and protocol type, printer. The screen only works once
 * that service is bound and the user is logged in, which onCreate checks first.
 */
package zentaBex.Samcom.sic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.joda.time.DateTime;
import org.joda.time.Duration;

import zentaBex.Samcom.SICJsonProtocol.DataPackets.FreeText;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetPrice;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetPriceReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobCancelConfirmed;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobConfirmed;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobFinish;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobNoShow;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobStart;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.Logout;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.PassFreeText;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.PassFreeText.TextTypes;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PreferenceSummary;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RegisterGCMData;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.ReportDelay;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RequestPause;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.GetJobs;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.GetRouteJobs;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.ReportFree;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.SendCustomCode;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.ShortenJob;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.Screendump;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.PrintOrder;
import zentaBex.Samcom.SICJsonProtocol.Objects.GeoLocation;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job.JobStates;
import zentaBex.Samcom.SICJsonProtocol.Objects.RouteInfo;
import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;
import zentaBex.Samcom.SICJsonProtocol.ProtocolVersion;

import zentaBex.Samcom.sic.JobNode.JobNodeTypes;
import zentaBex.Samcom.sic.MessageHandler.IMessageHandler;
import zentaBex.Samcom.sic.SRef.ProtocolTypes;
import zentaBex.Samcom.sic.SRef.SystemTypes;

public class MainActivity extends Activity 
{
	/**
	 * Collects the texts shown in the single message popup. It is created on first use and cleared
	 * when the driver confirms, so messages that arrive while the popup is open pile up in one
	 * list.
	 */
	private MessageRowAdapter _messageRowAdapter;
	/**
	 * Holds the unconfirmed new jobs for the new-jobs popup. Each entry carries its Job in
	 * miscData, which the confirm button reads back to send JobConfirmed. Adding and taking
	 * entries synchronize on the adapter itself.
	 */
	private MessageRowAdapter _newJobMessageRowAdapter;
	/**
	 * Feeds the job list. checkJobListVisibility refills it from the service's job nodes, and
	 * status broadcasts refresh it in place with notifyDataSetChanged.
	 */
	private NodeRowAdapter _nodeRowAdapter;
	private ListView listView;
	/**
	 * Pages of the main screen: child 0 is the job list, 1 the map, 5 the history page, and 2, 3
	 * or 4 the options page of the current system (see alternativesPageIndex).
	 */
	private ViewFlipper fview = null;
	/**
	 * Obtained once in onCreate from the MapFragment. It is null if the fragment gives no map,
	 * which is reported to the driver with a toast.
	 */
	private GoogleMap googleMap = null;
	/**
	 * Node the driver asked to navigate to. While it is set, every gpsChange broadcast calls
	 * fetchPolyRoute so the route line follows the vehicle. The remove-polyline button clears it.
	 */
	private JobNode routeToNode = null;
	/**
	 * Routing token for GetRoutePointsAsync. Empty means none has been obtained, and the task asks
	 * for one before each route query until a request returns 200.
	 */
	String cloudMadeToken = "";
	/**
	 * Last route received, as LatLng points, or null when there is no route. drawPolyLine renders
	 * it, and fetchPolyRoute compares its two ends with the current position and the destination
	 * to decide whether a refetch is needed.
	 */
	PolylineOptions rectOptions = null;
	Dialog dialogPopup = null;
	/**
	 * The one message popup, or null when none is open. Its confirm button dismisses it and resets
	 * this to null, so the next message builds a new dialog.
	 */
	AlertDialog messagePopup = null;
	/**
	 * The one unconfirmed-jobs popup, or null when none is open. Confirming sends the
	 * confirmations, dismisses the dialog and resets this to null.
	 */
	AlertDialog newJobsPopup = null;
	/**
	 * Status icon. Its tag stores the drawable id last shown, so the image and the foreground
	 * notification change only when the service reports a different id.
	 */
	ImageView statusImageView = null;
	/**
	 * Time of the last status icon check; it limits those checks to one per 10 seconds.
	 */
	DateTime lastStatusIconUpdate = null;
	/**
	 * Opens the price request dialog; the SAM3001 and ALFA options pages share it.
	 */
	android.view.View.OnClickListener showPriceRequestListener = null;
	/**
	 * Opens the pause request dialog; the SAM3001, PASS and ALFA options pages share it.
	 */
	android.view.View.OnClickListener showRequestPausListener = null;
	/**
	 * Opens the delay report flow; the SAM3001, PASS and ALFA options pages share it.
	 */
	android.view.View.OnClickListener showDelayListner = null;
    /**
     * Receives this screen's broadcasts. MAIN_MESSAGE carries a command extra naming the event,
     * and MAIN_FINISH closes the activity. The receiver is registered in onCreate, published in
     * SRef.connectionReceiver, and unregistered by Logout or onDestroy.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            if (intent.getAction().equals("MAIN_MESSAGE"))
            {
            	// A MAIN_MESSAGE without a command is only logged.
            	String command = intent.getStringExtra("command");
            	Log.d("Samcom", "connectionReceiver: "+command);
	            if (command != null)
	            {
	            	if (command.equals("SIP"))
		            {
		            	// Protocol packets from the service are not handled here. They are passed
		            	// whole to MainMessageHandler, which onCreate bound to this window.
		            	ProtocolContainer pc = (ProtocolContainer)intent.getSerializableExtra("packet");
		            	MainMessageHandler.processMessage(pc);
		            }
		    		else if (command.equals("alert"))
		    		{
		    			String title = intent.getStringExtra("title");
		    			String message = intent.getStringExtra("message");
		    			// Alerts reuse the message popup, with the sound flag on, so the
		    			// notification sound repeats while the popup stays open.
		    			SicMessage sm = new SicMessage(title, message, 0);
		    			showMessagePopup(sm, true);
		    		}
		    		else if (command.equals("jobAdded"))
		    		{
		    			// The list is redrawn before the popup, so the new job already shows
		    			// behind it. The Job itself comes as a serializable extra.
		    			checkJobListVisibility();
		    			Job job = (Job)intent.getSerializableExtra("job");
		    			showNewJobsPopup(job);
		    		}
		    		else if (command.equals("jobCancelled"))
		    		{
		    			checkJobListVisibility();
						Job job = (Job)intent.getSerializableExtra("job");
						// The cancellation is confirmed to the server only when the driver presses
						// the confirm button, not when the broadcast arrives.
						showConfirmBoxSimple
						(
							getString(R.string.job_cancelled), 
							getString(R.string.job)+" "+job.toString()+" "+getString(R.string.has_been_cancelled), 
							getString(R.string.confirm), 
							new android.view.View.OnClickListener() 
							{
								@Override
								public void onClick(View v) 
								{
									JobCancelConfirmed jcc = new JobCancelConfirmed();
									// job is captured from the enclosing branch; it is effectively
									// final, so the anonymous listener may use it.
									jcc.JobId = job.JobId;
									SICApplication.callWebServiceAsync(new ProtocolContainer(jcc), null);
									Toast.makeText(MainActivity.this, getString(R.string.confirmed), Toast.LENGTH_SHORT).show();
								}
							}
						);
		    		}
		    		else if (command.equals("jobUpdated"))
		    		{
						Job job = (Job)intent.getSerializableExtra("job");
						String info = intent.getStringExtra("info");
						// The adapter refresh shows changed values in the rows. The popup text
						// then names the job by its negotiated pickup time as HH:mm, for example
						// 14:05, followed by the info extra on its own line.
						_nodeRowAdapter.notifyDataSetChanged();
						DateTime dt = new DateTime(job.TimePickupNegotiated);
						
						SicMessage sm = new SicMessage
						(
								getString(R.string.job)+" "+getString(R.string.changed), 
								getString(R.string.changes)+" "+getString(R.string.preposition_for)+" "+getString(R.string.job)+" "+dt.toString("HH:mm")+":\r\n"+info, 
								0
						);
						showMessagePopup(sm, true);
						checkJobListVisibility();
		    		}
		    		else if (command.equals("jobStatusChanged"))
		    		{
		    			// A status change only alters row content, so a refresh suffices and the
		    			// list is not rebuilt.
		    			_nodeRowAdapter.notifyDataSetChanged();
	    			}	
		    		else if (command.equals("redrawJobList"))
		    		{
		    			checkJobListVisibility();
	    			}
		    		else if (command.equals("gpsChange"))
		    		{
		    			Log.d("Samcom", "Received Broadcast '"+"gpsChange"+"'");
		    			// Route lines are refreshed on position changes only while a navigation
		    			// target is set. fetchPolyRoute itself decides whether a new fetch is
		    			// worth making.
		    			if (routeToNode != null)
		    				fetchPolyRoute();
	    			}
		    		else if (command.equals("updateNodeList"))
		    		{
		    			checkJobListVisibility();
	    			}
		    		else if (command.equals("updateStatusIcon"))
		    		{
		    			
		    			// lastContact and the duration up to now are used only for the log line
		    			// below.
		    			DateTime lastContact = SRef.sicService.getLastContact();
		    			DateTime now = DateTime.now();
		    			org.joda.time.Duration period = new Duration(lastContact, now);
		    			Duration periodLastStatusUpdate = null;
		    			if (lastStatusIconUpdate != null)
		    				periodLastStatusUpdate = new Duration(lastStatusIconUpdate, now);
		    			// Throttle example: with broadcasts at 0 s, 4 s and 12 s, only the first
		    			// and third pass, since 4000 ms is not over 10000 but 12000 is. The first
		    			// broadcast always passes because lastStatusIconUpdate starts as null.
		    			if (periodLastStatusUpdate == null || periodLastStatusUpdate.getMillis() > 10000)
		    			{
		    				lastStatusIconUpdate = now;
			    			Log.d("Samcom", "LastContact: "+lastContact.toString("HH:mm:ss")+", now="+now.toString("HH:mm:ss")+", diff="+period.getStandardSeconds());
			    			// The service picks the drawable that reflects contact state; this
			    			// code only compares ids.
			    			int newImageId = SRef.sicService.getStatusIcon();
			    			int imageId = -1;
		    				// An untagged view counts as showing -1, which never matches a
		    				// drawable id, so the first check always sets an image.
		    				if (statusImageView.getTag() != null)
		    					imageId = (Integer)statusImageView.getTag();
		    				if (imageId != newImageId)
		    				{
		    					statusImageView.setImageResource(newImageId);
		    					statusImageView.setTag(newImageId);
		    					// The red icon switches the foreground notification to the
		    					// no-contact text. Any other icon restores the vehicle number and
		    					// unread message count.
		    					if (newImageId == R.drawable.status_red)
		    						SRef.sicService.setUpAsForeground(getString(R.string.no_contact_with_server));
		    					else
		    						SRef.sicService.setUpAsForeground(getString(R.string.vehicle)+" "+SRef.carId+". "+WaitingMessagesHandler.Count()+" "+getString(R.string.unread_messages));
		    				}
		    			}
	    			}
	            }
            }
            else if (intent.getAction().equals("MAIN_FINISH"))
            {
            	// Any component can close this screen by broadcasting MAIN_FINISH; onDestroy then
            	// unregisters the receiver.
            	finish();
            }
        }
    };
    /**
     * Lets only one route fetch run at a time. fetchPolyRoute sets it under the activity's
     * monitor; it is cleared when the fetch is skipped or when GetRoutePointsAsync finishes.
     */
    boolean isDrawingPoly = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, hence this order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_main);

		findViewById(R.id.fullscreen_content);
		
		// Nothing on this screen works without the bound service. So the service is stopped,
		// unbound if a connection is known, and the activity is finished.
		if (SRef.sicService == null)
		{
			Log.d("Samcom", "***********************************************************************");
			Log.d("Samcom", "MainActivity can't be started, samcomService is NULL (service dead?)!");
			Log.d("Samcom", "***********************************************************************");
			Toast.makeText(getApplicationContext(), "MainActivity can't be started, samcomService is NULL (service dead?)", Toast.LENGTH_SHORT).show();
			stopService(new Intent(getApplicationContext(), SICService.class));
			if (SRef.serviceConnection != null)
				unbindService(SRef.serviceConnection);
			finish();
		}
		else if (!SICApplication.IsLoggedIn)
		{
			Log.d("Samcom", "************************************************************");
			Log.d("Samcom", "MainActivity can't be started, as the user is not logged in!");
			Log.d("Samcom", "************************************************************");
			Toast.makeText(getApplicationContext(), "MainActivity can't be started, as the user is not logged in!", Toast.LENGTH_SHORT).show();
			// Any failure from stopping or unbinding is ignored so that finish() is still reached.
			try {
				stopService(new Intent(getApplicationContext(), SICService.class));
				unbindService(SRef.serviceConnection);
			}  catch (Exception e1) {}
			finish();
		}
		else
		{
			// Crashlytics reports are labelled with the car id as user name and the device id as
			// identifier.
			Crashlytics.setUserName(String.valueOf(SRef.carId));
			Crashlytics.setUserIdentifier(String.valueOf(SRef.deviceId));
			
			// Both actions go to the same receiver object; onReceive tells them apart by action.
			registerReceiver(connectionReceiver, new IntentFilter("MAIN_MESSAGE"));
			registerReceiver(connectionReceiver, new IntentFilter("MAIN_FINISH"));
			
			statusImageView = (ImageView)findViewById(R.id.logobar_statusImage);
			// The Medium font is applied to the four bottom tab buttons.
			Typeface tfRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
			RadioButton rb1 = (RadioButton)findViewById(R.id.btnJobList);
			rb1.setTypeface(tfRobotoMedium);
			rb1 = (RadioButton)findViewById(R.id.btnJobList);
			rb1.setTypeface(tfRobotoMedium);
			rb1 = (RadioButton)findViewById(R.id.btnAlternatives);
			rb1.setTypeface(tfRobotoMedium);
			rb1 = (RadioButton)findViewById(R.id.btnNavigation);
			rb1.setTypeface(tfRobotoMedium);
			rb1 = (RadioButton)findViewById(R.id.btnHistory);
			rb1.setTypeface(tfRobotoMedium);
			
			// MainMessageHandler gets the window and the activity before any message is processed,
			// including those that onResume flushes later.
			MainMessageHandler.Init(getWindow(), this);
			// The setup that starts background work runs only when SRef.currentActivity is not
			// this instance. Otherwise only the notification text is refreshed, in the else branch
			// below.
			if (SRef.currentActivity != this) 
			{
				SRef.currentActivity = this;
				// The foreground notification shows the vehicle number and the count of waiting
				// messages.
				SRef.sicService.setUpAsForeground(getString(R.string.vehicle)+" "+SRef.carId+". "+WaitingMessagesHandler.Count()+" "+getString(R.string.unread_messages));

		        // The printer and card reader preferences are copied into SRef, where
		        // ShowStartJobPopup and the printing code read them.
		        boolean b1 = SICApplication.GetBoolPreference("pref_usePrinter");
		        boolean b2 = SICApplication.GetBoolPreference("pref_useCardReader");
		        SRef.useCardReader = b2;
		        SRef.usePrinter = b1;
		        if (b1 || b2)
		        {
					// If either device is in use, PrinterActivity is started 4000 ms later through
					// a Handler on the main thread.
					new android.os.Handler().postDelayed
					(
						new Runnable() {
							public void run() {
					        	Intent myIntent2 = new Intent(MainActivity.this, PrinterActivity.class);
								MainActivity.this.startActivity(myIntent2);
					        }
					    },
					    4000
					);
		        }
		        
		        
				try 
				{
					// Every stored preference is reported as key=value; pairs, e.g.
					// pref_usePrinter=true; pref_keepScreenOn=false;. A null value makes toString
					// throw; the empty catch absorbs it and no summary is sent.
					String summary = "";
					@SuppressWarnings("unchecked")
		            Map<String, Object> preferences = (Map<String, Object>)PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getAll();
					for (String key: preferences.keySet())
						summary = summary + key + "=" + preferences.get(key).toString()+"; ";
					PreferenceSummary ps = new PreferenceSummary(summary);
					SICApplication.callWebServiceAsync(new ProtocolContainer(ps), null);
				} catch (Exception e) {}

				
				
				
				try
				{
					// A failed GCM device or manifest check is logged to Crashlytics but does not
					// stop the registration attempt below.
					GCMRegistrar.checkDevice(this);
					GCMRegistrar.checkManifest(this);
				}
				catch (Exception e)
				{
					Crashlytics.logException(e);
					Crashlytics.log("Could not checkDevice an/or checkManifest");
				}
				try
				{
					// An empty registration id means the device is not registered with GCM yet, so
					// registration is requested. Otherwise the known id is stored in
					// SICApplication and sent to the server with the hardware and car ids.
					final String regId = GCMRegistrar.getRegistrationId(this);
					if (regId.equals(""))
					{
						GCMRegistrar.register(this, SRef.GCM_SENDER_ID);
					}
					else
					{
						Log.v("Samcom", "Device already registered with GCM (regId="+regId+")");
					    SICApplication.gcmRegId = regId;
					    RegisterGCMData gcm = new RegisterGCMData();
					    gcm.HardwareId = SRef.ANDROID_ID;
					    gcm.CarId = String.valueOf(SRef.carId);
					    gcm.GCM_registration_id = regId;
				        SICApplication.callWebServiceAsync(new ProtocolContainer(gcm), null);
					}
				}
				catch (Exception e1)
				{
					Crashlytics.logException(e1);
				}
				
				// Stored jobs are loaded before GPS sending, data polling, job list sync and pause
				// removal checks start. Logout stops the first three of these again.
				SRef.sicService.readJobsFromDb();
				
				SRef.sicService.startGpsSending();
				SRef.sicService.startDataPolling();
				SRef.sicService.startSyncJobList();
				SRef.sicService.startPauseRemovalCheck();
				
				
			    
				
				TextView tv;
				// The history page shows fixed labels with their values: car and driver ids,
				// central, system and protocol types, version code and version name.
				tv = (TextView)findViewById(R.id.history_textview_carid);
					tv.setText(R.string.prompt_carNumber);
				tv = (TextView)findViewById(R.id.history_textview_driverid);
					tv.setText(R.string.prompt_driverNumber);
				tv = (TextView)findViewById(R.id.history_textview_central);
					tv.setText(R.string.central);
				tv = (TextView)findViewById(R.id.history_textview_system);
					tv.setText(R.string.system);
				tv = (TextView)findViewById(R.id.history_textview_update);
					tv.setText(R.string.update);
				tv = (TextView)findViewById(R.id.history_textview_version);
					tv.setText(R.string.version);
				tv = (TextView)findViewById(R.id.history_textview_carid_data);
					tv.setText(String.valueOf(SRef.carId));
				tv = (TextView)findViewById(R.id.history_textview_driverid_data);
					tv.setText(String.valueOf(SRef.driverId));
				tv = (TextView)findViewById(R.id.history_textview_central_data);
					tv.setText("Ej def");
				tv = (TextView)findViewById(R.id.history_textview_system_data);
					tv.setText(SRef.systemType.toString()+"/"+SRef.protocolType.toString());
				tv = (TextView)findViewById(R.id.history_textview_update_data);
					tv.setText(String.valueOf(SRef.versionCode));
				tv = (TextView)findViewById(R.id.history_textview_version_data);
					tv.setText(SRef.versionName);
				
				// The receiver is also published through SRef.
				SRef.connectionReceiver = connectionReceiver;
			}
			else
				SRef.sicService.updateNotification(getString(R.string.vehicle)+" "+SRef.carId+". "+WaitingMessagesHandler.Count()+" "+getString(R.string.unread_messages));
			
			// Keep-screen-on is set both as a window flag and on the content view, and a toast
			// confirms it was applied.
			if (SICApplication.GetBoolPreference("pref_keepScreenOn"))
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			    View root = findViewById(android.R.id.content);
			    if(root != null)
			    {
			        root.setKeepScreenOn(true);
			        Toast.makeText(this, "Setting keepScreenOn!", Toast.LENGTH_LONG).show();
			    }
			}
			
			// The flipper must be found before any tab listener below switches pages.
			fview = (ViewFlipper)findViewById(R.id.viewFlipper1);
			
			// The info bar shows the device id, the car id and the protocol version number.
			TextView textView_deviceInfoBar_deviceId = (TextView)findViewById(R.id.deviceinfobar_deviceId);
			textView_deviceInfoBar_deviceId.setText(Integer.toString(SRef.deviceId));
			TextView textView_deviceinfobar_carId = (TextView)findViewById(R.id.deviceinfobar_carId);
			textView_deviceinfobar_carId.setText(Integer.toString(SRef.carId));
			TextView textView_deviceinfobar_sipVersion = (TextView)findViewById(R.id.deviceinfobar_sipVersion);
			textView_deviceinfobar_sipVersion.setText(Integer.toString(ProtocolVersion.Version));

				
			// The adapter starts from the service's job nodes. Row positions follow that list,
			// which the click handler below relies on.
			_nodeRowAdapter = new NodeRowAdapter(this, SRef.sicService.getJobNodes());
			listView = (ListView)findViewById(R.id.ListViewNodes);
			listView.setAdapter(_nodeRowAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
				{
				
					// The row position is used as an index into the service's current node list,
					// so rows and nodes must stay in the same order.
					final JobNode n = SRef.sicService.getJobNodes().get(arg2);
					final Job job = SRef.sicService.getJob(n.jobId);
					// Each tap builds a fresh untitled dialog with a transparent background. The
					// title feature is requested before any content is set.
					final Dialog dialog = new Dialog(MainActivity.this);
					dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
					Window window = dialog.getWindow();
					window.requestFeature(Window.FEATURE_NO_TITLE);
					
					
					View jobView = null;
		    		// The node type decides the dialog. Pickup gets start and no-show actions,
		    		// Drop gets finish, and RouteInfo requests its route jobs and offers removal
		    		// without a job dialog.
		    		if (n.jobNodeType == JobNodeTypes.Pickup)
		    		{
		    			jobView = getJobView(true, n);
		    			jobView.findViewById(R.id.jobview_imageview_start).setOnClickListener
		    			(
	    					new android.view.View.OnClickListener() 
							{
	    						@Override
								public void onClick(View v) 
	    						{
	    							
	    							// The job is looked up again at click time. If it is missing,
	    							// a job list sync is requested and the delayed recheck in the
	    							// last branch runs.
	    							Job job = SRef.sicService.getJob(n.jobId);
	    							if (job == null)
	    							{
	    								Crashlytics.log("onClick.startJob: n.jobId="+n.jobId+", job is null. NodeInfo: extJobId="+n.extJobId+", name="+n.customerName);
	    								SRef.sicService.sendSyncJobList();
	    							}
	    							
	    							// Jobs that require identity verification go through the start
	    							// code popup. Other jobs only need a yes to send JobStart with
	    							// code 0.
	    							if (job != null && job.RequiresIdVerification)
	    							{
	    								ShowStartJobPopup(n);
	    							}
	    							else if (job != null && !job.RequiresIdVerification)
	    							{
	    								showConfirmBox
	    								(
									    	getString(R.string.jobview_start_startTheJob_question),
									    	getString(R.string.jobview_start_startTheJob_question_explaination),
	    									new IConfirmBoxClickListener()
	    									{
												@Override
												public void onYesClicked() 
												{
													// The last known position goes with the start: index
													// 0 is latitude and index 1 longitude, as in the
													// other GeoLocation calls here.
													double[] coords = SRef.sicService.getLastLocation();
													JobStart js = new JobStart(n.jobId, 0, new GeoLocation(coords[0], coords[1]));
													SICApplication.callWebServiceAsync(new ProtocolContainer(js), null);
													Toast.makeText(MainActivity.this, getString(R.string.sent), Toast.LENGTH_LONG).show();
												}

												@Override
												public void onNoClicked() {}

												@Override
												public void onCancelClicked() {}

												@Override
												public void onConfirmClicked() {}
	    									}
	    								);
	    							}
	    							else
	    							{
	    								// Reached only when the job was missing: the lookup is
	    								// repeated 250 ms after sendSyncJobList was called.
	    								final Handler handler = new Handler();
	    								handler.postDelayed
	    								(
										    new Runnable() 
										    {
										    	public void run() 
										    	{
		    										Job job = SRef.sicService.getJob(n.jobId);
		    										// Still missing: the driver gets an alert containing
		    										// the job id.
		    										if (job == null)
		    										{
		    											SRef.sicService.showAlert("Fel", "Uppdraget med id "+n.jobId+" hittades inte i din lokala databas, nï¿½got har gï¿½tt fel. Kontakta din central, eller starta om din handdator och fï¿½rsï¿½k igen.");
		    										}
		    										else
		    										{
		    											try
		    											{
		    												// Found on the second try: an alert asks the driver
		    												// to start again. ALFA and PASS systems also send a
		    												// FreeText with the job's time, customer name and
		    												// id.
		    												SRef.sicService.showAlert("Fï¿½rsï¿½k igen", "Nï¿½got gick lite snett, men fï¿½rsï¿½k att starta uppdraget igen sï¿½ borde det fungera bï¿½ttre.");
		    												if (SRef.systemType == SystemTypes.ALFA || SRef.systemType == SystemTypes.PASS)
		    												{
		    													FreeText ft = new FreeText("Uppdrag "+new DateTime(n.dateTime).toString("HH:mm")+" "+n.customerName+" kunde inte startas, uppdraget (id="+n.jobId+") hittades inte i lokal databas");
		    													SICApplication.callWebServiceAsync(new ProtocolContainer(ft), null);
		    												}
		    											}
		    											catch (Exception e)
		    											{}
		    										}
									    		}
									    	},
									    	250
									    );
	    							}
	    						}
							}
		    			);
		    			// The no-show reasons open in a list popup, and the chosen one is sent at
		    			// once without a further confirmation.
		    			jobView.findViewById(R.id.jobview_imageview_noshow).setOnClickListener
		    			(
	    					new android.view.View.OnClickListener() 
							{ 
	    						@Override
								public void onClick(View v) 
	    						{
			    					// The six reasons map by position to the ids in reasonIds, so
			    					// both lists must keep the same order. Position 0 sends id 2
			    					// and position 5 sends id 6.
			    					String s1 = getString(R.string.jobview_noshow_cannotFindCustomer);
			    					String s2 = getString(R.string.jobview_noshow_customerNotReady);
			    					String s3 = getString(R.string.jobview_noshow_customerDontWantToGo);
			    					String s4 = getString(R.string.jobview_noshow_wrongDateTime);
			    					String s5 = getString(R.string.jobview_noshow_customerHasNoMoney);
			    					String s6 = getString(R.string.jobview_noshow_otherReason);
			    					final ArrayList<String> items = new ArrayList<String>();
			    					items.add(s1);
			    					items.add(s2);
			    					items.add(s3);
			    					items.add(s4);
			    					items.add(s5);
			    					items.add(s6);
			    					final ArrayList<Integer> reasonIds = new ArrayList<Integer>();
			    					reasonIds.add(2);
			    					reasonIds.add(1);
			    					reasonIds.add(7);
			    					reasonIds.add(3);
			    					reasonIds.add(9);
			    					reasonIds.add(6);
			    					
			    					showListViewPopup(getString(R.string.noshow)+" "+getString(R.string.job), items, 
		    							new AdapterView.OnItemClickListener() 
		    							{
											@Override
											public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
											{
												Toast.makeText(getApplicationContext(), items.get(position), Toast.LENGTH_SHORT).show();
												// The no-show carries the reason text, its id and
												// the last position, plus the job's external id when
												// the job is still stored.
												GeoLocation loc = new GeoLocation(SRef.sicService.getLastLocation());
												JobNoShow jns = new JobNoShow(n.jobId, items.get(position), reasonIds.get(position), loc);
												Job job = SRef.sicService.getJob(n.jobId);
												if (job != null)
													jns.ExternalJobId = job.ExternalJobId;
												SICApplication.callWebServiceAsync(new ProtocolContainer(jns), null);
											}
										}
									);
			    				}
	    					}
		    			);
		    		}
		    		else if (n.jobNodeType == JobNodeTypes.Drop)
		    		{
		    			// getJobView decides whether the finish button is enabled, based on the
		    			// job state.
		    			jobView = getJobView(false, n);
		    			jobView.findViewById(R.id.jobview_drop_imageview_finish).setOnClickListener
		    			(
		    					new android.view.View.OnClickListener() 
		    					{
		    						@Override
		    						public void onClick(View v) 
		    						{
		    							Toast.makeText(MainActivity.this, getString(R.string.finished)+" "+getString(R.string.job), Toast.LENGTH_SHORT).show();
		    							GeoLocation loc = new GeoLocation(SRef.sicService.getLastLocation());
		    							// StartCodeUsed comes from the job looked up when this
		    							// dialog opened, which the start code popup may have
		    							// filled. After sending, the job is marked Avslutad
		    							// locally and the dialog closes.
		    							JobFinish jf = new JobFinish(n.jobId, loc);
		    							jf.StartCodeUsed = job.StartCodeUsed;
		    							SICApplication.callWebServiceAsync(new ProtocolContainer(jf), null);
		    							SRef.sicService.setJobStatus(n.jobId, JobStates.Avslutad);
		    							dialog.dismiss();
	    							}
	    						}
		    			);
		    		}
		    		else if (n.jobNodeType == JobNodeTypes.RouteInfo)
		    		{
		    			// A RouteInfo node's miscString is the key to its route info. The route's
		    			// jobs are requested at once, before the removal question is answered.
		    			final RouteInfo ri = SRef.sicService.getRouteInfo(n.miscString);
		    			GetRouteJobs gj = new GetRouteJobs(ri.LineNbr, ri.DepartureNbr, false);
		    			SICApplication.callWebServiceAsync(new ProtocolContainer(gj), null);
		    			
		    			// Answering yes removes the route info row through the service; no leaves
		    			// it.
		    			showConfirmBox
		    			(
		    					"Ta bort linjeinfo?", 
		    					"Vill du ta bort linjeinfo-radern frï¿½n listan?", 
		    					getString(R.string.yes), 
		    					getString(R.string.no), 
		    					new IConfirmBoxClickListener()
		    					{
									@Override
									public void onYesClicked() 
									{
										SRef.sicService.removeRouteInfo(ri);
									}

									@Override
									public void onNoClicked() {}

									@Override
									public void onCancelClicked() {}

									@Override
									public void onConfirmClicked() {}
		    					}
		    			);
		    		}
		    		
		    		
		    		// Only Pickup and Drop produce a job view, so RouteInfo and pause nodes open
		    		// no dialog here.
		    		if (jobView != null)
		    		{
					    dialog.setContentView(jobView);
					    jobView.findViewById(R.id.jobview_imageview_nav).setOnClickListener
				    	(
			    			new android.view.View.OnClickListener() 
			    			{
								@Override
								public void onClick(View v) 
								{
									// Remembering the node makes later gpsChange broadcasts
									// refresh the route. The in-app route is fetched and the
									// external navigation app is launched for the same point.
									routeToNode = n;
									Toast.makeText(MainActivity.this, "Nav till "+n.address.toString(), Toast.LENGTH_LONG).show();
									fetchPolyRoute();
									launchNavigation(n.address.Latitude, n.address.Longitude);
								}
				    		}
			    		);
					    
					    jobView.findViewById(R.id.jobview_imageview_more).setOnClickListener 
				    	(
				    			new android.view.View.OnClickListener() 
				    	        {
									@Override
									public void onClick(View v) 
									{
				    					// The four options are handled by position; only position
				    					// 2, printing, does any work, and the rest show a toast.
				    					String s0 = getString(R.string.jobview_more_getDrivingDirections);									
				    					String s1 = getString(R.string.jobview_more_reportWrongCoordinate);
				    					String s2 = getString(R.string.jobview_more_printJob);
				    					String s3 = getString(R.string.jobview_more_requestTicket);
				    					final ArrayList<String> items = new ArrayList<String>();
				    					items.add(s0);
				    					items.add(s1);
				    					items.add(s2);
				    					items.add(s3);
				    					showListViewPopup("Vï¿½lj nedan", items, 
			    							new AdapterView.OnItemClickListener() 
			    							{
												@Override
												public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
												{
													Toast.makeText(getApplicationContext(), items.get(position), Toast.LENGTH_SHORT).show();
													if (position == 0)
														Toast.makeText(SRef.currentActivity, "Not implemented", Toast.LENGTH_LONG).show();
													else if (position == 1)
														Toast.makeText(SRef.currentActivity, "Not implemented", Toast.LENGTH_LONG).show();
													else if (position == 2)
													{
														
														// doPrintJob receives the print work and a progress
														// text resource. Toasts inside the work are posted
														// with runOnUiThread so they appear whichever thread
														// runs it.
														SRef.doPrintJob(new Runnable() 
														{
					    							        @Override
					    							        public void run() 
					    							        {
							    	    						// The job is looked up when printing starts, not
							    	    						// when the menu opened. If it is gone, the failure
							    	    						// toast names its id.
							    	    						Job job = SRef.sicService.getJob(n.jobId);
				    											String string_job = getString(R.string.job);
					    							        	if (job == null)
					    	    								{
					    											SRef.currentActivity.runOnUiThread(new Runnable() 
				    	    										{
				    	    											@Override
				    					    							public void run() 
				    					    							{
										    	    						Toast.makeText(SRef.currentActivity, getString(R.string.msg_failed_to_print_text)+": could not find job with id "+n.jobId, Toast.LENGTH_LONG).show();
				    					    							}
				    	    										});
					    	    								}
					    	    								else
					    	    								{
					    	    									// The pickup and estimated drop times print as
					    	    									// yyyy-MM-dd HH:mm, and the print time adds seconds.
					    	    									String pickupTimeString = new DateTime(job.TimePickupNegotiated.getTime()).toString("yyyy-MM-dd HH:mm");
					    	    									String dropTimeString = new DateTime(job.TimeDropEstimated.getTime()).toString("yyyy-MM-dd HH:mm");
					    	    									String nowTimeString = DateTime.now().toString("yyyy-MM-dd HH:mm:ss");
					    	    									StringBuffer sb = new StringBuffer();
					    	    									// The text uses the printer's inline tags, such as
					    	    									// {br} between fields. It is sent encoded as Cp1252
					    	    									// and followed by a paper feed of 110.
					    	    									sb.append("{reset}{center}{w}{h}"+string_job+" ["+n.jobId+"]"); sb.append("{br}");
					    	    									sb.append("{reset}"+"Id: {b}"+n.jobId+"{/b}"); sb.append("{right}Ext-id: 0{br}");
					    	    									sb.append("{reset}"+"Hï¿½mmtid: {b}"+pickupTimeString+"{br}");
					    	    									sb.append("{reset}"+"Lï¿½mntid: {b}"+dropTimeString+"{br}");
					    	    									sb.append("{reset}"+"Kund: {b}"+job.Customer.Firstname+" "+job.Customer.Lastname+"{br}");
					    	    									sb.append("{reset}"+"Hï¿½mtadress: {b}"+job.AddressFrom.toString()+"{br}");
					    	    									sb.append("{reset}"+"Lï¿½mnadress: {b}"+job.AddressTo.toString()+"{br}");
					    	    									sb.append("{reset}"+"Antal kunder: {b}"+"1"+" {br}");
					    	    									sb.append("{reset}{center}{s}Utskriften gjordes "+nowTimeString+" {br}");
					    	    									try
					    	    									{
					    	    										// Any printer exception ends this printout and shows
					    	    										// the failure toast; there is no retry.
					    	    										SRef.mPrinter.reset();
					    	    										SRef.mPrinter.printTaggedText(sb.toString(), "Cp1252");
					    	    										SRef.mPrinter.feedPaper(110);
					    	    									}
					    	    									catch (Exception e)
					    	    									{
					    	    										SRef.currentActivity.runOnUiThread(new Runnable() 
					    	    										{
					    	    											@Override
					    					    							public void run() 
					    					    							{
					    					    								Toast.makeText(SRef.currentActivity, getString(R.string.msg_failed_to_print_text), Toast.LENGTH_LONG).show();
					    					    							}
					    	    										});
					    	    									}
						    	    							}
				    							        }
				    							    }, 
				    							    R.string.msg_printing_text
				    							);
														
													}
													else if (position == 3)
														Toast.makeText(SRef.currentActivity, "Not implemented", Toast.LENGTH_LONG).show();
													// showListViewPopup closes the option list after
													// this listener; this call closes the job dialog
													// itself.
													dialog.dismiss();
												}
			    							}
				    					);
							    		dialog.show();
									}
				    	        }
				    		);
					    
					    dialog.show();
				    }
		    		
				}
			});
			
			// Sets the initial list or welcome state; later broadcasts call it again.
			checkJobListVisibility();
			
			// My-location is turned on only when the map exists and has it off. A missing map is
			// only reported.
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
			if (googleMap != null && !googleMap.isMyLocationEnabled())
				googleMap.setMyLocationEnabled(true);
			else if (googleMap == null)
			{
				Toast.makeText(this, "Kartan kunde ej initieras!", Toast.LENGTH_LONG).show();
			}
			
			showPriceRequestListener =  new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The hour wheel offers 0 to 23 and the minute wheel 0 to 59, both preset to
					// the current time.
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View input = inflater.inflate(R.layout.options_sam3001_price, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setView(input);
					final DateTime now = DateTime.now();
					
					final wheel.src.kankan.wheel.widget.WheelView wheelStartHour = (wheel.src.kankan.wheel.widget.WheelView) input.findViewById(R.id.get_price_wheel_end_hour);
					wheelStartHour.setViewAdapter(new wheel.src.kankan.wheel.widget.adapters.NumericWheelAdapter(MainActivity.this, 0, 23));
					final wheel.src.kankan.wheel.widget.WheelView wheelStartMinute = (wheel.src.kankan.wheel.widget.WheelView) input.findViewById(R.id.get_price_wheel_end_minute);
					wheelStartMinute.setViewAdapter(new wheel.src.kankan.wheel.widget.adapters.NumericWheelAdapter(MainActivity.this, 0, 59));
					
					Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
					TextView tv1 = (TextView)input.findViewById(R.id.getprice_choose); tv1.setTypeface(tf);
					
					int a = now.getHourOfDay();
					int b = now.getMinuteOfHour();
					wheelStartHour.setCurrentItem(a);
					wheelStartMinute.setCurrentItem(b);
					
					// The dialog is created before the buttons are wired, so their handlers can
					// dismiss it.
					final AlertDialog ad = builder.create();
		            
		            Button buttonSubmit = (Button) input.findViewById(R.id.getprice_submit);
		            buttonSubmit.setOnClickListener(new View.OnClickListener()
		            {
		                public void onClick(View v) 
				        {
							// The chosen hour and minute are put on today's date. Picking 02:00 at
							// 23:00 therefore sends 02:00 of the current day, not of the next one.
							GetPrice rp = new GetPrice();
							DateTime dt = DateTime.now();
							DateTime dt1 = new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), wheelStartHour.getCurrentItem(), wheelStartMinute.getCurrentItem());
							rp.Time = new Date(dt1.getMillis());
							SICApplication.callWebServiceAsync(new ProtocolContainer(rp), null);
							Toast.makeText(MainActivity.this, getString(R.string.sent)+", "+dt1.toString("HH:mm"), Toast.LENGTH_LONG).show();
							ad.dismiss();
				        }
		            });
		            Button ButtonSam3001PrisThis = (Button) input.findViewById(R.id.options_sam3001_price_thisjob);
		            ButtonSam3001PrisThis.setOnClickListener(new View.OnClickListener()
		            {
		                public void onClick(View v) 
				        {
							GetPrice rp = new GetPrice();
							// This button sends a fixed Date instead of a chosen time. With the
							// deprecated constructor, year 1 means 1901 and month 1 means
							// February, so the value is 1901-02-01 00:00 local time.
							rp.Time = new Date(1,1,1,0,0,0);
							SICApplication.callWebServiceAsync(new ProtocolContainer(rp), null);
							Toast.makeText(MainActivity.this, getString(R.string.sent), Toast.LENGTH_LONG).show();
							ad.dismiss();
				        }
		            });
						
					ad.show();
				}
			};
			
			showRequestPausListener = new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View input = inflater.inflate(R.layout.pause, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setView(input);
					final DateTime now = DateTime.now();
					
					// The start wheels default to now, and the end wheels to one hour later at the
					// same minute.
					final wheel.src.kankan.wheel.widget.WheelView wheelStartHour = (wheel.src.kankan.wheel.widget.WheelView) input.findViewById(R.id.pause_wheel_start_hour);
					wheelStartHour.setViewAdapter(new wheel.src.kankan.wheel.widget.adapters.NumericWheelAdapter(MainActivity.this, 0, 23));
					final wheel.src.kankan.wheel.widget.WheelView wheelStartMinute = (wheel.src.kankan.wheel.widget.WheelView) input.findViewById(R.id.pause_wheel_start_minute);
					wheelStartMinute.setViewAdapter(new wheel.src.kankan.wheel.widget.adapters.NumericWheelAdapter(MainActivity.this, 0, 59));
					final wheel.src.kankan.wheel.widget.WheelView wheelEndHour = (wheel.src.kankan.wheel.widget.WheelView) input.findViewById(R.id.pause_wheel_end_hour);
					wheelEndHour.setViewAdapter(new wheel.src.kankan.wheel.widget.adapters.NumericWheelAdapter(MainActivity.this, 0, 23));
					final wheel.src.kankan.wheel.widget.WheelView wheelEndMinute = (wheel.src.kankan.wheel.widget.WheelView) input.findViewById(R.id.pause_wheel_end_minute);
					wheelEndMinute.setViewAdapter(new wheel.src.kankan.wheel.widget.adapters.NumericWheelAdapter(MainActivity.this, 0, 59));
					final EditText etArea = (EditText)input.findViewById(R.id.pause_area); 
					
					// The area field is shown, and required, only for SAM3001.
					if (SRef.systemType != SystemTypes.SAM3001)
						etArea.setVisibility(View.GONE);
					else
						etArea.setVisibility(View.VISIBLE);
					
					Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
					TextView tv1 = (TextView)input.findViewById(R.id.pause_from); tv1.setTypeface(tf);
					TextView tv2 = (TextView)input.findViewById(R.id.pause_to); tv2.setTypeface(tf);
					
					int a = now.getHourOfDay();
					int b = now.getMinuteOfHour();
					wheelStartHour.setCurrentItem(a);
					wheelStartMinute.setCurrentItem(b);
					// At 23:20 the end wheels start at hour 0 and minute 20, which the submit
					// handler moves to the next day.
					wheelEndHour.setCurrentItem(now.plusHours(1).getHourOfDay());
					wheelEndMinute.setCurrentItem(now.getMinuteOfHour());
					
					final AlertDialog ad = builder.create();
		            
		            Button buttonSubmit = (Button) input.findViewById(R.id.pause_submit);
		            buttonSubmit.setOnClickListener(new View.OnClickListener()
		            {
		                public void onClick(View v) 
				        {
							RequestPause rp = new RequestPause();
							DateTime dt = DateTime.now();
							DateTime dt1 = new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), wheelStartHour.getCurrentItem(), wheelStartMinute.getCurrentItem());
							DateTime dt2 = new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), wheelEndHour.getCurrentItem(), wheelEndMinute.getCurrentItem());
							// An end earlier than the start means the pause crosses midnight.
							// Start 23:30 and end 00:30 become today 23:30 to tomorrow 00:30.
							if (dt2.compareTo(dt1) < 0)
								dt2 = dt2.plusDays(1);
							rp.From = new Date(dt1.getMillis());
							rp.To = new Date(dt2.getMillis());
							int area = 0;
							if (SRef.systemType == SystemTypes.SAM3001)
							{
								String areaText = etArea.getText().toString();
								// Empty or non-numeric input leaves area at 0, which SAM3001
								// rejects below. Other systems always send area 0.
								try
								{
									area = Integer.parseInt(areaText);
								}
								catch (Exception e) {}
							}
							
							if (SRef.systemType == SystemTypes.SAM3001 && area == 0)
							{
								Toast.makeText(MainActivity.this, getString(R.string.area_must_specificed), Toast.LENGTH_LONG).show();
							}
							else
							{
								rp.Area = area;
								SICApplication.callWebServiceAsync(new ProtocolContainer(rp), null);
								// The confirmation toast repeats both times as HH:mm.
								Toast.makeText(MainActivity.this, getString(R.string.pause_request_sent)+", "+getString(R.string.from).toLowerCase()+" "+dt1.toString("HH:mm")+" "+getString(R.string.to).toLowerCase()+" "+dt2.toString("HH:mm"), Toast.LENGTH_LONG).show();
								ad.dismiss();
							}
				        }
		            });
						
					ad.show();
				}
			};
			
			showDelayListner = new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// With no jobs there is nothing to delay, so a message says so instead of
					// opening the list.
					if (SRef.sicService.getNbrOfJobs() == 0)
					{
						SicMessage sm = new SicMessage(getString(R.string.no_jobs), getString(R.string.no_jobs_error_message), 0);
						showMessagePopup(sm, false);
					}
					else
					{
						// The first choice reports being on time; the others report 10, 20 or 30
						// minutes, which the OK handler maps from the position.
						final ArrayList<String> items = new ArrayList<String>();
						items.add(getString(R.string.in_time));
						items.add("10 "+getString(R.string.minutes)+" "+getString(R.string.late).toLowerCase());
						items.add("20 "+getString(R.string.minutes)+" "+getString(R.string.late).toLowerCase());
						items.add("30 "+getString(R.string.minutes)+" "+getString(R.string.late).toLowerCase());
						showListViewPopup(getString(R.string.delay_sendDelayInfo), items, 
							new AdapterView.OnItemClickListener() 
							{
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) 
								{
									ArrayList<Job> availableJobs = new ArrayList<Job>();
									final ArrayList<String> jobStringList = new ArrayList<String>();
									// A job can appear on more than one node; contains skips
									// repeats. This keeps index i of jobStringList and of
									// availableJobs on the same job, which the OK handler relies
									// on.
									for (JobNode n : SRef.sicService.getJobNodes())
									{
										// Nodes whose job is no longer stored are skipped.
										Job j = SRef.sicService.getJob(n.jobId);
										if (j != null)
										{
											if (!availableJobs.contains(j))
											{
												availableJobs.add(j);
												
												Crashlytics.setString("delay_item_clicked", "position: "+position);
												
												// A missing customer shows a fixed fallback text,
												// and a missing pickup time shows --:--, instead of
												// failing.
												String customerInfo = "Okï¿½nd kund";
												if (j.Customer != null)
													customerInfo = j.Customer.Firstname+" "+j.Customer.Lastname;
												
												String time = "--:--";
												if (j.TimePickupNegotiated != null)
													time = new DateTime(j.TimePickupNegotiated.getTime()).toString("HH:mm");
												
												String jobInfo = j.JobId+", "+", "+time+", "+customerInfo;
												Crashlytics.setString("delay_item_clicked", "job info: "+jobInfo);
												
												jobStringList.add(time+" "+customerInfo);
											}
										}
									}
									// Indexes of the checked rows. Unchecking removes the boxed
									// Integer, not the element at that index, which is why
									// Integer.valueOf is used.
									final ArrayList<Integer> chosen = new ArrayList<Integer>();
									AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
									builder.setTitle(R.string.delay_chooseJobs)
										   .setMultiChoiceItems( jobStringList.toArray(new CharSequence[jobStringList.size()]), null,
										                      new DialogInterface.OnMultiChoiceClickListener() {
										           @Override
										           public void onClick(DialogInterface dialog, int which,
										                   boolean isChecked) {
										               if (isChecked) {
										                   chosen.add(which);
										               } else if (chosen.contains(which)) {
										                   chosen.remove(Integer.valueOf(which));
										               }
										           }
										       })
										       
										       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
										           public void onClick(DialogInterface dialog, int id) {
										        	   ReportDelay rd = new ReportDelay();
													   int min = 0;
													   // Position 0 maps to 0 minutes, 1 to 10, 2 to 20 and
													   // 3 to 30.
													   if (position == 0)
														   min = 0;
													   else if (position == 1)
														   min = 10;
													   else if (position == 2)
														   min = 20;
													   else if (position == 3)
														   min = 30;
													   rd.NbrOfMinutes = min;
													   rd.JobList = new ArrayList<Integer>();
													   // Each checked index selects a job from
													   // availableJobs, and its id is narrowed to int for
													   // JobList.
													   for (Integer i : chosen)
														   rd.JobList.add((int)availableJobs.get(i).JobId);
													   SICApplication.callWebServiceAsync(new ProtocolContainer(rd), null);
													   Toast.makeText(MainActivity.this, getString(R.string.sent), Toast.LENGTH_LONG).show();
										           }
										       })
										       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										           public void onClick(DialogInterface dialog, int id) {
										           }
										       });
													   
										AlertDialog ad2 = builder.create();
										ad2.show();
								}
							}
						);
					}
				}
			};
			
			// Index of the options page in fview for the current system. It is final because click
			// listeners capture it.
			final int alternativesPageIndex;
			// This branch tests the protocol type, while the next two test the system type.
			if (SRef.protocolType == ProtocolTypes.SAM3001)
			{
				alternativesPageIndex = 2;
				
				// Each SAM3001 button opens its own dialog or list; pause, delay and price reuse
				// the shared listeners built above.
				Button ButtonSam3001Uppdrag = (Button) findViewById(R.id.ButtonSam3001Uppdrag);
				ButtonSam3001Uppdrag.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						// The rows cover the current hour and the next three, by hour number, then
						// tomorrow. At 22:15 they read 22-23, 23-0, 0-1 and 1-2. The row position,
						// 0 to 4, is sent as the GetJobs argument.
						final ArrayList<String> items = new ArrayList<String>();
						DateTime dt = DateTime.now();
						items.add(getString(R.string.getjobs_thisHour)+" ("+dt.getHourOfDay()+"-"+dt.plusHours(1).getHourOfDay()+")");
						dt = dt.plusHours(1);
						items.add(getString(R.string.getjobs_nextHour)+" ("+dt.getHourOfDay()+"-"+dt.plusHours(1).getHourOfDay()+")");
						dt = dt.plusHours(1);
						items.add(getString(R.string.getjobs_thirdHour)+" ("+dt.getHourOfDay()+"-"+dt.plusHours(1).getHourOfDay()+")");
						dt = dt.plusHours(1);
						items.add(getString(R.string.getjobs_fourthHour)+" ("+dt.getHourOfDay()+"-"+dt.plusHours(1).getHourOfDay()+")");
						items.add(getString(R.string.getjobs_tomorrow));
						showListViewPopup(getString(R.string.getjobs_header), items, 
							new AdapterView.OnItemClickListener() 
							{
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
								{
									Toast.makeText(MainActivity.this, getString(R.string.getjobs_sent)+" ["+items.get(position)+"]", Toast.LENGTH_LONG).show();
									SICApplication.callWebServiceAsync(new ProtocolContainer(new GetJobs(position)), null);
								}
							}
						);
					}
				});
				
				Button ButtonSam3001Paus = (Button) findViewById(R.id.ButtonSam3001Paus);
				ButtonSam3001Paus.setOnClickListener(showRequestPausListener);				
				
				Button ButtonSam3001Sen = (Button) findViewById(R.id.ButtonSam3001Sen);
				ButtonSam3001Sen.setOnClickListener(showDelayListner);
				
				Button ButtonSam3001LedigOmr = (Button) findViewById(R.id.ButtonSam3001LedigOmr);
				ButtonSam3001LedigOmr.setOnClickListener(new android.view.View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View input = inflater.inflate(R.layout.options_sam3001_freeinarea, null);
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setView(input);
						
						final AlertDialog ad = builder.create();
			            
			            EditText et = (EditText) input.findViewById(R.id.options_sam3001_area);
			            et.setOnFocusChangeListener(new View.OnFocusChangeListener()
			            {
							@Override
							public void onFocusChange(View v, boolean hasFocus) 
							{
								if (hasFocus) 
								{ 
								    // ALWAYS_VISIBLE is set on the dialog window when the field
								    // gets focus, so the keyboard opens with it.
								    ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 
								} 
							}
						});
			            
						Button buttonSubmit = (Button) input.findViewById(R.id.free_submit);
						buttonSubmit.setOnClickListener(new View.OnClickListener()
						{
						    public void onClick(View v) 
						    {
						    	ReportFree rp = new ReportFree();
						    	String val = et.getText().toString();
						    	// Input that is empty, non-numeric or not positive is rejected.
						    	// '12' sends area 12, while 'abc' and '0' show the only-numbers
						    	// message and keep the dialog open.
						    	int areaId = 0;
						    	try
						    	{
						    		areaId = Integer.parseInt(val);
						    	}
						    	catch (Exception e) {}
						    	if (areaId > 0)
					    		{
							    	rp.Area = areaId;
							    	SICApplication.callWebServiceAsync(new ProtocolContainer(rp), null);
					    			Toast.makeText(MainActivity.this, getString(R.string.sent), Toast.LENGTH_LONG).show();
				    			  	ad.dismiss();
					    		}
					    		else
					    		{
					    			Toast.makeText(MainActivity.this, getString(R.string.only_numbers_valid), Toast.LENGTH_LONG).show();
					    		}
							  	
						    }
						});

						ad.show();
					}
				});
				
				Button ButtonSam3001Pris = (Button) findViewById(R.id.ButtonSam3001Pris);
				ButtonSam3001Pris.setOnClickListener(showPriceRequestListener);
				
				Button ButtonSam3001Shorten = (Button) findViewById(R.id.ButtonSam3001KortaTur);
				ButtonSam3001Shorten.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View input = inflater.inflate(R.layout.options_sam3001_shortenjob, null);
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setView(input);
						final DateTime now = DateTime.now();
						
						// The shorten-trip wheels hold an hour from 0 to 23 and a minute from 0 to
						// 59, preset to now.
						final wheel.src.kankan.wheel.widget.WheelView wheelStartHour = (wheel.src.kankan.wheel.widget.WheelView) input.findViewById(R.id.shortentrip_wheel_hour);
						wheelStartHour.setViewAdapter(new wheel.src.kankan.wheel.widget.adapters.NumericWheelAdapter(MainActivity.this, 0, 23));
						final wheel.src.kankan.wheel.widget.WheelView wheelStartMinute = (wheel.src.kankan.wheel.widget.WheelView) input.findViewById(R.id.shortentrip_wheel_minute);
						wheelStartMinute.setViewAdapter(new wheel.src.kankan.wheel.widget.adapters.NumericWheelAdapter(MainActivity.this, 0, 59));
						
						Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
						TextView tv1 = (TextView)input.findViewById(R.id.shortenjob_choose); tv1.setTypeface(tf);
						
						int a = now.getHourOfDay();
						int b = now.getMinuteOfHour();
						wheelStartHour.setCurrentItem(a);
						wheelStartMinute.setCurrentItem(b);
						
						final AlertDialog ad = builder.create();
			            
			            Button buttonSubmit = (Button) input.findViewById(R.id.submit);
			            buttonSubmit.setOnClickListener(new View.OnClickListener()
			            {
			                public void onClick(View v) 
					        {
								ShortenJob rp = new ShortenJob();
								DateTime dt = DateTime.now();
								// As for the price request, the chosen time is placed on today's
								// date.
								DateTime dt1 = new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(), wheelStartHour.getCurrentItem(), wheelStartMinute.getCurrentItem());
								rp.Time = new Date(dt1.getMillis());
								SICApplication.callWebServiceAsync(new ProtocolContainer(rp), null);
								Toast.makeText(MainActivity.this, getString(R.string.sent)+", tid "+dt1.toString("HH:mm"), Toast.LENGTH_LONG).show();
								ad.dismiss();
					        }
			            });
							
						ad.show();
					}
				});
												
				Button ButtonSam3001CustomCode = (Button) findViewById(R.id.buttonSam3001ValfriKod);
				ButtonSam3001CustomCode.setOnClickListener(new View.OnClickListener()
				{
				    public void onClick(View v) 
				    {
				    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View input = inflater.inflate(R.layout.options_sam3001_customcode, null);
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setView(input);
						
						final AlertDialog ad = builder.create();
			            
			            EditText et = (EditText) input.findViewById(R.id.options_sam3001_code);
			            et.setOnFocusChangeListener(new View.OnFocusChangeListener()
			            {
							@Override
							public void onFocusChange(View v, boolean hasFocus) 
							{
								if (hasFocus) 
								{ 
								    ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 
								} 
							}
						});
			            
						Button buttonSubmit = (Button) input.findViewById(R.id.submit);
						buttonSubmit.setOnClickListener(new View.OnClickListener()
						{
						    public void onClick(View v) 
						    {
						    	SendCustomCode rp = new SendCustomCode();
						    	String val = et.getText().toString();
						    	// Empty input, and input that is not an int, show an error and
						    	// keep the dialog open; '42' sends code 42.
						    	if (val == null || val.length() == 0)
						    	{
									Toast.makeText(MainActivity.this, getString(R.string.error)+": "+getString(R.string.error_field_required), Toast.LENGTH_LONG).show();
						    	}
						    	else
						    	{
							    	try
							    	{
							    		rp.Code = Integer.parseInt(val);
								    	SICApplication.callWebServiceAsync(new ProtocolContainer(rp), null);
						    			Toast.makeText(MainActivity.this, getString(R.string.sent), Toast.LENGTH_LONG).show();
					    			  	ad.dismiss();
							    	}
							    	catch (NumberFormatException e1)
							    	{
							    		Toast.makeText(MainActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
							    	}
							    	catch (Exception e2)
							    	{
							    		Toast.makeText(MainActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
							    	}
						    	}
						    }
						});

						ad.show();
					}
				});
				
				Button ButtonSam3001Linje = (Button) findViewById(R.id.ButtonSam3001Linje);
				ButtonSam3001Linje.setOnClickListener(new View.OnClickListener()
				{
				    public void onClick(View arg0) 
				    {
				    	
				    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View input = inflater.inflate(R.layout.options_sam3001_line, null);
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setView(input);
						final AlertDialog ad = builder.create();
			            final Button btnThis = (Button)input.findViewById(R.id.options_sam3001_btn_this);
			            final Button btnNext = (Button)input.findViewById(R.id.options_sam3001_btn_next);
			            final Button btnSubmit = (Button)input.findViewById(R.id.options_sam3001_btn_submit);
			            final EditText etLineNbr = (EditText)input.findViewById(R.id.options_sam3001_line_line);
			            final EditText etDeparture = (EditText)input.findViewById(R.id.options_sam3001_line_departure);
    			        btnThis.setOnClickListener(new android.view.View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								// The this and next buttons send GetJobs with the fixed arguments
								// 6 and 7, then close the dialog.
								GetJobs gj = new GetJobs(6);
								SICApplication.callWebServiceAsync(new ProtocolContainer(gj), null);
								ad.dismiss();
							}
						});
    			        btnNext.setOnClickListener(new android.view.View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								GetJobs gj = new GetJobs(7);
								SICApplication.callWebServiceAsync(new ProtocolContainer(gj), null);
								ad.dismiss();
							}
						});
    			        btnSubmit.setOnClickListener(new android.view.View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								// Both fields must parse as integers; otherwise a notice is shown
								// and the dialog stays open. The false argument is the same as in
								// the RouteInfo request from the job list.
								try
								{
									int r = Integer.parseInt(etLineNbr.getText().toString());
									int t = Integer.parseInt(etDeparture.getText().toString());
									GetRouteJobs gj = new GetRouteJobs(r, t, false);
									SICApplication.callWebServiceAsync(new ProtocolContainer(gj), null);
									ad.dismiss();
								}
								catch (Exception e)
								{
									showConfirmBoxSimple(getString(R.string.wrong_data), getString(R.string.line_wrong_data_description), "OK", null);
								}
							}
						});
                        ad.show();
				    }
				});
				
				Button ButtonSam3001LoggaUt = (Button) findViewById(R.id.ButtonSam3001LoggaUt);
				ButtonSam3001LoggaUt.setOnClickListener(new View.OnClickListener()
				{
				    public void onClick(View arg0) 
				    {
				    	
				    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View input = inflater.inflate(R.layout.options_pass_logout, null);
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setView(input);
						final AlertDialog ad = builder.create();
			            final Button btnCont = (Button)input.findViewById(R.id.options_pass_logout_btn_continue);
			            final Button btnCancel = (Button)input.findViewById(R.id.options_pass_logout_btn_cancel);
			            // SAM3001 hides the first part of the shared logout layout and logs out
			            // directly when continue is pressed.
			            input.findViewById(R.id.options_pass_logout_lin1).setVisibility(View.GONE);
			            
			            btnCancel.setOnClickListener(new android.view.View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								ad.dismiss();
							}
						});
			            btnCont.setOnClickListener(new android.view.View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								Logout();
							}
						});
			            
			            ad.show();
				    }
				});
			}
			else if (SRef.systemType == SystemTypes.PASS)
			{
				// For PASS the options page is child 3; free text, canned messages, custom code,
				// delay, pause and logout are wired below.
				alternativesPageIndex = 3;
				final EditText etSendFreeText = (EditText)findViewById(R.id.options_pass_textField);
				Button btnSendFreeText = (Button)findViewById(R.id.options_pass_sendText);
				btnSendFreeText.setOnClickListener(new android.view.View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						// The text is sent as a TEXT-type PassFreeText. An empty field is refused
						// with a toast and nothing is sent.
						if (SRef.systemType == SystemTypes.PASS)
						{
							PassFreeText pft = new PassFreeText();
							pft.TextTypeString = TextTypes.TEXT;
							pft.Text = etSendFreeText.getText().toString();
							if (pft.Text.length() > 0)
							{
								SICApplication.callWebServiceAsync(new ProtocolContainer(pft), null);
								Toast.makeText(MainActivity.this, getString(R.string.sent), Toast.LENGTH_LONG).show();
								etSendFreeText.setText("");
							}
							else
								Toast.makeText(MainActivity.this, getString(R.string.not_sent)+", "+getString(R.string.too_few_characters).toLowerCase(), Toast.LENGTH_LONG).show();
						}
						else if (SRef.systemType == SystemTypes.ALFA)
						{
							FreeText pft = new FreeText();
							pft.Message = etSendFreeText.getText().toString();
							if (pft.Message.length() > 0)
							{
								SICApplication.callWebServiceAsync(new ProtocolContainer(pft), null);
								Toast.makeText(MainActivity.this, getString(R.string.sent), Toast.LENGTH_LONG).show();
								etSendFreeText.setText("");
							}
							else
								Toast.makeText(MainActivity.this, getString(R.string.not_sent)+", "+getString(R.string.too_few_characters).toLowerCase(), Toast.LENGTH_LONG).show();
						}
					}
				});
				
				Button btnMessages = (Button)findViewById(R.id.options_pass_messages);
				btnMessages.setOnClickListener(new android.view.View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						final ArrayList<String> items = new ArrayList<String>();
						items.add(getString(R.string.pass_contact_me));
						items.add(getString(R.string.pass_ask_for_movement));
						items.add(getString(R.string.pass_cotravel_not_working));
						items.add(getString(R.string.pass_too_many_passengers));
						items.add(getString(R.string.pass_discussion_about_servicefee));
						items.add(getString(R.string.pass_prev_problem_solved));
						showListViewPopup(getString(R.string.send), items, 
							new AdapterView.OnItemClickListener() 
							{
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
								{
									// Each canned message is sent, by position, as a STATUS-type
									// PassFreeText carrying a fixed code; the toast repeats the
									// chosen text.
									if (position == 0)
										SICApplication.callWebServiceAsync(new ProtocolContainer(new PassFreeText("111", PassFreeText.TextTypes.STATUS)), null);
									else if (position == 1)
										SICApplication.callWebServiceAsync(new ProtocolContainer(new PassFreeText("060", PassFreeText.TextTypes.STATUS)), null);
									else if (position == 2)
										SICApplication.callWebServiceAsync(new ProtocolContainer(new PassFreeText("244", PassFreeText.TextTypes.STATUS)), null);
									else if (position == 3)
										SICApplication.callWebServiceAsync(new ProtocolContainer(new PassFreeText("245", PassFreeText.TextTypes.STATUS)), null);
									else if (position == 4)
										SICApplication.callWebServiceAsync(new ProtocolContainer(new PassFreeText("072", PassFreeText.TextTypes.STATUS)), null);
									else if (position == 5)
										SICApplication.callWebServiceAsync(new ProtocolContainer(new PassFreeText("228", PassFreeText.TextTypes.STATUS)), null);
									Toast.makeText(MainActivity.this, getString(R.string.sent)+" ["+items.get(position)+"]", Toast.LENGTH_LONG).show();
								}
							}
						);
					}
				});
				
				if (SRef.systemType == SystemTypes.ALFA)
				{
					btnMessages.setVisibility(View.INVISIBLE);
					findViewById(R.id.options_pass_sendTextMessageBox).setVisibility(View.GONE);
				}
				
				Button btnCustomCode = (Button)findViewById(R.id.options_pass_customCode_btn);
				btnCustomCode.setOnClickListener(new android.view.View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View input = inflater.inflate(R.layout.options_pass_customcode, null);
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setView(input);
						
						final AlertDialog ad = builder.create();
			            
			            EditText et = (EditText) input.findViewById(R.id.options_pass_customCode_code);
			            et.setOnFocusChangeListener(new View.OnFocusChangeListener()
			            {
							@Override
							public void onFocusChange(View v, boolean hasFocus) 
							{
								if (hasFocus) 
								{ 
								    ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 
								} 
							}
						});
			            
						Button buttonSubmit = (Button) input.findViewById(R.id.submit);
						final RadioButton rbText = (RadioButton) input.findViewById(R.id.options_pass_customerCode_radio1);
						input.findViewById(R.id.options_pass_customerCode_radio0);
						buttonSubmit.setOnClickListener(new View.OnClickListener()
						{
						    public void onClick(View v) 
						    {
						    	// The chosen radio button sets the type: radio1 sends the text as
						    	// TEXT, otherwise it goes as STATUS. Unlike the free text field,
						    	// empty input is sent too.
						    	PassFreeText pf = new PassFreeText();
						    	String val = et.getText().toString();
					    		pf.Text = val;
					    		if (rbText.isChecked())
					    			pf.TextTypeString = PassFreeText.TextTypes.TEXT;
					    		else
					    			pf.TextTypeString = PassFreeText.TextTypes.STATUS;
					    		
					    		SICApplication.callWebServiceAsync(new ProtocolContainer(pf), null);
				    			Toast.makeText(MainActivity.this, getString(R.string.sent), Toast.LENGTH_LONG).show();
			    			  	ad.dismiss();
						    }
						});

						ad.show();
					}
				});
	
				if (SRef.systemType == SystemTypes.ALFA)
				{
					btnCustomCode.setVisibility(View.INVISIBLE);
				}
				
				// Delay and pause use the shared listeners, so PASS sends the same packets as the
				// other systems.
				Button btnLate = (Button)findViewById(R.id.options_pass_late);
				btnLate.setOnClickListener(showDelayListner);
				
				Button btnPause = (Button)findViewById(R.id.options_pass_paus);
				btnPause.setOnClickListener(showRequestPausListener);
				
				Button btnLogout = (Button)findViewById(R.id.options_pass_logout);
				btnLogout.setOnClickListener(new android.view.View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						// Other PASS logouts first wait for the server's report, a flow that the
						// continue button starts.
						if (SRef.systemType == SystemTypes.ALFA)
						{
							Logout();
						}
						else
						{
							final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View input = inflater.inflate(R.layout.options_pass_logout, null);
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setView(input);
							final AlertDialog ad = builder.create();
				            final Button btnCont = (Button)input.findViewById(R.id.options_pass_logout_btn_continue);
				            final Button btnCancel = (Button)input.findViewById(R.id.options_pass_logout_btn_cancel);
				            btnCancel.setOnClickListener(new android.view.View.OnClickListener() 
							{
								@Override
								public void onClick(View v) 
								{
									ad.dismiss();
								}
							});
				            btnCont.setOnClickListener(new android.view.View.OnClickListener() 
							{
								@Override
								public void onClick(View v) 
								{
									// GPS sending stops as soon as the driver commits to logging
									// out. The waiting dialog cannot be cancelled, so quit or
									// resend are the ways on.
									SRef.sicService.stopGpsSending();
									
									final View inputWaiting = inflater.inflate(R.layout.options_pass_waitingforreport, null);
									final Button btnQuit = (Button)inputWaiting.findViewById(R.id.options_pass_waitingforreport_btn_quit);
									final Button btnResend = (Button)inputWaiting.findViewById(R.id.options_pass_waitingforreport_btn_resend);
									final View waiting = inputWaiting.findViewById(R.id.options_pass_waitingforreport_waitingArea);
									final TextView rt = (TextView)inputWaiting.findViewById(R.id.options_pass_waitingforreport_reportText);
									final TextView header = (TextView)inputWaiting.findViewById(R.id.options_pass_waitingforreport_header);
			    					btnResend.setOnClickListener(new android.view.View.OnClickListener() 
									{
										@Override
										public void onClick(View v) 
										{
											// Resend shows the waiting area again, hides and
											// clears any report text, and repeats the request that
											// continue sent.
											inputWaiting.findViewById(R.id.options_pass_waitingforreport_waitingArea).setVisibility(View.VISIBLE);
											TextView rt = (TextView)inputWaiting.findViewById(R.id.options_pass_waitingforreport_reportText);
											rt.setText("");
											rt.setVisibility(View.GONE);
											// The request text joins a fixed prefix with the
											// driver id, the same text as the request sent when
											// continue was pressed.
											SICApplication.callWebServiceAsync(new ProtocolContainer(new PassFreeText("32"+SRef.driverId, PassFreeText.TextTypes.TEXT)), null);
											Toast.makeText(MainActivity.this, getString(R.string.sent), Toast.LENGTH_LONG).show();
										}
									});
			    					
			    					// Quit logs out whether or not a report has arrived.
			    					btnQuit.setOnClickListener(new android.view.View.OnClickListener() 
									{
										@Override
										public void onClick(View v) 
										{
											Logout();
										}
									});
									
									android.app.AlertDialog.Builder builder2 = new android.app.AlertDialog.Builder(MainActivity.this);
									builder2.setView(inputWaiting);
									android.app.AlertDialog ad2 = builder2.create();
									ad2.setCancelable(false);
									ad2.show();
									
									
									// Waits for the end-of-shift report and prints it when it arrives
									MainMessageHandler.overrideMessageHandler = new IMessageHandler()
									{
										@Override
										public void processMessage(ProtocolContainer pc)
										{
											if (pc != null && pc.SubPacket != null)
											{
												// Only PrintOrder packets are handled; anything else
												// reaching this handler is ignored.
												if (pc.SubPacket.getClass() == PrintOrder.class)
												{
													final PrintOrder po = (PrintOrder)pc.SubPacket;
													// UI changes go through runOnUiThread because the
													// handler's calling thread is not fixed here. Resend
													// becomes a print button and quit an exit button.
													MainActivity.this.runOnUiThread(new Runnable()
													{
														public void run()
														{
															header.setText(R.string.pass_report_received);
															rt.setText(po.PrintString);
															rt.setVisibility(View.VISIBLE);
															waiting.setVisibility(View.GONE);
															btnResend.setText(R.string.print);
															btnQuit.setText(R.string.action_exit_app);
														}
													});
													
			    					            	// From now on the former resend button prints the
			    					            	// received report again.
			    					            	btnResend.setOnClickListener(new android.view.View.OnClickListener() 
			    									{
			    										@Override
			    										public void onClick(View v) 
			    										{
			    											doPrintSync("SLUTRAPPORT", po);
			    										}
			    									});
			    					            	// Printing blocks until it is done. Any collected
			    					            	// exception counts as a failure and opens the
			    					            	// printer screen; otherwise the header reports the
			    					            	// report as printed.
			    					            	ArrayList<Exception> exceptions = doPrintSync("SLUTRAPPORT", po);
				    	    						if (exceptions.size() > 0)
			    					            	{
				    	    							SRef.currentActivity.runOnUiThread(new Runnable()
				    	    							{
				    	    								@Override
				    					    				public void run()
				    					    				{
				    					    					Toast.makeText(SRef.currentActivity, getString(R.string.msg_failed_to_print_text), Toast.LENGTH_LONG).show();
				    					    					Intent myIntent2 = new Intent(MainActivity.this, PrinterActivity.class);
				    											MainActivity.this.startActivity(myIntent2);
				    					    				}
				    			    					});
			    					            	}
				    	    						else
				    	    							MainActivity.this.runOnUiThread(new Runnable()
				    					    			{
				    	    								@Override
				    	    								public void run()
				    	    								{
				    	    									header.setText(R.string.pass_report_printed);
				    	    								}
				    					    			});
												}
											}
										}
									};

									// The request is sent only after the override handler is
									// installed, so a reply cannot arrive before someone is
									// watching for it.
									SICApplication.callWebServiceAsync(new ProtocolContainer(new PassFreeText("32"+SRef.driverId, PassFreeText.TextTypes.TEXT)), null);
								}
							});
				            
				            ad.show();
						}
					}
				});
			}
			else if (SRef.systemType == SystemTypes.ALFA)
			{
				// For ALFA the options page is child 4, with delay, pause and price on the shared
				// listeners.
				alternativesPageIndex = 4;

				Button btnLate = (Button)findViewById(R.id.options_alfa_late);
				btnLate.setOnClickListener(showDelayListner);
				
				Button btnPause = (Button)findViewById(R.id.options_alfa_paus);
				btnPause.setOnClickListener(showRequestPausListener);
				
				Button btnPrice = (Button)findViewById(R.id.options_alfa_requestPrice_btn);
				btnPrice.setOnClickListener(showPriceRequestListener);
				
				Button btnMisc = (Button)findViewById(R.id.options_alfa_misc_btn);
				btnMisc.setOnClickListener(new android.view.View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						final ArrayList<String> items = new ArrayList<String>();
						items.add(getString(R.string.options_alfa_syncJobList));
						showListViewPopup(getString(R.string.send), items, 
							new AdapterView.OnItemClickListener() 
							{
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
								{
									// The only item asks the service to resync the job list with
									// the server.
									if (position == 0)
										SRef.sicService.sendSyncJobList();
									Toast.makeText(MainActivity.this, getString(R.string.sent)+" ["+items.get(position)+"]", Toast.LENGTH_LONG).show();
								}
							}
						);
					}
				});
				
				Button btnLogout = (Button)findViewById(R.id.options_alfa_logout);
				btnLogout.setOnClickListener(new android.view.View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// ALFA uses the same logout layout as SAM3001, with its first part hidden
						// and a direct logout on continue.
						View input = inflater.inflate(R.layout.options_pass_logout, null);
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setView(input);
						final AlertDialog ad = builder.create();
			            final Button btnCont = (Button)input.findViewById(R.id.options_pass_logout_btn_continue);
			            final Button btnCancel = (Button)input.findViewById(R.id.options_pass_logout_btn_cancel);
			            input.findViewById(R.id.options_pass_logout_lin1).setVisibility(View.GONE);
			            
			            btnCancel.setOnClickListener(new android.view.View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								ad.dismiss();
							}
						});
			            btnCont.setOnClickListener(new android.view.View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								Logout();
							}
						});
			            
			            ad.show();
					}
				});
			}
			else
				alternativesPageIndex = 2;
			
			// The tabs switch fview pages; the options tab uses the index chosen for the system
			// above.
			RadioButton btnAlternatives = (RadioButton)findViewById(R.id.btnAlternatives);
			btnAlternatives.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					fview.setDisplayedChild(alternativesPageIndex);
				}
			});
			RadioButton btnJobList = (RadioButton)findViewById(R.id.btnJobList);
			btnJobList.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					fview.setDisplayedChild(0);
				}
			});
			Button btnNavigation = (Button)findViewById(R.id.btnNavigation);
			btnNavigation.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if (googleMap != null && googleMap.isMyLocationEnabled() == false)
						googleMap.setMyLocationEnabled(true);
							
    				// Opening the map redraws a route kept from earlier, since rectOptions
    				// survives between visits.
    				if (rectOptions != null)
    				{
    					Log.i("Samcom", "Drawing polyline from memory =)");
    					drawPolyLine();
    				}
					
					fview.setDisplayedChild(1);
				}
			});
			RadioButton btnHistory = (RadioButton)findViewById(R.id.btnHistory);
			btnHistory.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					fview.setDisplayedChild(5);
				}
			});
			
			Button buttonMapsRemovePolyline = (Button)findViewById(R.id.maps_removePolyLine);
			buttonMapsRemovePolyline.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Clearing the target as well stops gpsChange broadcasts from fetching a new
					// route.
					rectOptions = null;
					routeToNode = null;
					googleMap.clear();
				}
			});
			
			Button buttonMapsGoToNav = (Button)findViewById(R.id.maps_goToNav);
			buttonMapsGoToNav.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Navigates to the vehicle's own last position. With a zero or negative
					// coordinate, launchNavigation falls back to its other URI.
					launchNavigation(SRef.sicService.getLastLocation()[0], SRef.sicService.getLastLocation()[1]);
				}
			});
			
			Button buttonMapsCenterOnVehicle = (Button)findViewById(R.id.maps_centerOnVehicle);
			buttonMapsCenterOnVehicle.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					zoomMap();
				}
			});
			
			Button btnHistoryJobs = (Button)findViewById(R.id.history_btn_jobs);
			btnHistoryJobs.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Finished jobs are listed in a popup; a null or empty list gives a toast
					// instead.
					final ArrayList<Job> jobs = SRef.sicService.getFinishedJobs();
					
	            	if (jobs != null && jobs.size() != 0)
	            	{
						final JobRowAdapter jobRowAdapter = new JobRowAdapter(MainActivity.this, jobs);
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View input = inflater.inflate(R.layout.popup_onerowtext, null);
						ListView listViewMessages = (ListView)input.findViewById(R.id.popup_onerowtext_listview);
						TextView tvHeader = (TextView)input.findViewById(R.id.popup_onerowtext_header);
						tvHeader.setText(R.string.handled_jobs);
						
						listViewMessages.setAdapter(jobRowAdapter);
						listViewMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() 
						{
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
							{
								// Building the detail view can fail on job fields that are absent;
								// any exception is logged and no dialog appears.
								try
								{
									final Job job = jobs.get(arg2);
									final Dialog dialog = new Dialog(MainActivity.this);
									Window window = dialog.getWindow();
									dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
									window.requestFeature(Window.FEATURE_NO_TITLE);
			
									Typeface tfRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
									Typeface tfRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

									LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View jobviewPickup = inflater.inflate(R.layout.jobview_finished, null);
									TextView tvPickupTime = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_finished_pickuptime);
									TextView tvPickupAddress = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_finished_pickupaddress);
									TextView tvDropTime = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_finished_droptime);
									TextView tvDropAddress = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_finished_dropaddress);
									
									TextView tvPickupTimeData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_finished_pickuptime_data);
									TextView tvPickupAddressData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_finished_pickupaddress_data);
									TextView tvDropTimeData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_finished_droptime_data);
									TextView tvDropAddressData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_finished_dropaddress_data);
									
									TextView tvPassengerName = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_passengerName);
									TextView tvPassengerNameData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_passengerName_data);
									TextView tvNbrOfPassengers = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_nbrOfPassengers);
									TextView tvNbrOfPassengersData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_nbrOfPassengers_data);
									TextView tvRoutine = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_routine);
									TextView tvRoutineData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_routine_data);
									TextView tvServiceFee = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_serviceFee);
									TextView tvServiceFeeData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_serviceFee_data);
									TextView tvSeatingType = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_seatingType);
									TextView tvSeatingTypeData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_seatingType_data);
									TextView tvEquipment = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_equipment);
									TextView tvEquipmentData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_equipment_data);
									TextView tvInstruction = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_instruction);
									TextView tvInstructionData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_instruction_data);
									
									tvPickupTime.setTypeface(tfRobotoRegular);
									tvPickupTimeData.setTypeface(tfRobotoMedium);
									tvDropTime.setTypeface(tfRobotoRegular);
									tvDropTimeData.setTypeface(tfRobotoMedium);
									tvPassengerName.setTypeface(tfRobotoRegular);
									tvPassengerNameData.setTypeface(tfRobotoMedium);
									tvPickupAddress.setTypeface(tfRobotoRegular);
									tvPickupAddressData.setTypeface(tfRobotoMedium);
									tvDropAddress.setTypeface(tfRobotoRegular);
									tvDropAddressData.setTypeface(tfRobotoMedium);
									tvNbrOfPassengers.setTypeface(tfRobotoRegular);
									tvNbrOfPassengersData.setTypeface(tfRobotoMedium);
									tvRoutine.setTypeface(tfRobotoRegular);
									tvRoutineData.setTypeface(tfRobotoMedium);
									tvRoutine.setTypeface(tfRobotoRegular);
									tvRoutineData.setTypeface(tfRobotoMedium);
									tvServiceFee.setTypeface(tfRobotoRegular);
									tvServiceFeeData.setTypeface(tfRobotoMedium);
									tvSeatingType.setTypeface(tfRobotoRegular);
									tvSeatingTypeData.setTypeface(tfRobotoMedium);
									tvEquipment.setTypeface(tfRobotoRegular);
									tvEquipmentData.setTypeface(tfRobotoMedium);
									tvInstruction.setTypeface(tfRobotoRegular);
									tvInstructionData.setTypeface(tfRobotoMedium);
									
									if (job != null)
									{
										tvPickupTimeData.setText(new DateTime(job.TimePickupNegotiated).toString("HH:mm"));
										tvPickupAddressData.setText(job.AddressFrom.toString());
										tvDropTimeData.setText(new DateTime(job.TimeDropEstimated).toString("HH:mm"));
										tvDropAddressData.setText(job.AddressTo.toString());
										tvPassengerNameData.setText(job.Customer.Firstname+" "+job.Customer.Lastname);
										tvNbrOfPassengersData.setText(job.CoTravellersString);
										tvRoutineData.setText(job.Routine);
										tvServiceFeeData.setText(job.ServiceFee+" "+job.Currency);
										tvSeatingTypeData.setText(job.SeatingType.Name);
										tvEquipmentData.setText(job.EquipmentString);
										tvInstructionData.setText(job.Extra);
									}
									
									// Tapping either address starts external navigation to it.
									View.OnClickListener launchNavToStartLocation = new View.OnClickListener()
									{
										@Override
										public void onClick(View v) 
										{
											launchNavigation(job.AddressFrom.Latitude, job.AddressFrom.Longitude);
										}
									};
									
									View.OnClickListener launchNavToDestinationLocation = new View.OnClickListener()
									{
										@Override
										public void onClick(View v) 
										{
											launchNavigation(job.AddressTo.Latitude, job.AddressTo.Longitude);
										}
									};
									
									jobviewPickup.findViewById(R.id.jobview_finished_fromaddress).setOnClickListener(launchNavToStartLocation);
									jobviewPickup.findViewById(R.id.jobview_finished_toaddress).setOnClickListener(launchNavToDestinationLocation);
									
									dialog.setContentView(jobviewPickup);
									dialog.show();
								}
								catch (Exception e)
								{
									Log.e("Samcom", "Finished job could not be shown", e);
								}
							}
						});
						
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setView(input);
						AlertDialog dialog = builder.create();
						dialog.show();
	            	}
	            	else
	            	{
	            		Toast.makeText(MainActivity.this, getString(R.string.show_handled_jobs_error), Toast.LENGTH_LONG).show();
	            	}
				}
			});
			
			Button btnHistoryServiceFees = (Button)findViewById(R.id.history_btn_servicefees);
			btnHistoryServiceFees.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Jobs in state Bom or Avbokad are left out of both the lines and the sum.
					// Fees of 50 and 75 plus an Avbokad job of 40 give TOTALT 125.0, since the sum
					// is a double.
					ArrayList<Job> jobs = SRef.sicService.getAllJobs();
					String s = "";
					double sum = 0;
					for (Job j : jobs)
					{
						if (j.JobState != JobStates.Bom && j.JobState != JobStates.Avbokad)
						{
							// Each line holds the pickup time, the customer name, a tab, the fee
							// and the currency.
							s += new DateTime(j.TimePickupNegotiated.getTime()).toString("HH:mm") + " " + j.Customer.Firstname + " " + j.Customer.Lastname + ":\t" + j.ServiceFee + " " + j.Currency + "\r\n";
							sum += j.ServiceFee;
						}
					}
					s += "\r\n"+"TOTALT:"+"\t"+sum;
					showConfirmBox(getString(R.string.servicefees), s, null, null, null, getString(R.string.close), null);
				}
			});
			
			Button history_btn_prices = (Button)findViewById(R.id.history_btn_prices);
			history_btn_prices.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Each price reply adds a line of start and end time as HH:mm plus its sum,
					// and the sum goes into the total; sums of 12.5 and 30 give 42.5.
					ArrayList<GetPriceReply> replies = SRef.sicService.getPriceReplies();
					String s = "";
					double sum = 0;
					for (GetPriceReply j : replies)
					{
						s += new DateTime(j.StartTime.getTime()).toString("HH:mm") + "-" + new DateTime(j.EndTime.getTime()).toString("HH:mm") + ": " + j.Sum + "\r\n";
						sum += j.Sum;
					}
					s += "\r\n"+"TOTALT:"+"\t"+sum;
					showConfirmBox(getString(R.string.prices), s, null, null, null, getString(R.string.close), null);
				}
			});
			
			
			// Selects the job list tab at start-up, matching fview's first child.
			btnJobList.setChecked(true);
		}
	}

	// Prints on the UI thread; when called from another thread it blocks until printing is done
	private ArrayList<Exception> doPrintSync(final String header, final PrintOrder po)
	{
		// Printer exceptions are collected in this list so the caller can inspect them after the
		// run.
		final ArrayList<Exception> printExceptions = new ArrayList<Exception>();
		Runnable myRunnable = new Runnable()
		{
			public void run()
			{
				String nowTimeString = DateTime.now().toString("yyyy-MM-dd HH:mm:ss");
				StringBuffer sb = new StringBuffer();
				// Report layout: the header in the same tag set used for job titles, then the
				// PrintString as received, then a closing line with the print time.
				sb.append("{reset}{center}{w}{h}"+header); sb.append("{br}"); sb.append("{br}");
				sb.append("{reset}"+po.PrintString);
				sb.append("{br}"); sb.append("{br}");
				sb.append("{reset}{center}{s}Utskriften gjordes "+nowTimeString+" {br}");
				try
				{
					// Reset, print in Cp1252 and a feed of 110: the same sequence as the job
					// printout.
					SRef.mPrinter.reset();
					SRef.mPrinter.printTaggedText(sb.toString(), "Cp1252");
					SRef.mPrinter.feedPaper(110);
				}
				catch (Exception e)
				{
					printExceptions.add(e);
				}
				
				// 'this' is the runnable itself, the same object the caller waits on, so notify
				// wakes that caller.
				synchronized (this) 
				{
					notify();
		        }
			}
		};
		// Off the UI thread, the caller holds the runnable's monitor before posting it, so the
		// notify cannot come before wait starts. The UI thread blocks on the monitor until wait
		// releases it.
		if (Looper.myLooper() != Looper.getMainLooper()) 
		{
			synchronized (myRunnable) 
			{
				runOnUiThread(myRunnable);
				try {
		            myRunnable.wait();
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
	        }
		}
		else
		{
			// On the UI thread the work runs inline, because waiting here would block the very
			// thread that must run it.
			myRunnable.run();
		}
		
		return printExceptions;
	}
	
	/**
	 * Asks for a four-digit start code before sending JobStart; the code is either typed or taken
	 * from a swiped card. A card read starts at once when the card reader preference is on and
	 * SRef.mPrinter is set, and starts again each time the card image is tapped.
	 */
	private void ShowStartJobPopup(final JobNode jobNode)
	{
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View input = inflater.inflate(R.layout.jobview_pickup_start2, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setView(input);
		final AlertDialog ad = builder.create();
		
		final ImageView iv = (ImageView)input.findViewById(R.id.jobview_pickup_start2_img_drawcard);
		final EditText et = (EditText)input.findViewById(R.id.jobview_pickup_startCode);
		final TextView tv = (TextView)input.findViewById(R.id.jobview_pickup_start2_tv_instruction);
		final Button submitButton = (Button)input.findViewById(R.id.jobview_pickup_start_submit);
		// kokjButton starts the job without identification after the driver answers yes.
		final Button kokjButton = (Button)input.findViewById(R.id.jobview_pickup_start_kokj);
		
		// Tracks of the last card read. They are cleared at the start of every read and shared by
		// overlapping reads, which run one at a time because run is synchronized.
		final ArrayList<String> tracks = new ArrayList<String>();
		final Runnable readCardRunnable = new Runnable() 
		{
	        @Override
	        public synchronized void run() 
	        {
	    		tracks.clear();
	    		try
	    		{
	    			// If readMagstripe throws, tracks stays empty, the finally block reports a
	    			// failed read, and the exception then ends the reading thread.
	    			String[] t = SRef.readMagstripe();
    				if (t != null)
    				{
    					for (String s : t)
    						tracks.add(s);
    				}
	    		}
    			finally
    			{
    				// Only the second track is parsed. A read that yields exactly one track is
    				// neither parsed nor reported.
    				if (tracks.size() > 1)
    				{
    					String s = tracks.get(1);
    					try
    					{
    						// Expiry date (YYMM) follows the '=' separator on the second track
	    					String cardData = s.replace(";", "");
	    					// With the ';' characters removed, the four characters after the first
	    					// '=' are YYMM: '3004' gives year 2030, month 4.
	    					int indexOfSeparator = cardData.indexOf("=");
	    					String validUntil = cardData.substring(indexOfSeparator+1, (indexOfSeparator+1)+4);
	    					// Prefixing 20 turns the two-digit year into four digits, so '30'
	    					// gives 2030.
	    					int validUntilYear = Integer.parseInt("20"+validUntil.substring(0, 2));
	    					int validUntilMonth = Integer.parseInt(validUntil.substring(2, 4));
	    					// The card counts as valid through the last day of its month at 23:59.
	    					// April has 30 days, so '3004' is valid until day 30 at 23:59.
	    					int maxDays = new DateTime(validUntilYear, validUntilMonth, 1, 1, 1).dayOfMonth().getMaximumValue();
	    					final DateTime validUntildt = new DateTime(validUntilYear, validUntilMonth, maxDays, 23, 59);
	    					if (DateTime.now().compareTo(validUntildt) <= 0)
	    					{
		    					// The ten characters after the expiry are the user data, and the
		    					// last four of them are the customer number.
		    					final String userData = cardData.substring((indexOfSeparator+1)+4, (indexOfSeparator+1)+4+10);
		    					final String customerNbr = userData.substring(6, 10);
		    					runOnUiThread
		    					(
	    							new Runnable() 
	    							{
										@Override
										public void run() 
										{
						    				SicMessage sm = new SicMessage(getString(R.string.sent)+"!", getString(R.string.jobview_start_startCodeSent), 0);
						    				showMessagePopup(sm, true);
						    				// The card's customer number is the start code: sent as the submit button sends a typed one
						    				et.setText(customerNbr);
						    				// Pressing submit from code reuses its four-character
						    				// check and its JobStart sending.
						    				submitButton.performClick();
					    				}
		    						}
	    						);
	    					}
	    					else
	    					{
		    					runOnUiThread
		    					(
		    							new Runnable() 
		    							{
											@Override
											public void run() 
											{
							    				SicMessage sm = new SicMessage
							    				(
					    								getString(R.string.jobview_start_serviceCardNotValid), 
					    								getString(R.string.jobview_start_serviceCardNotValid)+", "+getString(R.string.expiryDateIs)+" "+validUntildt.toString("yyyy-MM"), 
					    								0
							    				);
							    				
							    				showMessagePopup(sm, true);
							    				
							    				// An expired card switches the popup to manual
							    				// entry: the disabled card image, the not-valid
							    				// text, and the keyboard on focus.
							    				iv.setImageResource(R.drawable.draw_card_disabled);
							    				tv.setText(R.string.jobview_start_serviceCardNotValid);
												et.setOnFocusChangeListener(new View.OnFocusChangeListener()
										        {
										            @Override
										            public void onFocusChange(View v, boolean hasFocus)
										            {
										                if (hasFocus)
										                {
										                	ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
										                }
										            }
										        });
												et.clearAnimation();
												et.requestFocus();
											}
		    							}
	    							);
	    					}
    					}
    					catch (Exception e)
    					{
	    					// Any parse failure, such as a track too short for the substrings,
	    					// empties tracks, so the failed-read message below is shown.
	    					System.out.println();
	    					tracks.clear();
    					}
    				}
    				
    				if (tracks.size() == 0)
    				{
    					runOnUiThread
    					(
    							new Runnable() 
    							{
									@Override
									public void run() 
									{
					    				SicMessage sm = new SicMessage
					    				(
					    								getString(R.string.msg_failed_to_read_card), 
					    								getString(R.string.no_card_read)+", "+getString(R.string.click_on_image_to_try_again).toLowerCase(), 
					    								0
					    				);
					    				
					    				showMessagePopup(sm, true);
									}
    							}
							);
    				}
	    		}
	        }
	    };
		
		iv.setOnClickListener(new View.OnClickListener() 
        {
	        @Override
	        public void onClick(View v) 
	        {
	        	// Each tap reads on a new thread; the results reach the UI through runOnUiThread.
	        	new Thread(readCardRunnable).start();
	        }
	    });
		
		submitButton.setOnClickListener(new View.OnClickListener() 
        {
	        @Override
	        public void onClick(View v) 
	        {
	    		String text = et.getText().toString();
	    		// Exactly four characters are required, and they must parse as an integer. '0042'
	    		// sends 42, '42' is refused by length, and '12a4' gets the only-numbers notice.
	    		if (text.length() == 4)
	    		{
		    		try
		    		{
		    			Integer val = Integer.parseInt(text);
		    			double[] coords = SRef.sicService.getLastLocation();
		    			JobStart js = new JobStart(jobNode.jobId, val, new GeoLocation(coords[0], coords[1]));
		    			Job job = SRef.sicService.getJob(jobNode.jobId);
		    			// The code is also stored on the local job, where the drop dialog's finish
		    			// button copies it into JobFinish.
		    			if (job != null)
			    			job.StartCodeUsed = val;
		    			SICApplication.callWebServiceAsync(new ProtocolContainer(js), null);
		    			Toast.makeText(MainActivity.this, getString(R.string.jobview_start_startCodeSent), Toast.LENGTH_LONG).show();
		    			ad.dismiss();
		    		}
		    		catch (NumberFormatException e)
		    		{
		    			showConfirmBoxSimple
		    			(
		    				getString(R.string.jobview_start_startCodeNotValid), 
		    				getString(R.string.only_numbers_valid), 
		    				"OK", 
		    				new View.OnClickListener() 
		    		        {
		    		            public void onClick(View v) 
		    		            {
		    					}
		    				}
		    			);
		    		}
	    		}
	    		else
	    		{
		    		Toast.makeText(MainActivity.this, getString(R.string.jobview_start_startCodeNotValid), Toast.LENGTH_LONG).show();
	    		}
	        }
	    });
		
		kokjButton.setOnClickListener(new View.OnClickListener() 
        {
	        @Override
	        public void onClick(View v) 
	        {
	    		showConfirmBox
	    		(
	    				getString(R.string.jobview_start_startJob_no_id)+"?",
	    				getString(R.string.jobview_start_startJob_no_id_question),
	    				getString(R.string.yes),
	    				getString(R.string.no),
	    				new IConfirmBoxClickListener()
	    				{
							@Override
							public void onYesClicked() 
							{
								try
								{
									double[] coords = SRef.sicService.getLastLocation();
									if (coords == null)
										coords = new double[]{0, 0};
						    		// Starting without identification sends the fixed code 999999
						    		// and uses 0,0 when no position is known. It also marks the
						    		// job Påbörjad locally, which enables the finish button on its
						    		// drop node.
						    		JobStart js = new JobStart(jobNode.jobId, 999999, new GeoLocation(coords[0], coords[1]));
									SICApplication.callWebServiceAsync(new ProtocolContainer(js), null);
									Toast.makeText(MainActivity.this, getString(R.string.sent), Toast.LENGTH_LONG).show();
									SRef.sicService.setJobStatus(jobNode.jobId, JobStates.Påbörjad);
						    		ad.dismiss();
								}
								catch (Exception e)
								{
									// The error toast adds a note when jobNode is null, followed
									// by the exception message.
									String t = "";
									if (jobNode == null)
										t = "JobNode is null";

									Toast.makeText(MainActivity.this, getString(R.string.something_went_wrong)+" "+"[FEL-01]"+t+"; "+e.getMessage(), Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onNoClicked() {}

							@Override
							public void onConfirmClicked() {}

							@Override
							public void onCancelClicked() {}
						}
	    		);
	        }
	    });
		
		// The reader counts as enabled only when the preference is on and SRef.mPrinter is set;
		// otherwise the popup opens in manual entry mode.
		boolean cardReaderEnabled = false;
		if (SRef.useCardReader)
		{
			if (SRef.mPrinter != null)
			{
				cardReaderEnabled = true;
			}
		}

		if (cardReaderEnabled)
		{
			iv.setImageResource(R.drawable.draw_card);
			
			new Thread(readCardRunnable).start();
		}
		else
		{
	
			iv.setImageResource(R.drawable.draw_card_disabled);
			
			tv.setText(R.string.jobview_start_swipeCardInReader_disabled);
			
			et.setOnFocusChangeListener(new View.OnFocusChangeListener()
	        {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus)
	            {
	                if (hasFocus)
	                {
	                	ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	                }
	            }
	        });
			
			// Manual mode focuses the code field at once, so the focus listener opens the
			// keyboard.
			et.requestFocus();
		
		}
				
		ad.show();
	}
		
	/**
	 * Sends Logout with the car id, then stops polling, GPS sending and job list sync and clears
	 * the login in SICApplication. It then unregisters the receiver and returns to LoginActivity,
	 * with the notification pointing there. The unregister is wrapped so that calling it after an
	 * earlier unregister does not throw.
	 */
	public void Logout()
	{
		Logout logout = new Logout(String.valueOf(SRef.carId));
		SICApplication.callWebServiceAsync(new ProtocolContainer(logout), null);
		SRef.sicService.stopDataPolling();
		SRef.sicService.stopGpsSending();
		SRef.sicService.stopSyncJobList();
		SICApplication.Logout();
		try { unregisterReceiver(connectionReceiver); } catch (Exception e) {}
		Intent myIntent = new Intent(MainActivity.this, LoginActivity.class);
		// REORDER_TO_FRONT brings an existing LoginActivity in the task to the front rather than
		// stacking another one.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		MainActivity.this.startActivity(myIntent);
		SRef.sicService.updateNotification("Utloggad", LoginActivity.class);
		finish();
	
	}
	
	/**
	 * Returns true when at least one activity resolves the intent with MATCH_DEFAULT_ONLY, that
	 * is, when a default handler exists to start.
	 */
	public boolean canHandleIntent(Intent i) {
	    PackageManager manager = getPackageManager();
	    List<ResolveInfo> infos = manager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
	    if (infos.size() > 0) 
	    	return true;
	    else 
	    	return false;
	}
	
	/**
	 * Opens turn-by-turn navigation to the point when both coordinates are positive. Zero,
	 * negative or mixed-sign values use the fd=true URI instead. When no app handles the URI, only
	 * a log line is written.
	 */
	public void launchNavigation(Double latitude, Double longitude)
	{
		if (latitude > 0 && longitude > 0)
		{
			String toCoordinate = latitude+","+longitude;
			// Example: latitude 1.5 and longitude 2.5 give google.navigation:q=1.5,2.5.
			String uri = "google.navigation:q=" + toCoordinate;
		    		    
			Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			if(canHandleIntent(navIntent)) 
			{
				startActivity(navIntent);
			 }
			else
				Log.i("Samcom", "No Nav installed");
		}
		else
		{
			String uri = "google.navigation:fd=true";
			Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(String.format(uri)));
			if(canHandleIntent(navIntent)) 
			{
				startActivity(navIntent);
			}
			else
				Log.i("Samcom", "No Nav installed");
		}
	}
	
	/**
	 * Fetches without forcing, so a stored route whose ends are both still within 100 m is kept.
	 */
	protected void fetchPolyRoute()
	{
		fetchPolyRoute(false);
	}
	
	/**
	 * Requests a route from the current position to routeToNode through GetRoutePointsAsync,
	 * unless a fetch is already running or the stored route still fits. The flag taken under the
	 * activity monitor is released on every path that starts no task; otherwise onPostExecute
	 * releases it.
	 */
	protected void fetchPolyRoute(boolean forceFetch)
	{
		synchronized (this)
		{
			if (isDrawingPoly)
				return;
			isDrawingPoly = true;
		}
		
		double[] loc = SRef.sicService.getLastLocation();
		// A service position of exactly 0,0 counts as unknown and is replaced by the map's own fix
		// when the map has one.
		if (loc[0] == 0 && loc[1] == 0)
		{
			Location gmLoc = googleMap.getMyLocation();
			if (gmLoc != null)
			{
				loc[0] = gmLoc.getLatitude();
				loc[1] = gmLoc.getLongitude();
			}
		}
		
		// No fetch happens without positive coordinates and a target address, and the flag is
		// released.
		if (loc[0] > 0 && loc[1] > 0 && routeToNode != null && routeToNode.address != null)
		{
			if (rectOptions != null && forceFetch == false)
			{
				List<LatLng> list = rectOptions.getPoints();
				if (list.size() > 1)
				{
					Location myCurrentLocation = new Location("myCurrentLocation");
					myCurrentLocation.setLatitude(loc[0]);
					myCurrentLocation.setLongitude(loc[1]);
					LatLng coord1 = list.get(0);
					LatLng coord2 = list.get(list.size()-1);
					Location myCurrentDestination = new Location("myCurrentDestination");
					myCurrentDestination.setLatitude(routeToNode.address.Latitude);
					myCurrentDestination.setLongitude(routeToNode.address.Longitude);
					Location routeStartLocation = new Location("start");
					routeStartLocation.setLatitude(coord1.latitude);
					routeStartLocation.setLongitude(coord1.longitude);
					Location routeEndLocation = new Location("end");
					routeEndLocation.setLatitude(coord2.latitude);
					routeEndLocation.setLongitude(coord2.longitude);
					float distanceFromCurrentToRouteStart = myCurrentLocation.distanceTo(routeStartLocation);
					float distanceFromMyDestinationToRouteEnd = myCurrentDestination.distanceTo(routeEndLocation);
					// Both ends within 100 m means the stored route still fits. A start 40 m from
					// the vehicle and an end 10 m from the target skip the fetch, while 150 m at
					// either end fetches again.
					if (distanceFromCurrentToRouteStart < 100 && distanceFromMyDestinationToRouteEnd < 100)
					{
						Log.i("Samcom", "Aborting redraw of map, distances are almost the same ("+distanceFromCurrentToRouteStart+" m, "+distanceFromMyDestinationToRouteEnd+" m)");
						isDrawingPoly = false;
						return;
					}
				}
			}
			Log.i("Samcom", "Fetching new route data...");

			String endCoordinate = (routeToNode.address.Latitude)+","+(routeToNode.address.Longitude);
			String startCoordinate = loc[0]+","+loc[1];
			// The routing URL takes start and end as lat,lon query values; the task appends the
			// token.
			new GetRoutePointsAsync().execute(SICApplication.GetRoutingUrl()+"?start="+startCoordinate+"&end="+endCoordinate);
		}
		else
			isDrawingPoly = false;
		
	}
	
	/**
	 * Centres the camera on the service position, or on the map's own fix when either service
	 * coordinate is 0. With no map or no service, a toast is shown instead.
	 */
	protected void zoomMap()
	{
		if (googleMap != null && SRef.sicService != null)
		{
			LatLng ll = new LatLng(SRef.sicService.getLastLocation()[0], SRef.sicService.getLastLocation()[1]);
			if (ll.latitude == 0 || ll.longitude == 0)
			{
				// With no fix yet, neither here nor on the map, the camera stays
				if (googleMap.getMyLocation() == null)
					return;
		    	ll = new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude());
			}
		    CameraUpdate center = CameraUpdateFactory.newLatLng(ll);
		    googleMap.moveCamera(center);
		}
		else
		{
			Toast.makeText(SRef.currentActivity, getString(R.string.maps_no_map_initialized), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Replaces everything on the map with the stored route in blue and, when a target is set, a
	 * marker at the route's last point titled with the target address. Clearing first removes
	 * older lines and markers. Any failure is shown as a toast.
	 */
	protected void drawPolyLine()
	{
		try
		{
			if (rectOptions != null)
			{
				List<LatLng> list = rectOptions.getPoints();
				googleMap.clear();

				    if (list != null && list.size() > 0)
				    {
				    	Log.i("Samcom", "Drawing polyline, "+list.size()+" coordinates");
					    rectOptions.color(Color.BLUE);
					    googleMap.addPolyline(rectOptions);
	
					    LatLng last = list.get(list.size()-1);
					    if (routeToNode != null)
					    {
						    // A mismatch between the target and the route's end is only logged;
						    // the marker still goes at the route's end.
						    if (routeToNode.address.Latitude != last.latitude || routeToNode.address.Longitude != last.longitude)
						    {
						    	Log.i("Samcom","Coords for routeToNode.address is not the same as the last node in the route list!");
						    }
						    googleMap.addMarker(new MarkerOptions().position(last).title(routeToNode.address.toString()).draggable(false));
					    }
				    }
			}
		}
		catch (Exception e)
		{
			Toast.makeText(SRef.currentActivity, "Kund inte visa rutt pï¿½ karta, fel uppstod!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows the welcome view when the service has no job nodes. Otherwise it refills the adapter
	 * from the service's current nodes, in their order, and shows the list.
	 */
	protected void checkJobListVisibility()
	{
		if (SRef.sicService.getJobNodes().size() == 0)
        {
			View jobListView = findViewById(R.id.joblist_nodeList);
        	jobListView.setVisibility(View.GONE);
        	jobListView = findViewById(R.id.joblist_welcome);
        	jobListView.setVisibility(View.VISIBLE);
        }
        else
        {
			ArrayList<JobNode> nodes = SRef.sicService.getJobNodes();
			_nodeRowAdapter.clear();
	    	for (JobNode jn : nodes)
	    	{
	    		_nodeRowAdapter.add(jn);
	    	}
        	View jobListView = findViewById(R.id.joblist_nodeList);
        	jobListView.setVisibility(View.VISIBLE);
        	jobListView = findViewById(R.id.joblist_welcome);
        	jobListView.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Inflates the pickup or drop detail layout for a node and fills it from the node and its job;
	 * pause nodes give null. For drops, the finish image is enabled only while the job is
	 * Påbörjad. Both layouts share the data field ids, so the filling code below is common to
	 * them.
	 */
	protected View getJobView(boolean pickup, JobNode n)
	{
		final Job job = SRef.sicService.getJob(n.jobId);
	    
		Typeface tfRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
		Typeface tfRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View jobviewPickup = null;
		    TextView tvTime = null;
		    TextView tvAddress = null;
			if (n.jobNodeType == JobNodeTypes.Pickup)
			{
				jobviewPickup = inflater.inflate(R.layout.jobview_pickup, null);
				tvTime = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_pickup_time);
				tvAddress = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_pickup_address);
			}
			else if (n.jobNodeType == JobNodeTypes.Drop)
			{
				jobviewPickup = inflater.inflate(R.layout.jobview_drop, null);
				tvTime = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_drop_time);
				tvAddress = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_drop_address);
				ImageView iv = (ImageView)jobviewPickup.findViewById(R.id.jobview_drop_imageview_finish);
				if (job != null && job.JobState == JobStates.Påbörjad)
					iv.setEnabled(true);
				else
					iv.setEnabled(false);
			}
			else if (n.jobNodeType == JobNodeTypes.PausStart)
			{
				return null;
			}
			else if (n.jobNodeType == JobNodeTypes.PausEnd)
			{
				return null;
			}
			
		    TextView tvTimeData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_pickup_time_data);
		    TextView tvAddressData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_pickup_address_data);
		    
		    TextView tvPassengerName = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_passengerName);
		    TextView tvPassengerNameData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_passengerName_data);
		    TextView tvNbrOfPassengers = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_nbrOfPassengers);
		    TextView tvNbrOfPassengersData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_nbrOfPassengers_data);
		    TextView tvRoutine = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_routine);
		    TextView tvRoutineData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_routine_data);
		    TextView tvServiceFee = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_serviceFee);
		    TextView tvServiceFeeData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_serviceFee_data);
		    TextView tvSeatingType = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_seatingType);
		    TextView tvSeatingTypeData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_seatingType_data);
		    TextView tvEquipment = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_equipment);
		    TextView tvEquipmentData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_equipment_data);
		    TextView tvInstruction = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_instruction);
		    TextView tvInstructionData = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_instruction_data);
		    
		    TextView tvJobExtId = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_extid);
		    TextView tvJobId = (TextView)jobviewPickup.findViewById(R.id.jobview_textview_id);
		    
		    tvJobExtId.setTypeface(tfRobotoMedium);
		    tvJobId.setTypeface(tfRobotoMedium);
		    
		    tvTime.setTypeface(tfRobotoRegular);
		    tvTimeData.setTypeface(tfRobotoMedium);
		    tvPassengerName.setTypeface(tfRobotoRegular);
		    tvPassengerNameData.setTypeface(tfRobotoMedium);
		    tvAddress.setTypeface(tfRobotoRegular);
		    tvAddressData.setTypeface(tfRobotoMedium);
		    tvNbrOfPassengers.setTypeface(tfRobotoRegular);
		    tvNbrOfPassengersData.setTypeface(tfRobotoMedium);
		    tvRoutine.setTypeface(tfRobotoRegular);
		    tvRoutineData.setTypeface(tfRobotoMedium);
		    tvRoutine.setTypeface(tfRobotoRegular);
		    tvRoutineData.setTypeface(tfRobotoMedium);
		    tvServiceFee.setTypeface(tfRobotoRegular);
		    tvServiceFeeData.setTypeface(tfRobotoMedium);
		    tvSeatingType.setTypeface(tfRobotoRegular);
		    tvSeatingTypeData.setTypeface(tfRobotoMedium);
		    tvEquipment.setTypeface(tfRobotoRegular);
		    tvEquipmentData.setTypeface(tfRobotoMedium);
		    tvInstruction.setTypeface(tfRobotoRegular);
		    tvInstructionData.setTypeface(tfRobotoMedium);
			
		
		// A job missing from the local store leaves the fields empty; its start button says so
		if (n != null && job != null)
		{
			// The node's own time is shown, so the pickup and drop nodes of one job show different
			// times.
			tvTimeData.setText(new DateTime(n.dateTime).toString("HH:mm"));
			try
			{
				// A drop also shows TimeDropLatest in brackets when it is after 2010-01-01T01:00,
				// e.g. 14:30 [14:45]. An earlier value, or any error, leaves just the node time.
				if (n.jobNodeType == JobNodeTypes.Drop && job.TimeDropLatest != null)
				{
					DateTime dt = new DateTime(job.TimeDropLatest.getTime());
					if (dt.isAfter(DateTime.parse("2010-01-01T01:00")))
					{
						tvTimeData.setText(new DateTime(n.dateTime).toString("HH:mm")+" ["+dt.toString("HH:mm")+"]");
					}
				}
			}
			catch (Exception e) {}
			tvPassengerNameData.setText(job.Customer.Firstname+" "+job.Customer.Lastname);
			tvAddressData.setText(n.address.toString());
			tvNbrOfPassengersData.setText(job.CoTravellersString);
			tvRoutineData.setText(job.Routine);
			tvServiceFeeData.setText(job.ServiceFee+" "+job.Currency);
			tvSeatingTypeData.setText(job.SeatingType.Name);
			tvEquipmentData.setText(job.EquipmentString);
			tvInstructionData.setText(job.Extra);
			// Both the internal and the external job id are shown, taken from the node.
			tvJobId.setText(String.valueOf(n.jobId));
			tvJobExtId.setText(String.valueOf(n.extJobId));
		}
		
		return jobviewPickup;
	}
	
	/**
	 * Back is swallowed, so this screen is left only through logout or a finish broadcast.
	 */
	@Override
	public void onBackPressed() 
	{
	}
	
	@Override
    protected void onResume() 
	{
		// SRef.currentActivity is set before super.onResume, and the messages queued while the
		// screen was away are then shown, before the service checks the GPS provider.
		SRef.currentActivity = this;
		SICApplication.isForeground = true;
		super.onResume();
		MainMessageHandler.processAllWaitingMessages();
		SRef.sicService.checkIsGpsProviderEnabled();
    }
	
	@Override
    protected void onPause() 
	{
		// Only the foreground flag is cleared; SRef.currentActivity keeps pointing at this screen.
		super.onPause();
		SICApplication.isForeground = false;
    }

	@Override
	protected void onDestroy()
	{
		// Logout has unregistered it already; a finish by broadcast has not
		try { unregisterReceiver(connectionReceiver); } catch (Exception e) {}
		super.onDestroy();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * Menu items open preferences or the printer screen, clear or reload stored jobs, or take a
	 * screenshot named Manual. Unknown items return false so that other handlers may take them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
	    	case R.id.show_preferences:
	    		Intent myIntent = new Intent(MainActivity.this, PreferencesActivity.class);
				MainActivity.this.startActivity(myIntent);
	    		return true;
	    	case R.id.main_menu_searchPrinter:
	    		Intent myIntent2 = new Intent(MainActivity.this, PrinterActivity.class);
				MainActivity.this.startActivity(myIntent2);
	    		return true;
	    	case R.id.main_menu_clearJobsFromDb:
	    		SRef.sicService.clearJobsFromDb();
	    		// After stored jobs are cleared, the list is redrawn, which shows the welcome view
	    		// when no nodes remain.
	    		checkJobListVisibility();
	    		return true;
	    	case R.id.main_menu_readJobsFromDb:
	    		SRef.sicService.readJobsFromDb();
	    		return true;
	    	case R.id.main_menu_takeScreenDump:
	    		takeScreenDump(true, "Manual");
	    		return true;
	    	default:
	    		return false;
		}
	}
	
	/**
	 * Can be called from any thread. Off the main looper the work is posted with runOnUiThread; on
	 * it, the popup is updated directly.
	 */
	protected void showMessagePopup(final SicMessage sm, final boolean playSound)
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			runOnUiThread
			(
				new Runnable() 
				{
					@Override
					public void run() 
					{
						showMessagePopupPrivate(sm, playSound);
					}
				}
			);
		}
		else
		{
			showMessagePopupPrivate(sm, playSound);
		}
	}
	
	/**
	 * Adds a message to the shared popup and updates its count header. The first message creates
	 * and shows the non-cancelable dialog; later ones only join its list.
	 */
	private void showMessagePopupPrivate(SicMessage sm, boolean playSound)
	{
		
		if (_messageRowAdapter == null)
		{
			_messageRowAdapter = new MessageRowAdapter(this, new ArrayList<SicMessage>());
		}
		
		// A message without a time gets the time it is shown.
		if (sm.time == null)
		{
			sm.time = DateTime.now();
		}
		
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call but becomes the dialog's content only when the
		// popup is created. Otherwise it serves only as a fallback for the header lookup.
		final View input = inflater.inflate(R.layout.popup_message, null);
		
		if (messagePopup == null)
		{
			ListView listViewMessages = (ListView)input.findViewById(R.id.popup_message_listview);
			listViewMessages.setAdapter(_messageRowAdapter);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setView(input);
			messagePopup = builder.create();
			messagePopup.setCancelable(false);
			
			
			Button buttonConfirm = (Button) input.findViewById(R.id.popup_message_confirm);
            buttonConfirm.setOnClickListener(new android.view.View.OnClickListener()
            {
                public void onClick(View v) 
                {
					if (messagePopup != null)
						messagePopup.dismiss();
					// Clearing the adapter empties the list and also ends the repeating sound,
					// whose loop checks the count.
					_messageRowAdapter.clear();
					messagePopup = null;
                }
            });
		}
		
		_messageRowAdapter.add(sm);
		ArrayList<SicMessage> messages = _messageRowAdapter.getAllMessages();
		
		String unreadMessagesText = getString(R.string.unread_messages);
		String nbrString = "";
		if (messages.size() == 0)
		{
			nbrString = getString(R.string.no_new_messages);
			unreadMessagesText = "";
		}
		// Counts from 1 to 4 use worded numbers, with the singular text for 1; 5 or more show only
		// the digits, so seven messages read 7.
		if (messages.size() == 1)
			nbrString = getString(R.string.one)+" "+getString(R.string.unread_message);
		else if (messages.size() == 2)
			nbrString = getString(R.string.two)+" "+unreadMessagesText;
		else if (messages.size() == 3)
			nbrString = getString(R.string.three)+" "+unreadMessagesText;
		else if (messages.size() == 4)
			nbrString = getString(R.string.four)+" "+unreadMessagesText;
		else
			nbrString = ""+messages.size();

		TextView header = (TextView)input.findViewById(R.id.popup_message_headerTextView);
		// The count goes on the message popup that shows, not on the view inflated above
		if (messagePopup.isShowing())
			header = (TextView)messagePopup.findViewById(R.id.popup_message_headerTextView);
		header.setText(nbrString);
		
		if (messagePopup.isShowing() == false)
		{
			messagePopup.show();
			
			if (playSound)
			{
				// Repeats the notification sound every 30 s while unread messages remain
				final Handler handler = new Handler();
				final Runnable finish = new Runnable()
				{
				    public void run()
					{
				    	try
				    	{
				    		// The sound loop ends once the popup is confirmed, which nulls
				    		// messagePopup and clears the adapter.
				    		if (messagePopup != null && _messageRowAdapter.getCount() > 0)
					    	{
								Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
							    r.play();
							    
								handler.postDelayed(this, 30000);
					    	}
				    	}
				    	catch (Exception e)
				    	{
				    	}
					}
				};
				// The first sound plays 100 ms after the popup shows.
				handler.postDelayed(finish, 100);
			}
		}
	}
	
	/**
	 * Uses the default choose-below header.
	 */
	protected void showListViewPopup(final ArrayList<String> options, final AdapterView.OnItemClickListener clickListener)
	{
		String s = getString(R.string.choose_below);
		showListViewPopup(s, options, clickListener);
	}
	
	/**
	 * Shows one-line options. A tap first calls the caller's listener with the same arguments,
	 * then closes the popup.
	 */
	protected void showListViewPopup(String header, final ArrayList<String> options, final AdapterView.OnItemClickListener clickListener)
	{
		OneLineRowAdapter olr = new OneLineRowAdapter(MainActivity.this, options);
		final View input = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_onerowtext, null);
		TextView tvHeader = (TextView)input.findViewById(R.id.popup_onerowtext_header);
		tvHeader.setText(header);
		ListView listViewMessages = (ListView)input.findViewById(R.id.popup_onerowtext_listview);
		listViewMessages.setAdapter(olr);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setView(input);
		final AlertDialog dialog = builder.create();
		listViewMessages.setOnItemClickListener
		(
			new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
				{
					clickListener.onItemClick(arg0, arg1, arg2, arg3);
					dialog.dismiss();
				}
			}
		);
		dialog.show();
	}
	
	/**
	 * Adds a job to the unconfirmed-jobs popup, creating the non-cancelable dialog on first use.
	 * Confirm sends one JobConfirmed per listed job, clears the list and closes the dialog. Until
	 * then the notification sound repeats every 30 s.
	 */
	protected void showNewJobsPopup(Job job)
	{
		if (_newJobMessageRowAdapter == null)
			_newJobMessageRowAdapter = new MessageRowAdapter(this, new ArrayList<SicMessage>());
		
		final View input = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_message, null);
		ListView listViewMessages = (ListView)input.findViewById(R.id.popup_message_listview);
		listViewMessages.setAdapter(_newJobMessageRowAdapter);
		
		if (newJobsPopup == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setView(input);
			newJobsPopup = builder.create();
			newJobsPopup.setCancelable(false);
			
			Button buttonConfirm = (Button) input.findViewById(R.id.popup_message_confirm);
			buttonConfirm.setOnClickListener(new android.view.View.OnClickListener()
            {
                public void onClick(View v) 
                {
			    	// When the screendump settings contain jobadded, a screenshot is sent before
			    	// confirming.
			    	if (SRef.screendumpSettings.contains("jobadded"))
						takeScreenDump(true, "OnJobConfirmClick");
					ArrayList<SicMessage> messages = null;
					// The messages are taken and the adapter is cleared under its lock. A job
					// added at the same moment is therefore either confirmed now or left for the
					// next popup.
					synchronized(_newJobMessageRowAdapter)
					{
						messages = _newJobMessageRowAdapter.getAllMessages();
						_newJobMessageRowAdapter.clear();
					}
					
					if (messages != null)
					{
						for (SicMessage sm : messages)
						{
		                	// Each job gets its own JobConfirmed with a one-element id list, so
		                	// three jobs mean three packets.
		                	JobConfirmed jc = new JobConfirmed();
		                	jc.JobIds = new ArrayList<Long>();
		                	Job j = (Job)sm.miscData;
		                	jc.JobIds.add(j.JobId);
							SICApplication.callWebServiceAsync(new ProtocolContainer(jc), null);
						}
					}
					
					if (newJobsPopup != null)
						newJobsPopup.dismiss();
					newJobsPopup = null;
				}
            });
		}
		
		// The row title is the pickup time as HH:mm followed by two spaces and the customer's
		// name, and the text is the routine and seating type.
		DateTime dt = new DateTime(job.TimePickupNegotiated.getTime());
		SicMessage sm = new SicMessage(dt.toString("HH:mm  ")+job.Customer.Firstname+" "+job.Customer.Lastname, job.Routine+", "+job.SeatingType.Name, 0);
		sm.time = DateTime.now();
		sm.miscData = job;
		
		synchronized(_newJobMessageRowAdapter)
		{
			_newJobMessageRowAdapter.add(sm);
		}
		final ArrayList<SicMessage> messages = _newJobMessageRowAdapter.getAllMessages();
		
		String nbrString = "";
		if (messages.size() == 1)
			nbrString = getString(R.string.one);
		else if (messages.size() == 2)
			nbrString = getString(R.string.two);
		else if (messages.size() == 3)
			nbrString = getString(R.string.three);
		else if (messages.size() == 4)
			nbrString = getString(R.string.four);
		else
			nbrString = ""+messages.size();

		TextView header = (TextView)input.findViewById(R.id.popup_message_headerTextView);
		header.setText(getString(R.string.unconfirmed_jobs));
		
		if (newJobsPopup.isShowing() == false)
		{
			newJobsPopup.show();
			
			final Handler handler = new Handler();
			final Runnable finish = new Runnable()
			{
			    public void run()
				{
			    	try
			    	{
			    		// The loop stops once confirm nulls newJobsPopup or the message list is
			    		// empty.
			    		if (newJobsPopup != null && messages.size() > 0)
				    	{
							Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
						    r.play();
						    
							handler.postDelayed(this, 30000);
				    	}
			    	}
			    	catch (Exception e)
			    	{
			    	}
				}
			};
			handler.postDelayed(finish, 100);
		}
	}
	
	/**
	 * Yes/no box with the default yes and no texts.
	 */
	protected void showConfirmBox
	(
			String header,
			String message,
			final IConfirmBoxClickListener confirmClickListener
	)
	{
		String yesButtonText = getString(R.string.yes);
		String noButtonText = getString(R.string.no);
		showConfirmBox(header, message, yesButtonText, noButtonText, null, null, confirmClickListener);
	}
	
	/**
	 * Yes/no box with the given texts and no cancel or confirm button.
	 */
	protected void showConfirmBox
	(
			String header,
			String message,
			String yesButtonText,
			String noButtonText,
			final IConfirmBoxClickListener confirmClickListener
	)
	{
		showConfirmBox(header, message, yesButtonText, noButtonText, null, null, confirmClickListener);
	}
	
	/**
	 * One-button box. The confirm button calls the listener with a null view; a null listener just
	 * closes the box.
	 */
	protected void showConfirmBoxSimple
	(
			String header,
			String message,
			String confirmButtonText,
			final View.OnClickListener clickListener
	)
	{
		final IConfirmBoxClickListener confirmClickListener = new IConfirmBoxClickListener()
		{
			@Override
			public void onYesClicked() {}

			@Override
			public void onNoClicked() {}
				
			@Override
			public void onConfirmClicked()
			{
				if(clickListener != null)
					clickListener.onClick(null);
			}

			@Override
			public void onCancelClicked() {}
		};
		showConfirmBox(header, message, null, null, null, confirmButtonText, confirmClickListener);
	}
	
	/**
	 * Shows the confirm layout with up to four buttons, where a null text hides that button. Each
	 * button calls its listener method when a listener is given, and always closes the dialog.
	 */
	protected void showConfirmBox
	(
		String header,
		String message,
		String yesButtonText,
		String noButtonText,
		String cancelButtonText,
		String confirmButtonText,
		final IConfirmBoxClickListener confirmClickListener
	)
	{
		View input = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_confirm, null);
		TextView tvHeader = (TextView)input.findViewById(R.id.popup_confirm_tv_header);
		tvHeader.setText(header);
		TextView tvMessage = (TextView)input.findViewById(R.id.popup_confirm_tv_message);
		tvMessage.setText(message);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setView(input);
		final AlertDialog dialog = builder.create();
		Button btnYes = (Button)input.findViewById(R.id.popup_confirm_btn_yes);
		Button btnNo = (Button)input.findViewById(R.id.popup_confirm_btn_no);
		Button btnCancel = (Button)input.findViewById(R.id.popup_confirm_btn_cancel);
		Button btnConfirm = (Button)input.findViewById(R.id.popup_confirm_btn_confirm);
		
		if (cancelButtonText == null)
			btnCancel.setVisibility(View.GONE);
		else
			btnCancel.setText(cancelButtonText);
		if (yesButtonText == null)
			btnYes.setVisibility(View.GONE);
		else
			btnYes.setText(yesButtonText);
		if (noButtonText == null)
			btnNo.setVisibility(View.GONE);
		else
			btnNo.setText(noButtonText);
		if (confirmButtonText == null)
			btnConfirm.setVisibility(View.GONE);
		else
			btnConfirm.setText(confirmButtonText);
		
		
		btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
            	if (confirmClickListener != null)
            	{
            		confirmClickListener.onYesClicked();
            	}
            	
            	dialog.dismiss();
            }
        });
		btnNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
            	if (confirmClickListener != null)
            	{
            		confirmClickListener.onNoClicked();
            	}
            	
            	dialog.dismiss();
            }
        });
		btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
            	if (confirmClickListener != null)
            	{
            		confirmClickListener.onCancelClicked();
            	}
            	
            	dialog.dismiss();
            }
        });
		btnConfirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
            	if (confirmClickListener != null)
            	{
            		confirmClickListener.onConfirmClicked();
            	}
            	
            	dialog.dismiss();
            }
        });
		
		dialog.show();
		
			// While this dialog stays open, the notification sound repeats every 30 s, starting
			// 100 ms after it shows.
			final Handler handler = new Handler();
			final Runnable finish = new Runnable()
			{
			    public void run()
				{
			    	try
			    	{
			    		if (dialog != null && dialog.isShowing())
				    	{
							Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
						    r.play();
						    
							handler.postDelayed(this, 30000);
				    	}
			    	}
			    	catch (Exception e)
			    	{
			    	}
				}
			};
			handler.postDelayed(finish, 100);
	}
	
	/**
	 * No filename is passed on with the screenshot.
	 */
	protected void takeScreenDump(boolean sendToServer)
	{
		takeScreenDump(sendToServer, null);
	}
		
	/**
	 * Captures the content view through its drawing cache and writes it as JPEG quality 10 to
	 * samcom_dump.jpg in external storage. When asked, it also sends the same image base64-encoded
	 * in a Screendump with the time and job counts. Failures are printed and otherwise ignored.
	 */
	protected void takeScreenDump(boolean sendToServer, String filename)
	{
		View v1 = findViewById(android.R.id.content);
		v1.setDrawingCacheEnabled(true);
		// The bitmap is copied out of the drawing cache before caching is turned off again.
		Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
		v1.setDrawingCacheEnabled(false);
		File path = Environment.getExternalStorageDirectory();
		File file = new File(path, "samcom_dump.jpg");
		try
		{
			try (FileOutputStream outputStream = new FileOutputStream(file))
			{
				bitmap.compress(Bitmap.CompressFormat.JPEG, 10, outputStream);
				outputStream.flush();
			}

			// The file is written whether or not the image is also sent.
			if (sendToServer)
			{
				ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 10, jpegStream);
				String base64data = android.util.Base64.encodeToString(jpegStream.toByteArray(), android.util.Base64.DEFAULT);
				String time = DateTime.now().toString("yyyy-MM-dd HH:mm:ss");
				ArrayList<Job> jobs = SRef.sicService.getAllJobs();
				// The description records the time, the service's job count and the number of
				// stored jobs.
				Screendump sd = new Screendump("time="+time+";"+"_jobs="+SRef.sicService.getNbrOfJobs()+", dbJobs="+jobs.size(), base64data);
				sd.Filename = filename;
				SICApplication.callWebServiceAsync(new ProtocolContainer(sd), null);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches route JSON on a background thread and turns it into rectOptions on the UI thread,
	 * first fetching the routing token when cloudMadeToken is empty. Any failure or non-200 reply
	 * gives an empty string, which onPostExecute ignores apart from releasing isDrawingPoly.
	 */
	private class GetRoutePointsAsync extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls) 
		{
			if (cloudMadeToken == null || cloudMadeToken.length() == 0)
			{
				RestClient client;
				try 
				{
					// The token request identifies the car and the device. A 200 reply's body
					// becomes the token for this query and later ones.
					client = new RestClient(SICApplication.GetRoutingUrl()+"/token?userid="+SRef.carId+"&deviceid="+SRef.ANDROID_ID);
					client.Execute(RestClient.RequestMethod.POST);
					int code = client.getResponseCode();
					if (code == 200)
					{
						String response = client.getContentString();
				        cloudMadeToken = response;
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			String url = urls[0];
			RestClient client;
			
			try 
			{
				// Without a token the query is still made, with an empty token value.
				client = new RestClient(url+"&token="+cloudMadeToken);
				client.Execute(RestClient.RequestMethod.GET);
				int code = client.getResponseCode();
				if (code == 200)
				{
					String response = client.getContentString();
			        return response;
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return "";
			}
			
			return "";
		}
	
		@Override
		protected void onPostExecute(String result) 
		{
			if (result != null && result.length() > 0)
			{				
				try 
				{
					Map<String,Object> jsonData = ProtocolContainer.mapper.readValue(result, Map.class);
					
					// A status other than 200 is shown to the driver, but parsing continues with
					// whatever geometry came back.
					Integer status = (Integer)jsonData.get("status");
					if (status.intValue() != 200)
					{
						Toast.makeText(MainActivity.this, "Kunde inte rita ut rutt: "+jsonData.get("status_text"), Toast.LENGTH_SHORT).show();
					}
					
					// Only the first route moves the camera to the vehicle; later refreshes leave
					// the camera alone.
					boolean doZoom = false;
					if (rectOptions == null)
						doZoom = true;
					
					// A new PolylineOptions replaces the old route even when no geometry follows.
					rectOptions = new PolylineOptions();
					
					// route_geometry is a list of [lat, lon] pairs: [[1.5, 2.5], [1.6, 2.6]] gives
					// two LatLng points in that order.
					ArrayList<ArrayList<Double>> al = (ArrayList)jsonData.get("route_geometry");
					if (al != null)
					{
						for(java.util.Iterator<ArrayList<Double>> i = al.iterator(); i.hasNext();) 
						{
							ArrayList<Double> o = i.next();
						
							Double lat = o.get(0);
							Double lon = o.get(1);
							rectOptions.add(new LatLng(lat,lon));
						}
						
						if(doZoom)
							zoomMap();
					}
					// The route is drawn and zoomed to level 15 only while the map page is
					// showing; otherwise the navigation tab draws it later from rectOptions.
					if (fview.getDisplayedChild() == 1)
	    			{
	    				drawPolyLine();
						CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
					    googleMap.animateCamera(zoom);
	    			}
				}
				catch (JsonParseException e) 
				{
					e.printStackTrace();
				} 
				catch (JsonMappingException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			// Released after every completed task, failed ones included, so a later gpsChange can
			// fetch again.
			synchronized (MainActivity.this)
			{
				isDrawingPoly = false;
			}
		}
	}
}
