/*
 * Packet asking for a pause in an Area between From and To; both dates are written to JSON through
 * CustomDateSerializer, and neither has a deserializer annotation.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class RequestPause extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public int Area;
	
	@JsonSerialize(using = zentaBex.Samcom.SICJsonProtocol.CustomDateSerializer.class)
	public Date From;
	
	@JsonSerialize(using = zentaBex.Samcom.SICJsonProtocol.CustomDateSerializer.class)
	public Date To;
}
