package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;

/**
 * Code stays 0 unless it is assigned before sending.
 */
public class SendCustomCode extends DataPacket {
	/**
	 * The custom status code to report
	 */
	public int Code;
}
