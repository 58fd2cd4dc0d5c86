/*
 * Packet with latitude, longitude, speed and heading as doubles, each defaulting to 0.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class SendGpsLocation extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public double Latitude;
	public double Longitude;
	public double Speed;
	public double Heading;
}
