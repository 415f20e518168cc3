// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

// The getters serve the sockets (also the project's virtual ones) that run the callbacks.
public class UdpReceiveArgs {
	private Object state;
	private SingleAction<UdpReceiveSuccessArgs> onSuccess;
	private SingleAction<UdpReceiveFailureArgs> onFailure;
	private SingleAction<UdpReceiveCompleteArgs> onComplete;

	public UdpReceiveArgs(Object state) {
		this.state = state;
	}

	public Object getState() {
		return state;
	}

	public SingleAction<UdpReceiveSuccessArgs> getOnSuccess() {
		return onSuccess;
	}

	public void setOnSuccess(SingleAction<UdpReceiveSuccessArgs> value) {
		onSuccess = value;
	}

	public SingleAction<UdpReceiveFailureArgs> getOnFailure() {
		return onFailure;
	}

	public void setOnFailure(SingleAction<UdpReceiveFailureArgs> value) {
		onFailure = value;
	}

	public SingleAction<UdpReceiveCompleteArgs> getOnComplete() {
		return onComplete;
	}

	public void setOnComplete(SingleAction<UdpReceiveCompleteArgs> value) {
		onComplete = value;
	}
}
