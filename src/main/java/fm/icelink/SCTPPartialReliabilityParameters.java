/*
 * Holds one flag, set at construction, telling whether partial reliability is supported.
 */
package fm.icelink;

class SCTPPartialReliabilityParameters {

	private boolean _supported;

	SCTPPartialReliabilityParameters(boolean supported) {
		_supported = supported;
	}

	boolean getSCTPPartialReliabilitySupportedByThisEndpoint() {
		return _supported;
	}
}
