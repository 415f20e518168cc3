package fm.icelink;

import fm.SingleAction;
import fm.TimeoutTimer;

// An allocation of the server (RFC 5766 section 5): the user who made it and its lifetime.
class TURNAllocation {

	private String _username;
	private TimeoutTimer _lifetimeTimer;

	public TURNAllocation(String username) {
		_username = username;
	}

	public String getUsername() {
		return _username;
	}

	// Runs onExpired with this allocation when the lifetime (in seconds) ends before the next call.
	public synchronized void setLifetime(int lifetime, SingleAction<Object> onExpired) {
		stopLifetime();
		_lifetimeTimer = new TimeoutTimer(onExpired, this);
		_lifetimeTimer.start(lifetime * 1000);
	}

	public void close() {
		stopLifetime();
	}

	private synchronized void stopLifetime() {
		if (_lifetimeTimer != null) {
			_lifetimeTimer.stop();
		}
	}

}
