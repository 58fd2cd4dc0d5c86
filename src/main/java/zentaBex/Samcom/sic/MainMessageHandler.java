/*
 * Routes each incoming protocol container either to the vehicle service and popups or to a waiting
 * queue. A GetMessagesReply is unpacked: every inner message is acknowledged to the server, then
 * run back through processMessage. Every other message is handled at once only while the app is in
 * the foreground or when it is an Ack. Otherwise it is parked in WaitingMessagesHandler until
 * processAllWaitingMessages drains it. Init must run first, because the popup branches call
 * mainActivity.showMessagePopup. While overrideMessageHandler is set, it receives the messages
 * that would otherwise reach the built-in branches.
 */
package zentaBex.Samcom.sic;

import android.util.Log;
import android.view.Window;

import java.util.ArrayList;

import org.joda.time.DateTime;

import zentaBex.Samcom.SICJsonProtocol.DataPackets.Ack;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FreeText;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetMessagesReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetPriceReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobNoShowReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobStartReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.LoginReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RequestPauseReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.JobCancel;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.JobPush;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.RemovePause;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.RouteInfoPush;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job;
import zentaBex.Samcom.SICJsonProtocol.Objects.Pause;
import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;

public class MainMessageHandler {

	
	private static Window window = null;
	/**
	 * Stays null until Init, so JobNoShowReply, JobStartReply, FreeText and GetPriceReply messages
	 * need Init to have been called before they arrive.
	 */
	private static MainActivity mainActivity = null;
	/**
	 * When non-null, it takes every message that passes the foreground-or-Ack check, including
	 * LoginReply and Ack, and no built-in branch runs for it.
	 */
	public static MessageHandler.IMessageHandler overrideMessageHandler = null;
	
	public static void Init(Window w, MainActivity m)
	{
		window = w;
		mainActivity = m;
	}
	
	/**
	 * Each pulled message goes back through processMessage, so a non-Ack message is queued again
	 * if the app is still in the background. The notification then shows whatever count remains.
	 * For example, 3 queued messages handled in the foreground leave a count of 0.
	 */
	public static void processAllWaitingMessages()
	{
		ArrayList<ProtocolContainer> list = WaitingMessagesHandler.PullAllMessages();
		if(list != null) {
			for (ProtocolContainer pc : list) {
				processMessage(pc);
			}
		}
		// The notification text follows the pattern "<vehicle> <carId>. <count> <unread
		// messages>", with the labels taken from string resources.
		SRef.sicService.updateNotification(SRef.currentActivity.getString(R.string.vehicle) + " " + SRef.carId + ". " + WaitingMessagesHandler.Count() + " " + SRef.currentActivity.getString(R.string.unread_messages));

	}
	
