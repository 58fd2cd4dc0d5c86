package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;

/**
 * Declares only Message, which stays null unless it is filled.
 */
public class ReportFreeReply extends DataPacket {
	/**
	 * Success reply or reason for not able to report free
	 */
	public String Message;
}
