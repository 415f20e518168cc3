package fm.icelink;

import fm.Dynamic;

class ICEAgentLocalAddressesArgs extends Dynamic
{
	private ICELocalAddress[] _localAddresses;

	ICELocalAddress[] getLocalAddresses() { return _localAddresses; }
	void setLocalAddresses(ICELocalAddress[] value) { _localAddresses = value; }
}
