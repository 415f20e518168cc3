/*
 * Holds one generic NACK entry as a 16-bit packet id and a 16-bit bitmask, which
 * RTCPGenericNackPacket writes and reads as two 2-byte fields. Sixteen public get/set pairs each
 * pass a fixed n from 1 to 16 to the private getLost and setLost helpers, so every flag change
 * edits only _bitmask.
 */
package fm.icelink;

// One generic NACK entry (RFC 4585 section 6.2.1): a lost packet id and a bitmask whose bit n-1 flags packet id + n as lost too.
public class RTCPFbGenericNack
{
	/**
	 * Parsing stores a value from 0 to 65535; getBytes writes only the low two bytes, so larger
	 * values lose their high bits.
	 */
	private int _packetId;
	/**
	 * Only bits 0 to 15 reach the wire, since the entry is written as two bytes and the parser
	 * masks with 0xFFFF.
	 */
	private int _bitmask;

	public int getPacketId()
	{
		return _packetId;
	}

	public void setPacketId(int value)
	{
		_packetId = value;
	}

	int getBitmask()
	{
		return _bitmask;
	}

	void setBitmask(int value)
	{
		_bitmask = value;
	}

	/**
	 * Example: with _bitmask 0x0005, getLost(1) tests 0x1 and is true, getLost(2) tests 0x2 and is
	 * false, and getLost(3) tests 0x4 and is true.
	 */
	private boolean getLost(int n)
	{
		return (_bitmask & (1 << (n - 1))) != 0;
	}

	private void setLost(int n, boolean value)
	{
		// Sets or clears just the one bit and leaves the others; the public accessors pass n from
		// 1 to 16 only, so only the low 16 bits ever change.
		_bitmask = value ? (_bitmask | (1 << (n - 1))) : (_bitmask & ~(1 << (n - 1)));
	}

	/**
	 * Each accessor below differs only in its fixed n; for example setLostPacketIdPlus3(true) on a
	 * zero bitmask gives 0x0004, and setLostPacketIdPlus16(true) then gives 0x8004.
	 */
	public boolean getLostPacketIdPlus1()
	{
		return getLost(1);
	}

	public void setLostPacketIdPlus1(boolean value)
	{
		setLost(1, value);
	}

	public boolean getLostPacketIdPlus2()
	{
		return getLost(2);
	}

	public void setLostPacketIdPlus2(boolean value)
	{
		setLost(2, value);
	}

	public boolean getLostPacketIdPlus3()
	{
		return getLost(3);
	}

	public void setLostPacketIdPlus3(boolean value)
	{
		setLost(3, value);
	}

	public boolean getLostPacketIdPlus4()
	{
		return getLost(4);
	}

	public void setLostPacketIdPlus4(boolean value)
	{
		setLost(4, value);
	}

	public boolean getLostPacketIdPlus5()
	{
		return getLost(5);
	}

	public void setLostPacketIdPlus5(boolean value)
	{
		setLost(5, value);
	}

	public boolean getLostPacketIdPlus6()
	{
		return getLost(6);
	}

	public void setLostPacketIdPlus6(boolean value)
	{
		setLost(6, value);
	}

	public boolean getLostPacketIdPlus7()
	{
		return getLost(7);
	}

	public void setLostPacketIdPlus7(boolean value)
	{
		setLost(7, value);
	}

	public boolean getLostPacketIdPlus8()
	{
		return getLost(8);
	}

	public void setLostPacketIdPlus8(boolean value)
	{
		setLost(8, value);
	}

	public boolean getLostPacketIdPlus9()
	{
		return getLost(9);
	}

	public void setLostPacketIdPlus9(boolean value)
	{
		setLost(9, value);
	}

	public boolean getLostPacketIdPlus10()
	{
		return getLost(10);
	}

	public void setLostPacketIdPlus10(boolean value)
	{
		setLost(10, value);
	}

	public boolean getLostPacketIdPlus11()
	{
		return getLost(11);
	}

	public void setLostPacketIdPlus11(boolean value)
	{
		setLost(11, value);
	}

	public boolean getLostPacketIdPlus12()
	{
		return getLost(12);
	}

	public void setLostPacketIdPlus12(boolean value)
	{
		setLost(12, value);
	}

	public boolean getLostPacketIdPlus13()
	{
		return getLost(13);
	}

	public void setLostPacketIdPlus13(boolean value)
	{
		setLost(13, value);
	}

	public boolean getLostPacketIdPlus14()
	{
		return getLost(14);
	}

	public void setLostPacketIdPlus14(boolean value)
	{
		setLost(14, value);
	}

	public boolean getLostPacketIdPlus15()
	{
		return getLost(15);
	}

	public void setLostPacketIdPlus15(boolean value)
	{
		setLost(15, value);
	}

	public boolean getLostPacketIdPlus16()
	{
		return getLost(16);
	}

	public void setLostPacketIdPlus16(boolean value)
	{
		setLost(16, value);
	}
}
