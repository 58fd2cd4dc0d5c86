/*
 * Packet carrying a driver's id and password, both set by its single constructor.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;

public class LoginDriver extends DataPacket{
	public LoginDriver(String driverId, String password)
	{
		DriverId = driverId;
		Password = password;
	}
	
	public String Password;
	public String DriverId;
}
