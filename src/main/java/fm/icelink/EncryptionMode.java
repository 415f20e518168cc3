/*
 * SRTP modes, which Encryptor maps to a cipher choice and a tag length.
 */
package fm.icelink;

enum EncryptionMode
{
	Null,
	Default,
	Aes128Weak,
	NullStrong,
	NullWeak
}
