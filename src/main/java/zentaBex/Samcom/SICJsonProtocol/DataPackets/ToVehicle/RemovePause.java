/*
 * Packet that carries only the id of a pause to remove.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;

public class RemovePause extends DataPacket {
	public long PausId;
}
