/*
 * Builds, serializes and parses STUN messages. To send, a subclass or the base constructor sets
 * the method and class, the typed setters add attributes (each replaces an earlier one of its
 * type), and getBytes writes the header, then the ordinary attributes in list order, then
 * MESSAGE-INTEGRITY and FINGERPRINT, each computed over the bytes written before it. To receive, a
 * parseBytes overload checks the header through frameLength and passes one complete frame to
 * parse. parse rebuilds the matching subclass through create and checks FINGERPRINT while reading;
 * MESSAGE-INTEGRITY is only kept, so it can be checked later with a key.
 */
package fm.icelink;

import fm.IntegerHolder;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

// A STUN message (RFC 5389 section 6), with the TURN (RFC 5766, 6062) and ICE (RFC 8445) methods and attributes.
class STUNMessage
{
	/**
	 * Method numbers as the 12 plain method bits; getBytes spreads them around the two class bits,
	 * and parse gathers them back.
	 */
	static final int Binding = 0x001, Allocate = 0x003, Refresh = 0x004, Send = 0x006, Data = 0x007,
		CreatePermission = 0x008, Connect = 0x00A, ConnectionBind = 0x00B, ConnectionAttempt = 0x00C;
	/**
	 * Every message carries this value at bytes 4 to 7, and frameLength rejects any buffer without
	 * it.
	 */
	static final int MagicCookie = 0x2112A442;

	private int _method;
	private STUNMessageType _messageType;
	private byte[] _transactionId;
	/**
	 * Kept in insertion order. setAttribute keeps at most one attribute per type, but parse
	 * appends each one it reads, so a parsed message can hold duplicates, and getAttribute then
	 * returns the first.
	 */
	private ArrayList<STUNAttribute> _attributes = new ArrayList<STUNAttribute>();

	// A null transaction id gets 12 random bytes.
	STUNMessage(int method, STUNMessageType messageType, byte[] transactionId)
	{
		_method = method;
		_messageType = messageType;
		// When create builds a subclass it overwrites this with the parsed id, so the random id a
		// request subclass draws is dropped on parse.
		_transactionId = (transactionId == null) ? Crypto.secureRandom(12) : transactionId;
	}

	int getMethod()
	{
		return _method;
	}

	public STUNMessageType getMessageType()
	{
		return _messageType;
	}

	public byte[] getTransactionId()
	{
		return _transactionId;
	}

	STUNAttribute getAttribute(int type)
	{
		// Linear scan that returns the first attribute of the type, or null when there is none.
		for (STUNAttribute attribute : _attributes)
		{
			if (attribute.getType() == type)
			{
				return attribute;
			}
		}
		return null;
	}

	// Replaces the attribute of the same type, or adds it.
	void setAttribute(STUNAttribute attribute)
	{
		for (int i = 0; i < _attributes.size(); i++)
		{
			if (_attributes.get(i).getType() == attribute.getType())
			{
				// Replacing in place keeps the old position, so the serialized order does not
				// change.
				_attributes.set(i, attribute);
				return;
			}
		}
		_attributes.add(attribute);
	}

	// A copy of the message bytes with the length field set to count "extra" bytes more.
	static byte[] withLength(byte[] message, int extra)
	{
		byte[] copy = message.clone();
		// The header's length field leaves out the 20 header bytes; for example, a 44-byte copy
		// with extra 24 gets 44 - 20 + 24 = 48. MESSAGE-INTEGRITY passes 24 (4 header bytes plus a
		// 20-byte HMAC) and FINGERPRINT passes 8 (4 plus 4).
		ByteBuffer.wrap(copy).putShort(2, (short)(copy.length - 20 + extra));
		return copy;
	}

	// The message's length in bytes from its header, or -1 if the bytes are not a STUN message.
	private static int frameLength(byte[] buffer)
	{
		// Rejects null or short buffers, a first byte with either of its top two bits set, and a
		// missing magic cookie.
		if (buffer == null || buffer.length < 20 || (buffer[0] & 0xC0) != 0 || ByteBuffer.wrap(buffer).getInt(4) != MagicCookie)
		{
			return -1;
		}
		int length = ByteBuffer.wrap(buffer).getShort(2) & 0xFFFF;
		// The length field counts only attributes and must be a multiple of 4; for example, a
		// field of 8 gives a 28-byte message, while 6 gives -1.
		return (length % 4 == 0) ? length + 20 : -1;
	}

