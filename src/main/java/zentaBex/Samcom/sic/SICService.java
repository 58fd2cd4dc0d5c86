/*
 * Android background service that runs the app's lifecycle. It stays in the foreground with one
 * ongoing status notification and runs network and GPS checks at startup. It then sends a
 * pre-login request to each configured server in turn until one answers. Once started by callers,
 * several self-rescheduling Handler loops (GPS reports, message polling, job-list sync,
 * expired-pause cleanup) each do their network work on a fresh thread. It holds the in-memory
 * jobs, pauses and route infos, mirrors jobs into a database handler, and rebuilds one sorted node
 * list whenever any of them changes. Activities learn of each change through MAIN_MESSAGE
 * broadcasts carrying a command extra, while startup progress goes out on separate startup
 * actions.
 */
package zentaBex.Samcom.sic;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;

import org.acra.ErrorReporter;
import org.joda.time.DateTime;
import org.joda.time.Duration;

import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.ExceptionReport;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetMessages;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetPriceReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PreLoginRequest;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PreLoginRequestReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SendGpsLocation;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SyncJobList;
import zentaBex.Samcom.SICJsonProtocol.Objects.Address;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job.JobStates;
import zentaBex.Samcom.SICJsonProtocol.Objects.Pause;
import zentaBex.Samcom.SICJsonProtocol.Objects.RouteInfo;
import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;
import zentaBex.Samcom.SICJsonProtocol.ProtocolVersion;
import zentaBex.Samcom.sic.JobNode.JobNodeTypes;
import zentaBex.Samcom.sic.MessageHandler.IMessageHandler;

/**
 * Reached both through LocalBinder and through the static SRef.sicService; several methods call
 * back through that static reference instead of this.
 */
public class SICService extends Service  
{
	/**
	 * Content title of every notification built by getNotification.
	 */
	private String myNotificationTitle = "Samcom";
	private boolean isForeground = true;
	private LocalBinder myBinder = new LocalBinder();
	private int loginServerCounter = 0;
	/**
	 * One id for startForeground, notify and cancel, so each update replaces the single ongoing
	 * notification instead of adding another.
	 */
	final int NOTIFICATION_ID = 852;
	/**
	 * Set by updateLastContact; getStatusIcon measures its age to pick the status colour. Null
	 * until the first contact.
	 */
	private DateTime lastContact;
	/**
	 * Recreated before each startup broadcast, so extras from an earlier message do not carry over
	 * to the next.
	 */
	Intent startupProgressIntent;
	Intent loginProgressIntent;

	
	/**
	 * Gives same-process clients that bind through onBind a direct reference to the running
	 * service.
	 */
	public class LocalBinder extends Binder {
		SICService getService() {
			return SICService.this;
		}
	}

	/**
	 * Accumulates every startup line sent by addTextToStartup, while each broadcast carries only
	 * the newest piece.
	 */
	private String startupText = "";
	private Handler loginHandler = null;

	
	
	/**
	 * Returns before calling super when SRef.isAppClosed is set; onDestroy sets it, so a
	 * recreation during shutdown does no setup.
	 */
	public void onCreate()
	{		
		if (SRef.isAppClosed)
			return;

		super.onCreate();
		startupProgressIntent = new Intent("STARTUP_PROGRESS_MESSAGE");
		loginProgressIntent = new Intent("LOGIN_PROGRESS_MESSAGE");
		myNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

		// Device id sent as the hardware id in the pre-login and GetMessages requests and printed
		// for unregistered devices.
		SRef.ANDROID_ID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 

		InitLanguageHandler();

		// Serialization is set up before the startup or polling code builds any ProtocolContainer.
		ProtocolContainer.InitSerialization();

		try
		{
			// If the package lookup fails, versionName and versionCode keep their earlier SRef
			// values and are still sent with the pre-login request.
			SRef.versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			SRef.versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;			
		}
		catch (PackageManager.NameNotFoundException e)
		{		
			e.printStackTrace();
		}
		
		addTextToStartup(getString(R.string.starting) + " Samcom version " + SRef.versionName + " (" + SRef.versionCode + ")\n");

		// All handlers are created on the thread running onCreate, so every runnable posted to
		// them runs there; for that reason each loop pushes its network work onto a new thread.
		loginHandler = new Handler();		
		startupHandler = new Handler();
		mainHandler = new Handler();
		gpsHandler = new Handler();
		jobSyncHandler = new Handler();
		pauseHandler = new Handler();
		
		// Field initialisers have already run, so crash reports start out with isLoggedIn false
		// and state Startup.
		ErrorReporter.getInstance().putCustomData("isLoggedIn", Boolean.toString(isLoggedIn));
		ErrorReporter.getInstance().putCustomData("applicationState", applicationState.toString());
		
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		locationListener = new LocationListener()
		{
		    // Stores each fix for sendGps and getLastLocation and broadcasts the coordinates as a
		    // gpsChange command.
		    public void onLocationChanged(Location location)			    {			        
		        lastLocation = location;
		        
		        Intent mainIntent = new Intent();
				mainIntent.setAction("MAIN_MESSAGE");
				mainIntent.putExtra("command", "gpsChange");
				mainIntent.putExtra("latitude", location.getLatitude());
				mainIntent.putExtra("longitude", location.getLongitude());
				sendBroadcast(mainIntent);
		    }		
		    
		    public void onStatusChanged(String provider, int status, Bundle extras)			    	{}		
		    
		    // Enabling or disabling the provider re-runs the check, so turning GPS on while the
		    // startup screen is current resumes startupStuffContinue.
		    public void onProviderEnabled(String provider) {
		    	checkIsGpsProviderEnabled();
		    }
		    
		    public void onProviderDisabled(String provider) {
		    	checkIsGpsProviderEnabled();
		    }
		};
		
		dbHandler = new DatabaseHandler(this);
	}
	
	/**
	 * Non-null while the GPS prompt is on screen, which stops a second dialog from opening; both
	 * buttons reset it.
	 */
	AlertDialog checkGpsDialog; 
	
	
	
