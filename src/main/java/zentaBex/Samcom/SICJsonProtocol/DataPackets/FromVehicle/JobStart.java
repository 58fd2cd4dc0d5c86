/*
 * Packet reporting a job start with its start code and GeoLocation; the only constructor takes all
 * three values, so there is no empty constructor.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

import zentaBex.Samcom.SICJsonProtocol.Objects.GeoLocation;

public class JobStart extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public long JobId;
	public int StartCode;
	public GeoLocation Location;
	
	public JobStart (long jobId, int startCode, GeoLocation location) {
		JobId = jobId;
		StartCode = startCode;
		Location = location;
	}
}
