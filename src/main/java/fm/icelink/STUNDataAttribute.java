/*
 * A DATA attribute whose value is the relayed bytes as given.
 */
package fm.icelink;

class STUNDataAttribute extends STUNAttribute
{
	public STUNDataAttribute(byte[] data)
	{
		super(Data, data);
	}

	public byte[] getData()
	{
		return getValueBytes();
	}
}
