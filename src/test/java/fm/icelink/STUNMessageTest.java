/*
 * Checks STUNMessage against fixed hex samples, and also covers error-code exceptions, rejection
 * of non-STUN bytes, TCP framing and the private-address helper. Each sample goes through
 * checkSample. It parses the sample and validates MESSAGE-INTEGRITY with a short-term or long-term
 * key. It then requires getBytes to reproduce the input exactly, both as parsed and after the
 * integrity attribute is replaced by one built from the key. The other tests build messages with
 * setters, serialize them and parse the result back, so they check the round trip rather than
 * fixed bytes. The tests share nothing but the constants.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.IntegerHolder;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.Test;

public class STUNMessageTest
{
	// RFC 5769 sections 2.1 to 2.4
	static final String Request = "000100582112a442b7e7a701bc34d686fa87dfae802200105354554e20746573742063"
		+ "6c69656e74002400046e0001ff80290008932ff9b151263b36000600096576746a3a6836765920202000080014"
		+ "9aeaa70cbfd8cb56781ef2b5b2d3f249c1b571a280280004e57a3bcf";
	static final String ResponseIPv4 = "0101003c2112a442b7e7a701bc34d686fa87dfae8022000b7465737420766563"
		+ "746f7220002000080001a147e112a643000800142b91f599fd9e90c38c7489f92af9ba53f06be7d780280004c07d4c96";
	static final String ResponseIPv6 = "010100482112a442b7e7a701bc34d686fa87dfae8022000b7465737420766563"
		+ "746f7220002000140002a1470113a9faa5d3f179bc25f4b5bed2b9d900080014a382954e4be67bf11784c97c8292c2"
		+ "75bfe3ed4180280004c8fb0b4c";
	/**
	 * Unlike the three samples above, this one is checked with a long-term key built from
	 * username, realm and password.
	 */
	static final String LongTermRequest = "000100602112a44278ad3433c6ad72c029da412e00060012e3839ee38388e383"
		+ "aae38383e382afe382b900000015001c662f2f3439396b39353464364f4c33346f4c394653547679363473410014"
		+ "000b6578616d706c652e6f72670000080014f67024656dd64a3e02b8e0712e85c9a28ca89666";
	/**
	 * Shared by the three short-term samples.
	 */
	static final String Password = "VOgYmcXo6WrTqBz/QlBxDz";

	static byte[] bytes(String hex)
	{
		// HexFormat throws IllegalArgumentException on an odd length or a non-hex character, so a
		// typo in a sample fails the test instead of yielding wrong bytes.
		return HexFormat.of().parseHex(hex);
	}

	// Parses, checks the integrity, and serializes both as parsed and with the integrity computed anew.
	static STUNMessage checkSample(String hex, byte[] key) throws Exception
	{
		byte[] sample = bytes(hex);
		STUNMessage message = STUNMessage.parseBytes(sample);
		assertTrue(message.getMessageIntegrity().isValid(key));
		// Byte-for-byte equality means serialization keeps the attribute order, the padding and
		// the received integrity and fingerprint values.
		assertArrayEquals(sample, message.getBytes());
		message.setMessageIntegrity(new STUNMessageIntegrityAttribute(key));
		// Serializing again after the swap must give the same bytes, so the integrity produced
		// from the key matches the one carried by the sample.
		assertArrayEquals(sample, message.getBytes());
		return message;
	}

	@Test(timeout = 5000)
	public void sampleRequestParsesChecksAndSerializesBack() throws Exception
	{
		STUNMessage request = checkSample(Request, STUN.createShortTermKey(Password));
		assertTrue(request instanceof STUNBindingRequest);
		assertEquals(STUNMessageType.Request, request.getMessageType());
		assertEquals("evtj:h6vY", request.getUsername().getValue());
		assertEquals(0x6e0001ffL, request.getPriority().getPriority());
		// getControlling false means the parsed ICE control attribute is the controlled variant,
		// not the controlling one.
		assertFalse(request.getIceControl().getControlling());
		// The literal has its top bit set, so as a signed long it is negative; the getter must
		// return the raw 64 bits for this to match.
		assertEquals(0x932ff9b151263b36L, request.getIceControl().getTieBreaker());
		assertNotNull(request.getFingerprint());

		// a changed byte breaks the fingerprint, so the bytes are not taken for STUN
		byte[] changed = bytes(Request);
		// Byte 30 lies past the 20-byte STUN header, so type, length and magic cookie still look
		// valid. A null result means a failed content check rejects the whole message, not just
		// its integrity.
		changed[30] ^= 1;
		assertNull(STUNMessage.parseBytes(changed));
	}

	@Test(timeout = 5000)
	public void sampleResponsesGiveTheXorMappedAddress() throws Exception
	{
		String[] samples = new String[] { ResponseIPv4, ResponseIPv6 };
		// Expected unmasked addresses, in the same order as samples; both samples also carry the
		// same port, 32853.
		String[] addresses = new String[] { "192.0.2.1", "2001:db8:1234:5678:11:2233:4455:6677" };
		for (int i = 0; i < 2; i++)
		{
			STUNMessage response = checkSample(samples[i], STUN.createShortTermKey(Password));
			assertTrue(response instanceof STUNBindingResponse);
			assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
			assertEquals(addresses[i], response.getXorMappedAddress().getIPAddress());
			assertEquals(32853, response.getXorMappedAddress().getPort());
		}
	}

	@Test(timeout = 5000)
	public void longTermCredentialsAndAChangedByte() throws Exception
	{
		// Six katakana characters; the value read back from the sample must equal this Java
		// string.
		String username = "\u30DE\u30C8\u30EA\u30C3\u30AF\u30B9";
		// The password holds a soft hyphen (U+00AD) and other non-ASCII characters. The sample
		// validates only if createLongTermKey prepares them the same way the sample's key was
		// made.
		byte[] key = STUN.createLongTermKey(username, "example.org", "The\u00ADM\u00AAtr\u2168");
		STUNMessage request = checkSample(LongTermRequest, key);
		assertEquals(username, request.getUsername().getValue());
		assertEquals("f//499k954d6OL34oL9FSTvy64sA", request.getNonce().getValue());
		assertEquals("example.org", request.getRealm().getValue());
		// Another password gives another key, so the same integrity must fail.
		assertFalse(request.getMessageIntegrity().isValid(STUN.createLongTermKey(username, "example.org", "TheMatrIX!")));

		byte[] changed = bytes(LongTermRequest);
		changed[50] ^= 1;
		// Unlike the short-term request, the changed bytes still parse here (a null would throw),
		// so only the integrity check catches the change.
		assertFalse(STUNMessage.parseBytes(changed).getMessageIntegrity().isValid(key));
	}

	@Test(timeout = 5000)
	public void errorResponsesGiveTheirExceptions() throws Exception
	{
		STUNMessage response = new STUNMessage(STUNMessage.Allocate, STUNMessageType.ErrorResponse, null);
		response.setErrorCode(new STUNErrorCodeAttribute(401, "Unauthorized"));
		response.setRealm(new STUNRealmAttribute("test.local"));
		response.setNonce(new STUNNonceAttribute("abc123"));
		response.setFingerprint(new STUNFingerprintAttribute());
		// Round-tripping through bytes means the exception is built from a parsed message, as it
		// would be for one received.
		STUNMessage parsed = STUNMessage.parseBytes(response.getBytes());
		assertEquals(STUNMessageType.ErrorResponse, parsed.getMessageType());
		assertEquals("Unauthorized", parsed.getErrorCode().getReason());
		// The cast fails the test with ClassCastException unless code 401 maps to
		// STUNUnauthorizedException, which exposes the message's realm and nonce.
		STUNUnauthorizedException unauthorized = (STUNUnauthorizedException)STUNException.createException(parsed.getErrorCode().getCode(), parsed);
		assertEquals("test.local", unauthorized.getRealm().getValue());
		assertEquals("abc123", unauthorized.getNonce().getValue());

		// 300 carries the ALTERNATE-SERVER
		response = new STUNBindingResponse(null, false);
		// The message carries no ERROR-CODE attribute. createException takes the code as a
		// parameter and reads ALTERNATE-SERVER from the message regardless.
		response.setAttribute(new STUNAddressAttribute(STUNAttribute.AlternateServer, "127.0.0.2", 3479, null));
		STUNTryAlternateException alternate = (STUNTryAlternateException)STUNException.createException(300, STUNMessage.parseBytes(response.getBytes()));
		assertEquals(new TransportAddress("127.0.0.2", 3479), alternate.getAlternateServer());
		// A code with no exception type gives null rather than a generic exception.
		assertNull(STUNException.createException(499, response));
	}

	@Test(timeout = 5000)
	public void rtpAndDtlsAreNotStun()
	{
		// Media packets arriving on the same port as STUN must come back as null, not throw.
		assertNull(STUNMessage.parseBytes(bytes("80e0000100000064deadbeef01020304050607080910111213141516")));
		assertNull(STUNMessage.parseBytes(bytes("16fefd0000000000000000001c010000100000000000000010fefd0000000000000000000000000000")));
	}

	@Test(timeout = 5000)
	public void dataIndicationCarriesTheRequestFromThePeer() throws Exception
	{
		STUNMessage indication = new STUNDataIndication();
		// The XOR masking uses the indication's own transaction id, so it has to be the id the
		// message is serialized with.
		indication.setXorPeerAddress(new STUNXorPeerAddressAttribute("::1", 5000, indication.getTransactionId()));
		indication.setData(new STUNDataAttribute(bytes(Request)));
		STUNMessage parsed = STUNMessage.parseBytes(indication.getBytes());
		assertTrue(parsed instanceof STUNDataIndication);
		// IPv6 loopback comes back in full uncompressed form, so comparisons must use that form.
		assertEquals("0:0:0:0:0:0:0:1", parsed.getXorPeerAddress().getIPAddress());
		assertEquals(5000, parsed.getXorPeerAddress().getPort());
		// The DATA attribute returns the Request sample intact, so it parses as a binding request
		// again.
		assertTrue(STUNMessage.parseBytes(parsed.getData().getData()) instanceof STUNBindingRequest);
	}

	@Test(timeout = 5000)
	public void aMessageSplitAcrossTcpReadsIsFramedOnceComplete()
	{
		byte[] first = bytes(ResponseIPv4);
		// The whole IPv4 response is followed by the first 30 bytes of the request, as a TCP read
		// might deliver them.
		byte[] stream = Arrays.copyOf(first, first.length + 30);
		System.arraycopy(bytes(Request), 0, stream, first.length, 30);
		IntegerHolder length = new IntegerHolder(0);
		// With only 50 bytes the response is still incomplete, so nothing is returned.
		assertNull(STUNMessage.parseBytes(Arrays.copyOf(stream, 50), length));
		// Given the full stream, parseBytes returns the first complete message and sets the holder
		// to its size. A caller can then drop that many bytes and keep the 30 request bytes for
		// the next read.
		assertTrue(STUNMessage.parseBytes(stream, length) instanceof STUNBindingResponse);
		assertEquals(first.length, length.getValue());
	}

	@Test(timeout = 5000)
	public void allocateResponseWithAnUnspecifiedRelayedAddress() throws Exception
	{
		// read as ICEMediaStream.serverAllocateSuccess reads it
		STUNMessage response = new STUNMessage(STUNMessage.Allocate, STUNMessageType.SuccessResponse, null);
		response.setXorRelayedAddress(new STUNXorRelayedAddressAttribute("0.0.0.0", 50000, response.getTransactionId()));
		response.setLifetime(new STUNLifetimeAttribute(600));
		STUNMessage parsed = STUNMessage.parseBytes(response.getBytes());
		STUNXorRelayedAddressAttribute relayed = parsed.getXorRelayedAddress();
		// An unspecified relayed address must be detectable so the caller can replace it with a
		// concrete one; the port and lifetime survive that replacement.
		assertTrue(TransportAddress.isAny(relayed.getIPAddress()));
		relayed.setIPAddress("127.0.0.1");
		assertEquals("127.0.0.1", relayed.getIPAddress());
		assertEquals(50000, relayed.getPort());
		assertEquals(600, parsed.getLifetime().getLifetime());
	}

	@Test(timeout = 5000)
	public void privateAddresses()
	{
		// Covers 10/8, both ends of 172.16/12, 192.168/16, IPv4 link-local, IPv6 unique-local and
		// IPv6 link-local.
		for (String address : new String[] { "10.1.2.3", "172.16.0.1", "172.31.255.255", "192.168.1.1", "169.254.0.1", "fd00::1", "fe80::1" })
		{
			assertTrue(address, TransportAddress.isPrivate(address));
		}
		// Covers an address just past 172.16/12, a documentation address, loopback (not counted as
		// private), an IPv6 documentation address and a host name.
		for (String address : new String[] { "172.32.0.1", "192.0.2.1", "127.0.0.1", "2001:db8::1", "example.org" })
		{
			assertFalse(address, TransportAddress.isPrivate(address));
		}
	}
}