	/**
	 * A null container or a null SubPacket is ignored silently. Dispatch compares exact classes
	 * with getClass() ==, so a subclass of a packet type matches no branch and only reaches the
	 * final log line.
	 */
	public static void processMessage(ProtocolContainer pc)
	{
		if( pc != null && pc.SubPacket != null)
		{
			if(pc.SubPacket.getClass() == GetMessagesReply.class)
			{
				GetMessagesReply gmr = (GetMessagesReply)pc.SubPacket;
				// All inner messages are acknowledged first and processed afterwards. Each message
				// is added before its Ack is sent, so it is still processed even when sending its
				// Ack throws.
				ArrayList<ProtocolContainer> received = new ArrayList<ProtocolContainer>();
				if(gmr.Messages != null) {
					for(ProtocolContainer pcNew : gmr.Messages)
					{
						// A failure for one message is printed, and the loop continues with the
						// next message.
						try {
							received.add(pcNew);
                            Ack ack = new Ack(pcNew.MessageId);
                            SICApplication.callWebServiceAsync(new ProtocolContainer(ack), null);
							
						} catch (Exception e) {
							System.out.println(e.toString());
						}
					}
				}
				for(ProtocolContainer pc2 : received)
				{
					processMessage(pc2);					
				}
				// Only in the background, and only when the nested processing left something
				// queued, is the service raised to foreground with the current unread count.
				if(SICApplication.isForeground == false)
				{
					if(WaitingMessagesHandler.Count() > 0)
					{
						SRef.sicService.setUpAsForeground(SRef.currentActivity.getString(R.string.vehicle)
                                + " " + SRef.carId
                                + ". " + WaitingMessagesHandler.Count() + " "
                                + SRef.currentActivity.getString(R.string.unread_messages));}
				}
				
			}
			else if(SICApplication.isForeground == true || pc.SubPacket.getClass() == Ack.class) //Ack is always processed, even when in background
			{
				if(overrideMessageHandler != null)
					overrideMessageHandler.processMessage(pc);
				else if(pc.SubPacket.getClass() == LoginReply.class)
				{
					LoginReply lr = (LoginReply)pc.SubPacket;
					
					// A LoginReply is applied only when the login screen is the current activity.
					// Otherwise it is dropped and IsLoggedIn stays unchanged.
					if(SRef.currentActivity != null
							&& SRef.currentActivity.getClass() == LoginActivity.class)
					{
						LoginActivity la = (LoginActivity)SRef.currentActivity;
						la.setLoginReply(lr);
						SICApplication.IsLoggedIn = lr.isSuccess();
						if(lr.isSuccess())
                        {
                            // The token is replaced only on success, so a failed login keeps any
                            // earlier token.
                            SICApplication.authToken = lr.AuthToken;
                        }
					}
				}
				else if(pc.SubPacket.getClass() == JobPush.class)
				{
					//add job to client
					JobPush jp = (JobPush)pc.SubPacket;
					SRef.sicService.addJob(jp.Job);
				}
				else if(pc.SubPacket.getClass() == JobNoShowReply.class)
				{
					JobNoShowReply jp = (JobNoShowReply)pc.SubPacket;
					// A reply for a job id the service does not know is dropped without any popup.
					Job j = SRef.sicService.getJob(jp.JobId);
					if(j != null)
					{
						// An empty Faults list counts as success and moves the job to Bom. Any
						// fault instead shows the reply's Message text.
						if(jp.Faults.size() == 0) {
                            SRef.sicService.setJobStatus(jp.JobId, Job.JobStates.Bom);
                            SicMessage sm = new SicMessage(SRef.currentActivity.getString(R.string.noshow_noted), SRef.currentActivity.getString(R.string.noshow_noted) + " " + SRef.currentActivity.getString(R.string.preposition_for) + " " + j.Customer.Firstname + " " + j.Customer.Lastname, pc.MessageId);
                            mainActivity.showMessagePopup(sm, true);
                        }
						else {
                            SicMessage sm = new SicMessage(SRef.currentActivity.getString(R.string.noshow_failed), SRef.currentActivity.getString(R.string.noshow_failed) + " [" + new DateTime(j.TimePickupNegotiated).toString("HH:mm") + " " + j.Customer.Firstname + " " + j.Customer.Lastname + "]: " + jp.Message, pc.MessageId);
                            mainActivity.showMessagePopup(sm, true);
                        }
					}
				}
				else if(pc.SubPacket.getClass() == JobStartReply.class)
				{
					JobStartReply jp = (JobStartReply)pc.SubPacket;
					Job j = SRef.sicService.getJob(jp.JobId);
					SicMessage sm;
					if(j != null)
					{
						if(jp.Faults.size() == 0) {
                            // The pickup time is the local clock when the reply is handled, not a
                            // server value.
                            j.TimePickedUp = DateTime.now();
                            SRef.sicService.setJobStatus(jp.JobId, Job.JobStates.Påbörjad);
                            sm = new SicMessage(SRef.currentActivity.getString(R.string.job_started), "ID " + SRef.currentActivity.getString(R.string.preposition_for) + " " + new DateTime(j.TimePickupNegotiated).toString("HH:mm") + " " + j.Customer.Firstname + " " + j.Customer.Lastname + " OK, " + SRef.currentActivity.getString(R.string.job_started).toLowerCase(), pc.MessageId);
                        } else {
                            sm = new SicMessage(SRef.currentActivity.getString(R.string.job_not_started), SRef.currentActivity.getString(R.string.could_not_start_job) + " [" + new DateTime(j.TimePickupNegotiated).toString("HH:mm") + " " + j.Customer.Firstname + " " + j.Customer.Lastname + "]: " + jp.getFaultString(), pc.MessageId);
                        }
					}
					else {
                        // Unlike JobNoShowReply, an unknown job still produces a popup that names
                        // the id.
                        sm = new SicMessage(SRef.currentActivity.getString(R.string.job_not_started), SRef.currentActivity.getString(R.string.job) + " " + jp.JobId + " " + SRef.currentActivity.getString(R.string.could_not_be_found), pc.MessageId);
                    }
					mainActivity.showMessagePopup(sm, true);
				}
				else if(pc.SubPacket.getClass() == FreeText.class)
				{
					FreeText ft = (FreeText)pc.SubPacket;
					SicMessage sm = new SicMessage(SRef.currentActivity.getString(R.string.textmessage), ft.Message, pc.MessageId);
					mainActivity.showMessagePopup(sm, true);
				}
				else if(pc.SubPacket.getClass() == RequestPauseReply.class)
				{
					//add pause to client
					RequestPauseReply rpr = (RequestPauseReply)pc.SubPacket;
					SRef.sicService.addPause(rpr.Pause);
				}
				else if(pc.SubPacket.getClass() == RemovePause.class)
				{
					//remove pause from client
					RemovePause rpr = (RemovePause)pc.SubPacket;
					// A removal for a pause id the service does not hold is ignored.
					Pause p = SRef.sicService.getPause(rpr.PausId);
					if(p != null)
					{
						SRef.sicService.removePause(p);
					}
				}
				else if(pc.SubPacket.getClass() == JobCancel.class)
				{
					JobCancel rpr = (JobCancel)pc.SubPacket;
					SRef.sicService.cancelJob(rpr.JobId);
				}				
				else if(pc.SubPacket.getClass() == Ack.class)
				{
					//nothing to do for an Ack
				}
				else if(pc.SubPacket.getClass() == GetPriceReply.class)
				{
                    // Any exception while recording or formatting the price becomes a generic
                    // error popup. addPriceReply may already have run before the failure.
                    try {
                        GetPriceReply gpr = (GetPriceReply) pc.SubPacket;
                        SRef.sicService.addPriceReply(gpr);
                        SicMessage sm = new SicMessage(SRef.currentActivity.getString(R.string.price), new DateTime(gpr.StartTime).toString("HH:mm") + "-" + new DateTime(gpr.EndTime).toString("HH:mm") + ": " + gpr.Sum, pc.MessageId);
                        mainActivity.showMessagePopup(sm, true);
                    } catch (Exception e) {
                        SicMessage sm = new SicMessage(SRef.currentActivity.getString(R.string.error), "Could not display price message", pc.MessageId);
                        mainActivity.showMessagePopup(sm, true);
                    }
				}
				else if(pc.SubPacket.getClass() == RouteInfoPush.class)
				{
					RouteInfoPush rip = (RouteInfoPush)pc.SubPacket;
                    SRef.sicService.addRouteInfo(rip.RouteInfo);
				}
				else
				{
					// Unhandled packet types are only logged and then discarded.
					Log.e("Samcom", "No convert for " + pc.SubPacket.getClass().getName());
				}
			}
			else
			{
				// Reached for non-Ack messages while the app is in the background.
				// processAllWaitingMessages replays them later.
				WaitingMessagesHandler.AddMessage(pc);
			}
		}
	}
}
