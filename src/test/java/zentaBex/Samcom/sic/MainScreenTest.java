/*
 * Robolectric tests that drive the main screen after a login against a fake central reached
 * through the harness field h, and check what the central receives and what the views, map,
 * printer socket and foreground notification show. Each test logs in as car 101, pushes jobs
 * through the local helpers, then taps views, menu items and popup rows. Much of the work runs off
 * the test thread, so the tests wait on conditions with a timeout rather than asserting at once.
 * Timers are driven by idling the main looper for set durations, and time-based checks by shifting
 * Joda time with a millis offset.
 */
package zentaBex.Samcom.sic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetMessages;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobFinish;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobNoShow;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.Logout;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.Screendump;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SendGpsLocation;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SyncJobList;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job;

/**
 * Run from the start through a login: history, printing, map, menu, logout and the background
 * work.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHarness.Polling
{
	/** A job picked up in the given minutes at Storgatan 1, to Sjukhuset. */
	private static Job job(long id, int minutes, double fee)
	{
		// The 60000L literal makes the product a long, so large minute counts cannot overflow int
		// arithmetic; for example, 10 minutes puts the pickup 600000 ms after now.
		Job j = AppHarness.job(id, new Date(System.currentTimeMillis() + minutes * 60000L), "Storgatan 1");
		j.ServiceFee = fee;
		j.Currency = "kr";
		return j;
	}

	/** The dispatcher pushes the job to car 101; returns when its nodes are in the job list. */
	private void push(Job j)
	{
		// The count is taken before the push so the wait is relative to it: each job with nodes
		// adds two, so a push onto an empty list waits for 2. If that does not happen within 5000
		// ms the assertion fails.
		int nodes = SRef.sicService.getJobNodes().size();
		h.push(101, j);
		// A job that produces no nodes would always time out here, which is why the cancelled job
		// below is pushed through h.push directly.
		assertTrue(h.waitUntil(() -> SRef.sicService.getJobNodes().size() == nodes + 2, 5000));
	}

	/** Taps a row of the latest list popup. */
	private void tapRow(int row)
	{
		// Relies on the list popup being the most recently shown alert dialog; any dialog opened
		// after it would be picked instead.
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = ad.findViewById(R.id.popup_onerowtext_listview);
		// The row view is built from the adapter and its index is passed as both position and id.
		// The 50 ms idle lets the click handler's posted work run before the caller asserts.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		h.idle(50);
	}

	private void serverUrl(String url)
	{
		// commit() writes synchronously, so the next request already reads the new server URL.
		PreferenceManager.getDefaultSharedPreferences(h.app).edit().putString(SICApplication.PREF_SERVER_URLS, url).commit();
	}

	private void fix(double lat, double lon)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Stamping the fix with the current time keeps it fresh; simulateLocation then delivers it
		// to listeners registered with the shadow LocationManager.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager)h.app.getSystemService(LocationManager.class)).simulateLocation(l);
		h.idle(50);
	}

	/**
	 * Throws ClassCastException if the id is not a TextView and NullPointerException if the
	 * activity has no such view.
	 */
	private static String text(android.app.Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id)
	{
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	// History
	@Test
	public void historyListsHandledJobsAndServiceFees() throws Exception
	{
		MainActivity main = h.loginToMain(101, "1234");
		main.findViewById(R.id.btnHistory).performClick();
		assertEquals("101", text(main, R.id.history_textview_carid_data));
		assertEquals("SAM3001/SAM3001", text(main, R.id.history_textview_system_data));
		assertEquals(SRef.versionName, text(main, R.id.history_textview_version_data));
		main.findViewById(R.id.history_btn_jobs).performClick();
		// Before any job has been handled, the jobs button shows this error toast instead of a
		// list.
		assertEquals(main.getString(R.string.show_handled_jobs_error), ShadowToast.getTextOfLatestToast());

		push(job(1, 10, 50));
		push(job(2, 20, 70));
		push(job(3, 30, 90));
		// A job the central sends as already cancelled is stored but gets no nodes
		Job cancelled = job(4, 40, 30);
		cancelled.JobState = Job.JobStates.Avbokad;
		h.push(101, cancelled);
		// The wait counts all jobs instead of nodes because the cancelled job adds none; four
		// stored jobs means the central's push was processed.
		assertTrue(h.waitUntil(() -> SRef.sicService.getAllJobs().size() == 4, 5000));
		// Finish job 1 at its drop node, no-show job 2
		h.tapNode(main, 1, JobNode.JobNodeTypes.Drop).findViewById(R.id.jobview_drop_imageview_finish).performClick();
		h.tapNode(main, 2, JobNode.JobNodeTypes.Pickup).findViewById(R.id.jobview_imageview_noshow).performClick();
		tapRow(0);
		assertTrue(h.waitUntil(() -> SRef.sicService.getJobNodes().size() == 2, 5000));
		assertEquals(1, h.central.received(JobFinish.class).size());
		assertEquals(1, h.central.received(JobNoShow.class).size());

		main.findViewById(R.id.history_btn_jobs).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = list.findViewById(R.id.popup_onerowtext_listview);
		// Three rows, although only three of the four jobs have left the node list, tie the
		// history to that change.
		assertEquals(3, lv.getCount());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Dialog details = ShadowDialog.getLatestDialog();
		assertTrue(details.isShowing());
		assertEquals("Anna Berg1", text(details, R.id.jobview_textview_passengerName_data));
		// The fee is shown as the double's text plus the currency: 50 becomes "50.0 kr".
		assertEquals("50.0 kr", text(details, R.id.jobview_textview_serviceFee_data));

		main.findViewById(R.id.history_btn_servicefees).performClick();
		String fees = text(ShadowAlertDialog.getLatestAlertDialog(), R.id.popup_confirm_tv_message);
		// Each fee line is the passenger name, a colon, a tab and the fee. Jobs 1 and 3 are listed
		// while the no-show and cancelled jobs are not, so the total is 50 + 90 = 140.0.
		assertTrue(fees, fees.contains("Anna Berg1:\t50.0 kr") && fees.contains("Anna Berg3:\t90.0 kr"));
		assertFalse(fees, fees.contains("Berg2") || fees.contains("Berg4"));
		assertTrue(fees, fees.contains("TOTALT:\t140.0"));
	}

	// Map
	@Test
	public void mapDrawsRouteFromRoutingServiceAndNavigates() throws Exception
	{
		MainActivity main = h.loginToMain(101, "1234");
		ComponentName nav = new ComponentName("com.example.nav", "com.example.nav.Navigate");
		// Registering an activity with a VIEW filter for the google.navigation scheme lets the
		// navigation intents below resolve instead of failing.
		shadowOf(h.app.getPackageManager()).addActivityIfNotPresent(nav);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("google.navigation");
		shadowOf(h.app.getPackageManager()).addIntentFilterForActivity(nav, f);
		push(job(42, 10, 0));
		// Centring on the vehicle before any fix leaves the camera where it is
		GoogleMap map = ((MapFragment)main.getFragmentManager().findFragmentById(R.id.map)).getMap();
		main.findViewById(R.id.maps_centerOnVehicle).performClick();
		// Before any fix the centre button leaves the camera target unset.
		assertNull(map.getCameraTarget());
		fix(59.30, 18.00);

		h.tapNode(main, 42, JobNode.JobNodeTypes.Pickup).findViewById(R.id.jobview_imageview_nav).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		// Navigating from the pickup node targets the job's pickup position, not the vehicle.
		assertEquals("google.navigation:q=59.33,18.06", started.getData().toString());

		main.findViewById(R.id.btnNavigation).performClick();
		// The route arrives asynchronously, so the test waits for the polyline instead of reading
		// it at once.
		assertTrue(h.waitUntil(() -> map.getPolylines().size() == 1, 5000));
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		// The route runs from the vehicle fix (latitude 59.30) to the pickup (longitude 18.06).
		assertEquals(59.30, route.get(0).latitude, 1e-9);
		assertEquals(18.06, route.get(route.size() - 1).longitude, 1e-9);
		assertEquals(1, map.getMarkers().size());
		// The token that the route was fetched with is kept for the next route
		assertFalse(main.cloudMadeToken.isEmpty());

		main.findViewById(R.id.maps_centerOnVehicle).performClick();
		// With a fix present, centring moves the camera to the vehicle's latitude.
		assertEquals(59.30, map.getCameraTarget().latitude, 1e-9);
		main.findViewById(R.id.maps_removePolyLine).performClick();
		assertEquals(0, map.getPolylines().size());
		main.findViewById(R.id.maps_goToNav).performClick();
		// Going to navigation from the map uses the vehicle fix, and the double-to-text conversion
		// prints 59.30 as 59.3 and 18.00 as 18.0.
		assertEquals("google.navigation:q=59.3,18.0", shadowOf(main).getNextStartedActivity().getData().toString());
	}

	// Printing
	@Test
	public void printsJobOnConnectedPrinterOrSaysItFailed() throws Exception
	{
		MainActivity main = h.loginToMain(101, "1234");
		push(job(7, 10, 0));
		// No printer yet
		h.tapNode(main, 7, JobNode.JobNodeTypes.Pickup).findViewById(R.id.jobview_imageview_more).performClick();
		// Row 2 of the more popup prints the job; with no printer bonded yet it ends in the
		// failure toast.
		tapRow(2);
		assertTrue(h.waitUntil(() -> main.getString(R.string.msg_failed_to_print_text).equals(ShadowToast.getTextOfLatestToast()), 3000));

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(dev).setName("Kvittoskrivare");
		// One bonded, named device on an enabled adapter gives the printer search something to
		// connect to.
		shadowOf(adapter).setBondedDevices(Collections.singleton(dev));
		// Whatever the app writes to the device's socket comes out of this sink.
		InputStream paper = shadowOf(dev.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Reading happens on a separate thread so the test thread can keep polling while bytes
		// arrive; the loop stops at end of stream or on any exception.
		Thread reader = new Thread(() -> {
			try
			{
				for (int c; (c = paper.read()) >= 0;)
					printed.write(c);
			}
			catch (Exception e)
			{
			}
		});
		// As a daemon the reader cannot keep the JVM alive after the test ends.
		reader.setDaemon(true);
		reader.start();

		shadowOf(main).clickMenuItem(R.id.main_menu_searchPrinter);
		PrinterActivity pa = h.waitForActivity(PrinterActivity.class, 2000);
		// Both conditions are needed: the printer reference is set and the search activity has
		// closed itself.
		assertTrue(h.waitUntil(() -> SRef.mPrinter != null && pa.isFinishing(), 3000));
		assertEquals(main.getString(R.string.printer_connected) + " Kvittoskrivare", ShadowToast.getTextOfLatestToast());

		h.tapNode(main, 7, JobNode.JobNodeTypes.Pickup).findViewById(R.id.jobview_imageview_more).performClick();
		tapRow(2);
		// The captured bytes are decoded with the default charset, so the receipt text must
		// contain the customer label and the passenger name.
		assertTrue(h.waitUntil(() -> printed.toString().contains("Kund: ") && printed.toString().contains("Anna Berg7"), 3000));
	}

	// Menu
	@Test
	public void menuPreferencesDatabaseAndScreenDump() throws Exception
	{
		MainActivity main = h.loginToMain(101, "1234");
		shadowOf(main).clickMenuItem(R.id.show_preferences);
		PreferencesActivity prefs = h.waitForActivity(PreferencesActivity.class, 2000);
		ListView lv = prefs.getListView();
		// Clicking the first two preference rows turns keep-screen-on and use-printer on, as the
		// next assertions check.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		assertTrue(SICApplication.GetBoolPreference("pref_keepScreenOn"));
		assertTrue(SICApplication.GetBoolPreference("pref_usePrinter"));
		prefs.finish();

		push(job(5, 10, 0));
		// Clearing the database removes every job, so reading jobs back afterwards yields no nodes
		// and brings back the welcome view.
		shadowOf(main).clickMenuItem(R.id.main_menu_clearJobsFromDb);
		assertEquals(0, SRef.sicService.getAllJobs().size());
		shadowOf(main).clickMenuItem(R.id.main_menu_readJobsFromDb);
		h.idle(50);
		assertEquals(0, SRef.sicService.getJobNodes().size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.joblist_welcome).getVisibility());

		shadowOf(main).clickMenuItem(R.id.main_menu_takeScreenDump);
		assertTrue(h.waitUntil(() -> h.central.received(Screendump.class).size() == 1, 3000));
		Screendump sd = h.central.received(Screendump.class).get(0);
		assertEquals("Manual", sd.Filename);
		// A length over 100 characters shows that image data was actually captured.
		assertTrue(sd.ImageData.length() > 100);

		// Read back when MainActivity starts after the next login
		main.Logout();
		LoginActivity login = h.waitForActivity(LoginActivity.class, 2000);
		h.typeLogin(login, "101", "1234");
		MainActivity main2 = h.waitForActivity(MainActivity.class, 5000);
		assertTrue(SRef.usePrinter);
		assertTrue((main2.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// With the printer preference on, idling four seconds lets the delayed printer search
		// start; it is then given 500 ms to appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNotNull(h.waitForActivity(PrinterActivity.class, 500));
	}

	// Logout
	@Test
	public void logoutStopsBackgroundWorkAndShowsLogin() throws Exception
	{
		// A one-second GPS interval makes position sends frequent, so any that continued after
		// logout would show up in the counts.
		h.central.sendGpsInterval = 1;
		MainActivity main = h.loginToMain(101, "1234");
		fix(59.30, 18.00);
		main.findViewById(R.id.btnAlternatives).performClick();
		main.findViewById(R.id.ButtonSam3001LoggaUt).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.options_pass_logout_btn_continue).performClick();
		assertNotNull(h.waitForActivity(LoginActivity.class, 2000));
		assertTrue(main.isFinishing());
		assertTrue(h.waitUntil(() -> h.central.received(Logout.class).size() == 1, 3000));
		assertFalse(SICApplication.IsLoggedIn);
		h.idle(300);
		int polls = h.central.received(GetMessages.class).size();
		int gps = h.central.received(SendGpsLocation.class).size();
		int syncs = h.central.received(SyncJobList.class).size();
		// The counts are taken after logout, and 301 s of looper time is enough for the poll, GPS
		// and sync timers to have fired had they survived; equal counts show they were stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
		h.idle(500);
		assertEquals(polls, h.central.received(GetMessages.class).size());
		assertEquals(gps, h.central.received(SendGpsLocation.class).size());
		assertEquals(syncs, h.central.received(SyncJobList.class).size());
	}

	// Background work
	@Test
	public void sendsGpsPollsSyncsAndShowsStatus() throws Exception
	{
		// A 30 s poll and a 60 s GPS interval mean that 60 s of idling should produce two polls
		// and one position.
		h.central.pollInterval = 30;
		h.central.sendGpsInterval = 60;
		MainActivity main = h.loginToMain(101, "1234");
		fix(59.30, 18.00);
		h.idle(300);
		int polls = h.central.received(GetMessages.class).size();
		int gps = h.central.received(SendGpsLocation.class).size();
		int syncs = h.central.received(SyncJobList.class).size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(h.waitUntil(() -> h.central.received(SendGpsLocation.class).size() == gps + 1, 3000));
		// Reading from index gps selects the first position sent after the baseline.
		SendGpsLocation sent = h.central.received(SendGpsLocation.class).get(gps);
		assertEquals(59.30, sent.Latitude, 1e-9);
		assertEquals(18.00, sent.Longitude, 1e-9);
		assertTrue(h.waitUntil(() -> h.central.received(GetMessages.class).size() == polls + 2, 3000));
		assertEquals(syncs, h.central.received(SyncJobList.class).size());
		// Together with the earlier 60 s this makes 300 s, after which one job-list sync is
		// expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
		assertTrue(h.waitUntil(() -> h.central.received(SyncJobList.class).size() == syncs + 1, 3000));

		// Status: green in contact; after two minutes without an answer red, with the notification saying so
		ImageView status = main.findViewById(R.id.logobar_statusImage);
		assertEquals(R.drawable.status_green, shadowOf(status.getDrawable()).getCreatedFromResId());
		Notification n = shadowOf(h.service.get()).getLastForegroundNotification();
		assertEquals("Bil 101. 0 olästa meddelanden", shadowOf(n).getContentText());
		assertEquals(R.drawable.bullet_ball_glass_green, n.getSmallIcon().getResId());
		// Pointing at a loopback address on port 1 makes requests fail, so contact with the
		// central is lost.
		serverUrl("http://127.0.0.1:1/sic");
		h.idle(300);
		// Shifting time by 121000 ms puts it one second past the two-minute limit without an
		// answer.
		DateTimeUtils.setCurrentMillisOffset(121000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(h.waitUntil(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.status_red, 3000));
		n = shadowOf(h.service.get()).getLastForegroundNotification();
		assertEquals(main.getString(R.string.no_contact_with_server), shadowOf(n).getContentText());
		assertEquals(R.drawable.bullet_ball_glass_red, n.getSmallIcon().getResId());
		// Back in contact: green again, the icon being redrawn at most every ten seconds
		serverUrl(h.central.url());
		// A further 11000 ms puts the next redraw more than ten seconds after the red icon was
		// drawn.
		DateTimeUtils.setCurrentMillisOffset(121000 + 11000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(h.waitUntil(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.status_green, 3000));
	}

	// GPS switched off in the main screen
	@Test
	public void gpsSwitchedOffOffersSettingsOrLogsOut() throws Exception
	{
		MainActivity main = h.loginToMain(101, "1234");

		// Yes opens the location settings, no logs out
		h.gps(false);
		h.idle(50);
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ad.isShowing());
		ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.idle(50);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(h.app).getNextStartedActivity().getAction());
		// Switching GPS on and off again raises a fresh dialog, so the no button is tested
		// separately from yes.
		h.gps(true);
		h.gps(false);
		h.idle(50);
		ad = ShadowAlertDialog.getLatestAlertDialog();
		ad.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNotNull(h.waitForActivity(LoginActivity.class, 2000));
		assertTrue(main.isFinishing());
		assertTrue(h.waitUntil(() -> h.central.received(Logout.class).size() == 1, 3000));
	}
}
