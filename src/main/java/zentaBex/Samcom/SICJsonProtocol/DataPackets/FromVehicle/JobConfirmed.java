package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

import java.util.ArrayList;

public class JobConfirmed extends zentaBex.Samcom.SICJsonProtocol.DataPacket { //For acknowledging full job reception
	/**
	 * Ids are Long here, but Integer in SyncJobList and ReportDelay.
	 */
	public ArrayList<Long> JobIds;
}
