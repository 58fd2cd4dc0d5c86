/*
 * Reply packet wrapping one Pause object, which is null until it is set.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class RequestPauseReply extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public zentaBex.Samcom.SICJsonProtocol.Objects.Pause Pause;
	
	public RequestPauseReply () {
		
	}
}
