/*
 * Answers whether DATA chunks may be sent in a given numbered association state.
 */
package fm.icelink;

class SCTPStates {

	// 3 COOKIE_ECHOED, 4 ESTABLISHED, 5 SHUTDOWN_PENDING, 7 SHUTDOWN_RECEIVED
	static boolean canSendDataChunksInState(int state) {
		return state == 3 || state == 4 || state == 5 || state == 7;
	}
}
