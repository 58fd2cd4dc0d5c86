/*
 * Empty packet type that adds no fields beyond those of DataPacket.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;

public class LoginDriverReply extends DataPacket {
}
