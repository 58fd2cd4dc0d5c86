/*
 * Static fields that the whole app shares in place of passed objects: the visible activity, the
 * bound service, the car, driver and device ids, the central's system and protocol kinds, and the
 * connected printer. readMagstripe wraps the printer so a caller gets null instead of an
 * exception.
 */
package zentaBex.Samcom.sic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.widget.Toast;

import bluetooth.printer.Printer;

/**
 * The app's static state, shared by the activities, the service and the message handlers.
 */
public class SRef
{
	public enum SystemTypes
	{
		SAM3001, ALFA, PASS
	}

	public enum ProtocolTypes
	{
		SAM3001, ALFACOM, SUTI
	}

	public static Activity currentActivity;
	public static SICService sicService;
	public static ServiceConnection serviceConnection;
	public static BroadcastReceiver connectionReceiver;

	public static int carId;
	public static int driverId;
	public static int deviceId;
	public static String ANDROID_ID;
	public static String versionName;
	public static int versionCode;

	/**
	 * These statics outlive a single run, so AppHarness sets them back to the same defaults before
	 * each test.
	 */
	public static SystemTypes systemType = SystemTypes.SAM3001;
	public static ProtocolTypes protocolType = ProtocolTypes.SAM3001;
	public static boolean driverLoginRequired = false;

	// Seconds between GPS sends and between GetMessages polls
	public static int gpsInterval = 60;
	public static int pollInterval = 30;
	public static String screendumpSettings = "";

	public static boolean isAppClosed = false;
	public static boolean useCardReader = false;
	public static boolean usePrinter = false;
	public static Printer mPrinter;
	public static String GCM_SENDER_ID = "0";

	/**
	 * Shows the message and runs the print job on a worker thread, off the UI thread.
	 */
	public static void doPrintJob(Runnable job, int messageResId)
	{
		if (currentActivity != null)
			Toast.makeText(currentActivity, messageResId, Toast.LENGTH_SHORT).show();
		new Thread(job).start();
	}

	/**
	 * The card tracks read through the printer's card reader, or null without a printer or a card.
	 */
	public static String[] readMagstripe()
	{
		if (mPrinter == null)
			return null;
		try
		{
			return mPrinter.readTracks();
		}
		catch (Exception e)
		{
			// Any exception from the read gives null, the same as having no printer.
			return null;
		}
	}
}
