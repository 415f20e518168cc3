// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

// The getters serve the sockets (also the project's virtual ones) that run the callbacks.
public class TcpReceiveArgs {
	private Object state;
	private SingleAction<TcpReceiveSuccessArgs> onSuccess;
	private SingleAction<TcpReceiveFailureArgs> onFailure;
	private SingleAction<TcpReceiveCompleteArgs> onComplete;

	public TcpReceiveArgs(Object state) {
		this.state = state;
	}

	public Object getState() {
		return state;
	}

	public SingleAction<TcpReceiveSuccessArgs> getOnSuccess() {
		return onSuccess;
	}

	public void setOnSuccess(SingleAction<TcpReceiveSuccessArgs> value) {
		onSuccess = value;
	}

	public SingleAction<TcpReceiveFailureArgs> getOnFailure() {
		return onFailure;
	}

	public void setOnFailure(SingleAction<TcpReceiveFailureArgs> value) {
		onFailure = value;
	}

	public SingleAction<TcpReceiveCompleteArgs> getOnComplete() {
		return onComplete;
	}

	public void setOnComplete(SingleAction<TcpReceiveCompleteArgs> value) {
		onComplete = value;
	}
}
