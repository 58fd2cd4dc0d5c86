/*
 * Reply packet with a job id, a sum and start and end times; both Date fields are read from JSON
 * through CustomDateDeserializer, and writing them uses Jackson's normal handling.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class GetPriceReply extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public int JobId;

	@JsonDeserialize(using = zentaBex.Samcom.SICJsonProtocol.CustomDateDeserializer.class)
	public Date StartTime;
	
	@JsonDeserialize(using = zentaBex.Samcom.SICJsonProtocol.CustomDateDeserializer.class)
	public Date EndTime;

	public double Sum;
}
