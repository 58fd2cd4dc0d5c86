/*
 * Packet with version, SIM and hardware details; only HardwareId comes from the constructor, and
 * the other fields stay 0 or null until assigned.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class PreLoginRequest extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public int ProtocolVersion;
	public int VersionCode;
	public String VersionName;
	public String HardwareId;
	public String SimCardId;
	public String SimCardPhoneNumber;
	
	public PreLoginRequest(String hardwareId) {
		HardwareId = hardwareId;
	}
	
}
