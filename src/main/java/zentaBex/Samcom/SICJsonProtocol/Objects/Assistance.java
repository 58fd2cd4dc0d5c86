/*
 * Serializable record of an assistance id and a name.
 */
package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.Serializable;

public class Assistance implements Serializable {
	public int AssistanceId;
	public String Name;
	

	public Assistance(){
		
	}
}
