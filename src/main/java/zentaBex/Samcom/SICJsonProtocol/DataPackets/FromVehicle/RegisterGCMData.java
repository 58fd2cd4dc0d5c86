/*
 * Packet carrying a GCM registration id together with car and hardware id strings.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class RegisterGCMData extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String GCM_registration_id;
	public String CarId;
	public String HardwareId;
}
