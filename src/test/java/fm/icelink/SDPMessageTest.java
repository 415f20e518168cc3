/*
 * Parses an offer with one audio section and one DTLS/SCTP data section and checks the typed
 * fields of each attribute. It then checks that the printed text ends every line with CRLF, parses
 * back to the same fields and prints identically. Further cases build a description in code and
 * edit it after adding it, and parse a candidate with and without its a= prefix. They also require
 * an exception for each malformed line and check the form of generated ICE credentials.
 */
package fm.icelink;

import static org.junit.Assert.*;

import org.junit.Test;

public class SDPMessageTest
{
	/**
	 * Lines end with a bare LF, so the parser is shown to accept it; printing switches them to
	 * CRLF.
	 */
	private static final String OFFER = "v=0\n"
		+ "o=- 4611731400430051336 2 IN IP4 127.0.0.1\n"
		+ "s=-\n"
		+ "t=0 0\n"
		+ "a=ice-ufrag:sess\n"
		+ "m=audio 50000 RTP/SAVPF 111 0\n"
		+ "c=IN IP4 192.0.2.1\n"
		+ "a=rtcp:50001 IN IP4 192.0.2.1\n"
		+ "a=ice-ufrag:Xyz12345\n"
		+ "a=ice-pwd:abcdefghijklmnopqrstuvwx\n"
		+ "a=sendrecv\n"
		+ "a=rtcp-mux\n"
		+ "a=fingerprint:sha-256 5E:A1\n"
		+ "a=setup:actpass\n"
		+ "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwd|2^31\n"
		+ "a=rtpmap:111 opus/48000/2\n"
		+ "a=rtpmap:0 PCMU/8000\n"
		+ "a=ssrc:3735928559 cname:Qwe98765\n"
		+ "a=candidate:1 1 UDP 2130706431 10.0.0.1 50000 typ host generation 0\n"
		+ "a=candidate:2 1 UDP 1694498815 192.0.2.1 50000 typ srflx raddr 10.0.0.1 rport 50000\n"
		+ "a=candidate:3 1 UDP 16777215 198.51.100.7 60000 typ relay raddr 192.0.2.1 rport 50000\n"
		+ "m=application 9 DTLS/SCTP 5000\n"
		+ "c=IN IP6 ::1\n"
		+ "a=sctpmap:5000 webrtc-datachannel 1024\n"
		+ "a=sctp-port:5000\n"
		+ "a=max-message-size:262144\n"
		+ "a=mid:data\n";

