/*
 * Packet carrying a new shortened job time, whose Date is written to JSON through
 * CustomDateSerializer instead of the default.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001;

import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import zentaBex.Samcom.SICJsonProtocol.CustomDateSerializer;
import zentaBex.Samcom.SICJsonProtocol.DataPacket;

public class ShortenJob extends DataPacket {
	/**
	 * New shorten job time
	 */
	@JsonSerialize(using=CustomDateSerializer.class)
	public Date Time;
}
