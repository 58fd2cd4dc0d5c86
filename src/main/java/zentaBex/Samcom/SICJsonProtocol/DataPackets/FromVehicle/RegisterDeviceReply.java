/*
 * Reply packet carrying one int DeviceId, which defaults to 0.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class RegisterDeviceReply extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public int DeviceId;
}
