/*
 * A plain holder for one message row's title, text, time and attached object; the constructor sets
 * only the title and text.
 */
package zentaBex.Samcom.sic;

import org.joda.time.DateTime;

/**
 * One row of the message popup; showing it sets time when unset.
 */
public class SicMessage
{
	public String title;
	public String message;
	public DateTime time;
	public boolean hideTime;
	// What the row stands for, e.g. the Job of a new-job row
	public Object miscData;

	public SicMessage(String title, String message, long messageId)
	{
		this.title = title;
		this.message = message;
	}
}
