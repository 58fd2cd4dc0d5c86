/*
 * Reply packet holding a Message and a JobId; the message constructor leaves JobId at 0.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class JobNoShowReply extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public long JobId;
	public String Message;
	
	public JobNoShowReply (String message) {
		Message = message;
	}
	
	public JobNoShowReply () {
		
	}
}
