/*
 * Error entry listed in ProtocolContainer.Exceptions, with a message, short name and details; the
 * two-argument constructor leaves ErrorDetails null.
 */
package zentaBex.Samcom.SICJsonProtocol;

public class SIPException {
	public String ErrorMessage;
	public String ShortName;
	public String ErrorDetails;
	
	public SIPException () {
		
	}
	
	public SIPException (String shortName, String errorMessage) {
		ShortName = shortName;
		ErrorMessage = errorMessage;
	}
}
