/*
 * Declares what a bound connection object must offer: connection and login state, a startup text,
 * sending protocol containers, logging in with a car id and device type, and confirming messages
 * and jobs.
 */
package zentaBex.Samcom.sic;

import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;

public interface ISamcomBinder
{
    public boolean isConnected();
	public boolean isLoggedIn();
	public String getStartupText();
	
	public void send(ProtocolContainer container);
	public void sendLogin(int carId, int deviceType);
	
	public void confirmMessage(long messageId);
	public void confirmJob(int jobId);
}
