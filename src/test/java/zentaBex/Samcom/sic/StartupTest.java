/*
 * Drives the app from launch through the startup screen against an in-process DispatchCentral,
 * then checks the startup log text, the packets the central received and the values left in SRef.
 * Each test configures the central (devices, centrals, reply fields, minimum version), the GPS
 * state or the server-URL preference before the app starts, because the startup runs once on
 * launch and reads them then. The log is read from the startup screen's text view, and the tests
 * wait for it, since it fills in while the startup is still running.
 */
package zentaBex.Samcom.sic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PreLoginRequest;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RegisterDevice;

/**
 * The start from the launcher to the login screen, its error paths, and
 * an unregistered device registering with a central it picks.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
	private AppHarness h;

	@Before
	public void setUp() throws Exception
	{
		h = new AppHarness();
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	/**
	 * The startup screen's whole log so far; assertions print it as their message so a failure
	 * shows what the app wrote.
	 */
	private String log()
	{
		return ((TextView)h.startup.get().findViewById(R.id.startup_text)).getText().toString();
	}

	/**
	 * Polls for up to 5 s rather than reading once, because the startup writes its lines while the
	 * test thread is already asserting.
	 */
	private boolean logShows(String text)
	{
		return h.waitUntil(() -> log().contains(text), 5000);
	}

	@Test
	public void startReachesLoginWithTheDeviceSettings()
	{
		// These reply fields must be set before the app starts, because the central copies them
		// into the PreLoginRequestReply it returns.
		h.central.systemType = "PASS";
		h.central.protocolType = "SUTI";
		h.central.sendGpsInterval = 15;
		h.central.pollInterval = 5;
		h.central.settings.add("screendump=jobadded");

		LoginActivity login = h.startToLogin();

		assertNotNull("the login screen never showed", login);
		assertTrue(log(), log().startsWith("Startar Samcom version 1.0 (1)\nAnsluten via "));
		assertTrue(log(), log().contains("Ansluter till server 1, 127..."));
		PreLoginRequest plr = h.central.received(PreLoginRequest.class).get(0);
		assertEquals(h.hardwareId, plr.HardwareId);
		assertEquals(SRef.versionCode, plr.VersionCode);
		// The central numbers devices from 1 in the order they are added (size + 1), so the
		// harness's device gets 1 as the first one registered.
		assertEquals(1, SRef.deviceId);
		assertEquals(SRef.SystemTypes.PASS, SRef.systemType);
		assertEquals(SRef.ProtocolTypes.SUTI, SRef.protocolType);
		assertTrue(SRef.driverLoginRequired);
		assertEquals(15, SRef.gpsInterval);
		assertEquals(5, SRef.pollInterval);
		assertEquals("jobadded", SRef.screendumpSettings);
		assertTrue("STARTUP_FINISH ends the startup screen", h.startup.get().isFinishing());
		assertEquals(login, SRef.currentActivity);
	}

	@Test
	public void unregisteredDeviceShowsItsHardwareIdAndStops()
	{
		// No addDevice and no addCentral here, so the central answers with DeviceId 0 and no
		// AvailableCentrals, which leaves the app nothing to register with.
		h.startApp();

		assertTrue(log(), logShows("Anteckna id:t och meddela support."));
		assertTrue(log(), log().contains("Enheten är inte registrerad, kontakta din central.\nDitt hårdvaru-id är " + h.hardwareId + "\n"));
		// A timeout of 0 checks only once, so this only fails if the login screen is already open.
		assertNull(h.waitForActivity(LoginActivity.class, 0));
	}

	@Test
	public void wrongVersionFaultShowsTheVersionAndStops()
	{
		h.central.addDevice(h.hardwareId);
		// One above the app's own version makes the central's VersionCode check add the "Fel
		// version" fault.
		h.central.minVersionCode = SRef.versionCode + 1;
		h.startApp();

		assertTrue(log(), logShows("Fel version av Samcom (version " + SRef.versionCode + ")"));
		assertTrue(log(), log().contains("FEL"));
		assertNull(h.waitForActivity(LoginActivity.class, 0));
		assertEquals("a fault does not walk on to other servers", 1, h.central.received(PreLoginRequest.class).size());
	}

	@Test
	public void noServerReachableAfterWalkingTheList() throws Exception
	{
		// Binding to port 0 gets two free ports; closing both at once leaves nothing listening, so
		// every connection attempt is refused and the app has to try the whole list.
		ServerSocket a = new ServerSocket(0);
		ServerSocket b = new ServerSocket(0);
		String urls = "http://127.0.0.1:" + a.getLocalPort() + "/sic,http://127.0.0.1:" + b.getLocalPort() + "/sic";
		a.close();
		b.close();
		PreferenceManager.getDefaultSharedPreferences(h.app).edit().putString(SICApplication.PREF_SERVER_URLS, urls).commit();
		h.startApp();

		assertTrue(log(), logShows("Ingen server kunde nås. Kontakta support"));
		assertTrue(log(), log().contains("Ansluter till server 1, 127...")
				&& log().contains("Ansluter till server 2\n"));
		// The pointer is a zero-based index, so 1 means the second of the two URLs.
		assertEquals("the pointer stays on the last server tried", 1, SICApplication.serverUrlPointer);
		assertNull(h.waitForActivity(LoginActivity.class, 0));
	}

	@Test
	public void unregisteredDevicePicksACentralAndRegisters()
	{
		// With no device registered and these centrals offered, the reply carries
		// AvailableCentrals, and the app asks the user to pick one.
		h.central.addCentral(3, "Norr");
		h.central.addCentral(5, "Syd");
		h.startApp();

		assertTrue(h.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Välj central", shadowOf(popup).getTitle().toString());
		assertEquals(2, popup.getListView().getCount());
		// Row 1 is the second central added, "Syd" with id 5, which is why RegisterDevice must
		// carry Central 5.
		shadowOf(popup.getListView()).performItemClick(1);

		LoginActivity login = h.waitForActivity(LoginActivity.class, 8000);
		assertNotNull("the login screen never showed after registering", login);
		List<RegisterDevice> sent = h.central.received(RegisterDevice.class);
		assertEquals(1, sent.size());
		assertEquals(5, sent.get(0).Central);
		assertEquals(h.hardwareId, sent.get(0).HardwareId);
		assertTrue(log(), log().contains("Enheten är nu registrerad hos centralen Syd\n"));
		assertEquals("a second PreLoginRequest follows the registration", 2, h.central.received(PreLoginRequest.class).size());
		assertTrue(SRef.deviceId > 0);
	}

	@Test
	public void gpsOffAtStartAsksAndNoWritesTheNotice()
	{
		h.gps(false);
		h.central.addDevice(h.hardwareId);
		h.startApp();

		assertTrue(h.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS är avstängd", shadowOf(dialog).getTitle().toString());
		// The negative button declines turning on GPS; the startup must then stop before sending
		// any PreLoginRequest, even though the device is registered.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		assertTrue(log(), logShows("************\nGPS är avstängd! Slå på GPS:en och starta om Samcom.\n************"));
		assertEquals("no PreLoginRequest without GPS", 0, h.central.received(PreLoginRequest.class).size());
		assertNull(h.waitForActivity(LoginActivity.class, 0));
	}
}
