/*
 * Serves as the common base of every packet type exchanged as JSON, using Jackson's name-based
 * polymorphic typing. On reading, Jackson takes the "__type" property, finds the class registered
 * under that exact string in the table below and fills that subclass; when a subclass is written,
 * its registered string goes out as "__type". Every packet also inherits the Faults list.
 * isSuccess and getFaultString both read only that list and treat a null list the same as an empty
 * one, so their answers always agree.
 */
package zentaBex.Samcom.SICJsonProtocol;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

import zentaBex.Samcom.SICJsonProtocol.DataPackets.Ack;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FreeText;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.ExceptionReport;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetMessages;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetMessagesReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetPrice;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.GetPriceReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobCancelConfirmed;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobConfirmed;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobFinish;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobFinishReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobNoShow;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobNoShowReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobStart;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.JobStartReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.Login;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.LoginReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.Logout;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.LoginDriver;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.LoginDriverReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.PassFreeText;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PreLoginRequest;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PreLoginRequestReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PreferenceSummary;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RegisterDevice;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RegisterDeviceReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RegisterGCMData;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RegisterGCMDataReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.ReportDelay;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.ReportDelayReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RequestPause;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.RequestPauseReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.GetJobs;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.GetJobsReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.GetRouteJobs;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.ReportFree;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.ReportFreeReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.SendCustomCode;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.ShortenJob;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.ShortenJobReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.Screendump;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SendGpsLocation;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SyncJobList;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.SendAppData;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.TextMessage;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.JobCancel;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.JobPush;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.PrintOrder;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.RemovePause;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.RouteInfoPush;

/**
 * The names are compared as exact strings, so case, the colon and every dot must match what the
 * other side sends. An incoming "__type" missing from this table cannot be resolved, and Jackson
 * fails the read with a mapping exception instead of falling back to DataPacket. A new packet
 * class can only be read through DataPacket once it has its own entry here. Each class and each
 * name appears once, so the mapping holds in both directions: reading a name gives one class, and
 * writing a class gives one name.
 */
