/*
 * Pairs an SCTP message with the index of its channel for sending, along with optional callbacks.
 * raiseSuccess passes these same args to the success handler and raiseFailure passes the exception
 * to the failure handler, and either does nothing when its handler is unset; the sender and args
 * parameters are ignored.
 */
package fm.icelink;

import fm.SingleAction;

class SendSCTPArgs {

	private SCTPMessage _message;
	private int _channelIndex;
	private SingleAction<SendSCTPArgs> _onSuccess;
	private SingleAction<Exception> _onFailure;

	SendSCTPArgs(SCTPMessage message, int channelIndex) {
		_message = message;
		_channelIndex = channelIndex;
	}

	SCTPMessage getMessage() {
		return _message;
	}

	int getChannelIndex() {
		return _channelIndex;
	}

	void setOnSuccess(SingleAction<SendSCTPArgs> value) {
		_onSuccess = value;
	}

	void setOnFailure(SingleAction<Exception> value) {
		_onFailure = value;
	}

	// The manager passes null for sender and args.
	void raiseSuccess(Object sender, Object args) {
		if (_onSuccess != null) {
			_onSuccess.invoke(this);
		}
	}

	void raiseFailure(Object sender, Object args, Exception exception) {
		if (_onFailure != null) {
			_onFailure.invoke(exception);
		}
	}
}
