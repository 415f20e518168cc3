/*
 * Runs the client side of the DTLS handshake over the endpoint's queued datagram transport,
 * blocking the caller of handshake until it completes or fails. The anonymous client offers
 * versions and cipher suites from the endpoint's settings, adds use_srtp when profiles are set,
 * and checks the server certificate against the remote fingerprint. It answers any certificate
 * request with the local certificate and exports SRTP keying material once the handshake finishes.
 */
package fm.icelink;

import java.io.IOException;
import java.util.Hashtable;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;

class DTLSClient extends DTLSEndpoint
{
	private final ProtocolVersion _version;

	public DTLSClient(Certificate certificate, CipherSuite[] cipherSuites, ProtocolVersion version, String remoteFingerprintAlgorithm, String remoteFingerprint, StreamProtocol protocol)
	{
		super(certificate, cipherSuites, remoteFingerprintAlgorithm, remoteFingerprint);
		_version = version;
	}

	protected DTLSTransport handshake() throws IOException
	{
		return new DTLSClientProtocol().connect(new DefaultTlsClient(_crypto) {
			protected org.bouncycastle.tls.ProtocolVersion[] getSupportedVersions()
			{
				// Offers _version down to DTLS 1.0; with no version set, that is DTLS 1.2 down to
				// 1.0.
				return getBcVersion(_version, org.bouncycastle.tls.ProtocolVersion.DTLSv12).downTo(org.bouncycastle.tls.ProtocolVersion.DTLSv10);
			}

			protected int[] getSupportedCipherSuites()
			{
				// Configured suites, when set, replace the library defaults outright.
				return getCipherSuiteIds(super.getSupportedCipherSuites());
			}

			public int getHandshakeTimeoutMillis()
			{
				return HANDSHAKE_TIMEOUT;
			}

			public Hashtable getClientExtensions() throws IOException
			{
				Hashtable extensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions());
				int[] profiles = getOfferedSrtpProtectionProfiles();
				if (profiles != null)
				{
					// The extension carries our filtered profiles and an empty MKI.
					TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(profiles, TlsUtils.EMPTY_BYTES));
				}
				return extensions;
			}

			public void processServerExtensions(Hashtable extensions) throws IOException
			{
				super.processServerExtensions(extensions);
				UseSRTPData srtp = TlsSRTPUtils.getUseSRTPExtension(extensions);
				if (srtp != null)
				{
					// the server must pick exactly one of the offered profiles
					int[] selected = srtp.getProtectionProfiles();
					// A reply naming a profile we never offered selects 0 and so fails the same
					// way.
					_selectedSrtpProtectionProfile = selected.length == 1 ? selectSrtpProtectionProfile(selected) : 0;
					if (_selectedSrtpProtectionProfile == 0)
					{
						throw new TlsFatalAlert(AlertDescription.illegal_parameter);
					}
				}
			}

			public TlsAuthentication getAuthentication()
			{
				return new TlsAuthentication() {
					public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException
					{
						checkPeerCertificate(serverCertificate.getCertificate());
					}

					public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException
					{
						// Whatever certificate types the server asks for, the local ECDSA
						// certificate is offered.
						return getSigner(context);
					}
				};
			}

			public void notifyHandshakeComplete() throws IOException
			{
				super.notifyHandshakeComplete();
				exportKeyingMaterial(context);
			}
		}, _datagramTransport);
	}
}