	/**
	 * Run on both the first parse and the reparse of the printed text, so the printed form must
	 * keep every field the original had.
	 */
	private static void checkOffer(SDPMessage m)
	{
		// Only the ice-ufrag before the first m= line is a session attribute, and each c= line is
		// held as connection data rather than as an attribute.
		assertEquals(1, m.getSessionAttributes().length);
		assertEquals("sess", ((SDPIceUfragAttribute)m.getSessionAttributes()[0]).getUfrag());
		SDPMediaDescription[] md = m.getMediaDescriptions();
		assertEquals(2, md.length);

		SDPMedia audio = md[0].getMedia();
		assertTrue(audio instanceof SDPRtpAvpMedia);
		assertEquals("audio", audio.getMediaType());
		assertEquals(50000, audio.getTransportPort());
		assertEquals("RTP/SAVPF", audio.getTransportProtocol());
		assertEquals("audio 50000 RTP/SAVPF 111 0", audio.toString());
		assertEquals("IN IP4 192.0.2.1", md[0].getConnectionData().toString());
		SDPAttribute[] a = md[0].getMediaAttributes();
		// The 14 are rtcp, ice-ufrag, ice-pwd, sendrecv, rtcp-mux, fingerprint, setup, crypto, two
		// rtpmap, ssrc and three candidates, kept in the order of the text.
		assertEquals(14, a.length);
		assertEquals("rtcp:50001 IN IP4 192.0.2.1", a[0].toString());
		assertTrue(a[0] instanceof SDPRtcpAttribute);
		assertEquals("Xyz12345", ((SDPIceUfragAttribute)a[1]).getUfrag());
		assertEquals("abcdefghijklmnopqrstuvwx", ((SDPIcePasswordAttribute)a[2]).getPassword());
		assertTrue(a[3] instanceof SDPSendReceiveAttribute);
		assertTrue(a[4] instanceof SDPRtcpMuxAttribute);
		SDPFingerprintAttribute fp = (SDPFingerprintAttribute)a[5];
		assertEquals("sha-256", fp.getHashFunction());
		assertEquals("5E:A1", fp.getFingerprint());
		assertEquals(SDPSetup.getActPass(), ((SDPSetupAttribute)a[6]).getSetup());
		SDPCryptoAttribute crypto = (SDPCryptoAttribute)a[7];
		assertEquals(1, crypto.getTag());
		assertEquals(EncryptionMode.Default, SDPCryptoSuite.getEncryptionMode(crypto.getCryptoSuite()));
		// The inline value splits into 16 key bytes followed by 14 salt bytes.
		assertEquals(16, crypto.getKey().length);
		assertEquals(15, crypto.getKey()[15]);
		assertEquals(14, crypto.getSalt().length);
		assertEquals(16, crypto.getSalt()[0]);
		assertEquals(29, crypto.getSalt()[13]);
		SDPRtpMapAttribute opus = (SDPRtpMapAttribute)a[8];
		assertEquals(111, opus.getPayloadType());
		assertEquals("opus", opus.getEncodingName());
		assertEquals(48000, opus.getClockRate());
		assertEquals("2", opus.getEncodingParameters());
		// PCMU/8000 gives no channel count, so its encoding parameters are null.
		assertNull(((SDPRtpMapAttribute)a[9]).getEncodingParameters());
		SDPSsrcAttribute ssrc = (SDPSsrcAttribute)a[10];
		// 3735928559 is above Java's int maximum of 2147483647, so the SSRC is read as a long.
		assertEquals(3735928559L, ssrc.getSynchronizationSource());
		assertEquals("cname", ssrc.getAttributeName());
		assertEquals("Qwe98765", ssrc.getAttributeValue());

		SDPCandidateAttribute host = (SDPCandidateAttribute)a[11];
		assertEquals(SDPCandidateType.getHost(), host.getCandidateType());
		assertEquals(1, host.getComponentId());
		assertEquals("UDP", host.getProtocol());
		assertEquals(2130706431L, host.getPriority());
		assertEquals("10.0.0.1", host.getConnectionAddress());
		assertEquals(50000, host.getPort());
		// A host candidate has no raddr, so its related address is null.
		assertNull(host.getRelatedAddress());
		SDPCandidateAttribute srflx = (SDPCandidateAttribute)a[12];
		assertEquals(SDPCandidateType.getServerReflexive(), srflx.getCandidateType());
		assertEquals("10.0.0.1", srflx.getRelatedAddress());
		assertEquals(50000, srflx.getRelatedPort());
		SDPCandidateAttribute relay = (SDPCandidateAttribute)a[13];
		assertEquals(SDPCandidateType.getRelayed(), relay.getCandidateType());
		assertEquals("198.51.100.7", relay.getConnectionAddress());
		assertEquals(60000, relay.getPort());
		assertEquals("192.0.2.1", relay.getRelatedAddress());
		assertEquals(50000, relay.getRelatedPort());
		assertEquals(RtpMode.Extended, SDPRtpAvpMedia.toRtpMode(audio.getTransportProtocol()));

		SDPMedia data = md[1].getMedia();
		assertTrue(data instanceof SDPSctpMedia);
		assertEquals(SDPSctpMedia.getDtlsSctpTransportProtocol(), data.getTransportProtocol());
		assertEquals(9, data.getTransportPort());
		assertEquals("IN IP6 ::1", md[1].getConnectionData().toString());
		SDPAttribute[] d = md[1].getMediaAttributes();
		SDPSctpMapAttribute sctpmap = (SDPSctpMapAttribute)d[0];
		assertEquals(5000, sctpmap.getPort());
		assertEquals("webrtc-datachannel", sctpmap.getSctpProtocol());
		assertEquals(1024, sctpmap.getStreams());
		assertTrue(d[1] instanceof SDPSctpPortAttribute);
		assertEquals(262144L, ((SDPSctpMaxMessageSizeAttribute)d[2]).getMaxMessageSize());
		// The mid line prints back with its name and value as given.
		assertEquals("mid:data", d[3].toString());
	}

	@Test(timeout = 5000)
	public void offerParsesAndPrintsBack() throws Exception
	{
		SDPMessage m = SDPMessage.parse(OFFER);
		checkOffer(m);
		String text = m.toString();
		// The input used bare LF; the printed text has no LF outside a CRLF pair.
		assertFalse(text.replace("\r\n", "").contains("\n"));
		assertTrue(text.startsWith("v=0\r\no=- 4611731400430051336 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"));
		// The trailing generation 0 of the host candidate is not printed.
		assertTrue(text.contains("a=candidate:1 1 UDP 2130706431 10.0.0.1 50000 typ host\r\n"));
		// Printing the reparsed message must give the same text, so one print and parse pass
		// reaches a fixed point.
		SDPMessage again = SDPMessage.parse(text);
		checkOffer(again);
		assertEquals(text, again.toString());
	}

