/*
 * Extends the bind event data with the username, realm and password used for the allocation, all
 * write-only here.
 */
package fm.icelink;

abstract class ICEServerAllocateEventArgs extends ICEServerBindEventArgs
{
	private String _username;
	private String _realm;
	private String _password;

	void setUsername(String value) { _username = value; }
	void setRealm(String value) { _realm = value; }
	void setPassword(String value) { _password = value; }
}
