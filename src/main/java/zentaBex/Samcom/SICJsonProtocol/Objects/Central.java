/*
 * Serializable record of an integer id and a name.
 */
package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.Serializable;

public class Central implements Serializable {
    public int Id;
    public String Name;

}
