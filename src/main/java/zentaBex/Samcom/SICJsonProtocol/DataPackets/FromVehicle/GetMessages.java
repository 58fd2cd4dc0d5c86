/*
 * Packet carrying one HardwareId, which the empty constructor leaves null.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class GetMessages extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String HardwareId;

	public GetMessages() {
		
	}
}
