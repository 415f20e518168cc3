package fm.icelink;

import fm.CallbackState;
import fm.EmptyAction;
import fm.Global;
import fm.Log;
import fm.SingleAction;
import fm.TimeoutTimer;

/**
 * A local and a remote candidate (RFC 8445 section 6.1.2). It sends the connectivity checks and,
 * once it is the active pair, the keep-alives: Binding requests with USERNAME, PRIORITY,
 * ICE-CONTROLLING or ICE-CONTROLLED, USE-CANDIDATE when the controlling agent nominates, and
 * MESSAGE-INTEGRITY with the peer's short-term password.
 */
class ICECandidatePair
{
	private ICECandidate _localCandidate;
	private ICECandidate _remoteCandidate;
	private ICECandidatePairState _state;
	private long _priority;
	private boolean _nominated;
	private boolean _useCandidateReceived;
	private ICECandidatePair _validPair;
	private int _keepAliveInterval;
	private EmptyAction _onCheckComplete;
	private volatile long _lastDataSent;
	private volatile boolean _keepAliveActive;

	public ICECandidatePair(ICECandidate localCandidate, ICECandidate remoteCandidate)
	{
		_localCandidate = localCandidate;
		_remoteCandidate = remoteCandidate;
	}

	public ICECandidate getLocalCandidate()
	{
		return _localCandidate;
	}

	public ICECandidate getRemoteCandidate()
	{
		return _remoteCandidate;
	}

	public synchronized ICECandidatePairState getState()
	{
		return _state;
	}

	public synchronized void setState(ICECandidatePairState value)
	{
		_state = value;
	}

	public long getPriority()
	{
		return _priority;
	}

	public boolean getNominated()
	{
		return _nominated;
	}

	public void setNominated(boolean value)
	{
		_nominated = value;
	}

	public ICECandidatePair getValidPair()
	{
		return _validPair;
	}

	public void setKeepAliveInterval(int value)
	{
		_keepAliveInterval = value;
	}

	/**
	 * The controlled agent got USE-CANDIDATE for this pair. If the pair's own check has already
	 * succeeded, the valid pair is nominated now; otherwise when the check succeeds.
	 */
	public void setUseCandidateReceived(boolean value)
	{
		boolean nominate;
		synchronized (this)
		{
			_useCandidateReceived = value;
			nominate = value && Global.equals(_state, ICECandidatePairState.Succeeded);
			if (value && Global.equals(_state, ICECandidatePairState.Failed))
			{
				_state = ICECandidatePairState.Waiting;
			}
		}
		if (nominate)
		{
			nominate(_validPair);
		}
	}

