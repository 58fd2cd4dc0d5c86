/*
 * A queue of packets shared between threads, with every method synchronized on the class so adds
 * and pulls never interleave.
 */
package zentaBex.Samcom.sic;

import java.util.ArrayList;

import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;

/**
 * The packets that arrived while the app was in the background, kept until it is shown again.
 */
public class WaitingMessagesHandler
{
	private static ArrayList<ProtocolContainer> messages = new ArrayList<ProtocolContainer>();

	public static synchronized void AddMessage(ProtocolContainer pc)
	{
		messages.add(pc);
	}

	/**
	 * Returns all waiting packets in arrival order and empties the queue.
	 */
	public static synchronized ArrayList<ProtocolContainer> PullAllMessages()
	{
		ArrayList<ProtocolContainer> ret = messages;
		// The caller gets the old list whole and later adds go to the new one, so nothing is lost
		// or seen twice.
		messages = new ArrayList<ProtocolContainer>();
		return ret;
	}

	public static synchronized int Count()
	{
		return messages.size();
	}
}
