/*
 * A subclass's open runs the blocking handshake on the calling thread while other threads pass
 * inbound datagrams to receive, which queues them for the handshake to poll through
 * _datagramTransport. Outbound records go to the send callback. Once handshake returns, _transport
 * is set, and receive itself decrypts queued records and hands application data to the SCTP
 * callback. Profiles and the SCTP callback should be set before open, since the handshake reads
 * the profiles and data arriving without a callback is dropped. send works only between a
 * successful open and close.
 */
package fm.icelink;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.ExporterLabel;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

import fm.*;

/**
 * What DTLSClient and DTLSServer share: the datagram transport that open() runs the handshake
 * over (fed by receive(), written through the send callback), the peer fingerprint check,
 * use_srtp profile selection, the RFC 5764 key export and application data after the handshake.
 */
abstract class DTLSEndpoint
{
	/**
	 * Used by both subclasses; a handshake that runs past 30 seconds throws, and open returns
	 * false.
	 */
	static final int HANDSHAKE_TIMEOUT = 30000;

	protected final BcTlsCrypto _crypto = new BcTlsCrypto(new SecureRandom());
	protected final CipherSuite[] _cipherSuites;
	private final Certificate _certificate;
	private final String _remoteFingerprintAlgorithm;
	private final String _remoteFingerprint;
	/**
	 * May be null or hold 0 entries; getOfferedSrtpProtectionProfiles drops the zeros.
	 */
	private int[] _srtpProtectionProfiles;
	protected int _selectedSrtpProtectionProfile;
	private byte[] _keyingMaterial;
	private DoubleAction<byte[], IntegerHolder> _sctpReceiveCallback;
	private SingleAction<byte[]> _sendCallback;
	/**
	 * Unbounded; filled by receive, drained by the handshake and afterwards by
	 * readApplicationData.
	 */
	private final LinkedBlockingQueue<byte[]> _queue = new LinkedBlockingQueue<byte[]>();
	private volatile boolean _closed;
	/**
	 * Null until the handshake finishes and again after close; readers copy it to a local once, so
	 * a concurrent close cannot change it mid-call.
	 */
	private volatile DTLSTransport _transport;
	private final Object _receiveLock = new Object();
	// readApplicationData's buffer, made on its first use after the handshake
	private byte[] _receiveBuffer;

