/*
 * Serializable record of a co-traveller id and a name.
 */
package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.Serializable;

public class CoTravellers implements Serializable {
	public int CoTravellerId; 
	public String Name;
	public CoTravellers()
	{
		
	}
}