	public static STUNMessage parseBytes(byte[] buffer)
	{
		int length = frameLength(buffer);
		// A datagram must be exactly one message, so trailing or missing bytes give null.
		return (length > 0 && length == buffer.length) ? parse(buffer) : null;
	}

	// The first message in a TCP stream; null while it is incomplete. length receives its size.
	public static STUNMessage parseBytes(byte[] buffer, IntegerHolder length)
	{
		int frameLength = frameLength(buffer);
		// Gives null both for data that is not STUN and for a frame not yet fully received; length
		// is set only once a whole frame is present.
		if (frameLength < 0 || frameLength > buffer.length)
		{
			return null;
		}
		// Set even when parse then rejects the frame, so the caller still learns how many bytes
		// the bad message took.
		length.setValue(frameLength);
		// Only the first frame is parsed, and any bytes after it are left for the caller to reach
		// through length.
		return parse(Arrays.copyOf(buffer, frameLength));
	}

	// Null for a malformed message or a wrong FINGERPRINT.
	private static STUNMessage parse(byte[] buffer)
	{
		try
		{
			ByteBuffer reader = ByteBuffer.wrap(buffer);
			// getShort sign-extends, which cannot matter here because frameLength already rejected
			// a set top bit.
			int type = reader.getShort(0);
			// Undoes the interleaving of method and class bits. For example, type 0x0103 gives
			// method 0x003 (Allocate) and class (0x0103>>4 & 1) | (0x0103>>7 & 2) = 2, which is
			// SuccessResponse in the enum's order.
			int method = (type & 0xF) | ((type >> 1) & 0x70) | ((type >> 2) & 0xF80);
			// The transaction id is bytes 8 to 19, after the type, the length and the magic
			// cookie.
			STUNMessage message = create(method, STUNMessageType.values()[((type >> 4) & 1) | ((type >> 7) & 2)], Arrays.copyOfRange(buffer, 8, 20));
			int offset = 20;
			// Each attribute is a 2-byte type, a 2-byte length, the value, then padding up to a
			// 4-byte boundary.
			while (offset < buffer.length)
			{
				int attributeType = reader.getShort(offset) & 0xFFFF;
				int length = reader.getShort(offset + 2) & 0xFFFF;
				int end = offset + 4 + length;
				// For example, length 5 at offset 20 ends the value at 29, adds (4 - 1) % 4 = 3
				// padding bytes and puts the next attribute at 32; length 8 adds no padding.
				int paddedEnd = end + (4 - length % 4) % 4;
				// An attribute that claims more bytes than remain makes the whole message invalid.
				if (paddedEnd > buffer.length)
				{
					return null;
				}
				byte[] value = Arrays.copyOfRange(buffer, offset + 4, end);
				if (attributeType == STUNAttribute.MessageIntegrity)
				{
					// MESSAGE-INTEGRITY is an HMAC-SHA1, so any length other than 20 rejects the
					// message.
					if (length != 20)
					{
						return null;
					}
					// Keeps the bytes before this attribute, so the HMAC can be recomputed once
					// the key is known.
					message._attributes.add(new STUNMessageIntegrityAttribute(Arrays.copyOf(buffer, offset), value));
				}
				else if (attributeType == STUNAttribute.Fingerprint)
				{
					// The CRC is recomputed over the bytes before this attribute, and a mismatch
					// drops the whole message, not just the attribute.
					if (!Arrays.equals(value, STUNFingerprintAttribute.compute(Arrays.copyOf(buffer, offset))))
					{
						return null;
					}
					// The checked value is not kept, since getBytes recomputes it on
					// serialization.
					message._attributes.add(new STUNFingerprintAttribute());
				}
				else
				{
					// Every other type goes to STUNAttribute.parse along with its received padding
					// bytes and the transaction id.
					message._attributes.add(STUNAttribute.parse(attributeType, value, Arrays.copyOfRange(buffer, end, paddedEnd), message._transactionId));
				}
				// The loop does not stop at MESSAGE-INTEGRITY or FINGERPRINT, so attributes after
				// them are still read.
				offset = paddedEnd;
			}
			return message;
		}
		catch (Exception ex)
		{
			// An exception from any step, such as one from STUNAttribute.parse, also makes the
			// result null.
			return null;
		}
	}

