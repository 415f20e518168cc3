/*
 * Carries the callbacks for ICEAgent.create. Example's create sets only onSuccess and reads the
 * offer or answer right after create returns, so it gets null unless the success callback has
 * already run by then.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICECreateArgs extends Dynamic
{
	private SingleAction<ICECreateCompleteArgs> _onComplete;
	private SingleAction<ICECreateFailureArgs> _onFailure;
	private SingleAction<ICECreateSuccessArgs> _onSuccess;

	SingleAction<ICECreateCompleteArgs> getOnComplete() { return _onComplete; }
	void setOnComplete(SingleAction<ICECreateCompleteArgs> value) { _onComplete = value; }
	SingleAction<ICECreateFailureArgs> getOnFailure() { return _onFailure; }
	void setOnFailure(SingleAction<ICECreateFailureArgs> value) { _onFailure = value; }
	SingleAction<ICECreateSuccessArgs> getOnSuccess() { return _onSuccess; }
	void setOnSuccess(SingleAction<ICECreateSuccessArgs> value) { _onSuccess = value; }
}
