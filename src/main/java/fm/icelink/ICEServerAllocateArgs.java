/*
 * Describes a TURN allocation from one host candidate against a list of servers, walked by a
 * current index. The server address and the three credentials are all looked up at that index on
 * each call, so changing the index switches the whole set at once.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICEServerAllocateArgs extends Dynamic
{
	private ICEUdpHostCandidate _hostCandidate;
	private TransportAddress[] _serverAddresses;
	private String[] _usernames;
	private String[] _realms;
	private String[] _passwords;
	/**
	 * Starts at 0. getServerAddress throws ArrayIndexOutOfBoundsException when the index is
	 * outside the server array, while the credential lookups clamp it instead.
	 */
	private int _index;
	private SingleAction<ICEServerAllocateCompleteArgs> _onComplete;
	private SingleAction<ICEServerAllocateFailureArgs> _onFailure;
	private SingleAction<ICEServerAllocateSuccessArgs> _onSuccess;

	/**
	 * The arrays are stored as passed, not copied; the credential arrays may be null or shorter
	 * than the server array.
	 */
	ICEServerAllocateArgs(ICEUdpHostCandidate hostCandidate, TransportAddress[] serverAddresses, String[] usernames, String[] realms, String[] passwords)
	{
		_hostCandidate = hostCandidate;
		_serverAddresses = serverAddresses;
		_usernames = usernames;
		_realms = realms;
		_passwords = passwords;
	}

	ICEUdpHostCandidate getHostCandidate() { return _hostCandidate; }
	TransportAddress[] getServerAddresses() { return _serverAddresses; }
	TransportAddress getServerAddress() { return _serverAddresses[_index]; }
	int getIndex() { return _index; }
	void setIndex(int value) { _index = value; }
	String getUsername() { return credential(_usernames); }
	String getRealm() { return credential(_realms); }
	String getPassword() { return credential(_passwords); }
	SingleAction<ICEServerAllocateCompleteArgs> getOnComplete() { return _onComplete; }
	SingleAction<ICEServerAllocateFailureArgs> getOnFailure() { return _onFailure; }
	SingleAction<ICEServerAllocateSuccessArgs> getOnSuccess() { return _onSuccess; }
	void setOnSuccess(SingleAction<ICEServerAllocateSuccessArgs> value) { _onSuccess = value; }

	// The credentials of the server at the index; a shorter array gives its last entry to the servers past its end.
	private String credential(String[] values)
	{
		// A null or empty array gives null at every index.
		if (values == null || values.length == 0) return null;
		// Example: with three servers and usernames {"a", "b"}, index 2 gives min(2, 1) = 1, so
		// "b".
		return values[Math.min(_index, values.length - 1)];
	}
}
