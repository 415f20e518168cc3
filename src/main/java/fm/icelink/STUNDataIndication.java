/*
 * A Data indication, which carries relayed bytes and gets a random transaction id.
 */
package fm.icelink;

class STUNDataIndication extends STUNMessage
{
	public STUNDataIndication()
	{
		super(Data, STUNMessageType.Indication, null);
	}
}
