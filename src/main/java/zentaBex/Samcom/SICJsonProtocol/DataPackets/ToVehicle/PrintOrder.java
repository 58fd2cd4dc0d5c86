package zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;

/**
 * PrintString is sent as one ready string and is null until assigned.
 */
public class PrintOrder extends DataPacket {
	/**
	 * The job pushed to print to the vehicle
	 */
	public String PrintString;
}
