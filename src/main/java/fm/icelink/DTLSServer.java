/*
 * Runs the server side of the DTLS handshake over the endpoint's queued datagram transport. The
 * anonymous server picks a version between the minimum and maximum, serves only suites its ECDSA
 * certificate can sign, and chooses an SRTP profile from the client's offer, echoing it back. It
 * requires a client certificate matching the remote fingerprint and exports SRTP keying material
 * when the handshake finishes.
 */
package fm.icelink;

import java.io.IOException;
import java.util.Hashtable;

import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;

class DTLSServer extends DTLSEndpoint
{
	private final ProtocolVersion _minVersion;
	private final ProtocolVersion _maxVersion;

	public DTLSServer(Certificate certificate, CipherSuite[] cipherSuites, ProtocolVersion minVersion, ProtocolVersion maxVersion, String remoteFingerprintAlgorithm, String remoteFingerprint, StreamProtocol protocol)
	{
		super(certificate, cipherSuites, remoteFingerprintAlgorithm, remoteFingerprint);
		_minVersion = minVersion;
		_maxVersion = maxVersion;
	}

	protected DTLSTransport handshake() throws IOException
	{
		DTLSServerProtocol protocol = new DTLSServerProtocol();
		// ICE connectivity checks already prove the peer's address, so no cookie exchange
		protocol.setVerifyRequests(false);
		return protocol.accept(new DefaultTlsServer(_crypto) {
			protected org.bouncycastle.tls.ProtocolVersion[] getSupportedVersions()
			{
				// Unset bounds default to DTLS 1.2 at the top and DTLS 1.0 at the bottom.
				return getBcVersion(_maxVersion, org.bouncycastle.tls.ProtocolVersion.DTLSv12).downTo(getBcVersion(_minVersion, org.bouncycastle.tls.ProtocolVersion.DTLSv10));
			}

			// the certificate has an ECDSA key, so only ECDHE_ECDSA suites can be served
			protected int[] getSupportedCipherSuites()
			{
				// The list is first trimmed to the suites the crypto provider supports; configured
				// suites, when set, replace it entirely.
				return getCipherSuiteIds(TlsUtils.getSupportedCipherSuites(getCrypto(), new int[] {
					org.bouncycastle.tls.CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
					org.bouncycastle.tls.CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
					org.bouncycastle.tls.CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,
					org.bouncycastle.tls.CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA }));
			}

			public int getHandshakeTimeoutMillis()
			{
				return HANDSHAKE_TIMEOUT;
			}

			public void processClientExtensions(Hashtable extensions) throws IOException
			{
				super.processClientExtensions(extensions);
				UseSRTPData srtp = TlsSRTPUtils.getUseSRTPExtension(extensions);
				if (srtp != null)
				{
					// No profile in common leaves 0, and the reply then carries no use_srtp rather
					// than failing.
					_selectedSrtpProtectionProfile = selectSrtpProtectionProfile(srtp.getProtectionProfiles());
				}
			}

			public Hashtable getServerExtensions() throws IOException
			{
				Hashtable extensions = super.getServerExtensions();
				if (_selectedSrtpProtectionProfile != 0)
				{
					// Exactly one profile and an empty MKI, as the client requires.
					TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(new int[] { _selectedSrtpProtectionProfile }, TlsUtils.EMPTY_BYTES));
				}
				return extensions;
			}

			protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException
			{
				// Signs with the local certificate's key.
				return getSigner(context);
			}

			// mutual authentication: the client must present the certificate its fingerprint names
			public CertificateRequest getCertificateRequest()
			{
				// Requests an ECDSA or RSA signing certificate; the signature algorithm list is
				// sent only for TLS 1.2.
				return new CertificateRequest(new short[] { ClientCertificateType.ecdsa_sign, ClientCertificateType.rsa_sign },
					TlsUtils.isTLSv12(context) ? TlsUtils.getDefaultSupportedSignatureAlgorithms(context) : null, null);
			}

			public void notifyClientCertificate(org.bouncycastle.tls.Certificate clientCertificate) throws IOException
			{
				// A missing or non-matching certificate aborts the handshake with a
				// bad_certificate alert.
				checkPeerCertificate(clientCertificate);
			}

			public void notifyHandshakeComplete() throws IOException
			{
				super.notifyHandshakeComplete();
				// The keying material is taken from the finished session's context and read later
				// through getKeyingMaterial.
				exportKeyingMaterial(context);
			}
		}, _datagramTransport);
	}
}
