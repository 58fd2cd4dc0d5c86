/*
 * Packet carrying one JobId as a boxed Long, so it can be null.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class JobCancelConfirmed extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public Long JobId;
}
