package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;

/**
 * Area stays 0 unless it is assigned before sending.
 */
public class ReportFree extends DataPacket {
	/**
	 * Which area to report free
	 */
	public int Area;
}
