/*
 * Packet holding one MessageId, which the empty constructor leaves at 0.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets;

public class Ack extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public long MessageId;

	public Ack() {
	}
	
	public Ack(long mId) {
		MessageId = mId;
	}

}
