// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

// The sockets (also the project's virtual ones) end a receive through complete.
public class TcpReceiveArgs {
	private SingleAction<TcpReceiveSuccessArgs> onSuccess;
	private SingleAction<TcpReceiveFailureArgs> onFailure;
	private SingleAction<TcpReceiveCompleteArgs> onComplete;

	public TcpReceiveArgs(Object state) {
	}

	public void setOnSuccess(SingleAction<TcpReceiveSuccessArgs> value) {
		onSuccess = value;
	}

	public void setOnFailure(SingleAction<TcpReceiveFailureArgs> value) {
		onFailure = value;
	}

	public void setOnComplete(SingleAction<TcpReceiveCompleteArgs> value) {
		onComplete = value;
	}

	// Runs onSuccess with the bytes, or onFailure when there are none (the connection closed), and then
	// onComplete; an error a callback throws is logged.
	public void complete(byte[] buffer) {
		try {
			if (buffer == null) {
				onFailure.invoke(new TcpReceiveFailureArgs());
			} else {
				onSuccess.invoke(new TcpReceiveSuccessArgs(buffer));
			}
			onComplete.invoke(new TcpReceiveCompleteArgs());
		} catch (RuntimeException ex) {
			Log.error("Unhandled error in a TCP receive callback.", ex);
		}
	}
}
