/*
 * Reply packet with a JobId and a Message, built from both values or empty, which leaves JobId 0
 * and Message null.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class JobStartReply extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public long JobId;
	public String Message;
	
	public JobStartReply (long jobId, String message) {
		JobId = jobId;
		Message = message;
	}
	
	public JobStartReply () {
		
	}
}
