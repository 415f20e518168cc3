/*
 * Exercises the SCTP packet code: chunks are wrapped in a common header, serialized, checked
 * against CRC32c and parsed back, and INIT, DATA, SACK and INIT ACK fields are compared with what
 * was sent. It also covers the rules for unknown chunk and parameter types, state cookies signed
 * with an association's key, and a data queue that orders TSNs in 32-bit serial arithmetic across
 * the wrap from 0xFFFFFFFF to 0.
 */
package fm.icelink;

import static org.junit.Assert.*;

import fm.IntegerHolder;

import org.junit.Test;

public class SCTPPacketTest {

	/**
	 * Every packet goes through the same checks: the bytes must pass CRC32c, and flipping bit 4 of
	 * any single byte, the checksum itself included, must fail it. Only then does parseBytes
	 * rebuild the packet and the verification tag get compared.
	 */
	private static SCTPPacket roundTrip(SCTPChunk[] chunks, long tag) throws Exception {
		byte[] bytes = new SCTPPacket(new SCTPCommonHeader(5000, 5000, tag), chunks).getBytes();
		assertTrue(SCTPPacket.verifyCRC32cChecksum(bytes, 0, bytes.length));
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= 0x10;
			assertFalse("changed byte " + i, SCTPPacket.verifyCRC32cChecksum(bytes, 0, bytes.length));
			bytes[i] ^= 0x10;
		}
		SCTPPacket packet = SCTPPacket.parseBytes(bytes, 0, bytes.length);
		assertEquals(tag, packet.getHeader().getVerificationTag());
		return packet;
	}

	@Test(timeout = 5000)
	public void initPacketRoundTripsWithCRC32c() throws Exception {
		// RFC 3720 B.4: 32 zero bytes give 0x8A9136AA, which the checksum field holds little-endian.
		byte[] zeros = new byte[32];
		// The checksum field starts at offset 8, after the two 2-byte ports and the 4-byte
		// verification tag.
		zeros[8] = (byte)0xAA;
		zeros[9] = 0x36;
		zeros[10] = (byte)0x91;
		zeros[11] = (byte)0x8A;
		assertTrue(SCTPPacket.verifyCRC32cChecksum(zeros, 0, 32));

		// Parameter type 0xC123 has its top two bits set, which in SCTP means skip the parameter
		// and report it; the parsed INIT lists it among the parameters to report, byte for byte.
		SCTPGenericChunkParameter unknown = new SCTPGenericChunkParameter(0xC123, new byte[] { 1, 2, 3 });
		SCTPInitChunk sent = new SCTPInitChunk(0xFEDCBA98L, 131072L, 3, 5, 0xFEDCBA98L, null, true, false, false, unknown, null, null);
		SCTPInitChunk init = (SCTPInitChunk)roundTrip(new SCTPChunk[] { sent }, 0L).getChunks()[0];
		assertEquals(1, init.getType());
		assertEquals(0xFEDCBA98L, init.getInitiateTag());
		assertEquals(131072L, init.getA_RWND());
		assertEquals(5, init.getMIS());
		assertEquals(0xFEDCBA98L, init.getITSN());
		assertTrue(init.getSCTPPartialReliabilityParameters().getSCTPPartialReliabilitySupportedByThisEndpoint());
		assertNull(init.getAuthenticatedChunksParameters());
		SCTPGenericChunkParameter[] report = init.getUnrecognizedParametersThatNeedToBeReportedBackToSender();
		assertEquals(1, report.length);
		assertArrayEquals(unknown.getBytes(), report[0].getBytes());
		// SCTP forbids bundling INIT with other chunks, and the parsed chunk reports that it
		// cannot go with DATA or SACK.
		assertFalse(init.getCanBundleWithDataAndSACKChunks());
	}

	@Test(timeout = 5000)
	public void dataAndSackWithGapBlocksRoundTrip() throws Exception {
		byte[] payload = new byte[] { 9, 8, 7, 6, 5 };
		// The TSN is the largest 32-bit value and the stream sequence number the largest 16-bit
		// one, so both must be read back unsigned.
		SCTPDataChunk data = new SCTPDataChunk(true, true, false, 0xFFFFFFFFL, 2, 65535, 51L, payload);
		SCTPSackChunk sack = new SCTPSackChunk(0xFFFFFFFEL, 0xFFFFFFFFL, new SCTPGapAckBlock[] { new SCTPGapAckBlock(2, 3), new SCTPGapAckBlock(5, 9) }, null);
		// Unknown chunk types: 0xC5 (top bits 11) is skipped and reported, 0x3F (top bits 00) stops the parse.
		SCTPChunk skipAndReport = new SCTPChunk(0xC5, 0x81, new byte[] { 1 });
		SCTPChunk stop = new SCTPChunk(0x3F, 0, new byte[0]);
		// Only the DATA and SACK come back: the 0xC5 chunk is skipped, and parsing ends at the
		// 0x3F chunk, so the COOKIE ACK after it is dropped too.
		SCTPPacket packet = roundTrip(new SCTPChunk[] { data, skipAndReport, sack, stop, new SCTPCookieAckChunk() }, 0x12345678L);

		assertEquals(2, packet.getChunks().length);
		SCTPDataChunk d = (SCTPDataChunk)packet.getChunks()[0];
		assertTrue(d.getUnordered() && d.getBeginning() && !d.getEnding());
		assertEquals(0xFFFFFFFFL, d.getTSN());
		assertEquals(2, d.getStreamIdentifier());
		assertEquals(65535, d.getStreamSequenceNumber());
		assertEquals(51L, d.getPayloadProtocolIdentifier());
		assertArrayEquals(payload, d.getUserData());
		// A chunk that was only parsed carries a negative transmission time.
		assertTrue(d.getTransmissionTime() < 0L);

		SCTPSackChunk s = (SCTPSackChunk)packet.getChunks()[1];
		assertEquals(0xFFFFFFFEL, s.getCumulativeTSNACK());
		assertEquals(2, s.getGapAckBlocks().length);
		assertEquals(5, s.getGapAckBlocks()[1].getGapAckBlockStart());
		assertEquals(9, s.getGapAckBlocks()[1].getGapAckBlockEnd());

		SCTPChunk[] report = packet.getUnrecognizedChunksThatShouldBeReportedToSender();
		assertEquals(1, report.length);
		assertArrayEquals(skipAndReport.getBytes(), report[0].getBytes());

		// A SACK too long for the room left is cut to the gap blocks that fit.
		assertEquals(16 + 4, sack.getBytes(23).length);
	}

	@Test(timeout = 5000)
	public void stateCookieIsAcceptedBackAndRefusedWhenAlteredOrExpired() throws Exception {
		SCTPAssociationState server = new SCTPAssociationState(4, 4, 131072L);
		byte[] key = server.getSecretKeyForSCTPCookie();
		// The cookie is built from a second association state and signed with the server's key,
		// which parseBytes must be given to accept it.
		SCTPStateCookie cookie = new SCTPAssociationState(0xAAAA0001L, 0xBBBB0002L, 65536L, 0xFFFFFFFFL, 3, key).getNewCookie();
		SCTPInitAckChunk sent = new SCTPInitAckChunk(0xAAAA0001L, 131072L, 3, 4, 0xAAAA0001L, new SCTPStateCookieChunkParameter(cookie), null, null, null);

		// The client echoes the opaque cookie from the INIT ACK it parsed.
		SCTPInitAckChunk initAck = (SCTPInitAckChunk)roundTrip(new SCTPChunk[] { sent }, 0xBBBB0002L).getChunks()[0];
		byte[] echoed = initAck.getStateCookieChunk().getStateCookieBytes();
		SCTPStateCookie accepted = SCTPStateCookie.parseBytes(echoed, new IntegerHolder(0), key);
		assertNotNull(accepted);
		assertEquals(0xBBBB0002L, accepted.getPeerVerificationTag());
		// The timestamp must lie within 12 s of now, the lifetime used further down.
		assertTrue(accepted.getTimestamp() + 12000L >= SCTPAuxilary.getCurrentTimestampInMilliSeconds());

		// Importing a state made from the cookie copies its values into the server: its own and
		// the peer's tags, the first TSN to send, the greatest TSN received and the three outbound
		// channels given when the cookie was made.
		server.importSCTPAssociationStateArgsParameters(new SCTPAssociationState(accepted));
		assertEquals(0xAAAA0001L, server.getMyVerificationTag());
		assertEquals(0xBBBB0002L, server.getPeerVerificationTag());
		assertEquals(0xAAAA0001L, server.getNextTSNToSend());
		assertEquals(0xFFFFFFFFL, server.getGreatestCumulativeTSNReceived());
		assertEquals(3, server.getOutboundChannels().getCount());

		// Flipping the low bit of any one byte must make parseBytes return null, so every byte of
		// the cookie is covered by its check.
		for (int i = 0; i < echoed.length; i++) {
			byte[] altered = echoed.clone();
			altered[i] ^= 1;
			assertNull("altered byte " + i, SCTPStateCookie.parseBytes(altered, new IntegerHolder(0), key));
		}
		// A key taken from another association state fails as well.
		assertNull(SCTPStateCookie.parseBytes(echoed, new IntegerHolder(0), new SCTPAssociationState(1, 1, 1L).getSecretKeyForSCTPCookie()));

		// A cookie made 13 s ago keeps its time (beyond the manager's 12 s lifetime) and cannot be made fresh again.
		long old = SCTPAuxilary.getCurrentTimestampInMilliSeconds() - 13000L;
		byte[] expired = new SCTPStateCookie(1L, 2L, 3L, 4L, 1, old, key).getBytes();
		// parseBytes accepts the old cookie and returns its timestamp unchanged; the 12 s lifetime
		// is not judged here.
		assertEquals(old, SCTPStateCookie.parseBytes(expired, new IntegerHolder(0), key).getTimestamp());
		assertTrue(old + 12000L < SCTPAuxilary.getCurrentTimestampInMilliSeconds());
		byte[] refreshed = new SCTPStateCookie(1L, 2L, 3L, 4L, 1, old + 13000L, key).getBytes();
		// Splicing the leading 26 bytes of a cookie built with a fresh timestamp onto the old
		// cookie's remaining bytes makes parseBytes return null, so the timestamp cannot be
		// swapped without the key.
		System.arraycopy(refreshed, 0, expired, 0, 26);
		assertNull(SCTPStateCookie.parseBytes(expired, new IntegerHolder(0), key));
	}

	@Test(timeout = 5000)
	public void dataQueueKeepsTSNsInOrderAcrossTheWrap() {
		// In serial order the five TSNs run 0xFFFFFFFE, 0xFFFFFFFF, 0, 1, 2, so the earliest is
		// 0xFFFFFFFE even though it is the largest as a plain number.
		SCTPDataQueue queue = new SCTPDataQueue();
		long[] tsns = new long[] { 1L, 0xFFFFFFFEL, 0L, 0xFFFFFFFFL, 2L };
		for (long tsn : tsns) {
			queue.add(new SCTPDataChunk(false, true, true, tsn, 0, 0, 0L, new byte[] { 1 }));
		}
		assertEquals(0xFFFFFFFEL, queue.getEarliestTSN());
		// Given -1L as the starting TSN, getNextChunk returns the earliest chunk.
		assertEquals(0xFFFFFFFEL, queue.getNextChunk(-1L).getTSN());
		assertEquals(0xFFFFFFFEL, queue.getFirstUnACKed().getTSN());
		assertEquals(0L, queue.getNextChunk(0xFFFFFFFFL).getTSN());
		assertEquals(0xFFFFFFFFL, queue.getPreviousChunk(0L).getTSN());
		// 0xFFFFFFFE has no predecessor in the queue, and 2 has no successor.
		assertNull(queue.getPreviousChunk(0xFFFFFFFEL));
		assertNull(queue.getNextChunk(2L));

		// Purging up to 0xFFFFFFFF drops the two TSNs before the wrap, leaving 0, 1 and 2, and
		// records 0xFFFFFFFF as acknowledged.
		queue.purge(0xFFFFFFFFL);
		assertEquals(3, queue.getCount());
		assertEquals(0L, queue.getEarliestTSN());
		assertEquals(0xFFFFFFFFL, queue.getAllAckedUpTo());
		assertEquals(0L, queue.getFirstUnACKed().getTSN());
		// After 1 is removed, lookups from 1 still work and step to 2 and back to 0.
		queue.remove(1L);
		assertEquals(2L, queue.getNextChunk(1L).getTSN());
		assertEquals(0L, queue.getPreviousChunk(1L).getTSN());

		// Comparing 0 with 0xFFFFFFFF gives 1, as 0 follows it across the wrap.
		assertEquals(1, SCTPAuxilary.compareTSNs(0L, 0xFFFFFFFFL));
		assertEquals(2, SCTPAuxilary.compareTSNs(-1L, 0L));
		// Incrementing wraps 0xFFFFFFFF to 0, and subtracting 0xFFFFFFFE from 1 counts the three
		// steps 0xFFFFFFFF, 0, 1.
		assertEquals(0L, SCTPAuxilary.incrementTSN(0xFFFFFFFFL));
		assertEquals(3L, SCTPAuxilary.subtractTSN(1L, 0xFFFFFFFEL));
	}
}
