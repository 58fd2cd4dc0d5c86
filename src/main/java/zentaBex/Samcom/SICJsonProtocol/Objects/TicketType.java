/*
 * Serializable record of a ticket type code and a name.
 */
package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.Serializable;

public class TicketType implements Serializable {
  public String Code;
  public String Name;
}
