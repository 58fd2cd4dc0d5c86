/*
 * Packet with device model, email, hardware id and central number, each filled by direct field
 * assignment.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class RegisterDevice extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String DeviceModel;
	public String Email;
	public String HardwareId;
	public int Central;
}