	protected final DatagramTransport _datagramTransport = new DatagramTransport() {
		public int getReceiveLimit()
		{
			return 18432;
		}

		public int getSendLimit()
		{
			return 1200;
		}

		public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException
		{
			byte[] datagram;
			try
			{
				datagram = _queue.poll(waitMillis, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException ex)
			{
				throw new IOException(ex);
			}
			// Checked after the poll, so close's empty wake-up datagram ends a blocked handshake
			// with an exception instead of being read as a record.
			if (_closed)
			{
				throw new IOException("DTLS endpoint is closed.");
			}
			if (datagram == null)
			{
				// -1 tells the library that nothing arrived in time, so it retransmits or
				// eventually times out.
				return -1;
			}
			// A datagram longer than len is cut short: with len 100 and 150 bytes queued, 100 are
			// copied and the rest are lost.
			int length = Math.min(len, datagram.length);
			System.arraycopy(datagram, 0, buf, off, length);
			return length;
		}

		public void send(byte[] buf, int off, int len)
		{
			// The callback gets its own array of exactly len bytes; open sets the callback before
			// the handshake writes anything.
			_sendCallback.invoke(Arrays.copyOfRange(buf, off, off + len));
		}

		public void close()
		{
			_closed = true;
			_queue.offer(new byte[0]);
		}
	};

	protected DTLSEndpoint(Certificate certificate, CipherSuite[] cipherSuites, String remoteFingerprintAlgorithm, String remoteFingerprint)
	{
		_certificate = certificate;
		_cipherSuites = cipherSuites;
		_remoteFingerprintAlgorithm = remoteFingerprintAlgorithm;
		_remoteFingerprint = remoteFingerprint;
	}

	// Runs the handshake over _datagramTransport.
	protected abstract DTLSTransport handshake() throws IOException;

	public void setSupportedSrtpProtectionProfiles(int[] value)
	{
		_srtpProtectionProfiles = value;
	}

	public int getSelectedSrtpProtectionProfile()
	{
		return _selectedSrtpProtectionProfile;
	}

	public byte[] getKeyingMaterial()
	{
		return _keyingMaterial;
	}

	public void setSctpReceiveCallback(DoubleAction<byte[], IntegerHolder> value)
	{
		_sctpReceiveCallback = value;
	}

	public boolean open(SingleAction<byte[]> sendCallback)
	{
		_sendCallback = sendCallback;
		try
		{
			// Blocks until the handshake completes, fails, times out or is ended by close.
			_transport = handshake();
		}
		catch (Exception ex)
		{
			Log.warn("DTLS handshake failed.", ex);
			// Any handshake failure, including a fingerprint mismatch, is logged and reported as
			// false.
			return false;
		}
		try
		{
			// application data that came in while the handshake was finishing
			readApplicationData();
		}
		catch (Exception ex)
		{
			Log.warn("Could not read DTLS application data.", ex);
		}
		return true;
	}

	// Before the handshake completes the datagram feeds it; afterwards it is read here and any
	// application data goes to the SCTP callback.
	public void receive(byte[] data) throws Exception
	{
		// Queued first, so either the handshake thread or the read below picks it up.
		_queue.offer(data);
		readApplicationData();
	}

	private void readApplicationData() throws IOException
	{
		DTLSTransport transport = _transport;
		if (transport == null)
		{
			return;
		}
		synchronized (_receiveLock)
		{
			if (_receiveBuffer == null)
			{
				_receiveBuffer = new byte[transport.getReceiveLimit()];
			}
			byte[] buffer = _receiveBuffer;
			while (true)
			{
				// receivePending hands back application data the transport already holds without
				// waiting; a negative result means none.
				int length = transport.receivePending(buffer, 0, buffer.length);
				if (length < 0)
				{
					// With nothing pending and nothing queued, all received data has been
					// delivered.
					if (_queue.isEmpty())
					{
						return;
					}
					// Reads from the queue with a 1 ms wait; -1 means no application data arrived
					// in that time, and the loop goes round again.
					length = transport.receive(buffer, 0, buffer.length, 1);
				}
				if (length >= 0 && _sctpReceiveCallback != null)
				{
					// Each delivery gets an exact-length copy, so the shared buffer can be reused
					// on the next pass.
					_sctpReceiveCallback.invoke(Arrays.copyOf(buffer, length), new IntegerHolder(length));
				}
			}
		}
	}

	public void send(byte[] data) throws Exception
	{
		DTLSTransport transport = _transport;
		if (transport == null)
		{
			throw new Exception("DTLS handshake has not completed.");
		}
		transport.send(data, 0, data.length);
	}

	// Sends close_notify when connected, and ends a handshake still running.
	public void close() throws Exception
	{
		DTLSTransport transport = _transport;
		_transport = null;
		if (transport != null)
		{
			transport.close();
		}
		// Marks the datagram transport closed and wakes a handshake blocked in receive.
		_datagramTransport.close();
	}

	protected org.bouncycastle.tls.Certificate getLocalCertificate() throws IOException
	{
		return new org.bouncycastle.tls.Certificate(new TlsCertificate[] { _crypto.createCertificate(_certificate.toX509().getDer()) });
	}

	protected TlsCredentialedSigner getSigner(TlsContext context) throws IOException
	{
		// TLS 1.2 signatures name ECDSA with SHA-256 explicitly; older versions pass null and use
		// the version's fixed scheme.
		SignatureAndHashAlgorithm algorithm = TlsUtils.isTLSv12(context) ? SignatureAndHashAlgorithm.getInstance(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa) : null;
		return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), _crypto, PrivateKeyFactory.createKey(_certificate.getPrivateKey()), getLocalCertificate(), algorithm);
	}

	// The peer's leaf certificate must hash to the fingerprint from SDP; there is no chain validation.
	protected void checkPeerCertificate(org.bouncycastle.tls.Certificate certificate) throws IOException
	{
		boolean matches = false;
		try
		{
			// A null or empty chain, or no remote fingerprint, fails at once; otherwise the first
			// certificate's fingerprint string under the named algorithm is compared, ignoring
			// case.
			matches = certificate != null && !certificate.isEmpty() && _remoteFingerprint != null
				&& new X509Certificate(certificate.getCertificateAt(0).getEncoded()).getFingerprintString(_remoteFingerprintAlgorithm).equalsIgnoreCase(_remoteFingerprint);
		}
		catch (Exception ex)
		{
			Log.warn("Could not hash the DTLS peer certificate.", ex);
		}
		if (!matches)
		{
			throw new TlsFatalAlert(AlertDescription.bad_certificate, "DTLS peer certificate does not match the remote fingerprint.");
		}
	}

	// The profiles we offer, without the 0 entries of modes that have none; null when none.
	protected int[] getOfferedSrtpProtectionProfiles()
	{
		if (_srtpProtectionProfiles == null)
		{
			return null;
		}
		// Example: {1, 0, 7} gives {1, 7}; {0, 0} gives null, so no use_srtp is offered.
		int[] profiles = new int[_srtpProtectionProfiles.length];
		int count = 0;
		for (int profile : _srtpProtectionProfiles)
		{
			if (profile != 0)
			{
				profiles[count++] = profile;
			}
		}
		return count == 0 ? null : Arrays.copyOf(profiles, count);
	}

	// The first of our profiles, in our order, that the peer lists; 0 when none.
	protected int selectSrtpProtectionProfile(int[] peerProfiles)
	{
		// Our order wins: with ours {7, 1} and the peer's {1, 7}, 7 is chosen.
		int[] profiles = getOfferedSrtpProtectionProfiles();
		for (int i = 0; profiles != null && i < profiles.length; i++)
		{
			for (int peerProfile : peerProfiles)
			{
				if (peerProfile == profiles[i])
				{
					return profiles[i];
				}
			}
		}
		return 0;
	}

	protected int[] getCipherSuiteIds(int[] defaults)
	{
		// Null keeps the library's list; otherwise the configured ids are used in their given
		// order.
		if (_cipherSuites == null)
		{
			return defaults;
		}
		int[] suites = new int[_cipherSuites.length];
		for (int i = 0; i < suites.length; i++)
		{
			suites[i] = _cipherSuites[i].getValue();
		}
		return suites;
	}

	protected org.bouncycastle.tls.ProtocolVersion getBcVersion(ProtocolVersion version, org.bouncycastle.tls.ProtocolVersion defaultVersion)
	{
		// The value's high byte is the major version and its low byte the minor: 0xFEFD gives DTLS
		// 1.2.
		return version == null ? defaultVersion : org.bouncycastle.tls.ProtocolVersion.get(version.getValue() >> 8, version.getValue() & 0xFF);
	}

	// Called when the handshake completes: the RFC 5764 keying material, 60 bytes for AES-128 profiles.
	protected void exportKeyingMaterial(TlsContext context)
	{
		// Per RFC 5764, the 60 bytes split into client key, server key, client salt and server
		// salt, of 16, 16, 14 and 14 bytes.
		_keyingMaterial = context.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, 60);
	}
}
