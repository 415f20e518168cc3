/*
 * A Send indication, which carries data to relay and gets a random transaction id.
 */
package fm.icelink;

class STUNSendIndication extends STUNMessage
{
	public STUNSendIndication()
	{
		super(Send, STUNMessageType.Indication, null);
	}
}