	// The message class for the method and type; responses and indications without a class of their own stay STUNMessage.
	private static STUNMessage create(int method, STUNMessageType messageType, byte[] transactionId)
	{
		STUNMessage message = null;
		if (messageType == STUNMessageType.Request)
		{
			switch (method)
			{
				case Binding: message = new STUNBindingRequest(); break;
				case Allocate: message = new STUNAllocateRequest(); break;
				case Refresh: message = new STUNRefreshRequest(); break;
				case CreatePermission: message = new STUNCreatePermissionRequest(); break;
				case Connect: message = new STUNConnectRequest(); break;
				case ConnectionBind: message = new STUNConnectionBindRequest(); break;
			}
		}
		else if (messageType == STUNMessageType.Indication)
		{
			if (method == Send)
			{
				message = new STUNSendIndication();
			}
			else if (method == Data)
			{
				message = new STUNDataIndication();
			}
		}
		else
		{
			boolean success = (messageType == STUNMessageType.SuccessResponse);
			switch (method)
			{
				case Binding: message = new STUNBindingResponse(transactionId, success); break;
				case Connect: message = new STUNConnectResponse(transactionId, success); break;
				case ConnectionBind: message = new STUNConnectionBindResponse(transactionId, success); break;
			}
		}
		if (message == null)
		{
			return new STUNMessage(method, messageType, transactionId);
		}
		// Subclass constructors draw a random id or take the one given; this puts the parsed id on
		// every subclass.
		message._transactionId = transactionId;
		return message;
	}

