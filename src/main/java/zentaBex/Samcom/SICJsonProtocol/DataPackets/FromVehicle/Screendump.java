/*
 * Packet carrying image data as a String along with custom info; the constructor doesn't set
 * Filename, which stays null until assigned.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class Screendump extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String CustomInfo;
	public String ImageData;
	public String Filename;

	public Screendump(String c, String data) {
		CustomInfo = c;
		ImageData = data;
	}
}
