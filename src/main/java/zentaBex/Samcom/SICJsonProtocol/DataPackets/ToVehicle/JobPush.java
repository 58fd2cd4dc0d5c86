package zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job;

/**
 * The field shares its type's name, so Job in expressions means the field.
 */
public class JobPush extends DataPacket {
	/**
	 * The new job pushed to vehicle
	 */
	public Job Job;
}
