/*
 * Reply packet holding one Message string, which is null unless assigned.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class ReportDelayReply extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String Message;
}
