/*
 * Holds one error entry of a packet; getFaultString reads only FaultMessage, never ShortName.
 */
package zentaBex.Samcom.SICJsonProtocol;

public class Fault
{

    public String ShortName;
    public String FaultMessage;

    public Fault()
    {

    }

    public Fault(String shortName, String faultMessage)
    {
        ShortName = shortName;
        FaultMessage = faultMessage;
    }
}
