/*
 * Packet reporting a job no-show with a reason id, reason text and location; the constructor fills
 * those and JobId, while ExternalJobId stays 0 unless assigned afterwards.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

import zentaBex.Samcom.SICJsonProtocol.Objects.GeoLocation;

public class JobNoShow extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public long JobId;
	public long ExternalJobId;
	public int ReasonId;
	public String ReasonText;
	public GeoLocation Location;
	
	public JobNoShow (long jobId, String reasonText, int reasonId, GeoLocation location) {
		JobId = jobId;
		ReasonText = reasonText;
		ReasonId = reasonId;
		Location = location;
	}
}
