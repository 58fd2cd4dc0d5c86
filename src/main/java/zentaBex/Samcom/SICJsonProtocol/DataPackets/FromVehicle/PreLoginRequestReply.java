/*
 * Packet with system and protocol type strings, GPS and poll intervals, device and central ids, a
 * settings list and a list of Central objects; it declares no constructor, so every field starts
 * at 0 or null.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

import java.util.ArrayList;

public class PreLoginRequestReply extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String SystemType;
	public String ProtocolType;
	public int SendGpsInterval;
	public int PollInterval;
	public int DeviceId;
	public int Central;
	public ArrayList<String> Settings;
	public ArrayList<zentaBex.Samcom.SICJsonProtocol.Objects.Central> AvailableCentrals;
}
