/*
 * Packet with one Time field whose JSON output is written through CustomDateSerializer rather than
 * Jackson's own date handling.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class GetPrice extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	@JsonSerialize(using = zentaBex.Samcom.SICJsonProtocol.CustomDateSerializer.class)
	public Date Time;
}
