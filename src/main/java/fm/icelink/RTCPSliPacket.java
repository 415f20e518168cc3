package fm.icelink;

// Slice Loss Indication (PSFB, FMT 2).
class RTCPSliPacket extends RTCPFeedbackPacket
{
	RTCPSliPacket()
	{
		super(206, 2);
	}
}
