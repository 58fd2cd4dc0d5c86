package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

/**
 * Default constructor only, so Jackson can read it; AuthToken is its sole field.
 */
public class LoginReply extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String AuthToken; //AuthToken used in all packets
}
