/*
 * Runs a DTLS client and server against each other in memory: each endpoint's outgoing bytes go
 * straight to the other's receive, and the server handshake runs on a second thread so both open
 * calls proceed at once. The first test checks profile selection, matching keying material and
 * data in both directions. The second checks that a fingerprint matching neither certificate fails
 * both handshakes and leaves the server without keying material.
 */
package fm.icelink;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import fm.*;

public class DTLSTest
{
	private static SingleAction<byte[]> to(final DTLSEndpoint peer)
	{
		return new SingleAction<byte[]>() {
			public void invoke(byte[] data)
			{
				try
				{
					peer.receive(data);
				}
				catch (Exception ex)
				{
					// invoke declares no checked exceptions, so a receive failure is rethrown
					// unchecked on whichever thread delivered the bytes.
					throw new RuntimeException(ex);
				}
			}
		};
	}

	// Runs both handshakes, the server on its own thread; returns {server result, client result}.
	private static boolean[] connect(final DTLSClient client, final DTLSServer server) throws Exception
	{
		final boolean[] results = new boolean[2];
		Thread thread = new Thread(new Runnable() {
			public void run()
			{
				results[0] = server.open(to(client));
			}
		});
		thread.start();
		results[1] = client.open(to(server));
		thread.join();
		return results;
	}

	private static DoubleAction<byte[], IntegerHolder> collect(final ArrayList<byte[]> received)
	{
		return new DoubleAction<byte[], IntegerHolder>() {
			public void invoke(byte[] data, IntegerHolder length)
			{
				// Keeps only the first length bytes of data, so each stored entry is exactly one
				// delivered message.
				received.add(Arrays.copyOf(data, length.getValue()));
			}
		};
	}

	@Test(timeout = 30000)
	public void handshakeSelectsProfileExportsKeysAndCarriesData() throws Exception
	{
		Certificate clientCertificate = Certificate.generateCertificate();
		Certificate serverCertificate = Certificate.generateCertificate();
		DTLSClient client = new DTLSClient(clientCertificate.clone(), null, null, "sha-256", serverCertificate.toX509().getSha256FingerprintString(), StreamProtocol.Rtp);
		// The expected client fingerprint is lowercased, so the match must not depend on letter
		// case.
		DTLSServer server = new DTLSServer(serverCertificate.clone(), null, null, null, "sha-256", clientCertificate.toX509().getSha256FingerprintString().toLowerCase(), StreamProtocol.Rtp);
		client.setSupportedSrtpProtectionProfiles(new int[] { SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80(), 0, SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32() });
		// The server lists the NULL profile first and the assertions expect it chosen, so the
		// server's order wins over the client's; the 0 in the client's list is not chosen.
		server.setSupportedSrtpProtectionProfiles(new int[] { SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32(), SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80() });
		ArrayList<byte[]> clientReceived = new ArrayList<byte[]>();
		ArrayList<byte[]> serverReceived = new ArrayList<byte[]>();
		client.setSctpReceiveCallback(collect(clientReceived));
		server.setSctpReceiveCallback(collect(serverReceived));

		assertArrayEquals(new boolean[] { true, true }, connect(client, server));
		assertEquals(SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32(), client.getSelectedSrtpProtectionProfile());
		assertEquals(SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32(), server.getSelectedSrtpProtectionProfile());
		assertEquals(60, client.getKeyingMaterial().length);
		assertArrayEquals(client.getKeyingMaterial(), server.getKeyingMaterial());

		// No waiting is needed: the in-memory callbacks deliver each message during send, so the
		// counts below already hold.
		client.send(new byte[] { 1, 2, 3 });
		server.send(new byte[] { 4, 5 });
		assertEquals(1, serverReceived.size());
		assertArrayEquals(new byte[] { 1, 2, 3 }, serverReceived.get(0));
		assertEquals(1, clientReceived.size());
		assertArrayEquals(new byte[] { 4, 5 }, clientReceived.get(0));
		client.close();
		server.close();
	}

	@Test(timeout = 30000)
	public void serverRefusesClientWithWrongFingerprint() throws Exception
	{
		Certificate clientCertificate = Certificate.generateCertificate();
		Certificate serverCertificate = Certificate.generateCertificate();
		DTLSClient client = new DTLSClient(clientCertificate, null, null, "sha-256", serverCertificate.toX509().getSha256FingerprintString(), StreamProtocol.Sctp);
		DTLSServer server = new DTLSServer(serverCertificate, null, null, null, "sha-256", Certificate.generateCertificate().toX509().getSha256FingerprintString(), StreamProtocol.Sctp);

		// The server's refusal also makes the client's handshake fail, so both results are false.
		assertArrayEquals(new boolean[] { false, false }, connect(client, server));
		assertNull(server.getKeyingMaterial());
	}
}
