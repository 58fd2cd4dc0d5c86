/*
 * Drives the app under Robolectric from login through the driver commands: free texts and their
 * popup, messages held while the activity is paused, pause requests and their removal, delay
 * reports, prices and their history, the SAM3001, PASS and ALFA options pages, and route info
 * nodes. Each test logs car 101 in through the harness h it inherits, clicks through views and
 * dialogs, and then checks the packets the central received or pushes packets from the central.
 * The helper sent waits for at least a given count of one packet class and returns every packet of
 * that class, so tests index into it by how many of that class came earlier. Dialogs are found as
 * Robolectric's latest alert dialog, so each one must be fetched right after the click that opens
 * it.
 */
package zentaBex.Samcom.sic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.Hours;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bluetooth.printer.Printer;
import wheel.src.kankan.wheel.widget.WheelView;
import zentaBex.Samcom.SICJsonProtocol.DataPacket;
import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FreeText;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetPrice;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobConfirmed;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.Logout;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.ReportDelay;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RequestPause;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SyncJobList;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.PassFreeText;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.GetJobs;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.GetRouteJobs;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.ReportFree;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.SendCustomCode;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.ShortenJob;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.PrintOrder;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.RemovePause;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.RouteInfoPush;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job;
import zentaBex.Samcom.SICJsonProtocol.Objects.RouteInfo;
import zentaBex.Samcom.sic.JobNode.JobNodeTypes;

