/*
 * Holds an SCTP packet and an integer state, both set only in the constructor and read-only
 * afterwards.
 */
package fm.icelink;

class ICESctpResendInitArgs
{
	private SCTPPacket _packet;
	private int _state;

	ICESctpResendInitArgs(SCTPPacket packet, int state)
	{
		_packet = packet;
		_state = state;
	}

	SCTPPacket getPacket() { return _packet; }
	int getState() { return _state; }
}
