/*
 * Text message packet tagged STATUS or TEXT; the one-argument constructor defaults to TEXT, while
 * the empty constructor leaves both fields null.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;

public class PassFreeText extends DataPacket{
	public PassFreeText(String message)
	{
		Text = message;
		TextTypeString = TextTypes.TEXT;
	}
	
	public enum TextTypes {
		STATUS,
		TEXT
	}
	
	public PassFreeText() {
		
	}
	
	public PassFreeText(String message, TextTypes type)
	{
		Text = message;
		TextTypeString = type;
	}	
	public String Text;
	public TextTypes TextTypeString;
}
