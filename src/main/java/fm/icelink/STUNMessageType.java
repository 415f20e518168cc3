package fm.icelink;

// In the order of the class bits of the message type (RFC 5389 section 6).
enum STUNMessageType
{
	Request,
	Indication,
	SuccessResponse,
	ErrorResponse
}
