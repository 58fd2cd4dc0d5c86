/*
 * Packet carrying a list of nested ProtocolContainer messages, each with its own sub-packet; the
 * constructor stores the given list reference without copying it.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

import java.util.ArrayList;

import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;

public class GetMessagesReply extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public ArrayList<ProtocolContainer> Messages;

	public GetMessagesReply() {
		
	}
	
	public GetMessagesReply(ArrayList<ProtocolContainer> messages) {
		Messages = messages;
	}
}
