/*
 * Packet carrying one list of Integer job ids.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

import java.util.ArrayList;

public class SyncJobList extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public ArrayList<Integer> JobList;
}
