/*
 * Packet reporting a finished job and its location; the constructor doesn't set StartCodeUsed,
 * which stays 0 unless assigned.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

import zentaBex.Samcom.SICJsonProtocol.Objects.GeoLocation;

public class JobFinish extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public long JobId;
	public int StartCodeUsed;
	public GeoLocation Location;
	
	public JobFinish (long jobId, GeoLocation location) {
		JobId = jobId;
		Location = location;
	}
}
