// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

// The sockets (also the project's virtual ones) end a receive through complete.
public class UdpReceiveArgs {
	private SingleAction<UdpReceiveSuccessArgs> onSuccess;
	private SingleAction<UdpReceiveFailureArgs> onFailure;
	private SingleAction<UdpReceiveCompleteArgs> onComplete;

	public UdpReceiveArgs(Object state) {
	}

	public void setOnSuccess(SingleAction<UdpReceiveSuccessArgs> value) {
		onSuccess = value;
	}

	public void setOnFailure(SingleAction<UdpReceiveFailureArgs> value) {
		onFailure = value;
	}

	public void setOnComplete(SingleAction<UdpReceiveCompleteArgs> value) {
		onComplete = value;
	}

	// Runs onSuccess with the datagram, or onFailure when there is none (the socket closed), and then
	// onComplete; a callback not set is skipped, and an error a callback throws is logged.
	public void complete(UdpReceiveSuccessArgs datagram) {
		try {
			if (datagram != null && onSuccess != null) {
				onSuccess.invoke(datagram);
			}
			if (datagram == null && onFailure != null) {
				onFailure.invoke(new UdpReceiveFailureArgs());
			}
			if (onComplete != null) {
				onComplete.invoke(new UdpReceiveCompleteArgs());
			}
		} catch (RuntimeException ex) {
			Log.error("Unhandled error in a UDP receive callback.", ex);
		}
	}
}
