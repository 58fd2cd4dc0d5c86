/*
 * Packet listing Integer job ids together with one NbrOfMinutes count.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

import java.util.ArrayList;

public class ReportDelay extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public ArrayList<Integer> JobList;
	public int NbrOfMinutes;
}