	@Test(timeout = 5000)
	public void builtOfferPrintsConnectionDataAfterMediaLine() throws Exception
	{
		SDPMessage m = new SDPMessage(new SDPOrigin("127.0.0.1"), "-");
		// fromRtpMode with these arguments gives RTP/SAVPF, as the expected text shows.
		SDPMediaDescription md = new SDPMediaDescription(new SDPRtpAvpMedia("audio", 1, SDPRtpAvpMedia.fromRtpMode(RtpMode.Extended, true), new int[] { 111 }));
		SDPRtcpAttribute rtcp = new SDPRtcpAttribute(1, "0.0.0.0");
		md.addMediaAttribute(rtcp);
		// The connection data is set after the rtcp attribute was added, yet it prints right after
		// the m= line.
		md.setConnectionData(new SDPConnectionData("0.0.0.0"));
		md.addMediaAttribute(new SDPCryptoAttribute(1, SDPCryptoSuite.getCryptoSuite(EncryptionMode.NullWeak)).setKeySalt(new byte[16], new byte[14]));
		m.addMediaDescription(md);
		// early candidates move the port and addresses of the live description
		m.getMediaDescriptions()[0].getMedia().setTransportPort(50000);
		// The address update turns the c= line from IP4 into IP6.
		m.getMediaDescriptions()[0].getConnectionData().update("::1");
		rtcp.update(50001, "::1");
		String text = m.toString();
		// The session id in the origin is generated, hence the digit pattern, and the version is
		// 1; the 16 key and 14 salt bytes print as 40 base64 characters.
		assertTrue(text.matches("v=0\r\no=- \\d+ 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
			+ "m=audio 50000 RTP/SAVPF 111\r\nc=IN IP6 ::1\r\na=rtcp:50001 IN IP6 ::1\r\n"
			+ "a=crypto:1 NULL_HMAC_SHA1_32 inline:A{40}\r\n"));
		assertEquals(text, SDPMessage.parse(text).toString());
	}

	@Test(timeout = 5000)
	public void candidateParsesWithAndWithoutPrefix() throws Exception
	{
		// The lowercase udp is kept as written, and the generation extension is dropped on print.
		String line = "candidate:2 1 udp 1694498815 192.0.2.1 50000 typ srflx raddr 10.0.0.1 rport 50000 generation 0";
		SDPCandidateAttribute bare = (SDPCandidateAttribute)SDPAttribute.parse(line);
		// SDPAttribute.parse takes the line with or without its a= prefix and trailing CRLF.
		SDPCandidateAttribute prefixed = (SDPCandidateAttribute)SDPAttribute.parse("a=" + line + "\r\n");
		assertEquals("candidate:2 1 udp 1694498815 192.0.2.1 50000 typ srflx raddr 10.0.0.1 rport 50000", bare.toString());
		assertEquals(bare.toString(), prefixed.toString());
		assertEquals("udp", prefixed.getProtocol());
	}

	@Test(timeout = 5000)
	public void malformedLinesAreRefused()
	{
		// Each bad line follows a valid m= line. In order they give a missing protocol, a
		// non-numeric port, a port above 65535 and a non-numeric RTP format. Then come a candidate
		// without typ, an rtpmap without clock rate, a c= line without an address and a line with
		// no type=value form.
		String[] bad = { "m=audio 9", "m=audio x RTP/AVP 0", "m=audio 70000 RTP/AVP 0", "m=audio 9 RTP/AVP opus",
			"a=candidate:1 1 UDP 1 10.0.0.1 5000 host", "a=rtpmap:111 opus", "c=IN IP4", "x" };
		for (String line : bad)
		{
			try
			{
				SDPMessage.parse("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 RTP/AVP 0\r\n" + line + "\r\n");
				// Reaching this call means the parse accepted the bad line.
				fail("accepted " + line);
			}
			catch (Exception ex)
			{
			}
		}
	}

	@Test(timeout = 5000)
	public void generatedCredentialsAreRandomIceChars()
	{
		String ufrag = SDPIceUfragAttribute.generateUfrag();
		String pwd = SDPIcePasswordAttribute.generatePassword(ufrag);
		// Both use only ICE characters (letters, digits, + and /): 8 for the ufrag and 24 for the
		// password.
		assertTrue(ufrag.matches("[A-Za-z0-9+/]{8}"));
		assertTrue(pwd.matches("[A-Za-z0-9+/]{24}"));
		// A second call gives a different value, even for the same ufrag.
		assertNotEquals(ufrag, SDPIceUfragAttribute.generateUfrag());
		assertNotEquals(pwd, SDPIcePasswordAttribute.generatePassword(ufrag));
	}
}
