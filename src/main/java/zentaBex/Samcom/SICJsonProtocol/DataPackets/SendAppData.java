/*
 * Packet carrying a c2dm key and a device id, both set by the only constructor.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets;

public class SendAppData extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String c2dm_key;
	public String device_id;
	
	public SendAppData(String c2dm, String deviceId) {
		c2dm_key = c2dm;
		device_id = deviceId;
	}
}
