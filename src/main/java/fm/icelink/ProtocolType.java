/*
 * Names two transport protocols, UDP and TCP, as enum constants.
 */
package fm.icelink;

enum ProtocolType {
	Udp, Tcp
}
