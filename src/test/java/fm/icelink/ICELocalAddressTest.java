/*
 * Checks ICELocalAddress.isLocalAddress, which matches an address against the local one under its
 * mask and refuses other families and host names.
 */
package fm.icelink;

import static org.junit.Assert.*;

import org.junit.Test;

public class ICELocalAddressTest
{
	@Test(timeout = 5000)
	public void isLocalAddressComparesTheBitsUnderTheMask()
	{
		ICELocalAddress address = new ICELocalAddress("192.168.1.5", "255.255.254.0", 0);
		assertTrue(address.isLocalAddress("192.168.0.200"));
		assertFalse(address.isLocalAddress("192.168.2.1"));
		assertFalse(address.isLocalAddress("::1"));
		assertFalse(address.isLocalAddress("host.invalid"));
		address = new ICELocalAddress("2001:db8::5", "ffff:ffff:ffff:ffff::", 0);
		assertTrue(address.isLocalAddress("2001:db8::1:99"));
		assertFalse(address.isLocalAddress("2001:db8:0:1::5"));
	}
}
