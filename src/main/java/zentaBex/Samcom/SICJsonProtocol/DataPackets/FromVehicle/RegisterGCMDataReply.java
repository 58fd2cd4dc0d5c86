/*
 * Reply packet with no fields beyond those it inherits from DataPacket.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class RegisterGCMDataReply extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public RegisterGCMDataReply () {
		
	}
}
