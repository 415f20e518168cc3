/*
 * EVEN-PORT as a single byte whose top bit (0x80) asks for the next port to be reserved.
 */
package fm.icelink;

class STUNEvenPortAttribute extends STUNAttribute
{
	public STUNEvenPortAttribute(boolean reserve)
	{
		super(EvenPort, new byte[] { (byte)(reserve ? 0x80 : 0) });
	}
}
