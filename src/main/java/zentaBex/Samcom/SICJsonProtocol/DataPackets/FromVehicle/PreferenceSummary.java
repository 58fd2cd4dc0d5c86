/*
 * Packet carrying one Summary string, which the only constructor sets from its argument.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class PreferenceSummary extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String Summary;
	
	public PreferenceSummary (String summary) {
		Summary = summary;
	}
}
