/*
 * Protocol version number, held as a mutable static int set to 20.
 */
package zentaBex.Samcom.SICJsonProtocol;

public class ProtocolVersion {
    public static int Version = 20;
}