	/**
	 * With GPS off, shows a system-level prompt unless the login screen is current; with GPS on,
	 * continues startup only when the startup screen is current.
	 */
	public void checkIsGpsProviderEnabled()
	{
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); 
		if (!isEnabled)
		{
			if (SRef.currentActivity.getClass() == LoginActivity.class)
			{
			}
			else
			{		
				if (checkGpsDialog == null)
				{
					// The builder gets the service context, not an activity, which is why the
					// window type is changed before show().
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.gps_notEnabled));
					builder.setMessage(getString(R.string.gps_notEnabledErrorMessage));
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
					{   
						public void onClick(DialogInterface dialog, int id) 
						{   
							Intent gpsOptionsIntent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// FLAG_ACTIVITY_NEW_TASK is required because startActivity is called
							// from a service rather than an activity.
							gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							SICService.this.startActivity(gpsOptionsIntent);
							checkGpsDialog = null; 
						}   
					});
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
					{   
						public void onClick(DialogInterface dialog, int id) 
						{   
							// Declining on the main screen logs out; on the startup screen it
							// writes a bold warning into the startup text, and startup does not
							// continue until the provider is enabled.
							if (SRef.currentActivity.getClass() == MainActivity.class)
							{
								MainActivity ma = (MainActivity)SRef.currentActivity;							
								ma.Logout();
							}
							else if (SRef.currentActivity.getClass() == StartupActivity.class)
							{
								addTextToStartup("\n************\n");
								addTextToStartup("<b>" + getString(R.string.gps_notEnabledStartupMessage) + "</b>", true);
								addTextToStartup("\n************\n");		
							}
							dialog.dismiss(); 
							checkGpsDialog = null;
						}
					});

					// Create the alert box   
					checkGpsDialog = builder.create();
					// A dialog started from a service has no activity window token, so it needs a
					// system alert window type to appear.
					checkGpsDialog.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT); 
					checkGpsDialog.show();
				}
			}
		}
		else if (SRef.currentActivity.getClass() == StartupActivity.class)
		{
			// Reached from startupStuff and from provider changes; each pass with the startup
			// screen current starts a new pre-login sequence.
			Toast.makeText(this, "GPS är aktiverad!", Toast.LENGTH_LONG).show();
			startupStuffContinue();
		}
		else if (SRef.currentActivity.getClass() == MainActivity.class)
		{
		}
	}
	
	/**
	 * Records the time of the latest server contact and asks the UI to redraw the status icon; any
	 * exception is swallowed.
	 */
	public void updateLastContact()
	{
		try
		{
			// Time when last contact with server
			if (lastContact != null)
				Log.i("Samcom", "UpdateLastContact! Previously it was " + lastContact.toString("HH:mm:ss"));
			else
				Log.i("Samcom", "UpdateLastContact! Previously it was not set!");
			lastContact = DateTime.now();
			
			// Update the statusicon
        	Intent mainIntent = new Intent();
        	mainIntent.setAction("MAIN_MESSAGE");
        	mainIntent.putExtra("command", "updateStatusIcon");
			sendBroadcast(mainIntent);
		}
		catch (Exception e)
		{
			
		}		
	}
	
	public DateTime getLastContact()
	{
		return lastContact;
	}
	
	enum NotificationIconColor
	{
		GREEN, YELLOW, RED
	}

	enum ApplicationStates
	{
		Startup, ConnectedToLoginServer, LoginServerReplyReceived, WaitingForSisLogin, LoggedIn
	}
	
	/**
	 * Returns yellow outside MainActivity or when not logged in. Otherwise it returns green until
	 * more than 61 seconds have passed since the last contact. From 62 to 119 seconds it also
	 * fires an asynchronous GetMessages and returns -1; from 120 seconds on it returns
	 * red.
	 */
	public int getStatusIcon()
	{
		// Stays -1 when the 62 to 119 second branch is taken or an exception occurs;
		// getNotification then falls through to its green icons.
		int imageId = -1;
		try
		{			
			// Read through SRef.sicService, so this is the contact time of the registered
			// instance.
			DateTime lastContact = SRef.sicService.getLastContact();
			DateTime now = DateTime.now();
			Duration period = new Duration(lastContact, now);			

			if (lastContact != null && now != null && period != null)
				Log.i("Samcom", "getStatusIcon(): LastContact: " + lastContact.toString("HH:mm:ss") + ", now=" + now.toString("HH:mm:ss") + ", diff=" + period.getStandardSeconds()); 
			
			if (SRef.currentActivity == null || SRef.currentActivity.getClass() != MainActivity.class || !SICApplication.IsLoggedIn)
			{
				imageId = R.drawable.status_yellow;
			}
			else
			{
				// Example: last contact 90 s ago gives s = 90, so one GetMessages goes out and -1
				// is returned; at 130 s the icon is red; at 40 s it is green.
				long s = period.getStandardSeconds();
				if (s > 61)
				{
					if (s < 120)
					{
						GetMessages gm = new GetMessages();
						gm.HardwareId = SRef.ANDROID_ID;
						ProtocolContainer pc = new ProtocolContainer(gm);
						// Username carries the car id as text; the reply is handed to
						// MainMessageHandler when it arrives.
						pc.Username = String.valueOf(SRef.carId);

						SICApplication.callWebServiceAsync(pc, null, new IMessageHandler()
						{
							@Override
							public void processMessage(ProtocolContainer pc)
							{
								MainMessageHandler.processMessage(pc);								
							}
						});
					}
					else
					{
						imageId = R.drawable.status_red;
					}
				}
				else
				{
					imageId = R.drawable.status_green;
				}
			}
		}
		catch (Exception e)
		{
			
		}			
		return imageId;
	}
	
	/**
	 * Returns {latitude, longitude} of the last fix, or {0, 0} before any fix has arrived.
	 */
	public double[] getLastLocation()
	{
		if (lastLocation != null)
			return new double[] { lastLocation.getLatitude(), lastLocation.getLongitude() };
		else
			return new double[] { 0, 0 };
	}

	private void InitLanguageHandler()
	{
	}
	
	/**
	 * Appends to the running startup log and broadcasts only this piece; the isHtml extra is added
	 * only when true.
	 */
	private void addTextToStartup(String text, boolean isHtml)
	{
		startupText += text;
		startupProgressIntent = new Intent("STARTUP_PROGRESS_MESSAGE");
		startupProgressIntent.putExtra("text", text);
		if (isHtml)
			startupProgressIntent.putExtra("isHtml", true);
		sendBroadcast(startupProgressIntent);
	}

	private void addTextToStartup(String text)
	{
		addTextToStartup(text, false);
	}

	
	/**
	 * Tears down in order: notification, queued startup step, GCM service, timer and foreground
	 * state; then schedules the process exit two seconds later.
	 */
	public void onDestroy ()
	{
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);
		
		// Stops a startupStuff step still queued by onStartCommand from running after shutdown
		// begins.
		startupHandler.removeCallbacks(startupStuff);
		
		
		Intent i = new Intent(this, GCMIntentService.class);		
		stopService(i);
				
		if (myTimer != null)
		{
			myTimer.cancel();
			myTimer = null;
		}
		
		Toast.makeText(this, "Samcom avslutas!", Toast.LENGTH_SHORT).show();
		
		stopForeground(true);
		
		this.stopSelf();
		
		// Posted on a handler created in onCreate, so kill still runs after this service is gone
		// and ends the process.
		loginHandler.postDelayed(kill, 2000);
		
		// Keeps onCreate from doing setup if the service is created again before the process
		// exits.
		SRef.isAppClosed = true;
		startupHandler = null;
		
		super.onDestroy();	
	}



    /**
     * Stops the GPS loop through SRef.sicService, then calls System.exit(0), which ends every
     * thread in the process.
     */
    private Runnable kill = new Runnable()
    {
      public void run() 
      {
      	Log.v("Samcom", "********");
      	Log.v("Samcom", "EXIT(0)");
      	Log.v("Samcom", "********");
      	
      	// GPS Sending
      	if (SRef.sicService != null)
      		SRef.sicService.stopGpsSending();
      	
      	System.exit(0);
      }
    };
    
	@Override
	public IBinder onBind(Intent intent)
	{
		return myBinder;
	}

	private Handler startupHandler = null;
	/**
	 * Each start request refreshes the foreground notification and queues startupStuff one second
	 * later; START_NOT_STICKY means the system does not restart the service on its own after
	 * killing it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Does nothing when no activity is registered in SRef, so the service then stays in the
		// background.
		setUpAsForeground("Startar...");
        	
        // onDestroy nulls this handler, so it is recreated if a start request arrives afterwards.
        if (startupHandler == null)
        	startupHandler = new Handler();
		startupHandler.postDelayed(startupStuff, 1000);
        
        return START_NOT_STICKY;
	}


	private Handler mainHandler = null;
	private Handler gpsHandler = null;
	private Handler pauseHandler = null;
	private Handler jobSyncHandler = null;
	
	
	private boolean isLoggedIn = false;

	LocationManager locationManager = null;
	LocationListener locationListener = null;
	Timer myTimer = null;
	Location lastLocation = null;
	private ApplicationStates applicationState = ApplicationStates.Startup;
	
    /**
     * First startup step: reports the network type, starts GPS updates and checks the provider;
     * without a connection it only reports and goes no further.
     */
    private Runnable startupStuff = new Runnable()
    {
	    public void run() 
	    {
			ConnectivityManager cm =
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected())
			{
				int netType = ni.getType();
				int netSubtype = ni.getSubtype();
	
				String s = getString(R.string.connected) + " " + getString(R.string.via) + " "; 
				// Network types other than WIFI and mobile add no name to the message.
				if (ConnectivityManager.TYPE_WIFI == netType)
				{
					s += "WIFI";
				}
				else if (netType == ConnectivityManager.TYPE_MOBILE)
				{
					s += getString(R.string.mobileInternet);
				}
				
				addTextToStartup(s + "\n");
				
				// Requests GPS fixes at most every 5000 ms with no minimum distance; each one
				// lands in locationListener.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
				checkIsGpsProviderEnabled();
			}
			else
			{
				addTextToStartup(getString(R.string.no_connection_to_internet) + "!\n");
			}
	    }
   	};
   	
   	
	void startGpsSending()
	{
		// Sends the first position at once; later sends come from the reposting inside
		// m_gpsSender.
		m_gpsSender.run();
	}

	/**
	 * The null checks let kill call this even when the handler or runnable was never set up.
	 */
	void stopGpsSending()
	{
		if (gpsHandler != null && m_gpsSender != null)
			gpsHandler.removeCallbacks(m_gpsSender);
	}

	/**
	 * Sends the last fix to the central; without a fix nothing is sent.
	 */
	void sendGps()
	{
		// Reads the field once, so a fix arriving from the listener cannot change between the null
		// check and the reads below.
		Location location = lastLocation;
		if (location == null)
			return;
		SendGpsLocation sgl = new SendGpsLocation();
		sgl.Latitude = location.getLatitude();
		sgl.Longitude = location.getLongitude();
		sgl.Speed = location.getSpeed();
		sgl.Heading = location.getBearing();
		// Runs on the worker thread started by m_gpsSender, not on the handler thread.
		SICApplication.callWebService(new ProtocolContainer(sgl));
	}

	/**
	 * Runs the first sync at once; doSyncJobList then reposts itself every five minutes until
	 * stopSyncJobList removes it.
	 */
	void startSyncJobList()
	{
		doSyncJobList.run();
	}

	void stopSyncJobList()
	{
		jobSyncHandler.removeCallbacks(doSyncJobList);
	}
   	
	/**
	 * Runs the first expiry check at once; m_PauseRemover then reposts itself every 60 s.
	 */
	void startPauseRemovalCheck()
	{
		m_PauseRemover.run();
	}

	void stopPauseRemovalCheck()
	{
		pauseHandler.removeCallbacks(m_PauseRemover);
	}
   	
   	
    /**
     * Each tick hands sendGps to a new thread and reposts itself; gpsInterval is in seconds, with
     * 0 or less meaning 60 s. Example: gpsInterval 30 schedules the next tick after 30000 ms.
     */
    Runnable m_gpsSender = new Runnable()
    {
        public void run()
        {
        	new Thread(new Runnable()
        	{
			    @Override
			    public void run()
			    {
			    	// Send Gps
			    	sendGps();        		
			    }
        	}).start();
        	if (SRef.gpsInterval <= 0)
        		gpsHandler.postDelayed(m_gpsSender, 60000);
        	else
        		gpsHandler.postDelayed(m_gpsSender, SRef.gpsInterval * 1000);        	
        }
    };

    /**
     * Once a minute a worker thread drops the pauses whose To time has passed.
     */
    Runnable m_PauseRemover = new Runnable()
    {
        public void run()
        {
        	new Thread(new Runnable()
        	{
        		@Override
        		public void run()
        		{
        			try
        			{
        				// Same lock as addPause, removePause and node generation; removePause
        				// takes it again, which Java monitors allow.
        				synchronized (_pauses)
        				{
        					// Expired pauses are collected first and removed afterwards, because
        					// removing from the map while iterating its values would throw
        					// ConcurrentModificationException.
        					ArrayList<Pause> removes = new ArrayList<Pause>(); 
        					for (Pause p : _pauses.values())
        					{
        						DateTime dt = new DateTime(p.To);
		        				// Example: a pause ending at 10:00 is removed on the first tick
		        				// after 10:00, so up to about a minute late.
		        				if (dt.getMillis() < DateTime.now().getMillis())
		        					removes.add(p);
        					}
        					
        					for (Pause p : removes)
        					{
        						// Uses the toast variant, so each expiry also shows on screen.
        						removePause(p);
        					}
        				}
        			}
        			catch (Exception e)
        			{
        				
        			}
        		}
        	}).start();
        	
        	
        	pauseHandler.postDelayed(m_PauseRemover, 60000);
        }
    };
    
    
    /**
     * Cancels any queued poll and schedules the next one a full pollInterval from now instead of
     * polling immediately.
     */
    void resetDataPolling()
    {
    	stopDataPolling();
    	mainHandler.postDelayed(m_getMessagesPoller, SRef.pollInterval * 1000);        	
    }
    
    /**
     * Stops first so only one polling chain exists, then polls at once.
     */
    void startDataPolling()
    {
    	stopDataPolling();
    	m_getMessagesPoller.run();
    }
    
    void stopDataPolling()
    {
    	mainHandler.removeCallbacks(m_getMessagesPoller);        	
    }
    
    /**
     * Each tick polls on a new thread, passes any reply to MainMessageHandler and asks for a
     * status icon redraw, then reschedules after pollInterval seconds; for example 10 gives 10000
     * ms.
     */
    Runnable m_getMessagesPoller = new Runnable()
    {
        public void run()
        {
        	new Thread(new Runnable()
        	{
			    @Override
			    public void run()
			    {
			    	Log.i("Samcom", "GetMessages!");
		            // Null means no reply was received; the icon is still refreshed afterwards.
		            ProtocolContainer pc = SICApplication.getMessages(2000);
		            if (pc != null)
		            	MainMessageHandler.processMessage(pc);
		            
	            	try
	            	{
			        	Intent mainIntent = new Intent();
			        	mainIntent.setAction("MAIN_MESSAGE");
			        	mainIntent.putExtra("command", "updateStatusIcon");
						sendBroadcast(mainIntent);
	            	}
	            	catch (Exception e)
	            	{
	            		
	            	}
			    }		    	
        	}).start();
        	
        	// The next tick is queued right away, not after the worker thread finishes.
        	mainHandler.postDelayed(m_getMessagesPoller, SRef.pollInterval * 1000);        	
        }
    };

    /**
     * The sync runs inside try/catch, so a failure still reaches the repost and the 300000 ms
     * (five-minute) cycle continues.
     */
    private Runnable doSyncJobList = new Runnable()
    {
        public void run()
        {
        	try 
        	{
    			sendSyncJobList();
			}
			catch (Exception e)
			{
			}
        	
        	jobSyncHandler.postDelayed(doSyncJobList, 300000);
        }
    };

    
    
      
	/**
	 * Last notification text; getNotification plays the sound only when the new text differs from
	 * this.
	 */
	private String currentNotificationString = "";

    public Notification getNotification(String text)
    {
    	return getNotification(text, null);
    }
    
	/**
	 * Picks the small icon from the status colour and the waiting-message count, targets the given
	 * activity class or the current one, and stores the result in myNotification.
	 */
	public Notification getNotification(String text, Class c)
	{
		boolean makeSound = true;
		if (currentNotificationString.equals(text))
			makeSound = false;
		
		currentNotificationString = text;
		
		// This method forms Notification instance
		
		int count = WaitingMessagesHandler.Count();
		int statusIconId =  R.drawable.status_yellow;
		int icon = R.drawable.bullet_ball_glass_yellow;

		// A red or yellow status takes precedence over messages; any other value, including -1,
		// uses the green icon for the count. Example: status -1 with count 2 gives the two-message
		// icon.
		if (SRef.sicService != null)
			statusIconId = SRef.sicService.getStatusIcon();
		if (statusIconId == R.drawable.status_red)
		{
			icon = R.drawable.bullet_ball_glass_red;			
		}
		else if (statusIconId == R.drawable.status_yellow)
		{
			icon = R.drawable.bullet_ball_glass_yellow;			
		}
		else if (count == 0)
		{
			icon = R.drawable.bullet_ball_glass_green;			
		}
		else if (count == 1)
		{
			icon = R.drawable.bullet_ball_glass_green_message_1;			
		}
		else if (count == 2)
		{
			icon = R.drawable.bullet_ball_glass_green_message_2;			
		}
		else if (count == 3)
		{
			icon = R.drawable.bullet_ball_glass_green_message_3;			
		}
		else if (count > 3)
		{
			icon = R.drawable.bullet_ball_glass_green_message_4plus;			
		}
		
		// With no class given, SRef.currentActivity must be non-null, which setUpAsForeground
		// checks before calling this.
		if (c == null)
			c = SRef.currentActivity.getClass(); 		
		
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its Intent
		// each time, so a tap opens the latest target.
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), c), PendingIntent.FLAG_UPDATE_CURRENT);

		
		myNotification = new Notification.Builder(getApplicationContext())
			.setContentTitle(myNotificationTitle)
			.setContentText(text)
			.setSmallIcon(icon)
			.setTicker(text)
			.setOngoing(true)
			.setContentIntent(pi)
			.setSound(makeSound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null)
			.getNotification();
		
		// Clearing defaults leaves only the explicit sound set above, with no default vibration or
		// lights.
		myNotification.defaults = 0;
		myNotification.number = count;
		
		return myNotification;
	}

    public void setUpAsForeground(String text)
	{
		if (SRef.currentActivity == null)
			return;
	    myNotification = getNotification(text);
	    startForeground(NOTIFICATION_ID, myNotification);
	}
	
	
	/**
	 * Rebuilds the notification and reposts it under NOTIFICATION_ID, replacing the one shown;
	 * repeating the same text stays silent.
	 */
	public void updateNotification(String text, Class c)
	{
	    myNotification = getNotification(text, c);
	    myNotificationManager.notify(NOTIFICATION_ID, myNotification);
	}  
	
	public void updateNotification(String text)
	{
		myNotification = getNotification(text, null);
		myNotificationManager.notify(NOTIFICATION_ID, myNotification);
	}
	
    private Notification myNotification;
    NotificationManager myNotificationManager;

	/**
	 * Sends a PreLoginRequest to the server at serverUrlPointer; the reply handler either
	 * configures the app from a good reply or moves to the next server and resends, until the list
	 * runs out.
	 */
	private void startupStuffContinue()
	{
		// Built once and reused for every server attempt.
		final PreLoginRequest plr = new PreLoginRequest(SRef.ANDROID_ID);
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		plr.VersionName = SRef.versionName;
		plr.VersionCode = SRef.versionCode;

		plr.ProtocolVersion = ProtocolVersion.Version;

		MessageHandler.IMessageHandler theMessageHandler = new IMessageHandler()
		{
			@Override
			public void processMessage(ProtocolContainer pcReply)
			{		
				// Success requires a non-null, successful container whose sub-packet class is
				// exactly PreLoginRequestReply.
				if (pcReply != null && pcReply.isSuccess() && pcReply.SubPacket.getClass() == PreLoginRequestReply.class)
				{
					// Successful reply from server
					PreLoginRequestReply plrr = (PreLoginRequestReply) pcReply.SubPacket;
					
					// A DeviceId of 0 or less means the device is not registered: the reply's
					// centrals are offered if there are any, otherwise the hardware id is printed
					// for support; startup ends here either way.
					if (plrr == null || plrr.DeviceId <= 0)
					{
						// NO VALID DevideId found, device not registered!
						// Give id to user
						
						if (plrr != null)
						{
							if (plrr.AvailableCentrals != null && plrr.AvailableCentrals.size() > 0)
							{
								// Alert user with possible centrals, let him/her select
								startupProgressIntent = new Intent("SHOW_CENTRAL_POPUP");
								// The central list travels as an extra to the SHOW_CENTRAL_POPUP
								// receiver.
								startupProgressIntent.putExtra("Centrals", plrr.AvailableCentrals);
								sendBroadcast(startupProgressIntent);
							}
							else
							{
								addTextToStartup("\n");
								addTextToStartup(getString(R.string.device_not_reg_contact_central));
								addTextToStartup(getString(R.string.your_hardware_id_is) + " " + SRef.ANDROID_ID);
								addTextToStartup(getString(R.string.please_note_and_tell_support));
								addTextToStartup("\n");
							}
						}
						else
						{
							addTextToStartup(getString(R.string.no_reply_from_server) + "\n");
						}
						
						return;
					}
					
					if (plrr != null && plrr.DeviceId > 0)
					{
						SRef.deviceId = plrr.DeviceId;
	
						// Unknown type strings leave SRef.systemType as it was.
						if (plrr.SystemType.equals("SAM3001"))
							SRef.systemType = SRef.SystemTypes.SAM3001;
						else if (plrr.SystemType.equals("ALFA"))
							SRef.systemType = SRef.SystemTypes.ALFA;
						else if (plrr.SystemType.equals("PASS"))
							SRef.systemType = SRef.SystemTypes.PASS;
						
						// Protocol type maps the same way; after that, driver login is required
						// for PASS or ALFA with SUTI but not for ALFA with ALFACOM, and any other
						// pair keeps the earlier SRef.driverLoginRequired.
						if (plrr.ProtocolType.equals("SAM3001"))
							SRef.protocolType = SRef.ProtocolTypes.SAM3001;
						else if (plrr.ProtocolType.equals("ALFACOM"))
							SRef.protocolType = SRef.ProtocolTypes.ALFACOM;
						else if (plrr.ProtocolType.equals("SUTI"))
							SRef.protocolType = SRef.ProtocolTypes.SUTI;
						
						// Samcom, skall ha drivarlogin FÖR SIS, Samcom_ALFA, skall ha drivarlogin, Samcom_ALFACOM, skall ej ha drivarlogin
						if (SRef.systemType == SRef.SystemTypes.PASS && SRef.protocolType == SRef.ProtocolTypes.SUTI)
							SRef.driverLoginRequired = true;
						else if (SRef.systemType == SRef.SystemTypes.ALFA && SRef.protocolType == SRef.ProtocolTypes.SUTI)
							SRef.driverLoginRequired = true;
						else if (SRef.systemType == SRef.SystemTypes.ALFA && SRef.protocolType == SRef.ProtocolTypes.ALFACOM)
							SRef.driverLoginRequired = false;
						
						
						// Open login activity
						Intent myIntent = new Intent(SICService.this, LoginActivity.class);
						// The login screen is requested before the intervals and settings are
						// copied, so those SRef values are set just after this start request.
						myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						SICService.this.startActivity(myIntent);						
								
						// Both values are in seconds; m_gpsSender and m_getMessagesPoller read
						// them each time they reschedule.
						SRef.gpsInterval = plrr.SendGpsInterval;
						SRef.pollInterval = plrr.PollInterval;
						
						// Settings
						if (plrr.Settings != null)
						{
							HashMap<String, String> settingsMap = new HashMap<String, String>();
							String setting = null;
							// Entries are split on '='; an entry without one is skipped, only the
							// first two parts count ('a=b=c' stores a to b), and a later duplicate
							// key overwrites an earlier one.
							for (String entry : plrr.Settings)
							{
								if (entry != null)
								{
									String[] parts = entry.split("=");
									if (parts.length > 1)
										settingsMap.put(parts[0], parts[1]);
								}
							}
							
							// Screendump settings
							if (settingsMap.containsKey("screendump"))
								setting = settingsMap.get("screendump");
							// Only the screendump key is read; without it, screendumpSettings
							// keeps its value.
							if (setting != null)
								SRef.screendumpSettings = setting;
						}
						
						// Signal that startup is finished
						startupProgressIntent = new Intent("STARTUP_FINISH");

				        // STARTUP_FINISH is sent only on this success path.
				        sendBroadcast(startupProgressIntent);		
					}					
				}
				else
				{
					// A failed reply that carries faults ends startup with the fault shown; no
					// other server is tried.
					if (pcReply != null && pcReply.SubPacket != null && pcReply.isSuccess() == false)
					{
						PreLoginRequestReply plrr = (PreLoginRequestReply)pcReply.SubPacket;
						if (plrr.Faults != null && plrr.Faults.size() > 0)
						{					
							// A first fault with the version short name shows the version error
							// with this build's versionCode; any other fault shows
							// getFaultString().
							if (plrr.Faults.get(0).ShortName.equalsIgnoreCase("Fel version"))
							{
								addTextToStartup("\r\n");
								addTextToStartup(getString(R.string.error).toUpperCase());
								addTextToStartup("\r\n");

								addTextToStartup(getString(R.string.wrong_version_error, SRef.versionCode));
							}
							else
							{
								addTextToStartup("\r\n");
								addTextToStartup(getString(R.string.error).toUpperCase());
								addTextToStartup("\r\n");
								addTextToStartup(plrr.getFaultString());
							}
							return;
						}
					}

					// No successful reply from current server
					// Try the next server
					SICApplication.serverUrlPointer++;
					// Reached for a missing reply, a failure without faults or a reply of another
					// type; the pointer has just advanced to the next server.
					Crashlytics.log(Log.INFO, "Samcom", "Increased serverUrlPointer to " + SICApplication.serverUrlPointer);	    						
					// Past the last URL the pointer is stepped back onto it and startup stops.
					// Example with three URLs: failures at 0 and 1 retry with 1 and 2; a failure
					// at 2 moves to 3, steps back to 2, and the no-servers message is shown.
					if (SICApplication.serverUrlPointer > (SICApplication.serverUrls.size() - 1))
					{
						SICApplication.serverUrlPointer--;
						
						Crashlytics.log(Log.INFO, "Samcom", "No more servers, decreasing serverUrlPointer to " + SICApplication.serverUrlPointer);	    						
						addTextToStartup(getString(R.string.no_servers_could_be_reached) + ". " + getString(R.string.contact_support) + "\n");
					}
					else
					{
						String url = SICApplication.serverUrls.get(SICApplication.serverUrlPointer);
						Crashlytics.log(Log.INFO, "Samcom", "Current server is: " + url);	    						
						String domain = url.substring(7);
						int i = domain.indexOf(":");
						domain = domain.substring(0, i);
	
						addTextToStartup(getString(R.string.connecting_to) + " server " + (SICApplication.serverUrlPointer + 1) + "\n");
						// Passing this handler again sends each retry's reply through the same
						// logic.
						SICApplication.callWebServiceAsync(new ProtocolContainer(plr), null, this);	    							    					
					}
				}
			}
		};
	
		// An out-of-range pointer sends nothing.
		if (SICApplication.serverUrlPointer < SICApplication.serverUrls.size())
		{
			String url = SICApplication.serverUrls.get(SICApplication.serverUrlPointer);
			Crashlytics.log(Log.INFO, "Samcom", "serverUrlPointer is at first " +  SICApplication.serverUrlPointer + ", url=" + url);	    						
			String domain = url.substring(7);
			int i = domain.indexOf(":");
			domain = domain.substring(0, i);
	
			String hostAndPath = url.replace("http://", "");
	
			int index1 = hostAndPath.indexOf(".");
			int index2 = hostAndPath.lastIndexOf(".");
			String hostStart = hostAndPath.substring(0, index1);
			String hostEnd = hostAndPath.substring(index2);
			addTextToStartup(getString(R.string.connecting_to) + " server " + (SICApplication.serverUrlPointer + 1) + ", " + hostStart + "..." + hostEnd + "\n");
			SICApplication.callWebServiceAsync(new ProtocolContainer(plr), null, theMessageHandler);
		}
	}
	
	
	/**
	 * Jobs by JobId; addJob and deleteJob lock on it and mirror every change into dbHandler.
	 */
	private HashMap<Long, Job> _jobs = new HashMap<Long, Job>();
	/**
	 * Pauses by Id, held only in memory and guarded by their own monitor.
	 */
	private HashMap<Long, Pause> _pauses = new HashMap<Long, Pause>();
	/**
	 * Route infos keyed 'LineNbr:DepartureNbr', the same text stored in each route node's
	 * miscString.
	 */
	private HashMap<String, RouteInfo> _routeInfos = new HashMap<String, RouteInfo>();
	/**
	 * Latest sorted node list; generateJobNodesFromJobs replaces it with a new list rather than
	 * editing it.
	 */
	private ArrayList<JobNode> _nodes = new ArrayList<JobNode>();
	/**
	 * Price replies keyed by their start and end time text, so a reply for the same interval
	 * replaces the earlier one.
	 */
	private HashMap<String, GetPriceReply> _priceReplies = new HashMap<String, GetPriceReply>();
	private DatabaseHandler dbHandler = null;
	/**
	 * Replaces the in-memory jobs with the active jobs from the database, rebuilds the nodes and
	 * asks the UI to refresh its node list.
	 */
	protected void readJobsFromDb()
	{
		List<Job> jobList = dbHandler.getAllActiveJobs();
		
		_jobs.clear();
		for (Job j : jobList)
			_jobs.put(j.JobId, j);
		
		generateJobNodesFromJobs();
		
		Log.i("Samcom", "Read " + jobList.size() + " jobs from db");
		
		Intent mainIntent = new Intent();
    	mainIntent.setAction("MAIN_MESSAGE");
    	mainIntent.putExtra("command", "updateNodeList");
		sendBroadcast(mainIntent);
	}
	
	protected void clearJobsFromDb()
	{
		synchronized (_routeInfos)
		{
			_routeInfos.clear();
		}
		dbHandler.deleteAllJobs();
	}
	
	/**
	 * These getters read from the database, not from _jobs.
	 */
	public ArrayList<Job> getAllJobs() 
	{
		return dbHandler.getAllJobs();
	}

	public ArrayList<Job> getAllActiveJobs()
	{
		return dbHandler.getAllActiveJobs();
	}

	/**
	 * Avbokad, Avslutad and Bom count as finished; the same three states drop a job from the node
	 * list after setJobStatus.
	 */
	public ArrayList<Job> getFinishedJobs() 
	{
		List<Job> jobs = dbHandler.getAllJobs();
		ArrayList<Job> ret = new ArrayList<Job>(); 
		for (Job j : jobs)
		{
			if (j.JobState == JobStates.Avbokad || j.JobState == JobStates.Avslutad || j.JobState == JobStates.Bom)
				ret.add(j);
		}
		return ret;
	}
	
	/**
	 * Returns the removed job, or null for ids of 0 or less and for ids not held; the database row
	 * is deleted only when the job was in memory.
	 */
	public Job deleteJob(long jobId)
	{
		synchronized(_jobs)
		{
			Job job = null;
			if (jobId > 0)
			{			
				if (_jobs.containsKey(jobId) == true)
				{
					job = SRef.sicService.getJob(jobId);
					_jobs.remove(jobId);
					dbHandler.deleteJob(jobId);
					generateJobNodesFromJobs();
				}
			}
			return job;
		}
	}
	
	/**
	 * False means nothing was removed and nothing was broadcast; otherwise the UI gets
	 * redrawJobList and then jobCancelled carrying the job.
	 */
	public boolean cancelJob(long jobId) 
	{
		Job job = deleteJob(jobId);
		if (job != null)
		{
			Intent mainIntent = new Intent();
	    	mainIntent.setAction("MAIN_MESSAGE");
	    	mainIntent.putExtra("command", "redrawJobList");
			sendBroadcast(mainIntent);

	    	Intent mainIntent2 = new Intent();
	    	mainIntent2.setAction("MAIN_MESSAGE");
	    	mainIntent2.putExtra("command", "jobCancelled");
	    	mainIntent2.putExtra("job", job);
	    	sendBroadcast(mainIntent2);
	    	
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// Random for tebuggning ids
	Random rand = new Random();

	/**
	 * A new id is stored, written to the database and announced as jobAdded; a known id merges
	 * changed times, fee and instruction into a replacement entry; any exception shows an alert
	 * and returns false.
	 */
	public boolean addJob(Job job)
	{
		try
		{
			if (_jobs == null)
				_jobs = new HashMap<Long, Job>();
			synchronized (_jobs) 
			{
				// An id of 0 is reported to the server and to the user, then replaced by
				// ExternalJobId or by a random id.
				if (job.JobId == 0) 
				{
					// For debugging, to see who is not sending proper jobIds
					ExceptionReport er = new ExceptionReport("Job has id 0! Info: " + job.toString() + ", extId=" + job.ExternalJobId, "Job has id=0", "SICService.addJob");
					SICApplication.callWebServiceAsync(new ProtocolContainer(er), null);
					SRef.sicService.showAlert("Alert", "Varning! Uppdrag mottaget utan giltigt id! Jobb-info: " + job.toString() + "\r\nOm uppdraget inte kan startas, anv\u00ef\u00bf\u00bdnd \"starta utan id\"");
					if (job.ExternalJobId > 0)
						job.JobId = job.ExternalJobId;
					else
					{
						int min = 50000000;
						// nextInt(50000001) gives 0 to 50000000, so the id lies between 50000000
						// and 100000000 inclusive.
						job.JobId = rand.nextInt(50000001) + min;
					}
				}
				// Negative ids fall through to the alert branch and still return true.
				if (job.JobId > 0)
				{
					if (_jobs.containsKey(job.JobId) == false) 
					{
						_jobs.put(job.JobId, job);			
			
						dbHandler.addJob(job);
						
						generateJobNodesFromJobs();
					
						Intent mainIntent = new Intent();
				    	mainIntent.setAction("MAIN_MESSAGE");
				    	mainIntent.putExtra("command", "jobAdded");
				    	mainIntent.putExtra("job", job);
						sendBroadcast(mainIntent);
					}
					else
					{
						// JobId match, update
						// Compare if egenavj and/or tidpickuptime have changed, then alert and update GUI
						
						StringBuilder sb = new StringBuilder();
						Job oldJob = _jobs.get(job.JobId);

						// List must be updated if changes has occured in pickupTime or dropTime. Thus they must be checked BEFORE any direct changes are made 
						boolean doUpdate = false;
						if (oldJob != null)
						{
							// Time changes only force a rebuild of the list; fee and instruction
							// changes also add a line to the message in sb.
							if (!oldJob.TimePickupNegotiated.equals(job.TimePickupNegotiated))
							{
								doUpdate = true;
								oldJob.TimePickupNegotiated = job.TimePickupNegotiated; 
							}						
							if (!oldJob.TimeDropEstimated.equals(job.TimeDropEstimated))
							{
								doUpdate = true;
								oldJob.TimeDropEstimated = job.TimeDropEstimated; 
							}
							
							if (oldJob.ServiceFee != job.ServiceFee)
							{
								oldJob.ServiceFee = job.ServiceFee;
								sb.append("Ny egenavg: " + oldJob.ServiceFee + " " + oldJob.Currency + "\n");
							}																		
							// An instruction change counts when the incoming Extra is non-null and
							// differs from the stored one, so an added instruction is reported too and
							// a cleared one is not.
							if (job.Extra != null && !job.Extra.equals(oldJob.Extra))
							{
								oldJob.Extra = job.Extra;
								sb.append("Ny instruktion: " + oldJob.Extra + "\n");
							}					
						}
						
						
						// The entry is rebuilt only when something changed, so an identical resend
						// touches neither the map nor the database.
						if (doUpdate || sb.length() > 0)
						{
							// Remove and put the job again. The dbHandler remove must be called first, before
							// the job is put again in dbhandler. Otherwise the ID will be the same and the old will be removed
							dbHandler.deleteJob(oldJob);
							
							_jobs.remove(oldJob.JobId);

							
							// Set the old status values so they are not overwritten
							Job.JobStates oldState = oldJob.JobState;
							int oldStartCodeUsed = oldJob.StartCodeUsed;
							DateTime oldTimeDropped = oldJob.TimeDropped;
							DateTime oldTimePickedUp = oldJob.TimePickedUp;
							
							job.JobState = oldState;
							job.StartCodeUsed = oldStartCodeUsed;
							job.TimeDropped = oldTimeDropped;
							job.TimePickedUp = oldTimePickedUp;							
							
												
							_jobs.put(job.JobId, job);			
							dbHandler.addJob(job);

							generateJobNodesFromJobs();
							
							try
							{
								// Toast and redraw sit in try/catch, so a missing customer or
								// pickup time skips the notice but keeps the stored update.
								String time = new DateTime(job.TimePickupNegotiated).toString("HH:mm");
		
								String s = getString(R.string.updated) + " " + getString(R.string.job) + " [" + time + " " + job.Customer.Firstname + " " + job.Customer.Lastname + "]";
								
								if (sb.length() > 0)
									s += ": " + sb.toString();
		
								final String toastText = s;
								// Posted to the UI thread, as in addPause: this runs on the polling thread.
								SRef.currentActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										Toast.makeText(SICService.this, toastText, Toast.LENGTH_SHORT).show();
									}
								});
						    	Intent mainIntent = new Intent();
						    	mainIntent.setAction("MAIN_MESSAGE");
						    	mainIntent.putExtra("command", "redrawJobList");
								sendBroadcast(mainIntent);
							}
							catch (Exception e)
							{
							}
						}
						
						// jobUpdated, with the change text, is sent only for fee or instruction
						// changes; a time-only change ends with the toast and redraw.
						if (sb.length() > 0)
						{
							// Updated, let user know and update GUI
							{							
						    	Intent mainIntent = new Intent();
						    	mainIntent.setAction("MAIN_MESSAGE");
						    	mainIntent.putExtra("command", "jobUpdated");
						    	mainIntent.putExtra("job", job);
						    	mainIntent.putExtra("info", sb.toString());
								sendBroadcast(mainIntent);
					    	}				
						}
					}
				}
				else
				{
					SRef.sicService.showAlert("Alert", "Varning! Uppdrag mottaget utan giltigt id! Jobb-info: " + job.toString() + "\r\nDetta felmeddelande skall ej kunna h\u00ef\u00bf\u00bdnda, kontakta support som s\u00ef\u00bf\u00bd sker!");
				}
				
				// True is returned also for an unchanged resend and for the invalid-id alert path.
				return true;
			}
		}
		catch (Exception e)
		{
			// A missing pickup time or customer shows as "--:--" or "?", a missing from-address as "null"
			String s = "Ett uppdrag kunde inte l\u00ef\u00bf\u00bdggas till, kontakta din central. Uppgifter:\r\n" + (job.TimePickupNegotiated != null ? new DateTime(job.TimePickupNegotiated.getTime()).toString("HH:mm") : "--:--") + " " + (job.Customer != null ? job.Customer.Firstname + " " + job.Customer.Lastname : "?") + ", " + job.AddressFrom;

			showAlert("Kunde inte l\u00ef\u00bf\u00bdgga till uppdrag", s);
			
			return false;
		}
	}
	
	/**
	 * Routes the alert through a MAIN_MESSAGE broadcast, so callers on any thread can raise it.
	 */
	public void showAlert(String title, String message)
	{
		Intent mainIntent = new Intent();
    	mainIntent.setAction("MAIN_MESSAGE");
    	mainIntent.putExtra("command", "alert");
    	mainIntent.putExtra("title", title);
    	mainIntent.putExtra("message", message);
		sendBroadcast(mainIntent);
	}
	
	/**
	 * Sets the state, stamps TimeDropped when the job is finished and writes the job back; it
	 * stays in _jobs, while terminal states drop out of the node list through the rebuild.
	 */
	public boolean setJobStatus(long jobId, JobStates state)
	{
		Job job = getJob(jobId);
		if (job != null)
		{
			job.JobState = state;
			if (job.JobState == JobStates.Avslutad)
				job.TimeDropped = DateTime.now();

			dbHandler.updateJob(job);
			
			if (state == JobStates.Avbokad || state == JobStates.Avslutad || state == Job.JobStates.Bom)
			{
				generateJobNodesFromJobs();
				
				Intent mainIntent = new Intent();
		    	mainIntent.setAction("MAIN_MESSAGE");
		    	mainIntent.putExtra("command", "redrawJobList");
				sendBroadcast(mainIntent);
			}
			else
			{			
				// Notify that status has changed, for GUI operations
		    	Intent mainIntent = new Intent();
		    	mainIntent.setAction("MAIN_MESSAGE");
		    	mainIntent.putExtra("command", "jobStatusChanged");
				sendBroadcast(mainIntent);
			}
			
			
			return true;
		}
		else
			return false;
	}
	
	public Pause getPause(long pausId)
	{
		if (_pauses.containsKey(pausId))
			return _pauses.get(pausId);
		else
			return null;
	}
	
	public Job getJob(long jobId)
	{
		if (_jobs.containsKey(jobId))
			return _jobs.get(jobId);
		else
			return null;
	}

	public int getNbrOfJobs()
	{
			return _jobs.size();
	}
	
	/**
	 * Returns a sorted shallow copy, so callers can iterate it without seeing a later rebuild.
	 */
	public ArrayList<JobNode> getJobNodes()
	{
		ArrayList<JobNode> nodes = (ArrayList<JobNode>)_nodes.clone();		
		Collections.sort(nodes);
		return nodes;
	}

	/**
	 * Each active job (OPlanerad, Planerad, Påbörjad) gives a pickup node and a drop node, each
	 * pause a start node and an end node, and each route info one node. Example: two active jobs,
	 * one pause and one route info yield 4 + 2 + 1 = 7 nodes.
	 */
	public ArrayList<JobNode> generateJobNodesFromJobs()
	{
		ArrayList<JobNode> newNodes = new ArrayList<JobNode>();
		// Iterates a clone of the job map rather than the live map.
		HashMap<Long, Job> jobs = (HashMap<Long, Job>)_jobs.clone();		
		for (Job j : jobs.values())
		{
			if (j.JobState == JobStates.OPlanerad || j.JobState == JobStates.Planerad || j.JobState == JobStates.Påbörjad)
			{
		        // Active jobs need a non-null Customer, since the name is built from it.
		        JobNode jn1 = new JobNode(j.JobId, j.ExternalJobId, j.Customer.Firstname + " " + j.Customer.Lastname, j.AddressFrom, j.TimePickupNegotiated, JobNodeTypes.Pickup, j.TimeDropLatest);
		        JobNode jn2 = new JobNode(j.JobId, j.ExternalJobId, j.Customer.Firstname + " " + j.Customer.Lastname, j.AddressTo, j.TimeDropEstimated, JobNodeTypes.Drop, j.TimeDropLatest);
		        
		        newNodes.add(jn1);
				newNodes.add(jn2);
			}
		}
		
		// Pauses, under the lock that the pause remover takes
		synchronized (_pauses)
		{
			for (Pause j : _pauses.values())
			{
		        JobNode jn1 = new JobNode(0, 0, "PAUS", null, j.From, JobNodeTypes.PausStart, null);
		        JobNode jn2 = new JobNode(0, 0, "PAUS", null, j.To, JobNodeTypes.PausEnd, null);
		        newNodes.add(jn1);
				newNodes.add(jn2);			
			}
		}
		
		// Route Info
		for (RouteInfo j : _routeInfos.values())
		{
			DateTime dtStart = new DateTime(j.TimeStart); 
			DateTime dtEnd = new DateTime(j.TimeEnd);
	        // Line and departure go into the node name, the time span into the address name, and
	        // miscString holds the route key used by getRouteInfo.
	        JobNode jn1 = new JobNode(0, 0, getString(R.string.line) + " " + j.LineNbr + " " + getString(R.string.departure) + " " + j.DepartureNbr, null, j.TimeStart, JobNodeTypes.RouteInfo, null);
	        jn1.miscString = j.LineNbr + ":" + j.DepartureNbr;
	        jn1.address = new Address();
	        jn1.address.Name = (dtStart.toString("HH:mm") + " - " + dtEnd.toString("HH:mm"));
	        newNodes.add(jn1);			
		}
		
		Collections.sort(newNodes);		
		// A whole new list is assigned, so readers holding the old one keep a consistent snapshot.
		_nodes = newNodes;
		
		return newNodes;
	}
	
	/**
	 * Inserts or replaces a pause by Id; a replacement is removed silently, put back and then
	 * announced with a toast.
	 */
	public boolean addPause(Pause pause)
	{
		if (_pauses == null)
			_pauses = new HashMap<Long, Pause>();
		
		synchronized (_pauses)
		{
			boolean showToast = false;				
			
			// Updated pause, remove old then add new
			if (_pauses.containsKey(pause.Id) == true)
			{
				// After this removal the check below passes, and the new pause takes the old one's
				// place.
				removePause(pause, false);
				showToast = true;
			}
		
			// OR: If no exists, add new pause
			if (_pauses.containsKey(pause.Id) == false)
			{
				_pauses.put(pause.Id, pause);			
					
				generateJobNodesFromJobs();
			
		    	Intent mainIntent = new Intent();
		    	mainIntent.setAction("MAIN_MESSAGE");
		    	mainIntent.putExtra("command", "redrawJobList");
				sendBroadcast(mainIntent);
				
				if (showToast)
				{
					try
					{
						String s = getString(R.string.pause) + " " + getString(R.string.updated) + ": " + pause.toString();
						// The toast is posted to the UI thread because addPause can be called from
						// worker threads.
						SRef.currentActivity.runOnUiThread(new Runnable()
						{
			                @Override
			                public void run()
			                {
								Toast.makeText(SRef.currentActivity, s, Toast.LENGTH_LONG).show();
			                }
			            });
					}
					catch (Exception e)
					{
						
					}
				}
				
				return true;
			}
		}
		return false;
	}
	
	public boolean removePause(Pause pause)
	{
		return removePause(pause, true);
	}

	public boolean addRouteInfo(RouteInfo routeInfo)
	{
		if (_routeInfos == null)
			_routeInfos = new HashMap<String, RouteInfo>();
		
		String key = routeInfo.LineNbr + ":" + routeInfo.DepartureNbr;
		synchronized (_routeInfos)
		{			
			// Updated route info, remove old then add new
			if (_routeInfos.containsKey(key) == true)
				_routeInfos.remove(key);
		
			// Add new
			_routeInfos.put(key, routeInfo);			
			
		}

		{
			generateJobNodesFromJobs();
		
	    	Intent mainIntent = new Intent();
	    	mainIntent.setAction("MAIN_MESSAGE");
	    	mainIntent.putExtra("command", "redrawJobList");
			sendBroadcast(mainIntent);
			
			return true;
		}
	}
	
	/**
	 * Removes by the same key; the rebuild and redraw happen even when nothing was stored under
	 * it.
	 */
	public boolean removeRouteInfo(RouteInfo routeInfo)
	{
		if (_routeInfos == null)
			_routeInfos = new HashMap<String, RouteInfo>();
		
		String key = routeInfo.LineNbr + ":" + routeInfo.DepartureNbr;
		synchronized (_routeInfos)
		{
			// Remove route info
			if (_routeInfos.containsKey(key) == true)
				_routeInfos.remove(key);
		}
		{
			generateJobNodesFromJobs();
		
	    	Intent mainIntent = new Intent();
	    	mainIntent.setAction("MAIN_MESSAGE");
	    	mainIntent.putExtra("command", "redrawJobList");
			sendBroadcast(mainIntent);
			return true;
		}
	}

	public RouteInfo getRouteInfo(String key)
	{
		if (_routeInfos != null && _routeInfos.containsKey(key))
			return _routeInfos.get(key);
		else
			return null;
	}
	
	/**
	 * Removes by pause.Id, rebuilds the nodes and requests a redraw; returns false for a null
	 * pause or an unknown id.
	 */
	public boolean removePause(Pause pause, boolean showToast)
	{
		if (_pauses == null)
			_pauses = new HashMap<Long, Pause>();
		
		if (pause != null)
		{
			synchronized (_pauses)
			{				
				if (_pauses.containsKey(pause.Id) == true)
				{
					_pauses.remove(pause.Id);
					generateJobNodesFromJobs();
					
			    	Intent mainIntent = new Intent();
			    	mainIntent.setAction("MAIN_MESSAGE");
			    	mainIntent.putExtra("command", "redrawJobList");
					sendBroadcast(mainIntent);
					
					if (showToast)
					{
						String s = getString(R.string.pause) + " " + getString(R.string.removed) + ": " + pause.toString();
						// Posted to the UI thread: RemovePause and the expiry check run on worker threads
						SRef.currentActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(SICService.this, s, Toast.LENGTH_LONG).show();
							}
						});
					}
					return true;				
				}
			}
		}
		return false;
	}	
	
	public void addPriceReply(GetPriceReply pr)
	{
		String key = new DateTime(pr.StartTime) + "-" + new DateTime(pr.EndTime);
		
		_priceReplies.put(key, pr);		
	}
	
	public void clearPriceReplies()
	{
		_priceReplies.clear();
	}
	
	public ArrayList<GetPriceReply> getPriceReplies()
	{
		// Returns a new list, so callers cannot change the stored map through it.
		return new ArrayList<GetPriceReply>(_priceReplies.values());
	}
	
	/**
	 * Collects the positive ids of active jobs from the database as ints and sends them
	 * asynchronously with no reply handler, so no answer is processed here.
	 */
	public void sendSyncJobList()
	{
		SyncJobList sjl = new SyncJobList();
		sjl.JobList = new ArrayList<Integer>();	    			
		ArrayList<Job> activeJobs = SRef.sicService.getAllActiveJobs();			
		for (Job j : activeJobs)
		{
		    if (j.JobId > 0)
		    {
		    	sjl.JobList.add((int) j.JobId);
		    }
		}		
		SICApplication.callWebServiceAsync(new ProtocolContainer(sjl), null, null);			
	}
}