/**
 * Texts and waiting messages, pauses, delay, price, the SAM3001 / PASS / ALFA
 * commands and route info, each driven from the start and a login as a driver would.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest extends AppHarness.Polling
{
	/**
	 * Logs in car 101 with password 1234 and fails the test at once if no main activity is
	 * reached, so every test starts on the job list.
	 */
	private MainActivity login()
	{
		MainActivity main = h.loginToMain(101, "1234");
		assertNotNull(main);
		return main;
	}

	/**
	 * Callers pass pickup times relative to now, so the HH:mm strings they expect can be computed
	 * from the same DateTime.
	 */
	private static Job job(long id, DateTime pickup)
	{
		Job j = AppHarness.job(id, pickup.toDate(), "Storgatan 1");
		j.Routine = "Rullstol";
		return j;
	}

	/**
	 * Returns only the dialog opened most recently, so a test keeps its own reference when another
	 * box, such as an error, may open over it.
	 */
	private static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void tapRow(AlertDialog d, int row)
	{
		// The row index is the adapter position in the one-row list popup.
		shadowOf((ListView)d.findViewById(R.id.popup_onerowtext_listview)).performItemClick(row);
	}

	/**
	 * The wheel item is set to the wanted value itself: item 22 on the start hour and 30 on the
	 * start minute give 22:30.
	 */
	private static void wheel(AlertDialog d, int id, int value)
	{
		((WheelView)d.findViewById(id)).setCurrentItem(value);
	}

	/**
	 * Fails with an exception if the id is not in the dialog or is not a TextView.
	 */
	private static String text(AlertDialog d, int id)
	{
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	/** The message popup's rows as "time title: message". */
	private static List<String> popupRows(MainActivity main)
	{
		// Each row is built through the adapter's getView with no recycled view, so rows off
		// screen are read too, in adapter order, which the tests expect to be arrival order.
		ListView lv = main.messagePopup.findViewById(R.id.popup_message_listview);
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
		{
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(((TextView)row.findViewById(R.id.popup_messageitem_timeReceived)).getText() + " "
					+ ((TextView)row.findViewById(R.id.popup_messageitem_title)).getText() + ": "
					+ ((TextView)row.findViewById(R.id.popup_messageitem_message)).getText());
		}
		return rows;
	}

	private <T extends DataPacket> List<T> sent(Class<T> c, int count)
	{
		// waitUntil polls for up to 5000 ms and the assertion message is the class's simple name,
		// so a timeout says which packet never came; the returned list may hold more than count.
		assertTrue(c.getSimpleName(), h.waitUntil(() -> h.central.received(c).size() >= count, 5000));
		return h.central.received(c);
	}

	private static Instrumentation host()
	{
		// Robolectric's Instrumentation lets a test call onPause and onResume on the live activity
		// without finishing it.
		return ((ActivityThread)RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	private String lastNotification()
	{
		NotificationManager nm = (NotificationManager)h.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The number and content text of the service's notification, e.g. "2 Bil 101. 2 olästa
		// meddelanden" while two texts wait.
		Notification n = shadowOf(nm).getNotification(SRef.sicService.NOTIFICATION_ID);
		return n.number + " " + shadowOf(n).getContentText();
	}

	@Test
	public void freeTextShowsInPopupWithItsTime()
	{
		MainActivity main = login();
		h.central.push(101, new FreeText("Ring centralen"));
		assertTrue(h.waitUntil(() -> main.messagePopup != null && main.messagePopup.isShowing(), 5000));
		String now = DateTime.now().toString("HH:mm");
		// A single text gives one row, stamped with the minute it arrived.
		assertEquals(Arrays.asList(now + " Textmeddelande: Ring centralen"), popupRows(main));
		assertEquals("Ett oläst meddelande", text(main.messagePopup, R.id.popup_message_headerTextView));

		main.messagePopup.findViewById(R.id.popup_message_confirm).performClick();
		// Confirming dismisses the popup and sets the activity's field back to null, so the next
		// text builds a new popup.
		assertNull(main.messagePopup);

		// A job that comes while a text shows gets its own popup, which confirms it; a second text
		// is counted on the showing message popup and leaves the new-jobs popup's header
		h.central.push(101, new FreeText("Kom in"));
		assertTrue(h.waitUntil(() -> main.messagePopup != null && main.messagePopup.isShowing(), 5000));
		h.push(101, job(40, DateTime.now().plusHours(1)));
		assertTrue(h.waitUntil(() -> main.newJobsPopup != null && main.newJobsPopup.isShowing(), 5000));
		h.central.push(101, new FreeText("Ring igen"));
		// The third push joins the popup that is already showing instead of opening another, so
		// the rows grow to two.
		assertTrue(h.waitUntil(() -> popupRows(main).size() == 2, 5000));
		assertEquals("Två olästa meddelanden", text(main.messagePopup, R.id.popup_message_headerTextView));
		assertEquals(main.getString(R.string.unconfirmed_jobs), text(main.newJobsPopup, R.id.popup_message_headerTextView));
		main.newJobsPopup.findViewById(R.id.popup_message_confirm).performClick();
		// Confirming the new-jobs popup sends one JobConfirmed for job 40 and leaves the message
		// popup open.
		assertEquals(Long.valueOf(40), sent(JobConfirmed.class, 1).get(0).JobIds.get(0));
		assertTrue(main.messagePopup.isShowing());
	}

	@Test
	public void backgroundPacketsWaitWithCountAndShowOnResume()
	{
		MainActivity main = login();
		// While the activity is paused, incoming texts are held in WaitingMessagesHandler instead
		// of opening the popup.
		host().callActivityOnPause(main);
		h.central.push(101, new FreeText("Ring centralen"));
		h.central.push(101, new FreeText("Kom in"));
		assertTrue(h.waitUntil(() -> WaitingMessagesHandler.Count() == 2, 5000));
		// Both the notification's number and its text follow the waiting count.
		assertTrue(h.waitUntil(() -> lastNotification().equals("2 Bil 101. 2 olästa meddelanden"), 2000));
		assertNull(main.messagePopup);

		// Resuming moves the waiting texts into the popup in arrival order and brings the count
		// and the notification back to zero.
		host().callActivityOnResume(main);
		assertTrue(main.messagePopup.isShowing());
		assertEquals("Två olästa meddelanden", text(main.messagePopup, R.id.popup_message_headerTextView));
		List<String> rows = popupRows(main);
		assertTrue(rows.get(0), rows.get(0).endsWith("Textmeddelande: Ring centralen"));
		assertTrue(rows.get(1), rows.get(1).endsWith("Textmeddelande: Kom in"));
		assertEquals(0, WaitingMessagesHandler.Count());
		assertEquals("0 Bil 101. 0 olästa meddelanden", lastNotification());
	}

	@Test
	public void pauseNeedsAreaIsAddedAndRemovedByCentral()
	{
		MainActivity main = login();
		main.findViewById(R.id.btnAlternatives).performClick();
		main.findViewById(R.id.ButtonSam3001Paus).performClick();
		AlertDialog d = dialog();
		// A start of 22:30 and an end of 01:15: the end hour comes before the start hour.
		wheel(d, R.id.pause_wheel_start_hour, 22);
		wheel(d, R.id.pause_wheel_start_minute, 30);
		wheel(d, R.id.pause_wheel_end_hour, 1);
		wheel(d, R.id.pause_wheel_end_minute, 15);
		d.findViewById(R.id.pause_submit).performClick();
		// Without an area the submit is refused with a toast and the dialog stays open.
		assertEquals("Område måste anges", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());

		((EditText)d.findViewById(R.id.pause_area)).setText("12");
		d.findViewById(R.id.pause_submit).performClick();
		assertFalse(d.isShowing());
		RequestPause rp = sent(RequestPause.class, 1).get(0);
		assertEquals(12, rp.Area);
		DateTime from = new DateTime(rp.From);
		assertEquals("22:30 01:15", from.toString("HH:mm") + " " + new DateTime(rp.To).toString("HH:mm"));
		// Because the span crosses midnight, To falls on the day after From.
		assertEquals(from.plusDays(1).getDayOfYear(), new DateTime(rp.To).getDayOfYear());

		// The central's RequestPauseReply adds the pause's start and end nodes
		ListView nodes = main.findViewById(R.id.ListViewNodes);
		assertTrue(h.waitUntil(() -> nodes.getAdapter().getCount() == 2, 5000));
		assertEquals(JobNodeTypes.PausStart, ((JobNode)nodes.getAdapter().getItem(0)).jobNodeType);
		assertEquals(JobNodeTypes.PausEnd, ((JobNode)nodes.getAdapter().getItem(1)).jobNodeType);

		// Removing pause id 1 clears both nodes, shows a toast with the span and hides the node
		// list.
		RemovePause rm = new RemovePause();
		rm.PausId = 1;
		h.central.push(101, rm);
		assertTrue(h.waitUntil(() -> SRef.sicService.getJobNodes().isEmpty()
				&& "Paus borttagen: 22:30-01:15".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(View.GONE, main.findViewById(R.id.joblist_nodeList).getVisibility());
	}

	@Test
	public void expiredPauseIsRemovedByTheMinuteCheck() throws Exception
	{
		// A pause of the coming minute; three minutes later the minute check finds it over
		DateTime from = DateTime.now().plusMinutes(1);
		MainActivity main = login();
		main.findViewById(R.id.btnAlternatives).performClick();
		main.findViewById(R.id.ButtonSam3001Paus).performClick();
		AlertDialog d = dialog();
		wheel(d, R.id.pause_wheel_start_hour, from.getHourOfDay());
		wheel(d, R.id.pause_wheel_start_minute, from.getMinuteOfHour());
		wheel(d, R.id.pause_wheel_end_hour, from.plusMinutes(1).getHourOfDay());
		wheel(d, R.id.pause_wheel_end_minute, from.plusMinutes(1).getMinuteOfHour());
		((EditText)d.findViewById(R.id.pause_area)).setText("3");
		d.findViewById(R.id.pause_submit).performClick();
		assertTrue(h.waitUntil(() -> SRef.sicService.getJobNodes().size() == 2, 5000));

		// Moves Joda's clock three minutes ahead, past the end of the one-minute pause.
		DateTimeUtils.setCurrentMillisOffset(3 * 60000);
		// Running the main looper for sixty seconds lets the minute check run once against the
		// shifted clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(h.waitUntil(() -> SRef.sicService.getJobNodes().isEmpty()
				&& ShadowToast.getTextOfLatestToast().startsWith("Paus borttagen"), 5000));
	}

	@Test
	public void delayIsReportedForTheChosenJobs()
	{
		MainActivity main = login();
		main.findViewById(R.id.btnAlternatives).performClick();
		main.findViewById(R.id.ButtonSam3001Sen).performClick();
		// With no jobs, the delay button shows a message row instead of the choice dialogs.
		assertEquals(Arrays.asList(DateTime.now().toString("HH:mm") + " Inga uppdrag: Du har inga uppdrag att rapportera försening för."),
				popupRows(main));
		main.messagePopup.findViewById(R.id.popup_message_confirm).performClick();

		DateTime t = DateTime.now();
		// Three jobs, one, two and three hours ahead.
		h.pushAndConfirm(main, 101, job(40, t.plusHours(1)), job(41, t.plusHours(2)), job(42, t.plusHours(3)));
		main.findViewById(R.id.ButtonSam3001Sen).performClick();
		// The minutes row at position 2 is chosen, and the sent report carries 20 minutes.
		tapRow(dialog(), 2);
		AlertDialog jobs = dialog();
		assertEquals(3, jobs.getListView().getCount());
		// Job rows show the pickup time and the customer, and position 1 is job 41, picked up two
		// hours ahead.
		assertEquals(t.plusHours(2).toString("HH:mm") + " Anna Berg41", jobs.getListView().getItemAtPosition(1).toString());
		// Positions 1 and 2 are checked, so the report lists jobs 41 and 42 in that order.
		shadowOf(jobs.getListView()).performItemClick(1);
		shadowOf(jobs.getListView()).performItemClick(2);
		jobs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		ReportDelay rd = sent(ReportDelay.class, 1).get(0);
		assertEquals(20, rd.NbrOfMinutes);
		assertEquals(Arrays.asList(41, 42), rd.JobList);
	}

	@Test
	public void priceForChosenTimeAndThisJobKeptInHistory()
	{
		MainActivity main = login();
		DateTime t = DateTime.now().plusHours(1);
		h.pushAndConfirm(main, 101, job(40, t), job(41, t.plusHours(1)));

		main.findViewById(R.id.btnAlternatives).performClick();
		main.findViewById(R.id.ButtonSam3001Pris).performClick();
		AlertDialog d = dialog();
		// The end wheels take job 40's pickup hour and minute, and GetPrice's Time carries that
		// time.
		wheel(d, R.id.get_price_wheel_end_hour, t.getHourOfDay());
		wheel(d, R.id.get_price_wheel_end_minute, t.getMinuteOfHour());
		d.findViewById(R.id.getprice_submit).performClick();
		assertEquals(t.toString("HH:mm"), new DateTime(sent(GetPrice.class, 1).get(0).Time).toString("HH:mm"));
		// The central's answer is a 30-minute span from the asked time with the price 79.0.
		String first = t.toString("HH:mm") + "-" + t.plusMinutes(30).toString("HH:mm") + ": 79.0";
		assertTrue(h.waitUntil(() -> main.messagePopup != null, 5000));
		assertTrue(popupRows(main).get(0).endsWith("Pris: " + first));
		main.messagePopup.findViewById(R.id.popup_message_confirm).performClick();

		// Start job 41, then ask for the price of this job
		main.findViewById(R.id.btnJobList).performClick();
		// The node at position 2 is started; the second price row uses job 41's time, so that node
		// is job 41's pickup.
		shadowOf((ListView)main.findViewById(R.id.ListViewNodes)).performItemClick(2);
		ShadowDialog.getLatestDialog().findViewById(R.id.jobview_imageview_start).performClick();
		// Confirming the start shows a message popup, which must be dismissed before the options
		// page is used again.
		dialog().findViewById(R.id.popup_confirm_btn_yes).performClick();
		assertTrue(h.waitUntil(() -> main.messagePopup != null, 5000));
		main.messagePopup.findViewById(R.id.popup_message_confirm).performClick();
		main.findViewById(R.id.btnAlternatives).performClick();
		main.findViewById(R.id.ButtonSam3001Pris).performClick();
		// "This job" asks the price at the started job's time instead of a time from the wheels.
		dialog().findViewById(R.id.options_sam3001_price_thisjob).performClick();
		String second = t.plusHours(1).toString("HH:mm") + "-" + t.plusHours(1).plusMinutes(30).toString("HH:mm") + ": 79.0";
		assertTrue(h.waitUntil(() -> main.messagePopup != null, 5000));
		assertTrue(popupRows(main).get(0).endsWith("Pris: " + second));
		main.messagePopup.findViewById(R.id.popup_message_confirm).performClick();

		main.findViewById(R.id.btnHistory).performClick();
		main.findViewById(R.id.history_btn_prices).performClick();
		String history = text(dialog(), R.id.popup_confirm_tv_message);
		// History holds both rows and ends with their sum, 79.0 + 79.0 = 158.0.
		assertTrue(history, history.contains(first) && history.contains(second) && history.endsWith("TOTALT:\t158.0"));
	}

	@Test
	public void sam3001Commands()
	{
		MainActivity main = login();
		main.findViewById(R.id.btnAlternatives).performClick();
		// For this system type the options flipper shows child 2, while PASS shows 3 and ALFA 4.
		assertEquals(2, ((ViewFlipper)main.findViewById(R.id.viewFlipper1)).getDisplayedChild());

		// Jobs by hour: with its jobs cleared, the driver fetches those of the hour of job 40 (the
		// rows are this hour and the next three), then tomorrow's (the fifth row)
		DateTime t = DateTime.now().plusHours(1);
		h.pushAndConfirm(main, 101, job(40, t), job(41, t.withTimeAtStartOfDay().plusDays(1).plusHours(12)));
		// Clearing the database and reading it back leaves the service with no jobs, so only jobs
		// fetched by hour return.
		shadowOf(main).clickMenuItem(R.id.main_menu_clearJobsFromDb);
		shadowOf(main).clickMenuItem(R.id.main_menu_readJobsFromDb);
		main.findViewById(R.id.ButtonSam3001Uppdrag).performClick();
		// The row is the number of whole hours from the start of the current hour to job 40's
		// pickup, e.g. 1 at 14:20 with a pickup at 15:20.
		tapRow(dialog(), Hours.hoursBetween(DateTime.now().hourOfDay().roundFloorCopy(), t).getHours());
		assertTrue(h.waitUntil(() -> SRef.sicService.getJob(40) != null, 5000));
		// After a short idle, job 41, due at noon tomorrow, is still absent, so an hour fetch
		// brings only that hour's jobs.
		h.idle(300);
		assertNull(SRef.sicService.getJob(41));
		main.newJobsPopup.findViewById(R.id.popup_message_confirm).performClick();
		main.findViewById(R.id.ButtonSam3001Uppdrag).performClick();
		// Row 4 follows the four hour rows and fetches tomorrow, which brings job 41.
		tapRow(dialog(), 4);
		assertTrue(h.waitUntil(() -> SRef.sicService.getJob(41) != null, 5000));
		main.newJobsPopup.findViewById(R.id.popup_message_confirm).performClick();

		// Free in area: a non-number is refused
		main.findViewById(R.id.ButtonSam3001LedigOmr).performClick();
		AlertDialog d = dialog();
		((EditText)d.findViewById(R.id.options_sam3001_area)).setText("x");
		d.findViewById(R.id.free_submit).performClick();
		// The area must be a number, so "x" is refused with a toast.
		assertEquals("Endast siffror är giltiga", ShadowToast.getTextOfLatestToast());
		((EditText)d.findViewById(R.id.options_sam3001_area)).setText("7");
		d.findViewById(R.id.free_submit).performClick();
		assertEquals(7, sent(ReportFree.class, 1).get(0).Area);

		main.findViewById(R.id.ButtonSam3001KortaTur).performClick();
		d = dialog();
		wheel(d, R.id.shortentrip_wheel_hour, 15);
		wheel(d, R.id.shortentrip_wheel_minute, 45);
		d.findViewById(R.id.submit).performClick();
		assertEquals("15:45", new DateTime(sent(ShortenJob.class, 1).get(0).Time).toString("HH:mm"));

		// Custom code: empty is refused
		main.findViewById(R.id.buttonSam3001ValfriKod).performClick();
		d = dialog();
		d.findViewById(R.id.submit).performClick();
		// An empty code is refused before anything is sent.
		assertEquals("Fel: Fältet måste fyllas i", ShadowToast.getTextOfLatestToast());
		((EditText)d.findViewById(R.id.options_sam3001_code)).setText("77");
		d.findViewById(R.id.submit).performClick();
		assertEquals(77, sent(SendCustomCode.class, 1).get(0).Code);

		// Line: this, next, then line and departure (bad input gives wrong_data)
		main.findViewById(R.id.ButtonSam3001Linje).performClick();
		dialog().findViewById(R.id.options_sam3001_btn_this).performClick();
		main.findViewById(R.id.ButtonSam3001Linje).performClick();
		dialog().findViewById(R.id.options_sam3001_btn_next).performClick();
		main.findViewById(R.id.ButtonSam3001Linje).performClick();
		d = dialog();
		// With line and departure empty, a confirm box opens with the wrong-data header; d still
		// refers to the line dialog for the retry.
		d.findViewById(R.id.options_sam3001_btn_submit).performClick();
		assertEquals("Felaktiga uppgifter", text(dialog(), R.id.popup_confirm_tv_header));
		dialog().findViewById(R.id.popup_confirm_btn_confirm).performClick();
		((EditText)d.findViewById(R.id.options_sam3001_line_line)).setText("5");
		((EditText)d.findViewById(R.id.options_sam3001_line_departure)).setText("3");
		d.findViewById(R.id.options_sam3001_btn_submit).performClick();
		GetRouteJobs grj = sent(GetRouteJobs.class, 1).get(0);
		assertEquals("5/3", grj.route + "/" + grj.tur);
		// Four GetJobs have been sent by now: two from the hour rows, then the third and fourth
		// from the this and next buttons, whose Hour fields are expected to be 6 and 7.
		List<GetJobs> hours = sent(GetJobs.class, 4);
		assertEquals("6 7", hours.get(2).Hour + " " + hours.get(3).Hour);
	}

	@Test
	public void passCommandsAndEndOfShiftReportPrinted() throws Exception
	{
		// The PASS central adds a driver login after the car login.
		h.passCentral();
		h.typeLogin(h.startToLogin(), "101", "1234");
		DriverLoginActivity dl = h.waitForActivity(DriverLoginActivity.class, 5000);
		((EditText)dl.findViewById(R.id.driverlogin_driverId)).setText("7");
		((EditText)dl.findViewById(R.id.driverlogin_password)).setText("77");
		dl.findViewById(R.id.driverlogin_sign_in_button).performClick();
		MainActivity main = h.waitForActivity(MainActivity.class, 5000);
		ByteArrayOutputStream paper = new ByteArrayOutputStream();
		// The printer writes to memory, and its empty input stream never gives a reply.
		SRef.mPrinter = new Printer(new ByteArrayInputStream(new byte[0]), paper);
		main.findViewById(R.id.btnAlternatives).performClick();
		assertEquals(3, ((ViewFlipper)main.findViewById(R.id.viewFlipper1)).getDisplayedChild());

		// Free text: empty is not sent
		main.findViewById(R.id.options_pass_sendText).performClick();
		// An empty text field is not sent and a toast says so.
		assertEquals("Ej skickat, för få tecken", ShadowToast.getTextOfLatestToast());
		((EditText)main.findViewById(R.id.options_pass_textField)).setText("Hej");
		main.findViewById(R.id.options_pass_sendText).performClick();
		sent(PassFreeText.class, 1);
		main.findViewById(R.id.options_pass_messages).performClick();
		// The row chosen from the message list is sent as a PassFreeText.
		tapRow(dialog(), 2);
		sent(PassFreeText.class, 2);
		main.findViewById(R.id.options_pass_customCode_btn).performClick();
		AlertDialog d = dialog();
		((EditText)d.findViewById(R.id.options_pass_customCode_code)).setText("123");
		d.findViewById(R.id.submit).performClick();
		sent(PassFreeText.class, 3);
		main.findViewById(R.id.options_pass_customCode_btn).performClick();
		d = dialog();
		((EditText)d.findViewById(R.id.options_pass_customCode_code)).setText("Ring mig");
		((RadioButton)d.findViewById(R.id.options_pass_customerCode_radio1)).performClick();
		d.findViewById(R.id.submit).performClick();
		sent(PassFreeText.class, 4);

		main.findViewById(R.id.options_pass_paus).performClick();
		// The PASS pause dialog hides the area field and submits without one.
		assertEquals(View.GONE, dialog().findViewById(R.id.pause_area).getVisibility());
		dialog().findViewById(R.id.pause_submit).performClick();
		sent(RequestPause.class, 1);

		// Logout asks for the end-of-shift report, shows and prints it when it arrives
		main.findViewById(R.id.options_pass_logout).performClick();
		// Continuing sends a fifth PassFreeText and opens the waiting dialog; Logout is only sent
		// once that dialog is quit.
		dialog().findViewById(R.id.options_pass_logout_btn_continue).performClick();
		AlertDialog waiting = dialog();
		ArrayList<String> texts = new ArrayList<String>();
		for (PassFreeText p : sent(PassFreeText.class, 5))
			texts.add(p.Text + " " + p.TextTypeString);
		// Texts arrive in the order they were sent, each with its type.
		assertEquals(Arrays.asList("Hej TEXT", "244 STATUS", "123 STATUS", "Ring mig TEXT", "327 TEXT"), texts);

		PrintOrder po = new PrintOrder();
		po.PrintString = "Pass 07:00-15:00{br}Uppdrag: 12";
		h.central.push(101, po);
		assertTrue(h.waitUntil(() -> "Slutrapporten är utskriven".equals(text(waiting, R.id.options_pass_waitingforreport_header)), 5000));
		assertEquals(po.PrintString, text(waiting, R.id.options_pass_waitingforreport_reportText));
		// Decoded as Cp1252; the {br} in the print string comes out as a newline on paper, under a
		// SLUTRAPPORT heading.
		String printed = paper.toString("Cp1252");
		assertTrue(printed, printed.contains("SLUTRAPPORT") && printed.contains("Pass 07:00-15:00\nUppdrag: 12"));

		waiting.findViewById(R.id.options_pass_waitingforreport_btn_quit).performClick();
		// Quitting the report returns to LoginActivity and sends Logout.
		assertNotNull(h.waitForActivity(LoginActivity.class, 3000));
		sent(Logout.class, 1);
	}

	@Test
	public void alfaSyncsTheJobList()
	{
		// Both are set before login, so the ALFA options page is shown.
		h.central.systemType = "ALFA";
		h.central.protocolType = "ALFACOM";
		MainActivity main = login();
		DateTime t = DateTime.now();
		h.pushAndConfirm(main, 101, job(40, t.plusHours(1)), job(41, t.plusHours(2)));
		main.findViewById(R.id.btnAlternatives).performClick();
		assertEquals(4, ((ViewFlipper)main.findViewById(R.id.viewFlipper1)).getDisplayedChild());

		// The count is taken first because SyncJobList packets may already have been sent, so the
		// new one sits at that index.
		int syncs = h.central.received(SyncJobList.class).size();
		main.findViewById(R.id.options_alfa_misc_btn).performClick();
		tapRow(dialog(), 0);
		// The synced list carries both job ids in pickup order.
		assertEquals(Arrays.asList(40, 41), sent(SyncJobList.class, syncs + 1).get(syncs).JobList);
	}

	@Test
	public void routeInfoShownTappedAndRemoved()
	{
		MainActivity main = login();
		DateTime start = DateTime.now().plusHours(1);
		RouteInfoPush rip = new RouteInfoPush();
		rip.RouteInfo = new RouteInfo();
		rip.RouteInfo.LineNbr = 5;
		rip.RouteInfo.DepartureNbr = 3;
		rip.RouteInfo.TimeStart = start.toDate();
		rip.RouteInfo.TimeEnd = start.plusHours(1).toDate();
		h.central.push(101, rip);
		// The push carries the id that the central gives it
		assertTrue(new ProtocolContainer(rip).toJSON().contains("\"RouteInfoPush:#zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle\""));
		// The push adds a single node to the job list.
		ListView nodes = main.findViewById(R.id.ListViewNodes);
		assertTrue(h.waitUntil(() -> nodes.getAdapter().getCount() == 1, 5000));
		JobNode n = (JobNode)nodes.getAdapter().getItem(0);
		// The node's customer name is built from the line and departure, and its address from the
		// start and end times.
		assertEquals("Linje 5 avgång 3", n.customerName);
		assertEquals(start.toString("HH:mm") + " - " + start.plusHours(1).toString("HH:mm"), n.address.Name);
		assertEquals(View.VISIBLE, main.findViewById(R.id.joblist_nodeList).getVisibility());

		shadowOf(nodes).performItemClick(0);
		// Tapping the node sends GetRouteJobs for that line and departure, then asks whether to
		// remove the info.
		GetRouteJobs grj = sent(GetRouteJobs.class, 1).get(0);
		assertEquals("5/3", grj.route + "/" + grj.tur);
		assertEquals("Ta bort linjeinfo?", text(dialog(), R.id.popup_confirm_tv_header));
		dialog().findViewById(R.id.popup_confirm_btn_yes).performClick();
		// Answering yes removes the node and hides the list.
		assertTrue(h.waitUntil(() -> main.findViewById(R.id.joblist_nodeList).getVisibility() == View.GONE, 2000));
		assertTrue(SRef.sicService.getJobNodes().isEmpty());
	}
}