	// MESSAGE-INTEGRITY and FINGERPRINT, when set, are written last, in that order.
	public byte[] getBytes() throws Exception
	{
		int c = _messageType.ordinal();
		// The inverse of the bit gathering in parse; for example, Allocate (0x003) as
		// SuccessResponse (ordinal 2) gives 0x003 | (2 & 2) << 7 = 0x0103.
		int type = (_method & 0xF) | ((_method & 0x70) << 1) | ((_method & 0xF80) << 2) | ((c & 1) << 4) | ((c & 2) << 7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The length is written as 0 for now, and withLength sets it at the end.
		out.write(ByteBuffer.allocate(20).putShort((short)type).putShort((short)0).putInt(MagicCookie).put(_transactionId).array());
		for (STUNAttribute attribute : _attributes)
		{
			// These two are skipped here wherever they sit in the list, and are written after all
			// the others.
			if (attribute.getType() != STUNAttribute.MessageIntegrity && attribute.getType() != STUNAttribute.Fingerprint)
			{
				write(out, attribute, attribute.getValueBytes());
			}
		}
		STUNMessageIntegrityAttribute integrity = getMessageIntegrity();
		if (integrity != null)
		{
			// With a key, the HMAC covers every byte written so far. A parsed attribute has no key
			// and is written back with its received value.
			write(out, integrity, (integrity.getKey() == null) ? integrity.getValueBytes() : STUNMessageIntegrityAttribute.compute(integrity.getKey(), out.toByteArray()));
		}
		STUNFingerprintAttribute fingerprint = getFingerprint();
		if (fingerprint != null)
		{
			// FINGERPRINT covers everything before it, MESSAGE-INTEGRITY included, so it has to
			// come after it.
			write(out, fingerprint, STUNFingerprintAttribute.compute(out.toByteArray()));
		}
		// Extra is 0 because every attribute is already in the bytes.
		return withLength(out.toByteArray(), 0);
	}

	private static void write(ByteArrayOutputStream out, STUNAttribute attribute, byte[] value) throws Exception
	{
		// The length field holds the value length without padding.
		out.write(ByteBuffer.allocate(4).putShort((short)attribute.getType()).putShort((short)value.length).array());
		out.write(value);
		byte[] padding = attribute.getPadding();
		int paddingLength = (4 - value.length % 4) % 4;
		// Received padding is reused only when its size matches what is needed, and zeros are
		// written otherwise; for example, a 5-byte value needs 3 bytes, so stored padding of any
		// other size becomes 3 zeros.
		out.write((padding != null && padding.length == paddingLength) ? padding : new byte[paddingLength]);
	}

	public STUNMappedAddressAttribute getMappedAddress()
	{
		// Each typed getter returns the first attribute of its type, or null; the cast expects
		// that attribute to have been built as this class.
		return (STUNMappedAddressAttribute)getAttribute(STUNAttribute.MappedAddress);
	}

	public STUNXorMappedAddressAttribute getXorMappedAddress()
	{
		return (STUNXorMappedAddressAttribute)getAttribute(STUNAttribute.XorMappedAddress);
	}

	public void setXorMappedAddress(STUNXorMappedAddressAttribute value)
	{
		setAttribute(value);
	}

	public STUNXorPeerAddressAttribute getXorPeerAddress()
	{
		return (STUNXorPeerAddressAttribute)getAttribute(STUNAttribute.XorPeerAddress);
	}

	public void setXorPeerAddress(STUNXorPeerAddressAttribute value)
	{
		setAttribute(value);
	}

	public STUNXorRelayedAddressAttribute getXorRelayedAddress()
	{
		return (STUNXorRelayedAddressAttribute)getAttribute(STUNAttribute.XorRelayedAddress);
	}

	public void setXorRelayedAddress(STUNXorRelayedAddressAttribute value)
	{
		setAttribute(value);
	}

	public STUNUsernameAttribute getUsername()
	{
		return (STUNUsernameAttribute)getAttribute(STUNAttribute.Username);
	}

	public void setUsername(STUNUsernameAttribute value)
	{
		setAttribute(value);
	}

	public STUNRealmAttribute getRealm()
	{
		return (STUNRealmAttribute)getAttribute(STUNAttribute.Realm);
	}

	public void setRealm(STUNRealmAttribute value)
	{
		setAttribute(value);
	}

	public STUNNonceAttribute getNonce()
	{
		return (STUNNonceAttribute)getAttribute(STUNAttribute.Nonce);
	}

	public void setNonce(STUNNonceAttribute value)
	{
		setAttribute(value);
	}

	public STUNMessageIntegrityAttribute getMessageIntegrity()
	{
		return (STUNMessageIntegrityAttribute)getAttribute(STUNAttribute.MessageIntegrity);
	}

	public void setMessageIntegrity(STUNMessageIntegrityAttribute value)
	{
		setAttribute(value);
	}

	public STUNFingerprintAttribute getFingerprint()
	{
		return (STUNFingerprintAttribute)getAttribute(STUNAttribute.Fingerprint);
	}

	public void setFingerprint(STUNFingerprintAttribute value)
	{
		setAttribute(value);
	}

	public STUNErrorCodeAttribute getErrorCode()
	{
		return (STUNErrorCodeAttribute)getAttribute(STUNAttribute.ErrorCode);
	}

	public void setErrorCode(STUNErrorCodeAttribute value)
	{
		setAttribute(value);
	}

	public STUNLifetimeAttribute getLifetime()
	{
		return (STUNLifetimeAttribute)getAttribute(STUNAttribute.Lifetime);
	}

	public void setLifetime(STUNLifetimeAttribute value)
	{
		setAttribute(value);
	}

	public STUNRequestedTransportAttribute getRequestedTransport()
	{
		return (STUNRequestedTransportAttribute)getAttribute(STUNAttribute.RequestedTransport);
	}

	public void setRequestedTransport(STUNRequestedTransportAttribute value)
	{
		setAttribute(value);
	}

	public void setEvenPort(STUNEvenPortAttribute value)
	{
		setAttribute(value);
	}

	public STUNDataAttribute getData()
	{
		return (STUNDataAttribute)getAttribute(STUNAttribute.Data);
	}

	public void setData(STUNDataAttribute value)
	{
		setAttribute(value);
	}

	public STUNConnectionIdAttribute getConnectionId()
	{
		return (STUNConnectionIdAttribute)getAttribute(STUNAttribute.ConnectionId);
	}

	public void setConnectionId(STUNConnectionIdAttribute value)
	{
		setAttribute(value);
	}

	public STUNPriorityAttribute getPriority()
	{
		return (STUNPriorityAttribute)getAttribute(STUNAttribute.Priority);
	}

	public void setPriority(STUNPriorityAttribute value)
	{
		setAttribute(value);
	}

	public STUNUseCandidateAttribute getUseCandidate()
	{
		return (STUNUseCandidateAttribute)getAttribute(STUNAttribute.UseCandidate);
	}

	public void setUseCandidate(STUNUseCandidateAttribute value)
	{
		setAttribute(value);
	}

	public STUNAddressAttribute getAlternateServer()
	{
		return (STUNAddressAttribute)getAttribute(STUNAttribute.AlternateServer);
	}

	// ICE-CONTROLLING or ICE-CONTROLLED, whichever the message has.
	public STUNIceControlAttribute getIceControl()
	{
		STUNAttribute attribute = getAttribute(STUNAttribute.IceControlling);
		// If a message carries both roles, ICE-CONTROLLING wins.
		return (STUNIceControlAttribute)((attribute == null) ? getAttribute(STUNAttribute.IceControlled) : attribute);
	}

	public void setIceControl(STUNIceControlAttribute value)
	{
		// setAttribute matches by type, so this replaces only an attribute of the same role.
		setAttribute(value);
	}
}
