/*
 * Serializable record of an equipment id and a name.
 */
package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.Serializable;

public class Equipment implements Serializable {
	public int EquipmentId;
	public String Name;
	public Equipment()
	{
		
	}
}
