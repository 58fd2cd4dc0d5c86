package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;

public class GetJobs extends DataPacket {
	
	/**
	 * Hour is stored as given; no range check is applied.
	 */
	public GetJobs(int hour)
	{
		Hour = hour;
	}
	/**
	 * Which hour in the selected driving day that the driver wants to retrieve jobs 
	 */
	public int Hour;

}
