/*
 * Drives the whole app under Robolectric against a DispatchCentral served on this machine. The
 * constructor resets the app's statics and points the server and routing preferences at that
 * central. startApp builds the service and launcher, waitUntil and waitForActivity pump the main
 * looper while the app's HTTP threads run, and stop tears everything down. The other methods
 * script logins, pushed jobs and taps on the main screen.
 */
package zentaBex.Samcom.sic;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import central.DispatchCentral;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.JobPush;
import zentaBex.Samcom.SICJsonProtocol.Objects.Address;
import zentaBex.Samcom.SICJsonProtocol.Objects.Customer;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job;
import zentaBex.Samcom.SICJsonProtocol.Objects.SeatingType;

/**
 * Runs the app as its host does, against the stand-in dispatch central on this machine: the tests'
 * and the start command's shared driver.
 */
public class AppHarness
{
	public final Application app = RuntimeEnvironment.getApplication();
	public final DispatchCentral central;
	public final String hardwareId;
	public ServiceController<SICService> service;
	public ActivityController<StartupActivity> startup;
	/**
	 * Every controller built here, so stop can destroy them all.
	 */
	private final ArrayList<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

	public AppHarness() throws Exception
	{
		// Statics live on between tests in one sandbox
		SRef.isAppClosed = false;
		SRef.sicService = null;
		SRef.currentActivity = null;
		SRef.mPrinter = null;
		SRef.driverId = 0;
		SRef.systemType = SRef.SystemTypes.SAM3001;
		SRef.protocolType = SRef.ProtocolTypes.SAM3001;
		SRef.driverLoginRequired = false;
		SICApplication.IsLoggedIn = false;
		SICApplication.authToken = null;
		MainMessageHandler.overrideMessageHandler = null;
		// Called only to empty whatever an earlier test left queued.
		WaitingMessagesHandler.PullAllMessages();

		central = new DispatchCentral(0);
		// A real device has a hardware id; Robolectric gives none
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f8a2c71e05b9d46");
		// Read back through the same settings the app reads.
		hardwareId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// SICApplication's preference listener sees this change, reloads the list and resets its
		// pointer.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SICApplication.PREF_SERVER_URLS, central.url()).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SICApplication.PREF_ROUTING_URL, "http://127.0.0.1:" + central.port() + "/route").commit();
		// On by default, so startup does not stop at the GPS check.
		gps(true);
	}