@JsonSubTypes({
        // Example: {"__type":"Login:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", ...}
        // is read as a Login. The part after "#" belongs only to the id and need not match the
        // Java package. SendAppData and TextMessage live in DataPackets but are named under
        // DataPackets.FromVehicle. Moving or renaming a class therefore leaves its wire id as
        // written here.
        @JsonSubTypes.Type(name = "Login:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = Login.class),
        @JsonSubTypes.Type(name = "LoginReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = LoginReply.class),
        @JsonSubTypes.Type(name = "SendAppData:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = SendAppData.class),
        @JsonSubTypes.Type(name = "TextMessage:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = TextMessage.class),
        @JsonSubTypes.Type(name = "GetMessages:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = GetMessages.class),
        @JsonSubTypes.Type(name = "GetMessagesReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = GetMessagesReply.class),
        @JsonSubTypes.Type(name = "Ack:#zentaBex.Samcom.SICJsonProtocol.DataPackets", value = Ack.class),
        @JsonSubTypes.Type(name = "PreLoginRequest:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = PreLoginRequest.class),
        @JsonSubTypes.Type(name = "PreLoginRequestReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = PreLoginRequestReply.class),
        @JsonSubTypes.Type(name = "RegisterDevice:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = RegisterDevice.class),
        @JsonSubTypes.Type(name = "RegisterDeviceReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = RegisterDeviceReply.class),
        @JsonSubTypes.Type(name = "PreferenceSummary:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = PreferenceSummary.class),
        @JsonSubTypes.Type(name = "SendGpsLocation:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = SendGpsLocation.class),
        @JsonSubTypes.Type(name = "JobPush:#zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle", value = JobPush.class),
        @JsonSubTypes.Type(name = "JobStart:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = JobStart.class),
        @JsonSubTypes.Type(name = "JobStartReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = JobStartReply.class),
        @JsonSubTypes.Type(name = "JobNoShow:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = JobNoShow.class),
        @JsonSubTypes.Type(name = "JobNoShowReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = JobNoShowReply.class),
        @JsonSubTypes.Type(name = "FreeText:#zentaBex.Samcom.SICJsonProtocol.DataPackets", value = FreeText.class),
        @JsonSubTypes.Type(name = "JobFinish:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = JobFinish.class),
        @JsonSubTypes.Type(name = "JobFinishReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = JobFinishReply.class),
        @JsonSubTypes.Type(name = "GetJobs:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001", value = GetJobs.class),
        @JsonSubTypes.Type(name = "GetJobsReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001", value = GetJobsReply.class),
        @JsonSubTypes.Type(name = "RequestPause:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = RequestPause.class),
        @JsonSubTypes.Type(name = "RequestPauseReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = RequestPauseReply.class),
        @JsonSubTypes.Type(name = "ReportDelay:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = ReportDelay.class),
        @JsonSubTypes.Type(name = "ReportDelayReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = ReportDelayReply.class),
        @JsonSubTypes.Type(name = "ReportFree:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001", value = ReportFree.class),
        @JsonSubTypes.Type(name = "ReportFreeReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001", value = ReportFreeReply.class),
        @JsonSubTypes.Type(name = "GetPrice:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = GetPrice.class),
        @JsonSubTypes.Type(name = "GetPriceReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = GetPriceReply.class),
        @JsonSubTypes.Type(name = "ShortenJob:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001", value = ShortenJob.class),
        @JsonSubTypes.Type(name = "ShortenJobReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001", value = ShortenJobReply.class),
        @JsonSubTypes.Type(name = "PassFreeText:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS", value = PassFreeText.class),
        @JsonSubTypes.Type(name = "PrintOrder:#zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle", value = PrintOrder.class),
        @JsonSubTypes.Type(name = "Logout:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = Logout.class),
        @JsonSubTypes.Type(name = "LoginDriver:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS", value = LoginDriver.class),
        @JsonSubTypes.Type(name = "LoginDriverReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS", value = LoginDriverReply.class),
        @JsonSubTypes.Type(name = "RegisterGCMData:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = RegisterGCMData.class),
        @JsonSubTypes.Type(name = "RegisterGCMDataReply:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = RegisterGCMDataReply.class),
        @JsonSubTypes.Type(name = "JobCancel:#zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle", value = JobCancel.class),
        @JsonSubTypes.Type(name = "JobConfirmed:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = JobConfirmed.class),
        @JsonSubTypes.Type(name = "JobCancelConfirmed:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = JobCancelConfirmed.class),
        @JsonSubTypes.Type(name = "GetRouteJobs:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001", value = GetRouteJobs.class),
        @JsonSubTypes.Type(name = "SendCustomCode:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001", value = SendCustomCode.class),
        @JsonSubTypes.Type(name = "ExceptionReport:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = ExceptionReport.class),
        @JsonSubTypes.Type(name = "Screendump:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = Screendump.class),
        @JsonSubTypes.Type(name = "SyncJobList:#zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle", value = SyncJobList.class),
        @JsonSubTypes.Type(name = "RemovePause:#zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle", value = RemovePause.class),
        @JsonSubTypes.Type(name = "RouteInfoPush:#zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle", value = RouteInfoPush.class), })
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "__type", use = JsonTypeInfo.Id.NAME)
public class DataPacket
{
    // Because the field is public and non-final, Jackson writes it as a "Faults" array and
    // replaces it when reading. A JSON null there leaves the field null, which is why both methods
    // below check for null before using it. Starting with an empty list means a packet built
    // locally reports success, and it is written with an empty array unless faults are added.
    public ArrayList<Fault> Faults = new ArrayList<Fault>();

    // With Jackson's default detection of is- and get-methods, this method and getFaultString are
    // also written as "success" and "faultString" properties when a packet is serialized.
    public boolean isSuccess()
    {
        // Only the count of entries matters, not their content: null gives true, [] gives true,
        // and a single Fault whose ShortName and FaultMessage are both null already gives false.
        return Faults == null || Faults.size() == 0; // empty faults lists returns true as well.
    }

    // Joins the FaultMessage of each fault into one string; ShortName never appears in the result.
    public String getFaultString()
    {
        // Stays empty when there is nothing to join, so callers get "" rather than null.
        String ret = "";
        // The null test must come first: a for-each over a null list would throw
        // NullPointerException, and && stops before size() is called on null.
        if (Faults != null && Faults.size() > 0)
        {
            // Keeps list order, so messages appear in the order the faults sit in the list.
            for (Fault f : Faults)
            {
                // Every message, the last one included, is followed by CRLF. For faults "Bad id"
                // and "Timeout" the result is "Bad id\r\nTimeout\r\n". A null FaultMessage is
                // concatenated as the four letters null.
                ret += f.FaultMessage + "\r\n";
            }
        }
        // The result is empty exactly when isSuccess returns true, because any listed fault adds
        // at least the CRLF.
        return ret;
    }
}
