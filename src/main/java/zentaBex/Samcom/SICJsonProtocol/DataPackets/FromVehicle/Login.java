/*
 * Login packet; the constructor sets the username, password and first-login flag, while HardwareId
 * and GcmRegId stay null until assigned.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class Login extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String Username;
	public String Password;
	public String HardwareId;
	public boolean IsFirstLogin;
	public String GcmRegId;
	
	public Login (String u, String p, boolean isFirstLogin) {
		Username = u;
		Password = p;
		IsFirstLogin = isFirstLogin;
	}
}
