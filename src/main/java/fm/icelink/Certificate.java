/*
 * Creates and holds a certificate with its private key and reports when it nears expiry.
 * regenerate builds the new key pair and certificate outside any lock, then swaps the DER bytes,
 * key and expiry in together under the object's monitor. clone, toX509 and getPrivateKey read
 * under that same monitor, so a reader never pairs an old certificate with a new key.
 */
package fm.icelink;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

// A self-signed ECDSA P-256 certificate with its private key, as DTLS presents it.
class Certificate
{
	private static final long DAY = 24L * 3600 * 1000;
	private static final SecureRandom _random = new SecureRandom();

	private byte[] _der;
	private byte[] _privateKey;
	private long _notAfter;
	private boolean _autoRegenerate;

	public static Certificate generateCertificate() throws Exception
	{
		Certificate certificate = new Certificate();
		// Only this factory sets the flag to true; clone copies it.
		certificate._autoRegenerate = true;
		certificate.regenerate();
		return certificate;
	}

	public boolean getAutoRegenerate()
	{
		return _autoRegenerate;
	}

	// Expiring once less than a day of the 30 days of validity is left.
	public boolean getIsExpiring()
	{
		return System.currentTimeMillis() > _notAfter - DAY;
	}

	public void regenerate() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"), _random);
		KeyPair keyPair = generator.generateKeyPair();
		long now = System.currentTimeMillis();
		// Subject and issuer are the same random 64-bit hex common name, and the serial is a
		// random 63-bit value, so it stays positive.
		X500Name name = new X500Name("CN=" + new BigInteger(64, _random).toString(16));
		// Validity starts a day before now, so a peer whose clock lags by up to a day still
		// accepts the certificate.
		byte[] der = new JcaX509v3CertificateBuilder(name, new BigInteger(63, _random), new Date(now - DAY), new Date(now + 30 * DAY), name, keyPair.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())).getEncoded();
		synchronized (this)
		{
			_der = der;
			_privateKey = keyPair.getPrivate().getEncoded();
			_notAfter = now + 30 * DAY;
		}
	}

	public synchronized Certificate clone()
	{
		Certificate certificate = new Certificate();
		certificate._der = _der;
		certificate._privateKey = _privateKey;
		certificate._notAfter = _notAfter;
		certificate._autoRegenerate = _autoRegenerate;
		return certificate;
	}

	public synchronized X509Certificate toX509()
	{
		return new X509Certificate(_der);
	}

	// PKCS#8 encoding of the private key
	synchronized byte[] getPrivateKey()
	{
		return _privateKey;
	}
}
