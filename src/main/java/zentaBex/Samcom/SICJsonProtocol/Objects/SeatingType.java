/*
 * Serializable record of a seating type name and its id.
 */
package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.Serializable;

public class SeatingType implements Serializable {
	public String Name;
	public int SeatingTypeId;
	public SeatingType()
	{
		
	}
}
