/*
 * Reply packet with one Message string, set by the constructor or left null.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class JobFinishReply extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String Message;
	
	public JobFinishReply (String message) {
		Message = message;
	}
	
	public JobFinishReply () {
		
	}
}
