package fm.icelink;

// Application Layer Feedback (PSFB, FMT 15).
class RTCPAfbPacket extends RTCPFeedbackPacket
{
	RTCPAfbPacket()
	{
		super(206, 15);
	}
}
