/*
 * Holds one flag, set at construction, telling whether authenticated chunks are supported.
 */
package fm.icelink;

class SCTPAuthenticatedChunksParameters {

	private boolean _supported;

	SCTPAuthenticatedChunksParameters(boolean supported) {
		_supported = supported;
	}

	boolean getSCTPAuthenticatedChunksSupportedByThisEndpoint() {
		return _supported;
	}
}
