package zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;

/**
 * JobId is a long, matching Job.JobId, and defaults to 0.
 */
public class JobCancel extends DataPacket {
	/**
	 * The Job Id of the job that has been cancelled 
	 */
	public long JobId;
}
