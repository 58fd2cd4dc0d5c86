/*
 * Pause with start and end addresses, times and an id; toString renders it as a start-end time
 * range.
 */
package zentaBex.Samcom.SICJsonProtocol.Objects;

import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.joda.time.DateTime;

import zentaBex.Samcom.SICJsonProtocol.CustomDateDeserializer;

public class Pause
{
	public Address FromAddress;
	public Address ToAddress;
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date From;
	@JsonDeserialize(using=CustomDateDeserializer.class)
	public Date To;
	public long Id;
	
	public String toString()
	{
		// Falls back to Object's default string when either time is missing; for example, 09:15 to
		// 09:45 gives 09:15-09:45.
		String ret = super.toString();
		if(this.From != null && this.To != null)
		{
			ret = new DateTime(this.From).toString("HH:mm") + "-" + new DateTime(this.To).toString("HH:mm");
		}
		
		return ret;
	}
}