	public void gps(boolean enabled)
	{
		shadowOf((LocationManager)app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
	}

	/**
	 * Launches the launcher activity; the service binds to whoever asks, and once the launcher has
	 * started it, it is created and gets its start.
	 */
	public StartupActivity startApp()
	{
		service = Robolectric.buildService(SICService.class);
		// The binder comes from the built service before create, so StartupActivity's bindService
		// receives it and sets SRef.sicService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SICService.class), service.get().onBind(null));
		startup = Robolectric.buildActivity(StartupActivity.class).setup();
		activities.add(startup);
		service.create();
		// The launcher's startService only records the intent, so it is taken here and delivered
		// by hand after create.
		service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		return startup.get();
	}

	/** Runs the main looper while real threads (HTTP) work, until the condition holds. */
	public boolean waitUntil(BooleanSupplier condition, int timeoutMs)
	{
		// Checks after each 50 ms of looper time, with a short real sleep for the HTTP threads; a
		// 15000 ms wait is up to 300 rounds.
		for (int waited = 0; waited < timeoutMs; waited += 50)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	public void idle(int ms)
	{
		// The condition never holds, so the looper simply runs for the whole time.
		waitUntil(() -> false, ms);
	}

	/**
	 * Waits for the app to start an activity of the class and sets it up as the host would; null
	 * when it never comes.
	 */
	public <T extends Activity> T waitForActivity(Class<T> c, int timeoutMs)
	{
		// A one-element array, so the lambda can set the result.
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			Intent next;
			// Drains every started activity: intents for other classes are dropped, and the last
			// match wins.
			while ((next = shadowOf(app).getNextStartedActivity()) != null)
			{
				if (next.getComponent() != null && next.getComponent().getClassName().equals(c.getName()))
					found[0] = next;
			}
			return found[0] != null;
		}, timeoutMs);
		if (found[0] == null)
			return null;
		// Built from the app's own intent so its extras reach the activity, and setup takes it
		// through create, start and resume.
		ActivityController<T> controller = Robolectric.buildActivity(c, found[0]).setup();
		activities.add(controller);
		// Lets the work the new activity posted while starting run before it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** From the launcher to the login screen, this device registered at the central. */
	public LoginActivity startToLogin()
	{
		// Registered before startApp, so it is in place for the first request the app sends.
		central.addDevice(hardwareId);
		startApp();
		return waitForActivity(LoginActivity.class, 15000);
	}

	/** A PASS central speaking SUTI, with car 101 (password 1234) and driver 7 (password 77). */
	public void passCentral()
	{
		central.systemType = "PASS";
		central.protocolType = "SUTI";
		central.addCar(101, "1234");
		central.addDriver(7, "77");
	}

	/** Types the car number and password into the login screen and taps the login button. */
	public void typeLogin(LoginActivity login, String carId, String password)
	{
		((EditText)login.findViewById(R.id.login_carNumber)).setText(carId);
		((EditText)login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
	}

	/** Start, then log in as the car: the main screen, or null when it never shows. */
	public MainActivity loginToMain(int carId, String password)
	{
		central.addCar(carId, password);
		LoginActivity login = startToLogin();
		typeLogin(login, String.valueOf(carId), password);
		return waitForActivity(MainActivity.class, 15000);
	}

	/**
	 * A planned job of the customer Anna Berg followed by the id, seated in front, picked up at the
	 * time from the address at (59.33, 18.06) and dropped half an hour later at Sjukhuset (59.35, 18.03).
	 */
	public static Job job(long id, Date pickup, String from)
	{
		Job j = new Job();
		j.JobId = id;
		j.JobState = Job.JobStates.Planerad;
		j.TimePickupNegotiated = pickup;
		// 30 * 60000L is 1800000 ms, thirty minutes; the L keeps the product a long.
		j.TimeDropEstimated = new Date(pickup.getTime() + 30 * 60000L);
		j.Customer = new Customer();
		j.Customer.Firstname = "Anna";
		j.Customer.Lastname = "Berg" + id;
		j.SeatingType = new SeatingType();
		j.SeatingType.Name = "Fram";
		j.AddressFrom = new Address(0, from, 59.33, 18.06);
		j.AddressTo = new Address(0, "Sjukhuset", 59.35, 18.03);
		return j;
	}

	/** The central pushes the job to the car. */
	public void push(int carId, Job job)
	{
		JobPush jp = new JobPush();
		jp.Job = job;
		central.push(carId, jp);
	}

	/** The central pushes the jobs to the car; once the new-jobs popup lists them all, the driver confirms it. */
	public void pushAndConfirm(MainActivity main, int carId, Job... jobs)
	{
		for (Job j : jobs)
			push(carId, j);
		// Waits until the popup is main's newJobsPopup, the service holds exactly as many jobs as
		// were pushed and the list shows them all, so a partly filled popup is never confirmed.
		assertTrue("the new jobs' popup", waitUntil(() -> {
			AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
			return popup != null && popup == main.newJobsPopup && popup.isShowing() && SRef.sicService.getNbrOfJobs() == jobs.length
					&& ((ListView)popup.findViewById(R.id.popup_message_listview)).getCount() == jobs.length;
		}, 5000));
		main.newJobsPopup.findViewById(R.id.popup_message_confirm).performClick();
	}

	/** Taps the job's node row (pickup, drop) in the main screen's job list and returns the job view dialog it opens. */
	public Dialog tapNode(MainActivity main, long jobId, JobNode.JobNodeTypes type)
	{
		ListView lv = (ListView)main.findViewById(R.id.ListViewNodes);
		// The list must have caught up with the service's nodes before a row is searched.
		assertTrue("the job list shows the nodes", waitUntil(() -> lv.getAdapter().getCount() == SRef.sicService.getJobNodes().size(), 2000));
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
		{
			JobNode n = (JobNode)lv.getAdapter().getItem(i);
			if (n.jobId == jobId && n.jobNodeType == type)
			{
				// getView builds the row view the click passes on, and the position and id are
				// both i.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				idle(50);
				// The tap opens its dialog on the looper, hence the short idle before the latest
				// dialog is taken.
				return ShadowDialog.getLatestDialog();
			}
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("no node " + type + " for job " + jobId);
		return null;
	}

	/** Stops the app's background work, its activities and receivers, and the central; the clock runs true again. */
	public void stop()
	{
		if (SRef.sicService != null)
		{
			// Stopped before the central, so no poll or GPS send reaches it afterwards.
			SRef.sicService.stopDataPolling();
			SRef.sicService.stopGpsSending();
		}
		for (ActivityController<?> a : activities)
			a.destroy();
		// Drops every receiver still registered, so none carries over into the next test.
		shadowOf(app).clearRegisteredReceivers();
		central.stop();
		// Undoes any fixed clock a test set through Joda-Time.
		DateTimeUtils.setCurrentMillisSystem();
	}

	/**
	 * The frame of the test classes that drive a car through pushed packets: a fresh harness for each
	 * test, its central having the app poll every second, stopped after the test.
	 */
	public abstract static class Polling
	{
		protected AppHarness h;

		@Before
		public void startHarness() throws Exception
		{
			// A new harness for each test resets the statics and starts its own central.
			h = new AppHarness();
			h.central.pollInterval = 1;
		}

		@After
		public void stopHarness()
		{
			h.stop();
		}
	}
}
