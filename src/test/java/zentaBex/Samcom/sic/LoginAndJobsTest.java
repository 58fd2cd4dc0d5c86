package zentaBex.Samcom.sic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bluetooth.printer.Printer;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobCancelConfirmed;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobConfirmed;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobFinish;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobNoShow;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobStart;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.Login;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RegisterGCMData;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FreeText;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.SendAppData;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.LoginDriver;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.JobCancel;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job;

/**
 * Run from the start against the stand-in central: car and driver login, push sign-up, pushed jobs,
 * start, no-show and finish.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndJobsTest extends AppHarness.Polling
{
	/** A planned job picked up today at noon plus the minutes (the rows show no day then). */
	private static Job job(long id, int minutes, boolean verify)
	{
		Job j = AppHarness.job(id, LocalDate.now().toDateTimeAtStartOfDay().plusHours(12).plusMinutes(minutes).toDate(), "Storgatan " + id);
		j.Routine = "Rullstol";
		j.ServiceFee = 40;
		j.Currency = "kr";
		j.Extra = "Ring på";
		j.StartCode = 1234;
		j.RequiresIdVerification = verify;
		return j;
	}

	/** Logs in, has the central push the jobs and confirms the new-jobs popup. */
	private MainActivity mainWithJobs(Job... jobs)
	{
		MainActivity main = h.loginToMain(101, "1234");
		h.pushAndConfirm(main, 101, jobs);
		return main;
	}

	private static String hhmm(Date d)
	{
		return new SimpleDateFormat("HH:mm").format(d);
	}

	private static AlertDialog latestAlert()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(Dialog d, int id)
	{
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	/** The rows of the node list as the driver sees them (none while it is hidden): time, customer, address. */
	private List<String> rows(MainActivity main)
	{
		ListView lv = (ListView)main.findViewById(R.id.ListViewNodes);
		ArrayList<String> ret = new ArrayList<String>();
		for (int i = 0; main.findViewById(R.id.joblist_nodeList).getVisibility() == View.VISIBLE && i < lv.getAdapter().getCount(); i++)
		{
			View row = lv.getAdapter().getView(i, null, lv);
			ret.add(((TextView)row.findViewById(R.id.node_info_time)).getText() + " " + ((TextView)row.findViewById(R.id.node_info_customer)).getText()
					+ " " + ((TextView)row.findViewById(R.id.node_info_address)).getText());
		}
		return ret;
	}

	/** Taps a button of the latest confirm box. */
	private void confirmBox(int buttonId)
	{
		latestAlert().findViewById(buttonId).performClick();
		h.idle(50);
	}

	@Test
	public void loginOpensTheJobList() throws Exception
	{
		MainActivity main = h.loginToMain(101, "1234");
		assertNotNull(main);
		assertEquals("101", h.central.received(Login.class).get(0).Username);
		assertEquals(101, SRef.carId);
		assertTrue(SICApplication.IsLoggedIn);
		assertEquals(View.VISIBLE, main.findViewById(R.id.joblist_welcome).getVisibility());
		// One SendAppData a login, with the push registration id and the hardware id
		assertTrue(h.waitUntil(() -> h.central.received(SendAppData.class).size() == 1, 3000));
		h.idle(300);
		assertEquals(1, h.central.received(SendAppData.class).size());
		assertEquals(h.hardwareId, h.central.received(SendAppData.class).get(0).device_id);
		assertEquals(SICApplication.GetStringPreference(MyC2dmReceiver.REGISTRATION_KEY), h.central.received(SendAppData.class).get(0).c2dm_key);
		// The password is not kept on the device
		assertFalse(PreferenceManager.getDefaultSharedPreferences(h.app).getAll().containsValue("1234"));
	}

	@Test
	public void pushSignUpCarriesTheIdAndAPushFetchesTheMessages() throws Exception
	{
		h.central.pollInterval = 30;
		MainActivity main = h.loginToMain(101, "1234");
		String regId = SICApplication.GetStringPreference(MyC2dmReceiver.REGISTRATION_KEY);
		assertFalse(regId.isEmpty());
		assertEquals(regId, h.central.received(Login.class).get(0).GcmRegId);
		assertTrue(h.waitUntil(() -> h.central.received(RegisterGCMData.class).size() == 1 && h.central.received(SendAppData.class).size() == 1, 3000));
		RegisterGCMData gcm = h.central.received(RegisterGCMData.class).get(0);
		assertEquals(regId + " 101 " + h.hardwareId, gcm.GCM_registration_id + " " + gcm.CarId + " " + gcm.HardwareId);
		assertEquals(regId, h.central.received(SendAppData.class).get(0).c2dm_key);
		h.idle(300);

		// The central has a text waiting and the push service tells the device, long before the next poll
		h.central.push(101, new FreeText("Ring centralen"));
		shadowOf(h.app).clearStartedServices();
		h.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
		h.idle(50);
		Intent started = shadowOf(h.app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		assertTrue(h.waitUntil(() -> popupMessage().equals("Textmeddelande\nRing centralen"), 5000));
	}

	@Test
	public void loginErrorsAndQuit() throws Exception
	{
		h.central.addCar(101, "1234");
		LoginActivity login = h.startToLogin();
		EditText car = (EditText)login.findViewById(R.id.login_carNumber);
		EditText pw = (EditText)login.findViewById(R.id.login_password);

		h.typeLogin(login, "", "");
		assertEquals(login.getString(R.string.error_field_required), pw.getError());
		assertEquals(login.getString(R.string.error_field_required), car.getError());
		h.typeLogin(login, "101", "123");
		assertEquals(login.getString(R.string.error_invalid_password), pw.getError());
		assertTrue(h.central.received(Login.class).isEmpty());

		h.typeLogin(login, "101", "9999");
		assertTrue(h.waitUntil(() -> latestAlert() != null && latestAlert().isShowing(), 5000));
		assertEquals("Fel inloggning", shadowOf(latestAlert()).getTitle());
		assertEquals("Fel lösenord för fordon 101", shadowOf(latestAlert()).getMessage().toString().trim());
		latestAlert().dismiss();

		AlertDialog fault = latestAlert();
		h.typeLogin(login, "1a1", "1234");
		assertTrue(h.waitUntil(() -> latestAlert() != fault, 5000));
		assertEquals(login.getString(R.string.error_invalid_carid), ShadowToast.getTextOfLatestToast());
		latestAlert().dismiss();

		AlertDialog before = latestAlert();
		h.central.stop();
		h.typeLogin(login, "101", "1234");
		assertTrue(h.waitUntil(() -> latestAlert() != before && latestAlert().isShowing(), 5000));
		assertEquals("Inget svar", shadowOf(latestAlert()).getTitle());
		assertFalse(SICApplication.IsLoggedIn);

		login.findViewById(R.id.login_btn_quit).performClick();
		assertTrue(shadowOf(SRef.sicService).isStoppedBySelf());
		assertTrue(login.isFinishing());
	}

	@Test
	public void driverLoginWherePassWithSuti() throws Exception
	{
		h.passCentral();
		LoginActivity login = h.startToLogin();
		h.typeLogin(login, "101", "1234");
		DriverLoginActivity dl = h.waitForActivity(DriverLoginActivity.class, 10000);
		assertNotNull(dl);
		EditText driver = (EditText)dl.findViewById(R.id.driverlogin_driverId);
		EditText pw = (EditText)dl.findViewById(R.id.driverlogin_password);
		dl.findViewById(R.id.driverlogin_sign_in_button).performClick();
		assertEquals(dl.getString(R.string.error_field_required), driver.getError());
		assertEquals(dl.getString(R.string.error_field_required), pw.getError());
		driver.setText("7");
		pw.setText("78");
		dl.findViewById(R.id.driverlogin_sign_in_button).performClick();
		assertTrue(h.waitUntil(() -> latestAlert() != null && latestAlert().isShowing(), 5000));
		assertEquals("Fel lösenord för förare 7", shadowOf(latestAlert()).getMessage().toString().trim());
		latestAlert().dismiss();
		pw.setText("77");
		dl.findViewById(R.id.driverlogin_sign_in_button).performClick();
		MainActivity main = h.waitForActivity(MainActivity.class, 10000);
		assertNotNull(main);
		assertEquals("7", h.central.received(LoginDriver.class).get(0).DriverId);
		assertEquals(7, SRef.driverId);
		assertEquals("7", ((TextView)main.findViewById(R.id.history_textview_driverid_data)).getText().toString());
	}

	@Test
	public void pushedJobsConfirmedStoredUpdatedAndCancelled() throws Exception
	{
		MainActivity main = h.loginToMain(101, "1234");
		Job later = job(42, 60, false);
		later.Extra = null;
		Job sooner = job(43, 20, false);
		h.push(101, later);
		h.push(101, sooner);
		assertTrue(h.waitUntil(() -> rows(main).size() == 4 && ((ListView)latestAlert().findViewById(R.id.popup_message_listview)).getCount() == 2, 5000));
		assertEquals(Arrays.asList(hhmm(sooner.TimePickupNegotiated) + " Anna Berg43 Storgatan 43",
				hhmm(sooner.TimeDropEstimated) + " Anna Berg43 Sjukhuset",
				hhmm(later.TimePickupNegotiated) + " Anna Berg42 Storgatan 42",
				hhmm(later.TimeDropEstimated) + " Anna Berg42 Sjukhuset"), rows(main));
		AlertDialog popup = latestAlert();
		assertEquals(main.getString(R.string.unconfirmed_jobs), text(popup, R.id.popup_message_headerTextView));
		assertEquals(2, ((ListView)popup.findViewById(R.id.popup_message_listview)).getCount());
		popup.findViewById(R.id.popup_message_confirm).performClick();
		assertTrue(h.waitUntil(() -> h.central.received(JobConfirmed.class).size() == 2, 5000));
		assertEquals(new HashSet<Long>(Arrays.asList(43L, 42L)), new HashSet<Long>(Arrays.asList(h.central.received(JobConfirmed.class).get(0).JobIds.get(0),
				h.central.received(JobConfirmed.class).get(1).JobIds.get(0))));
		assertEquals(2, new DatabaseHandler(h.app).getAllActiveJobs().size());

		// The dispatcher moves job 42 ten minutes, changes its fee and adds an instruction
		Job changed = job(42, 70, false);
		changed.ServiceFee = 55;
		changed.Extra = "Bär väskan";
		h.push(101, changed);
		assertTrue(h.waitUntil(() -> rows(main).get(2).startsWith(hhmm(changed.TimePickupNegotiated)), 5000));
		assertEquals("Uppdaterat Uppdrag [" + hhmm(changed.TimePickupNegotiated) + " Anna Berg42]: Ny egenavg: 55.0 kr\nNy instruktion: Bär väskan\n",
				ShadowToast.getTextOfLatestToast());
		SicMessage sm = (SicMessage)((ListView)latestAlert().findViewById(R.id.popup_message_listview)).getItemAtPosition(0);
		assertEquals("Uppdrag ändrat", sm.title);
		assertTrue(sm.message.endsWith("Ny egenavg: 55.0 kr\nNy instruktion: Bär väskan\n"));
		latestAlert().findViewById(R.id.popup_message_confirm).performClick();
		for (Job j : new DatabaseHandler(h.app).getAllActiveJobs())
			assertEquals(j.JobId == 42 ? 55.0 : 40.0, j.ServiceFee, 0);

		JobCancel jc = new JobCancel();
		jc.JobId = 43;
		h.central.push(101, jc);
		assertTrue(h.waitUntil(() -> rows(main).size() == 2 && latestAlert().isShowing(), 5000));
		assertEquals(main.getString(R.string.job_cancelled), text(latestAlert(), R.id.popup_confirm_tv_header));
		confirmBox(R.id.popup_confirm_btn_confirm);
		assertTrue(h.waitUntil(() -> h.central.received(JobCancelConfirmed.class).size() == 1, 5000));
		assertEquals(Long.valueOf(43), h.central.received(JobCancelConfirmed.class).get(0).JobId);
		assertEquals(1, SRef.sicService.getAllActiveJobs().size());
		assertEquals(42, SRef.sicService.getAllActiveJobs().get(0).JobId);

		// A job without a customer can't be added, and the driver is told what came
		Job noCustomer = job(44, 30, false);
		noCustomer.Customer = null;
		h.push(101, noCustomer);
		assertTrue(h.waitUntil(() -> popupMessage().endsWith(hhmm(noCustomer.TimePickupNegotiated) + " ?, Storgatan 44"), 5000));
	}

	/** Starts the job from its pickup node's start button and its confirm box, as a driver does. */
	private void startJob(MainActivity main, long jobId)
	{
		h.tapNode(main, jobId, JobNode.JobNodeTypes.Pickup).findViewById(R.id.jobview_imageview_start).performClick();
		assertEquals(main.getString(R.string.jobview_start_startTheJob_question), text(latestAlert(), R.id.popup_confirm_tv_header));
		confirmBox(R.id.popup_confirm_btn_yes);
		assertTrue(h.waitUntil(() -> popupMessage().startsWith("Uppdrag startat"), 5000));
	}

	/** The latest message popup's newest message: title, a new line, text ("" when none shows). */
	private static String popupMessage()
	{
		ListView lv = latestAlert() == null || !latestAlert().isShowing() ? null : (ListView)latestAlert().findViewById(R.id.popup_message_listview);
		if (lv == null || lv.getCount() == 0)
			return "";
		SicMessage sm = (SicMessage)lv.getItemAtPosition(lv.getCount() - 1);
		return sm.title + "\n" + sm.message;
	}

	@Test
	public void startJobWithoutIdVerification() throws Exception
	{
		MainActivity main = mainWithJobs(job(42, 20, false));
		startJob(main, 42);
		JobStart js = h.central.received(JobStart.class).get(0);
		assertEquals(42, js.JobId);
		assertEquals(0, js.StartCode);
		String started = SRef.sicService.getJob(42).TimePickedUp.toString("HH:mm");
		assertEquals("Uppdrag startat\nID för " + hhmm(SRef.sicService.getJob(42).TimePickupNegotiated) + " Anna Berg42 OK, uppdrag startat", popupMessage());
		assertTrue(rows(main).get(0).contains("Anna Berg42 (startad " + started + ")"));
		ListView lv = (ListView)main.findViewById(R.id.ListViewNodes);
		assertEquals(R.drawable.node_background_green, shadowOf(lv.getAdapter().getView(0, null, lv).getBackground()).getCreatedFromResId());
	}

	/** Types the code into the start-code popup and taps its submit button. */
	private void submitCode(AlertDialog startPopup, String code)
	{
		((EditText)startPopup.findViewById(R.id.jobview_pickup_startCode)).setText(code);
		startPopup.findViewById(R.id.jobview_pickup_start_submit).performClick();
		h.idle(50);
	}

	@Test
	public void startCodePopup() throws Exception
	{
		MainActivity main = mainWithJobs(job(42, 20, true), job(43, 40, true));

		h.tapNode(main, 42, JobNode.JobNodeTypes.Pickup).findViewById(R.id.jobview_imageview_start).performClick();
		AlertDialog startPopup = latestAlert();
		assertEquals(main.getString(R.string.jobview_start_swipeCardInReader_disabled), text(startPopup, R.id.jobview_pickup_start2_tv_instruction));
		submitCode(startPopup, "123");
		assertEquals(main.getString(R.string.jobview_start_startCodeNotValid), ShadowToast.getTextOfLatestToast());
		submitCode(startPopup, "12a4");
		assertEquals(main.getString(R.string.only_numbers_valid), text(latestAlert(), R.id.popup_confirm_tv_message));
		confirmBox(R.id.popup_confirm_btn_confirm);
		assertTrue(startPopup.isShowing());
		assertTrue(h.central.received(JobStart.class).isEmpty());

		// A wrong code: the central's fault shows
		submitCode(startPopup, "9999");
		assertFalse(startPopup.isShowing());
		assertTrue(h.waitUntil(() -> popupMessage().startsWith("Uppdraget startades inte"), 5000));
		assertTrue(popupMessage().trim().endsWith("Anna Berg42]: Startkoden 9999 stämmer inte"));
		latestAlert().findViewById(R.id.popup_message_confirm).performClick();

		h.tapNode(main, 42, JobNode.JobNodeTypes.Pickup).findViewById(R.id.jobview_imageview_start).performClick();
		submitCode(latestAlert(), "1234");
		assertTrue(h.waitUntil(() -> popupMessage().startsWith("Uppdrag startat"), 5000));
		latestAlert().findViewById(R.id.popup_message_confirm).performClick();
		assertEquals(Job.JobStates.Påbörjad, SRef.sicService.getJob(42).JobState);
		assertEquals(1234, SRef.sicService.getJob(42).StartCodeUsed);

		// Start without id
		h.tapNode(main, 43, JobNode.JobNodeTypes.Pickup).findViewById(R.id.jobview_imageview_start).performClick();
		startPopup = latestAlert();
		startPopup.findViewById(R.id.jobview_pickup_start_kokj).performClick();
		assertEquals(main.getString(R.string.jobview_start_startJob_no_id_question), text(latestAlert(), R.id.popup_confirm_tv_message));
		confirmBox(R.id.popup_confirm_btn_yes);
		assertEquals(Job.JobStates.Påbörjad, SRef.sicService.getJob(43).JobState);
		assertFalse(startPopup.isShowing());
		assertTrue(h.waitUntil(() -> h.central.received(JobStart.class).size() == 3, 5000));
		int[] codes = new int[3];
		for (int i = 0; i < 3; i++)
			codes[i] = h.central.received(JobStart.class).get(i).StartCode;
		assertArrayEquals(new int[] { 9999, 1234, 999999 }, codes);
		assertEquals(Job.JobStates.Påbörjad, h.central.job(43).JobState);
	}

	/** The card reader's side of the serial line: it answers with the card swiped last, once. */
	private static class CardReader extends InputStream
	{
		private byte[] card = new byte[0];
		private int pos;

		synchronized void swipe(String track2) throws IOException
		{
			card = ("%B4571234567890123^BERG/ANNA^?\n;" + track2 + "?\n\n\u0003").getBytes("US-ASCII");
			pos = 0;
		}

		@Override
		public synchronized int available()
		{
			return card.length - pos;
		}

		@Override
		public synchronized int read()
		{
			return pos < card.length ? card[pos++] : -1;
		}
	}

	/** Once the start popup has asked the reader for a card, the card with this second track is swiped. */
	private void swipe(CardReader reader, ByteArrayOutputStream requests, String track2) throws IOException
	{
		assertTrue(h.waitUntil(() -> requests.size() > 0, 5000));
		requests.reset();
		reader.swipe(track2);
	}

	@Test
	public void cardReaderStartsTheJobWithAValidCardOnly() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(h.app).edit().putBoolean("pref_useCardReader", true).commit();
		Job j = job(42, 20, true);
		j.StartCode = 4470;
		MainActivity main = mainWithJobs(j);
		assertTrue(SRef.useCardReader);
		CardReader reader = new CardReader();
		ByteArrayOutputStream requests = new ByteArrayOutputStream();
		SRef.mPrinter = new Printer(reader, requests);

		// A card that expired in January 2020
		h.tapNode(main, 42, JobNode.JobNodeTypes.Pickup).findViewById(R.id.jobview_imageview_start).performClick();
		AlertDialog startPopup = latestAlert();
		swipe(reader, requests, "4571234567890123=20011234560042");
		assertTrue(h.waitUntil(() -> popupMessage().startsWith(main.getString(R.string.jobview_start_serviceCardNotValid)), 5000));
		assertTrue(popupMessage().endsWith(", sista giltighetsmånad är 2020-01"));
		assertEquals(main.getString(R.string.jobview_start_serviceCardNotValid), text(startPopup, R.id.jobview_pickup_start2_tv_instruction));
		assertTrue(startPopup.isShowing());
		h.idle(300);
		assertTrue(h.central.received(JobStart.class).isEmpty());

		// Tapped, the card image asks again: a valid card's customer number 4470 is the start code
		startPopup.findViewById(R.id.jobview_pickup_start2_img_drawcard).performClick();
		swipe(reader, requests, "4571234567890123=29121234564470");
		assertTrue(h.waitUntil(() -> h.central.received(JobStart.class).size() == 1, 5000));
		assertEquals(4470, h.central.received(JobStart.class).get(0).StartCode);
		assertFalse(startPopup.isShowing());
		assertTrue(h.waitUntil(() -> SRef.sicService.getJob(42).JobState == Job.JobStates.Påbörjad, 5000));
		assertEquals(4470, SRef.sicService.getJob(42).StartCodeUsed);
	}

	@Test
	public void noShowWithReason() throws Exception
	{
		MainActivity main = mainWithJobs(job(42, 20, false), job(43, 40, false));
		h.tapNode(main, 42, JobNode.JobNodeTypes.Pickup).findViewById(R.id.jobview_imageview_noshow).performClick();
		AlertDialog reasons = latestAlert();
		assertEquals("Bom Uppdrag", text(reasons, R.id.popup_onerowtext_header));
		ListView lv = (ListView)reasons.findViewById(R.id.popup_onerowtext_listview);
		assertEquals(6, lv.getCount());
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		assertTrue(h.waitUntil(() -> popupMessage().equals("Bom noterad\nBom noterad för Anna Berg42"), 5000));
		JobNoShow jns = h.central.received(JobNoShow.class).get(0);
		assertEquals(42, jns.JobId);
		assertEquals(1, jns.ReasonId);
		assertEquals(main.getString(R.string.jobview_noshow_customerNotReady), jns.ReasonText);
		assertEquals(Job.JobStates.Bom, SRef.sicService.getJob(42).JobState);
		assertEquals(2, rows(main).size());
		latestAlert().findViewById(R.id.popup_message_confirm).performClick();

		// The central refuses a no-show of a started job: the failure shows and the job stays
		startJob(main, 43);
		latestAlert().findViewById(R.id.popup_message_confirm).performClick();
		h.tapNode(main, 43, JobNode.JobNodeTypes.Pickup).findViewById(R.id.jobview_imageview_noshow).performClick();
		lv = (ListView)latestAlert().findViewById(R.id.popup_onerowtext_listview);
		lv.performItemClick(lv.getAdapter().getView(5, null, lv), 5, 5);
		assertTrue(h.waitUntil(() -> popupMessage().startsWith("Bom misslyckades\n"), 5000));
		assertEquals("Bom misslyckades\nBom misslyckades [" + hhmm(SRef.sicService.getJob(43).TimePickupNegotiated) + " Anna Berg43]: Uppdrag 43 har status Påbörjad",
				popupMessage());
		assertEquals(Job.JobStates.Påbörjad, SRef.sicService.getJob(43).JobState);
		assertEquals(6, h.central.received(JobNoShow.class).get(1).ReasonId);
	}

	@Test
	public void finishStartedJobAtItsDropNode() throws Exception
	{
		MainActivity main = mainWithJobs(job(42, 20, false));
		startJob(main, 42);
		latestAlert().findViewById(R.id.popup_message_confirm).performClick();
		Dialog drop = h.tapNode(main, 42, JobNode.JobNodeTypes.Drop);
		assertTrue(drop.findViewById(R.id.jobview_drop_imageview_finish).isEnabled());
		drop.findViewById(R.id.jobview_drop_imageview_finish).performClick();
		assertFalse(drop.isShowing());
		assertTrue(h.waitUntil(() -> rows(main).isEmpty(), 1000));
		assertEquals(View.VISIBLE, main.findViewById(R.id.joblist_welcome).getVisibility());
		assertTrue(h.waitUntil(() -> h.central.received(JobFinish.class).size() == 1, 5000));
		assertEquals(42, h.central.received(JobFinish.class).get(0).JobId);
		assertEquals(Job.JobStates.Avslutad, h.central.job(42).JobState);
		assertEquals(Job.JobStates.Avslutad, SRef.sicService.getFinishedJobs().get(0).JobState);
		assertNotNull(SRef.sicService.getFinishedJobs().get(0).TimeDropped);
	}
}
