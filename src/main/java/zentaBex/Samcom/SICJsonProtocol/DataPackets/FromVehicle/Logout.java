/*
 * Logout packet carrying one free-form MiscData string, which the constructor sets.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class Logout extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String MiscData;
	
	public Logout (String miscData) {
		MiscData = miscData;
	}
}
