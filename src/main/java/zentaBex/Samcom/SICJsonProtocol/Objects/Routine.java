/*
 * Serializable record of a routine name and a seating type id.
 */
package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.Serializable;

public class Routine implements Serializable {
	public String Name;
	public int SeatingTypeId;


	public Routine() {}
}
