/*
 * Packet that wraps a single RouteInfo object, holding the route details being sent.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;
import zentaBex.Samcom.SICJsonProtocol.Objects.RouteInfo;

public class RouteInfoPush extends DataPacket {
	/**
	 * The pushed new route info 
	 */
	public RouteInfo RouteInfo;
}
