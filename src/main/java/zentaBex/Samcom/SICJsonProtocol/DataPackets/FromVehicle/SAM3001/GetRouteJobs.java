package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001;

import zentaBex.Samcom.SICJsonProtocol.DataPacket;

public class GetRouteJobs extends DataPacket{
	
	public GetRouteJobs(int r, int t, boolean tomorrow)
	{
		route = r;
		tur = t;
		this.tomorrow = tomorrow;
	}
	
	/**
	 * This form leaves route and tur at 0 and tomorrow false.
	 */
	public GetRouteJobs() {
		
	}
	
	public int route;
	public int tur;
	/*
	 * If the vehicle is going to be working tomorrow or not
	 */
	public boolean tomorrow;
}
