/*
 * Keeps a TURN allocation alive with a timer. Each tick sends a Refresh, re-sends CreatePermission
 * for every pair held, and reschedules itself until deallocate sets the flag. createPermission
 * records each pair once. All three request kinds go through send, which signs them with the
 * long-term key and hands them to the base host's broker. Failures go through sendFailure. It
 * retries once with a new nonce on a stale-nonce error, otherwise releases a waiting callback, or
 * reports each held pair as a relay failure when a refresh failed.
 */
package fm.icelink;

import fm.CallbackState;
import fm.Log;
import fm.SingleAction;
import fm.TimeoutTimer;

import java.util.ArrayList;

/**
 * The client side of a TURN allocation (RFC 5766). It refreshes the allocation before it expires,
 * installs a permission for each peer it checks, and deallocates with LIFETIME 0. Data to peers
 * goes as Send indications through the base host's broker, and Data indications come back to this
 * candidate.
 */
class ICEUdpRelayedCandidate extends ICEUdpCandidate
{
	/**
	 * The request kinds passed to send and sendFailure.
	 */
	private static final int _refresh = 0;
	private static final int _createPermission = 1;
	private static final int _deallocate = 2;

	private TransportAddress _mappedAddress;
	private TransportAddress _serverAddress;
	/**
	 * In seconds, as scheduleRefresh multiplies it by 1000; replaced by the LIFETIME in each
	 * successful refresh response.
	 */
	private int _lifetime;
	private String _username;
	private String _realm;
	private String _password;
	/**
	 * Replaced by the nonce from a stale-nonce error before the single retry.
	 */
	private String _nonce;
	/**
	 * Guarded by this object's lock; the refresh and failure paths loop over a snapshot copy.
	 */
	private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();
	/**
	 * Volatile so the timer and the failure callbacks see a deallocation made on another thread.
	 */
	private volatile boolean _deallocated;
	private TimeoutTimer _refreshTimer;

	public ICEUdpRelayedCandidate(String ipAddress, int port, int componentId, String sdpMediaType, int mediaStreamIndex, ICEUdpHostCandidate baseCandidate, TransportAddress mappedAddress, TransportAddress serverAddress, int lifetime, String username, String realm, String password, String nonce) throws Exception
	{
		// Type preference 0, the lowest of the UDP candidate types here (host 126, peer reflexive
		// 110, server reflexive 100).
		super(ipAddress, port, componentId, sdpMediaType, mediaStreamIndex, (byte)0, baseCandidate);
		_mappedAddress = mappedAddress;
		_serverAddress = serverAddress;
		_lifetime = lifetime;
		_username = username;
		_realm = realm;
		_password = password;
		_nonce = nonce;
		// Without a base there is no broker to send through, so nothing is registered or
		// scheduled.
		if (baseCandidate != null)
		{
			// Registers with the host so that relayed messages from its broker reach this
			// candidate.
			baseCandidate.setRelayedCandidate(this);
			scheduleRefresh();
		}
	}

