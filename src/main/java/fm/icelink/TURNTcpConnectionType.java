/*
 * Role of a server TCP connection: not yet known, control, or client data.
 */
package fm.icelink;

enum TURNTcpConnectionType {
	Unknown, Control, ClientData
}