	/**
	 * RFC 8445 section 6.1.2.3: 2^32*MIN(G,D) + 2*MAX(G,D) + (G>D?1:0), where G is the priority
	 * of the controlling agent's candidate and D that of the controlled agent's.
	 */
	public void assignPriority(ICEAgentRole role)
	{
		boolean controlling = Global.equals(role, ICEAgentRole.Controlling);
		long g = controlling ? _localCandidate.getPriority() : _remoteCandidate.getPriority();
		long d = controlling ? _remoteCandidate.getPriority() : _localCandidate.getPriority();
		_priority = (Math.min(g, d) << 32) + 2 * Math.max(g, d) + (g > d ? 1 : 0);
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof ICECandidatePair))
		{
			return false;
		}
		ICECandidatePair pair = (ICECandidatePair)obj;
		return _localCandidate.equals(pair.getLocalCandidate()) && _remoteCandidate.equals(pair.getRemoteCandidate());
	}

	public int hashCode()
	{
		return _localCandidate.getPort() * 31 + _remoteCandidate.getPort();
	}

	static boolean sameAddress(TransportAddress a, String ipAddress, int port)
	{
		return Global.equals(a.getIPAddress(), ipAddress) && a.getPort() == port;
	}

	public String toString()
	{
		return fm.StringExtensions.format("{0} -> {1}", _localCandidate.toString(), _remoteCandidate.toString());
	}

	/**
	 * Sends the connectivity check of this pair. The controlling agent nominates aggressively, so
	 * every check it sends carries USE-CANDIDATE. onComplete runs when the check has succeeded or
	 * failed and after a later nomination.
	 */
	public void check(ICEAgentRole role, EmptyAction onComplete)
	{
		setState(ICECandidatePairState.InProgress);
		_onCheckComplete = onComplete;
		sendRequest(role, true, 7);
	}

	private void sendRequest(final ICEAgentRole role, boolean check, int maxAttempts)
	{
		try
		{
			ICECandidate local = _localCandidate;
			boolean controlling = Global.equals(role, ICEAgentRole.Controlling);
			STUNBindingRequest request = new STUNBindingRequest();
			request.setUsername(new STUNUsernameAttribute(fm.StringExtensions.format("{0}:{1}", _remoteCandidate.getUsername(), local.getUsername())));
			// RFC 8445 section 7.1.1: PRIORITY is the local candidate's priority as a peer
			// reflexive candidate.
			ICECandidate peerReflexive = new ICEUdpPeerReflexiveCandidate(local.getIPAddress(), local.getPort(), local.getComponentId(), local.getSdpMediaType(), local.getMediaStreamIndex(), (ICEUdpCandidate)local);
			request.setPriority(new STUNPriorityAttribute(peerReflexive.getPriority()));
			request.setIceControl(new STUNIceControlAttribute(controlling, local.getTieBreaker()));
			if (controlling && check)
			{
				request.setUseCandidate(new STUNUseCandidateAttribute());
			}
			request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(_remoteCandidate.getPassword())));
			request.setFingerprint(new STUNFingerprintAttribute());

			ICESendRequestArgs args = new ICESendRequestArgs(request, _remoteCandidate);
			args.setMaxAttempts(maxAttempts);
			if (local instanceof ICEUdpRelayedCandidate)
			{
				args.setTurnRelay(local.getServerAddress());
				((ICEUdpRelayedCandidate)local).createPermission(this);
			}
			// A keep-alive needs no callbacks: its response counts as received traffic in any case.
			if (check)
			{
				args.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
					public void invoke(ICESendRequestSuccessArgs e)
					{
						checkSuccess(e, role);
					}
				});
				args.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
					public void invoke(ICESendRequestFailureArgs e)
					{
						checkFailure(e.getException());
					}
				});
			}
			((ICEUdpCandidate)local).getMessageBroker().sendRequest(args);
		}
		catch (Exception ex)
		{
			if (check)
			{
				checkFailure(ex);
			}
		}
	}

	private void checkFailure(Exception ex)
	{
		Log.debugFormat("Connectivity check {0} failed. {1}", new String[] { toString(), ex == null ? "" : ex.getMessage() });
		setState(ICECandidatePairState.Failed);
		_onCheckComplete.invoke();
	}

	private void checkSuccess(ICESendRequestSuccessArgs e, ICEAgentRole role)
	{
		try
		{
			STUNMessage response = e.getResponse();
			// RFC 8445 section 7.2.5.2: the response must come from where the check went, with
			// integrity under the peer's password.
			if (!_remoteCandidate.equals(e.getRemoteAddress()) || response.getMessageIntegrity() == null || !response.getMessageIntegrity().isValid(STUN.createShortTermKey(_remoteCandidate.getPassword())))
			{
				throw new Exception("Invalid check response.");
			}

			// RFC 8445 section 7.2.5.3.1: a mapped address that is not a known local candidate is
			// a peer reflexive candidate, and the valid pair uses it.
			ICECandidate validLocal = _localCandidate;
			STUNXorMappedAddressAttribute mapped = response.getXorMappedAddress();
			if (mapped != null && !(validLocal instanceof ICEUdpRelayedCandidate) && !sameAddress(validLocal, mapped.getIPAddress(), mapped.getPort()))
			{
				validLocal = _localCandidate.getFindMatchingLocalCandidate().invoke(mapped.getIPAddress(), mapped.getPort());
				if (validLocal == null)
				{
					validLocal = new ICEUdpPeerReflexiveCandidate(mapped.getIPAddress(), mapped.getPort(), _localCandidate.getComponentId(), _localCandidate.getSdpMediaType(), _localCandidate.getMediaStreamIndex(), (ICEUdpCandidate)_localCandidate);
					_localCandidate.raiseLearnedCandidate(validLocal);
				}
			}
			ICECandidatePair validPair = this;
			if (validLocal != _localCandidate)
			{
				// RFC 8445 section 7.2.5.3.2: a pair already in the check list is the valid pair.
				validPair = new ICECandidatePair(validLocal, _remoteCandidate);
				ICECandidatePair listed = _localCandidate.getFindMatchingCandidatePair().invoke(validPair);
				if (listed != null)
				{
					validPair = listed;
				}
				else
				{
					validPair.setKeepAliveInterval(_keepAliveInterval);
					validPair.assignPriority(role);
					validPair.setState(ICECandidatePairState.Succeeded);
				}
			}

			boolean nominate;
			synchronized (this)
			{
				_validPair = validPair;
				_state = ICECandidatePairState.Succeeded;
				nominate = Global.equals(role, ICEAgentRole.Controlling) || _useCandidateReceived;
			}
			_localCandidate.getOnValidPairFound().invoke(validPair);
			if (nominate)
			{
				nominate(validPair);
			}
			else
			{
				_onCheckComplete.invoke();
			}
		}
		catch (Exception ex)
		{
			checkFailure(ex);
		}
	}

	private void nominate(ICECandidatePair validPair)
	{
		// DTLS starts on nomination, before the agent concludes, so Up cannot come before it.
		validPair.setNominated(true);
		_localCandidate.getOnNominatedPairFound().invoke();
		if (_onCheckComplete != null)
		{
			_onCheckComplete.invoke();
		}
	}

	public void notifyDataSent()
	{
		_lastDataSent = System.currentTimeMillis();
	}

	/**
	 * RFC 8445 section 11: a Binding request whenever nothing was sent for the keep-alive
	 * interval. Its sending runs the component's liveness check and its response counts as
	 * received traffic.
	 */
	public void startKeepAlive()
	{
		if (_keepAliveInterval > 0 && !_keepAliveActive && !_localCandidate.getDisableKeepAliveThread())
		{
			_keepAliveActive = true;
			scheduleKeepAlive();
		}
	}

	private void scheduleKeepAlive()
	{
		new TimeoutTimer(new SingleAction<Object>() {
			public void invoke(Object state)
			{
				if (_keepAliveActive && !_localCandidate.getClosing())
				{
					if (System.currentTimeMillis() - _lastDataSent >= _keepAliveInterval)
					{
						notifyDataSent();
						sendRequest(_localCandidate.getRole(), false, 1);
					}
					scheduleKeepAlive();
				}
			}
		}, null).start(_keepAliveInterval / 2);
	}

	public void stopKeepAlive(CallbackState callbackState)
	{
		_keepAliveActive = false;
		if (callbackState != null)
		{
			callbackState.execute();
		}
	}
}
