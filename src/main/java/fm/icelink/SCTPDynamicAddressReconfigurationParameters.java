/*
 * Carries one flag, fixed at construction, telling whether dynamic address reconfiguration is
 * supported.
 */
package fm.icelink;

class SCTPDynamicAddressReconfigurationParameters {

	private boolean _supported;

	SCTPDynamicAddressReconfigurationParameters(boolean supported) {
		_supported = supported;
	}

	boolean getSCTPDynamicAddressReconfigurationSupportedByThisEndpoint() {
		return _supported;
	}
}
