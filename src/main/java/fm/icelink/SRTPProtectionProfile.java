/*
 * Each getter returns the two-byte profile number for AES-CM or NULL with an 80- or 32-bit
 * HMAC-SHA1 tag.
 */
package fm.icelink;

// DTLS-SRTP profile ids (RFC 5764 section 4.1.2)
class SRTPProtectionProfile
{
	public static int getSRTP_AES128_CM_HMAC_SHA1_80()
	{
		return 0x0001;
	}

	public static int getSRTP_AES128_CM_HMAC_SHA1_32()
	{
		return 0x0002;
	}

	public static int getSRTP_NULL_HMAC_SHA1_80()
	{
		return 0x0005;
	}

	public static int getSRTP_NULL_HMAC_SHA1_32()
	{
		return 0x0006;
	}
}