	public TransportAddress getMappedAddress()
	{
		return _mappedAddress;
	}

	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}

	/**
	 * Permissions last 300 s and allocations their lifetime, so both are renewed a minute early.
	 */
	private void scheduleRefresh()
	{
		// Example: a 600 s lifetime gives min(600, 300) = 300, so the timer fires at max(240, 150)
		// = 240 s. A 100 s lifetime fires at max(40, 50) = 50 s, half the lifetime.
		int lifetime = Math.min(_lifetime, 300);
		_refreshTimer = new TimeoutTimer(new SingleAction<Object>() {
			public void invoke(Object state)
			{
				// Checked when the timer fires, because deallocate may run after this timer was
				// scheduled.
				if (!_deallocated)
				{
					send(_refresh, null, null, true);
					// Loops over a snapshot, so pairs added meanwhile don't disturb the loop.
					for (ICECandidatePair candidatePair : getCandidatePairs())
					{
						send(_createPermission, candidatePair.getRemoteCandidate(), null, true);
					}
					// Uses the current _lifetime. If the refresh response has already arrived, its
					// LIFETIME applies; otherwise the previous value does.
					scheduleRefresh();
				}
			}
		}, null);
		// The delay is in milliseconds, hence the multiplication by 1000.
		_refreshTimer.start(Math.max(lifetime - 60, lifetime / 2) * 1000);
	}

	/**
	 * Copies under the lock, so callers can loop over the pairs without holding it.
	 */
	private synchronized ICECandidatePair[] getCandidatePairs()
	{
		return _candidatePairs.toArray(new ICECandidatePair[0]);
	}

	/**
	 * Installs a permission for the pair's remote address, once per pair.
	 */
	void createPermission(ICECandidatePair candidatePair)
	{
		synchronized (this)
		{
			// Compared with equals. A repeated call for the same pair sends nothing and leaves
			// renewal to the timer.
			if (_candidatePairs.contains(candidatePair))
			{
				return;
			}
			_candidatePairs.add(candidatePair);
		}
		// Sent outside the lock, so the network call doesn't hold it.
		send(_createPermission, candidatePair.getRemoteCandidate(), null, true);
	}

	public void deallocate(CallbackState callbackState)
	{
		// Set before the timer is stopped, so a tick that checks the flag afterwards sends
		// nothing.
		_deallocated = true;
		if (_refreshTimer != null)
		{
			_refreshTimer.stop();
		}
		// Passing the callback state means the caller is notified on success and on final failure
		// alike.
		send(_deallocate, null, callbackState, true);
	}

	private void send(final int type, final TransportAddress peerAddress, final CallbackState callbackState, final boolean retryStaleNonce)
	{
		try
		{
			STUNMessage request;
			if (type == _createPermission)
			{
				request = new STUNCreatePermissionRequest();
				// The attribute takes the request's transaction id, which the XOR encoding of IPv6
				// addresses uses, so it is built after the request.
				request.setXorPeerAddress(new STUNXorPeerAddressAttribute(peerAddress.getIPAddress(), peerAddress.getPort(), request.getTransactionId()));
			}
			else
			{
				// A refresh asks for the default lifetime (RFC 5766 section 2.2), which the server
				// may shorten; LIFETIME 0 deallocates.
				request = new STUNRefreshRequest();
				request.setLifetime(new STUNLifetimeAttribute(type == _deallocate ? 0 : 600));
			}
			request.setUsername(new STUNUsernameAttribute(_username));
			request.setRealm(new STUNRealmAttribute(_realm));
			request.setNonce(new STUNNonceAttribute(_nonce));
			// Every request carries the long-term credential fields, with MESSAGE-INTEGRITY keyed
			// from the username, realm and password.
			request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(_username, _realm, _password)));

			ICESendRequestArgs args = new ICESendRequestArgs(request, _serverAddress);
			// Deallocation gives up after 2 attempts, the other kinds after 5.
			args.setMaxAttempts(type == _deallocate ? 2 : 5);
			args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
				public void invoke(ICESendRequestSuccessArgs e)
				{
					// Only a refresh whose response has a LIFETIME attribute updates the lifetime;
					// permission and deallocate replies leave it unchanged.
					if (type == _refresh && e.getResponse().getLifetime() != null)
					{
						_lifetime = e.getResponse().getLifetime().getLifetime();
					}
					// Only deallocate passes a callback state in this class, so only a
					// deallocation is notified here.
					if (callbackState != null)
					{
						callbackState.execute();
					}
				}
			});
			args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
				public void invoke(ICESendRequestFailureArgs e)
				{
					// The retry flag is passed on, so a chain of requests retries on a stale nonce
					// at most once.
					sendFailure(type, peerAddress, callbackState, retryStaleNonce, e.getException());
				}
			});
			getMessageBroker().sendRequest(args);
		}
		catch (Exception ex)
		{
			// A request that failed before it reached the broker skips the nonce retry.
			sendFailure(type, peerAddress, callbackState, false, ex);
		}
	}

	private void sendFailure(int type, TransportAddress peerAddress, CallbackState callbackState, boolean retryStaleNonce, Exception ex)
	{
		// Example: a refresh rejected with a stale nonce stores the new nonce and resends with
		// retryStaleNonce false, so a second stale-nonce error is logged as a failure.
		if (retryStaleNonce && ex instanceof STUNStaleNonceException)
		{
			_nonce = ((STUNStaleNonceException)ex).getNonce().getValue();
			send(type, peerAddress, callbackState, false);
			return;
		}
		Log.warn(fm.StringExtensions.format("TURN request to {0} failed.", _serverAddress.toString()), ex);
		// A waiting deallocation is released even on failure.
		if (callbackState != null)
		{
			callbackState.execute();
		}
		else if (type == _refresh && !_deallocated)
		{
			// A failed refresh, unless deallocation happened meanwhile, reports every held pair.
			// Failed permission requests are only logged.
			for (ICECandidatePair candidatePair : getCandidatePairs())
			{
				getOnRelayFailure().invoke(candidatePair);
			}
		}
	}
}
