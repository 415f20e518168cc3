/*
 * Three named encryption roles: Default, Active and Passive.
 */
package fm.icelink;

enum EncryptionRole
{
	Default,
	Active,
	Passive
}
