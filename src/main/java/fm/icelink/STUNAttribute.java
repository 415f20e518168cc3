package fm.icelink;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

// A STUN attribute: its type and value bytes (RFC 5389 section 15). The typed subclasses
// encode their value when built and read it back in their getters.
class STUNAttribute
{
	static final int MappedAddress = 0x0001, Username = 0x0006, MessageIntegrity = 0x0008, ErrorCode = 0x0009,
		Lifetime = 0x000D, XorPeerAddress = 0x0012, Data = 0x0013, Realm = 0x0014, Nonce = 0x0015,
		XorRelayedAddress = 0x0016, EvenPort = 0x0018, RequestedTransport = 0x0019, XorMappedAddress = 0x0020,
		Priority = 0x0024, UseCandidate = 0x0025, ConnectionId = 0x002A, AlternateServer = 0x8023,
		Fingerprint = 0x8028, IceControlled = 0x8029, IceControlling = 0x802A;

	private int _type;
	private byte[] _value;
	private byte[] _padding;

	STUNAttribute(int type, byte[] value)
	{
		_type = type;
		_value = value;
	}

	int getType()
	{
		return _type;
	}

	byte[] getValueBytes()
	{
		return _value;
	}

	void setValueBytes(byte[] value)
	{
		_value = value;
	}

	// The padding bytes read with the attribute, written again so that a parsed message serializes as it came.
	byte[] getPadding()
	{
		return _padding;
	}

	ByteBuffer getValueBuffer()
	{
		return ByteBuffer.wrap(_value);
	}

	String getString()
	{
		return new String(_value, StandardCharsets.UTF_8);
	}

	static byte[] utf8(String value)
	{
		return value.getBytes(StandardCharsets.UTF_8);
	}

	// The typed attribute for the type, built as a placeholder that then takes the parsed value.
	static STUNAttribute parse(int type, byte[] value, byte[] padding, byte[] transactionId)
	{
		STUNAttribute attribute;
		switch (type)
		{
			case MappedAddress: attribute = new STUNMappedAddressAttribute("0.0.0.0", 0); break;
			case AlternateServer: attribute = new STUNAddressAttribute(type, "0.0.0.0", 0, null); break;
			case XorMappedAddress: attribute = new STUNXorMappedAddressAttribute("0.0.0.0", 0, transactionId); break;
			case XorPeerAddress: attribute = new STUNXorPeerAddressAttribute("0.0.0.0", 0, transactionId); break;
			case XorRelayedAddress: attribute = new STUNXorRelayedAddressAttribute("0.0.0.0", 0, transactionId); break;
			case Username: attribute = new STUNUsernameAttribute(""); break;
			case Realm: attribute = new STUNRealmAttribute(""); break;
			case Nonce: attribute = new STUNNonceAttribute(""); break;
			case ErrorCode: attribute = new STUNErrorCodeAttribute(0, ""); break;
			case Lifetime: attribute = new STUNLifetimeAttribute(0); break;
			case RequestedTransport: attribute = new STUNRequestedTransportAttribute(0); break;
			case EvenPort: attribute = new STUNEvenPortAttribute(false); break;
			case Data: attribute = new STUNDataAttribute(value); break;
			case ConnectionId: attribute = new STUNConnectionIdAttribute(0); break;
			case Priority: attribute = new STUNPriorityAttribute(0); break;
			case UseCandidate: attribute = new STUNUseCandidateAttribute(); break;
			case IceControlled: case IceControlling: attribute = new STUNIceControlAttribute(type == IceControlling, 0); break;
			default: attribute = new STUNAttribute(type, value); break;
		}
		// the placeholder's value has the shortest valid length
		if (value.length < attribute.getValueBytes().length)
		{
			throw new IllegalArgumentException("Attribute " + type + " is too short.");
		}
		attribute._value = value;
		attribute._padding = padding;
		if (attribute instanceof STUNAddressAttribute)
		{
			((STUNAddressAttribute)attribute).checkValue();
		}
		return attribute;
	}
}
