/*
 * Packet holding one Message; unlike FreeText, toString returns a fixed string rather than the
 * message text.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets;

public class TextMessage extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String Message;

	public TextMessage() {
	}
	
	public TextMessage(String message) {
		Message = message;
	}

	@Override
    public String toString(){
        return "textmeddelande";
    }
}
