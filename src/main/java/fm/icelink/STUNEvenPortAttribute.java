package fm.icelink;

class STUNEvenPortAttribute extends STUNAttribute
{
	public STUNEvenPortAttribute(boolean reserve)
	{
		super(EvenPort, new byte[] { (byte)(reserve ? 0x80 : 0) });
	}

	public boolean getReserve()
	{
		return (getValueBytes()[0] & 0x80) != 0;
	}
}
