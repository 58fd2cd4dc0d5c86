/*
 * Packet holding one Message string that starts as "" unless a constructor sets it; toString
 * returns that message text unchanged.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets;

public class FreeText extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String Message = "";

	public FreeText () {
		
	}
	
	public FreeText (String message) {
		Message = message;
	}
	
	@Override
    public String toString(){
		return Message;
	}
}
