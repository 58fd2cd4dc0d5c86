/*
 * Packet for reporting an error: the constructor fills custom info, exception text and stack
 * trace, while HardwareId, VehicleId and VersionName stay null until assigned separately.
 */
package zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle;

public class ExceptionReport extends zentaBex.Samcom.SICJsonProtocol.DataPacket {
	public String StackTrace;
	public String ExceptionString;
	public String CustomInfo;
	public String HardwareId;
	public String VehicleId;
	public String VersionName;
	
	public ExceptionReport(String customInfo, String exceptionString, String stackTrace) {
		CustomInfo = customInfo;
		ExceptionString = exceptionString;
		StackTrace = stackTrace;
	}
}
