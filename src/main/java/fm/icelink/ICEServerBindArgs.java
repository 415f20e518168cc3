/*
 * Describes a STUN binding from one host candidate against a list of servers, walked by a current
 * index that getServerAddress reads. Unlike the allocation args, it carries no credentials.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICEServerBindArgs extends Dynamic
{
	private ICEUdpHostCandidate _hostCandidate;
	private TransportAddress[] _serverAddresses;
	/**
	 * Starts at 0. An index outside the array's bounds makes getServerAddress throw, and an empty
	 * server array makes it throw even at 0.
	 */
	private int _index;
	private SingleAction<ICEServerBindCompleteArgs> _onComplete;
	private SingleAction<ICEServerBindFailureArgs> _onFailure;
	private SingleAction<ICEServerBindSuccessArgs> _onSuccess;

	/**
	 * The server array is kept as passed, so later changes to it show through here.
	 */
	ICEServerBindArgs(ICEUdpHostCandidate hostCandidate, TransportAddress[] serverAddresses)
	{
		_hostCandidate = hostCandidate;
		_serverAddresses = serverAddresses;
	}

	ICEUdpHostCandidate getHostCandidate() { return _hostCandidate; }
	TransportAddress[] getServerAddresses() { return _serverAddresses; }
	TransportAddress getServerAddress() { return _serverAddresses[_index]; }
	int getIndex() { return _index; }
	void setIndex(int value) { _index = value; }
	SingleAction<ICEServerBindCompleteArgs> getOnComplete() { return _onComplete; }
	SingleAction<ICEServerBindFailureArgs> getOnFailure() { return _onFailure; }
	SingleAction<ICEServerBindSuccessArgs> getOnSuccess() { return _onSuccess; }
	void setOnSuccess(SingleAction<ICEServerBindSuccessArgs> value) { _onSuccess = value; }
}
