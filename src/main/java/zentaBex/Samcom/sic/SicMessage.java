package zentaBex.Samcom.sic;

import org.joda.time.DateTime;

/**
 * One row of the message popup.
 */
public class SicMessage
{
	public String title;
	public String message;
	public long messageId;
	public DateTime time = DateTime.now();
	public boolean hideTime = false;
	// What the row stands for, e.g. the Job of a new-job row
	public Object miscData;

	public SicMessage(String title, String message, long messageId)
	{
		this.title = title;
		this.message = message;
		this.messageId = messageId;
	}
}
