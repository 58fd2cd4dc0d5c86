/*
 * Serializable route details: a departure number, a line number, and start and end times read from
 * JSON through CustomDateDeserializer.
 */
package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

import zentaBex.Samcom.SICJsonProtocol.CustomDateDeserializer;

public class RouteInfo implements Serializable {

	public int DepartureNbr;
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimeStart;
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date TimeEnd;
	public int LineNbr;
}
