/*
 * Empty packet type that adds no fields beyond those of DataPacket.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;

public class ShortenJobReply extends DataPacket {
}
