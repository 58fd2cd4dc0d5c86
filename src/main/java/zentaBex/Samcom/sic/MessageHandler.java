/*
 * A single-method callback that MainMessageHandler uses to hand off message dispatch.
 */
package zentaBex.Samcom.sic;

import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;

public class MessageHandler {
	public interface IMessageHandler
	{
		public void processMessage(ProtocolContainer pc);
	}
}
