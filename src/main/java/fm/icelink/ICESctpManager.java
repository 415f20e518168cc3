/*
 * Runs one SCTP association on top of an ICE component, moving it through numbered states from
 * CLOSED to ESTABLISHED by handling INIT, INIT ACK, COOKIE ECHO and COOKIE ACK chunks. Received
 * packets enter through processIncomingSCTPPacket: DATA chunks go into a receive queue, are put
 * back together into messages and passed to the onSCTPMessage callback, and a SACK is prepared for
 * the outgoing side. sendData splits each payload into DATA chunks in a send queue. A background
 * thread started by open() applies the freshest SACK, recounts the congestion window, calls
 * buildSCTPPacket repeatedly and sends the results through the component. Most shared state is
 * read and changed under __sendLock, and each producer of work sets the don't-halt flag and pulses
 * the lock so that the loop wakes at once.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.ByteCollection;
import fm.DoubleAction;
import fm.EmptyAction;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.LongHolder;
import fm.ManagedCondition;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.NullableLong;
import fm.SingleAction;

import java.util.ArrayList;

/**
 * Instances are used from several threads at once: callers of the public methods, the outgoing
 * queue thread, and the timeout threads that buildSCTPPacket starts for INIT and COOKIE ECHO
 * packets.
 */
class ICESctpManager {
		
	/**
	 * Switches the debug logs to the variants that carry timestamps and details per chunk; nothing
	 * but its initializer sets it.
	 */
	private boolean _produceVerboseLoggingForSCTP = false;

	
	/**
	 * Control chunks wait here until buildSCTPPacket takes them, one per packet, in dequeue order.
	 */
	private SCTPSendControlChunkQueue _sendControlChunkQueue;
	/**
	* Guards the association state and the send queues; pulsed to wake up the outgoing queue thread.
	*/
	private ManagedCondition __sendLock = new ManagedCondition();

	/**
	 * Set by close() before the component is cleared, so that sendSCTP can tell a component that
	 * is missing during shutdown from one that is missing by error.
	 */
	private boolean _shutdownInitated;

    /**
     * Target of sendSCTP, which passes packet bytes to it for DTLS encryption and sending; close()
     * sets it to null.
     */
    private ICEComponent _component;
	/**
	 * Receives each complete incoming message together with the stream identifier of its ending
	 * chunk.
	 */
	private DoubleAction<SCTPMessage, Integer> _onSCTPMessage;
	/**
	 * Holds the numbered association state, both verification tags, TSN and SACK counters, SACK
	 * and retransmission deadlines, CWND and the lifecycle callbacks.
	 */
	private SCTPAssociationState _associationState;
	/**
	 * Outgoing DATA chunks keyed by TSN; they stay until a cumulative ack purges them or a gap ack
	 * removes a finished unordered message.
	 */
	private SCTPDataQueue _sendDATAQueue = new SCTPDataQueue();
	/**
	 * Recomputed on each pass of the outgoing loop; true once a set retransmission deadline has
	 * passed, which lets buildSCTPPacket resend chunks that were already transmitted.
	 */
	private boolean _dataRetransmissionMode;
	/**
	 * Set when unsent DATA is queued or found; the outgoing loop reads it to decide whether new
	 * data can go out, then clears it.
	 */
	private boolean _newDATAAvailable;
	/**
	 * Thread that runs processOutgoingQueueLoop; open() creates and starts it.
	 */
	private ManagedThread _outgoingQueueThread;
	/**
	* This variable holds an error chunk related to a given Cookie. This chunk is appended to the COOKIE_ECHO chunk whenever possible.
	*/
	private SCTPErrorChunk _errorToCombineWithCookieEcho;

	/**
	 * Received DATA chunks keyed by TSN; chunks stay until they are delivered (raised) and form
	 * the unbroken head of the queue.
	 */
	private SCTPDataQueue _receiveDATAQueue = new SCTPDataQueue();
	/**
	 * Counts packets sent since the outgoing loop last slept for a millisecond before sending.
	 */
	private int _numberOfPacketsSentSinceLastProcessorYield;

	/**
	 * Timeout action of the control chunk in the packet being built; buildSCTPPacket clears it on
	 * entry and starts a thread for it if the packet is not empty.
	 */
	private SingleAction<ManagedThread> _controlChunkTimeoutThread;

	// Next DATA chunk in the send queue to be considered when building a packet.
	private SCTPDataChunk _nextDataChunkToBeExaminedForSending;
	
	/**
	 * Only when true does an INIT received in the CLOSED state get an INIT ACK; it is
	 * package-private, so it is set from outside this class.
	 */
	boolean _sctpIsServer;

	/**
	 * Guards against a second open() and keeps the outgoing loop running; close() clears it.
	 */
	private boolean _active;


	/**
	 * Collects the user data of the message that ends at the given TSN by walking back to its beginning chunk.
	 */
	private void assembleMessage(Holder<byte[]> messageHolder, Holder<long[]> tsnArrayHolder, long currentTSN) {

		// Walks back from the ending chunk one TSN at a time until it meets a chunk flagged as
		// beginning; a missing TSN ends the walk early with an error log, so only part of the
		// message is returned.
		boolean reachedBeginningOfMessage = false;
		ArrayList<SCTPDataChunk> chunksOfMessage = new ArrayList<SCTPDataChunk>();
		ArrayList<LongHolder> tsnsOfMessage = new ArrayList<LongHolder>();
		ByteCollection messageBytes = new ByteCollection();

		while (!reachedBeginningOfMessage) {

			// The first TSN is the ending chunk passed in by raiseReceivedMessage; each later TSN
			// was checked with chunkExists before the walk reached it.
			chunksOfMessage.add(_receiveDATAQueue.getChunk(currentTSN));
			tsnsOfMessage.add(new LongHolder(currentTSN));

			if (_receiveDATAQueue.getChunk(currentTSN).getBeginning()) {

				reachedBeginningOfMessage = true;
			}
			else {

				// Steps to the previous TSN with the shared helper used for all TSN arithmetic in
				// this class.
				currentTSN = SCTPAuxilary.decrementTSN(currentTSN);

				if (!_receiveDATAQueue.chunkExists(currentTSN)) {

					Log.error("SCTP: While assembling, did not encounter the beginning of the message in the receiving queue.");
					reachedBeginningOfMessage = true;
				}
			}
		}

		// Chunks were collected from the end of the message backwards.
		for (int i = ArrayListExtensions.getCount(chunksOfMessage) - 1; i > -1; i--) {

			// Chunks were collected end first, so reading the list backwards restores payload
			// order: for TSNs collected as 12, 11, 10 the bytes of 10 come first.
			messageBytes.addRange(chunksOfMessage.get(i).getUserData());
		}

		messageHolder.setValue(messageBytes.toArray());

		// The TSN array keeps the end-first order; raiseReceivedMessage uses it only to mark every
		// chunk raised, so the order does not matter there.
		tsnArrayHolder.setValue(new long[ArrayListExtensions.getCount(tsnsOfMessage)]);

		for (int j = 0; j < ArrayExtensions.getLength(tsnArrayHolder.getValue()); j++) {

			tsnArrayHolder.getValue()[j] = tsnsOfMessage.get(j).getValue();
		}
	}

	/**
	 * This helper member builds an SCTP packet.
	 * It bundles a pending control chunk, a pending SACK and as many DATA chunks as fit into the packet and are allowed by the CWND.
	 * @return true if more packets need to be built (in which case this method must be re-called).
	 */
    @SuppressWarnings("NestedAssignment")
	private boolean buildSCTPPacket(Holder<SCTPPacket> sctpPacket) throws Exception {

		// Cleared first so that a packet without a control chunk starts no timeout thread; taking
		// a control chunk below sets it again.
		_controlChunkTimeoutThread = null;
		
		// Packets carry the peer's tag by default; an INIT ACK replaces it below.
		long verificationTag = _associationState.getPeerVerificationTag();
		ArrayList<SCTPChunk> listWithChunksToBuildTheCurrentPacket = new ArrayList<SCTPChunk>();

		// Turns false when the control chunk may not be bundled; SACK and DATA then wait for a
		// later packet and more packets are requested.
		boolean currentPacketCanBundleWithDataAndSACKChunks = true;
		boolean thereAreMorePacketsToBeSentOut = false;

		/* First, examine control requests. */
		if (_sendControlChunkQueue.getCount() > 0) {

			// Takes one control chunk; further queued control chunks make this method ask to be
			// called again.
			SCTPControlChunk controlChunkToSend = _sendControlChunkQueue.dequeue();

			// An INIT ACK carries the peer's verification tag taken from the state cookie.
			if (controlChunkToSend.getType() == SCTPChunkType.getInitAck()) {
				// respondWithINIT_ACK does not store the peer's tag in the association state, so
				// the tag for this reply is read back from the cookie the INIT ACK carries.
				verificationTag = ((SCTPInitAckChunk)controlChunkToSend).getStateCookieChunk().getStateCookie().getPeerVerificationTag();
			}

			currentPacketCanBundleWithDataAndSACKChunks &= controlChunkToSend.getCanBundleWithDataAndSACKChunks();

			listWithChunksToBuildTheCurrentPacket.add(controlChunkToSend);			

			// The timeout action travels with the chunk; in this class only INIT and COOKIE ECHO
			// chunks are given one.
			_controlChunkTimeoutThread = controlChunkToSend.getTimeoutTimerThread();
						
			// A pending error chunk is bundled with the COOKIE ECHO if both fit into one packet.
			if ((controlChunkToSend.getType() == SCTPChunkType.getCookieEcho()) && (_errorToCombineWithCookieEcho != null)
							&& (ArrayExtensions.getLength(controlChunkToSend.getBytes()) + ArrayExtensions.getLength(_errorToCombineWithCookieEcho.getBytes()) <= 1050)) {

                // The error is bundled only if both chunks together stay within 1050 bytes, the
                // same bound used for SACK and DATA below.
                listWithChunksToBuildTheCurrentPacket.add(_errorToCombineWithCookieEcho);
                // Cleared so that it is not sent twice; if it did not fit, it stays pending and
                // the COOKIE ACK handler queues it alone.
                _errorToCombineWithCookieEcho = null;
            }

			// Only one control chunk is included per packet; remaining ones require another packet.
			if (_sendControlChunkQueue.getCount() > 0) {
				thereAreMorePacketsToBeSentOut = true;
			}
		}

		/* Second, check whether a SACK on recently received DATA is due. */
		int accumulatedPacketSize = 0;
		// A SACK goes out only once its earliest send time has passed and at least one DATA
		// arrival is counted; processIncomingSCTPPacket moves the send time to now when the
		// counter reaches the trigger.
		if ((_associationState.getEarliestAllowedSACKSendTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds() ) && (_associationState.getSACKCounter() > 0)) {

			if (currentPacketCanBundleWithDataAndSACKChunks) {

				for (SCTPChunk chunkAccountedFor : listWithChunksToBuildTheCurrentPacket) {

					// Sums the bytes of the chunks already chosen, which here can only be the
					// control chunk and a bundled error chunk.
					accumulatedPacketSize += ArrayExtensions.getLength(chunkAccountedFor.getBytes());
				}

				// The SACK was prepared when DATA arrived; building the packet does not recompute
				// it.
				SCTPSackChunk sackChunkToSend = _associationState.getSACKOnReceivedDATA();

				// Example: 900 bytes of control chunk plus a 200-byte SACK make 1100, which is not
				// under 1050, so the SACK is deferred and another packet is requested.
				if ((accumulatedPacketSize + ArrayExtensions.getLength(sackChunkToSend.getBytes(1050))) < 1050) {
					// Resetting the counter and pushing the send time 500 ms out keeps a second
					// SACK from following right after this one.
					_associationState.setSACKCounter(0);
					listWithChunksToBuildTheCurrentPacket.add(sackChunkToSend);
					_associationState.setEarliestAllowedSACKSendTime(500L + SCTPAuxilary.getCurrentTimestampInMilliSeconds());
				}
				else {
					// The SACK did not fit; it stays pending for the next packet.
					thereAreMorePacketsToBeSentOut = true;
				}
			}
			else {
				// The control chunk forbids bundling, so the SACK goes in the next packet.
				thereAreMorePacketsToBeSentOut = true;
			}
		}

		/* Third, add DATA chunks if the association is in a state that allows it. */
		if ((_sendDATAQueue.getCount() > 0) && (SCTPStates.canSendDataChunksInState(_associationState.getState()))) {

			// DATA may only join a packet whose control chunk allows bundling; otherwise another
			// packet is requested.
			if (currentPacketCanBundleWithDataAndSACKChunks) {

				// Recounted from scratch because the SACK step may have been skipped and left the
				// sum at zero while a control chunk is already chosen.
				accumulatedPacketSize = 0;
				for (SCTPChunk chunkAccountedFor : listWithChunksToBuildTheCurrentPacket) {

					accumulatedPacketSize += ArrayExtensions.getLength(chunkAccountedFor.getBytes());
				}
								
				boolean stopExamining = false;

				// Starts from the chunk the outgoing loop set as first unacknowledged and follows
				// the queue in TSN order.
				while (!stopExamining && (_nextDataChunkToBeExaminedForSending != null)) {

					// A not yet acknowledged chunk is sent if it is new and the CWND allows it, or if it is due for retransmission.
					boolean newChunkAllowedByCWND = ((_nextDataChunkToBeExaminedForSending.getTransmissionTime() < 0L) && (_associationState.getCWND() < _associationState.getMaximumStaticCWND()));
					// Example with CWND 349 of a cap of 350: a chunk never sent (transmission time
					// below zero) is taken and CWND becomes 350, so the next new chunk is refused;
					// chunks sent before go out only in retransmission mode, and acknowledged
					// chunks are skipped.
					boolean chunkDueForTransmission = (!_nextDataChunkToBeExaminedForSending.getAcked()) && (newChunkAllowedByCWND || (_dataRetransmissionMode && (_nextDataChunkToBeExaminedForSending.getTransmissionTime() > 0L)));

					if (chunkDueForTransmission) {

						int newPacketSize = accumulatedPacketSize + ArrayExtensions.getLength(_nextDataChunkToBeExaminedForSending.getBytes());

						// Strictly under 1050: a chunk that would reach or pass the bound stops
						// the walk and stays the next chunk for the following packet.
						if ((accumulatedPacketSize + ArrayExtensions.getLength(_nextDataChunkToBeExaminedForSending.getBytes())) < 1050) {

							listWithChunksToBuildTheCurrentPacket.add(_nextDataChunkToBeExaminedForSending);

							// Only first transmissions increase the CWND here.
							if (_nextDataChunkToBeExaminedForSending.getTransmissionTime() < 0L) {
								// CWND counts chunks in flight, so only a first transmission
								// raises it; retransmitted chunks were already counted by the
								// outgoing loop.
								_associationState.setCWND(_associationState.getCWND() + 1L);
							}

							// The timestamp marks the chunk as sent, which makes it a
							// retransmission candidate and no longer a new chunk.
							_nextDataChunkToBeExaminedForSending.setTransmissionTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds());

							accumulatedPacketSize = newPacketSize;
							_nextDataChunkToBeExaminedForSending = _sendDATAQueue.getNextChunk(_nextDataChunkToBeExaminedForSending.getTSN());
						}
						else {
							stopExamining = true;
						}
					}
					else {
						// Chunks that are not due are passed over without ending the walk.
						_nextDataChunkToBeExaminedForSending = _sendDATAQueue.getNextChunk(_nextDataChunkToBeExaminedForSending.getTSN());
					}
				}

				// Chunks left in the walk mean more may go out; the next call can end with an
				// empty packet if none of them qualify.
				if (_nextDataChunkToBeExaminedForSending != null) {

					thereAreMorePacketsToBeSentOut = true;
				}
			}
			else {
				thereAreMorePacketsToBeSentOut = true;
			}
		}
			
		// Every packet built here has both leading header fields fixed at 5000.
		SCTPCommonHeader commonHeader = new SCTPCommonHeader(5000, 5000, verificationTag);


		if (ArrayListExtensions.getCount(listWithChunksToBuildTheCurrentPacket) > 0) {

			sctpPacket.setValue(new SCTPPacket(commonHeader, listWithChunksToBuildTheCurrentPacket.toArray(new SCTPChunk[] {})));

			// Starts a background thread that runs the chunk's timeout action with the built
			// packet and the state at build time; initT1Loop resends that packet while the state
			// stays the same.
			if (_controlChunkTimeoutThread != null) {


				ManagedThread timeoutManagedThread = new ManagedThread(_controlChunkTimeoutThread, true);

				timeoutManagedThread.setState(new ICESctpResendInitArgs(sctpPacket.getValue(), _associationState.getState()));

				timeoutManagedThread.setIsBackground(true);
				timeoutManagedThread.start();
			}
		}
		else {
			// A null packet tells the caller that nothing was built; the outgoing loop then adds
			// nothing to its send list.
			sctpPacket.setValue(null);
		}
		
		return thereAreMorePacketsToBeSentOut;
	}

	/**
	 * @return true if the association is closed or the packet carries this endpoint's verification tag.
	 */
	private boolean checkVerificationTag(SCTPPacket sctpPacket) {

		// In the CLOSED state any tag is accepted, which lets an INIT or COOKIE ECHO through;
		// respondWithCOOKIE_ACK then checks the tag against the cookie. In other states the header
		// must carry the tag this side chose.
		return 1 == _associationState.getState() || _associationState.getMyVerificationTag() == sctpPacket.getHeader().getVerificationTag();
	}

	/**
	 * Shuts down the SCTP association and releases its resources.
	 */
	public void close()
    {
		Log.debug("SCTP: Shutdown association");

		// Set before taking the lock, so that a sendSCTP running after setComponent(null) drops
		// its packet without throwing.
		_shutdownInitated = true;

		synchronized(__sendLock) {

			// CLOSED
			_associationState.setState(1);
			// Clearing _active ends the outgoing loop after its current pass; the pulse below
			// wakes it if it is waiting.
			_active = false;

			// Fail the messages that are still waiting in the send queue.
			if (_sendDATAQueue.getCount() > 0) {

				// Walks TSNs upward from the earliest, counting only those found, until as many
				// chunks as the queue held were seen; example: with chunks 7, 8 and 10, TSN 9 is
				// skipped and the walk stops after 10.
				long currentTSN = _sendDATAQueue.getEarliestTSN();

				long totalNumberOfChunks = _sendDATAQueue.getCount();
				long numberOfChunksBeingProcessed = 0;
				boolean chunkCanExist = true;

				while (chunkCanExist) {

					if (_sendDATAQueue.chunkExists(currentTSN)) {

						SCTPDataChunk currentChunk = _sendDATAQueue.getChunk(currentTSN);

						numberOfChunksBeingProcessed++;

						// Failure is raised once per message, on its ending chunk, which carries
						// the same send args as the message's other chunks.
						if (currentChunk.getEnding() && (currentChunk.getSendArgs() != null)) {

							currentChunk.getSendArgs().raiseFailure(null, null, new Exception("SCTP: message delivery not acknowledged before shutdown."));
						}
					}

					currentTSN = SCTPAuxilary.incrementTSN(currentTSN);

					chunkCanExist = numberOfChunksBeingProcessed < totalNumberOfChunks;
				}

				_sendDATAQueue.removeAll();
			}


			// Set together with the pulse so that a loop that has not yet started waiting skips
			// the wait.
			_associationState.setDontHaltSctpSendLoop(true);

			// Wake up the outgoing queue thread.
			__sendLock.pulse();
		}

		// Cleared outside the lock; after this, sendSCTP drops packets because _shutdownInitated
		// is already set.
		setComponent(null);
	}
	
	public ICEComponent getComponent() {
		return _component;
	}

	/**
	 * Number of counted DATA packets after which a SACK is sent without delay.
	 */
	private int getNewDataPacketCountTrigger() {


		// Fixed at 2: two counted packets with DATA, or one packet whose DATA is mostly duplicate,
		// make the SACK due at once.
		return  2;
	}
	

	DoubleAction<SCTPMessage, Integer> getOnSCTPMessage() {
		return _onSCTPMessage;
	}


	/**
	 * T3 retransmission timer extension in milliseconds.
	 */
	private int getT3TimerExtension() {

		// Added to the current time when the retransmission timer restarts, so retransmission mode
		// begins one second after that.
		return  1000;
	}

	/**
	 * Instantiates a new ICESctpManager and associates it with the provided component.
	 */
    @SuppressWarnings("OverridableMethodCallInConstructor")
	public ICESctpManager(ICEComponent componentToAssociateWith, int desiredNumberOfOutChannels, int associationDesiredNumberOfInChannels, long a_RWND, EmptyAction onAssociationEstablished, EmptyAction onAssociationFailure) throws Exception {

		_sendControlChunkQueue = new SCTPSendControlChunkQueue();
		_shutdownInitated = false;
		_active = false;
		_outgoingQueueThread = null;

		setComponent(componentToAssociateWith);


		// Both channel counts must be at least 1; a smaller value throws before any association
		// state is created.
		if (associationDesiredNumberOfInChannels < 1) {
			throw new Exception("SCTP: Maximum supported number of inbound channels must be at least 1");
		}

		if (desiredNumberOfOutChannels < 1) {
			throw new Exception("SCTP: Desirable number of outbound channels must be at least 1");
		}

		SCTPAssociationState newSCTPAssociationContextForAsymetricChannels = new SCTPAssociationState(desiredNumberOfOutChannels, associationDesiredNumberOfInChannels, a_RWND);

		// Stored on the association state, which setAssociationEstablished and
		// setToClosedOnFailure read when they fire them.
		newSCTPAssociationContextForAsymetricChannels.setOnAssociationInitiationSuccess(onAssociationEstablished);
		newSCTPAssociationContextForAsymetricChannels.setOnAssociationInitiationFailure(onAssociationFailure);

		// The CWND cap is counted in chunks: buildSCTPPacket adds new chunks only while fewer than
		// 350 sent and unacknowledged chunks are counted.
		newSCTPAssociationContextForAsymetricChannels.setMaximumStaticCWND(350L);

		// Starts false, so the outgoing loop's first pass waits until work is signalled or its
		// timeout ends.
		newSCTPAssociationContextForAsymetricChannels.setDontHaltSctpSendLoop(false);
		_associationState = newSCTPAssociationContextForAsymetricChannels;

		_sendControlChunkQueue = new SCTPSendControlChunkQueue();

		_sendDATAQueue = new SCTPDataQueue();
	}
	

	/**
	 * Initiates a negotiation for the SCTP association with a remote peer.
	 */
	public void initiate() throws Exception {

		// CLOSED
		if (_associationState.getState() == 1) {

			synchronized(__sendLock) {

				// A random tag in the range 1 to 4294967294; taking the maximum with 1 keeps it
				// from being zero.
				_associationState.setMyVerificationTag(MathAssistant.max(1L, (long)(4.294967295E09 * LockedRandomizer.nextDouble())));
				// The first TSN to send starts at the same value as the verification tag.
				_associationState.setNextTSNToSend(_associationState.getMyVerificationTag());

				SCTPInitChunk initChunk = new SCTPInitChunk(_associationState.getMyVerificationTag(), _associationState.getARWND(), _associationState.getOutboundChannels().getCount(), _associationState.getInboundChannels().getCount(), _associationState.getNextTSNToSend(), null, _associationState.getPartialReliabilitySupport(), _associationState.getAuthenticatedChunksSupport(), _associationState.getSCTPDynamicAddressReconfigurationSupport(), null, null, null);

				// COOKIE_WAIT
				_associationState.setState(2);


				// This action runs on the thread that buildSCTPPacket starts when the INIT is
				// packed, and retransmits that packet.
				initChunk.setTimeoutTimerThread(new SingleAction<ManagedThread>() {

					public void invoke(ManagedThread timeoutManagedThread) {

							try {
								initT1Loop(timeoutManagedThread);

							} catch(Exception e) {

								return;
							}

						}
					}
				);

				// The INIT leaves only through the outgoing loop, so open() must have been called
				// for it to be sent.
				_sendControlChunkQueue.enqueue(initChunk);

				if (_produceVerboseLoggingForSCTP) {

					Log.debugFormat("SCTP: sending INIT at {0} and moving into the COOKIE_WAIT state.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
				}
				else {

					Log.debug("SCTP: sending INIT and moving into the COOKIE_WAIT state.");
				}

				// Wakes the outgoing loop so that the INIT is built and sent without waiting for
				// the timeout.
				_associationState.setDontHaltSctpSendLoop(true);

				// Wake up the outgoing queue thread.
				 __sendLock.pulse();
			}			
		}
		else {
			// In any state other than CLOSED the call only logs and fires the failure callback;
			// the association is left as it is.
			Log.error("SCTP: Cannot initiate an association when connection is not closed.");
			if (_associationState.getOnAssociationInitiationFailure() != null) {
				_associationState.getOnAssociationInitiationFailure().invoke();
			}
		}
	}

	/**
	 * Retransmits an initialization control chunk (INIT or COOKIE ECHO) while the association stays in the state it was sent in,
	 * and closes the association once the allowed number of retransmissions is used up.
	 */
	@SuppressWarnings("SleepWhileInLoop")
	private void initT1Loop(ManagedThread ownManagedThread) throws Exception {

		// State recorded when the packet was built; the loop retransmits only while the
		// association stays in it.
		int connectionState = ((ICESctpResendInitArgs)ownManagedThread.getState()).getState();

		// The packet that first carried the INIT or COOKIE ECHO; it is resent unchanged.
		SCTPPacket packetWithInitiateChunkForRetransmission = ((ICESctpResendInitArgs)ownManagedThread.getState()).getPacket();

		if (_produceVerboseLoggingForSCTP) {

			Log.debugFormat("SCTP scheduling retransmission of a control chunk {0} at {1}.", new String[] { IntegerExtensions.toString(packetWithInitiateChunkForRetransmission.getChunks()[0].getType()), LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
		}

		// Example: with 3 retransmissions left, sends happen on three 200 ms ticks, the count
		// reaches 0, and the next tick closes the association and leaves -1, which ends the loop.
		while ((_associationState.getState() == connectionState) && (_associationState.getInitRetransmitsRemaining() >= 0)) { 

			ownManagedThread.loopBegin();

			// A state change, such as the reply arriving, is noticed at the next check, at most
			// 200 ms later.
			ManagedThread.sleep(200);

			// No retransmissions left while still in the same state: give up.
			if (_associationState.getInitRetransmitsRemaining() < 1 && (_associationState.getState() == connectionState)) {

				synchronized(__sendLock) {

					// Checked again under the lock because a reply may have been handled during
					// the sleep.
					if (_associationState.getState() == connectionState) {

						// The decrement takes the count below zero, which ends the outer loop even
						// if the state has not changed.
						_associationState.setInitRetransmitsRemaining(_associationState.getInitRetransmitsRemaining() - 1);

						// Closes the association and fires the failure callback.
						setToClosedOnFailure();

						Log.debug("SCTP: Closing connection. Reached the maximum number of retransmissions at the initialization stage.");						
					}
				}
			}
			else {

				if (_associationState.getState() == connectionState) {

					synchronized(__sendLock) {

						if (_associationState.getState() == connectionState) {

							if (_produceVerboseLoggingForSCTP) {

								Log.debugFormat("SCTP retransmission of control chunk {0} at {1}.", new String[] { IntegerExtensions.toString(packetWithInitiateChunkForRetransmission.getChunks()[0].getType()), LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
							}
							else {

								Log.debugFormat("SCTP retransmission of control chunk {0}.", new String[] { IntegerExtensions.toString(packetWithInitiateChunkForRetransmission.getChunks()[0].getType()) });
							}

							// Sent directly from this thread rather than through the outgoing
							// queue, so the retransmission does not wait for that loop.
							sendSCTP(packetWithInitiateChunkForRetransmission);

							_associationState.setInitRetransmitsRemaining(_associationState.getInitRetransmitsRemaining() - 1);
						}
					}
				}
			}

			ownManagedThread.loopEnd();
		}
	}

	/**
	 * Returns false if already active; otherwise marks the manager active under the lock and
	 * starts the background loop, so that a second call cannot start a second loop.
	 */
	public boolean open() throws Exception {

		synchronized(__sendLock) {

			if (_active) {

				return false;
			}

			_active = true;
		}

		_outgoingQueueThread = new ManagedThread(new SingleAction<ManagedThread>() {

				public void invoke(ManagedThread managedThread) {
					try {
						// Exceptions end the thread quietly; the loop already catches errors for
						// each pass itself.
						processOutgoingQueueLoop(managedThread);
					} catch(Exception e) {
						// We can't let any exceptions escape into the calling thread
						return;

					}
				}
			}
		);
		
		// A background thread, so it does not keep the process alive.
		_outgoingQueueThread.setIsBackground(true);
		_outgoingQueueThread.start();
		
		return true;
	}

	/**
	 * Passes a received SCTP packet to the manager for processing.
	 */
	@SuppressWarnings({"NestedAssignment", "TooBroadCatch"})
	public void processIncomingSCTPPacket(byte[] packetBytes, int packetLength ) throws Exception {

		if(_produceVerboseLoggingForSCTP) {

			Log.debugFormat("SCTP Manager received an SCTP packet at {0}", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
		}

		// Packets with an invalid checksum are dropped silently.
		if (SCTPPacket.verifyCRC32cChecksum(packetBytes, 0, packetLength)) {

			SCTPPacket sctpPacket;

			try {

				// A parse failure is logged and the packet dropped.
				sctpPacket = SCTPPacket.parseBytes(packetBytes, 0, packetLength);

			} catch(Exception e) {

				Log.error("Failed to parse SCTP packets.");
				return;
			}


			if (sctpPacket != null) {

				// A packet with the wrong tag is dropped without a log.
				if (checkVerificationTag(sctpPacket)) {


					boolean processRemainingChunks = true;

					// With no chunks the chunk loop is skipped, and the DATA and SACK steps below
					// do nothing because their counters stay zero.
					if (sctpPacket.getChunks() == null) {

						processRemainingChunks = false;
					}
					
					// Counts DATA chunks seen in a state that accepts them, including duplicates
					// and chunks later refused by the window check.
					int numberOfDataChunks = 0;

					// How many of the received DATA chunks are new.
					int numberOfDataChunksThatAdvanceCumulativeTSN = 0;

					boolean freshSACKReceived = false;

					// Cumulative TSN before this packet; the delivery step starts from the TSN
					// after it.
					long cumulativeTSNOnReceivingDATA = _associationState.getGreatestCumulativeTSNReceived();

					for (int nextChunkIndexToBeProcessed = 0; nextChunkIndexToBeProcessed < ArrayExtensions.getLength(sctpPacket.getChunks()) && processRemainingChunks; nextChunkIndexToBeProcessed++) {

						if (_produceVerboseLoggingForSCTP) {
								Log.debugFormat("SCTP packet received by manager contains chunk of type {1} at {0}", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), IntegerExtensions.toString(sctpPacket.getChunks()[nextChunkIndexToBeProcessed].getType()) });
						}

						if (sctpPacket.getChunks()[nextChunkIndexToBeProcessed].getType() == SCTPChunkType.getInit()) {

							// CLOSED
							if (_associationState.getState() == 1 && (nextChunkIndexToBeProcessed == 0) && _sctpIsServer) {

								// Reading chunk 0 is valid because the index check above made sure
								// the INIT is chunk 0.
								respondWithINIT_ACK((SCTPInitChunk)sctpPacket.getChunks()[0]);

							}
							else {
								Log.debug("SCTP: Association not in CLOSED state when INIT received or control chunk not the first in sequence. Stale packet?");
							}

							// Ignore any subsequent chunk.
							processRemainingChunks = false;

						}

						else if (sctpPacket.getChunks()[nextChunkIndexToBeProcessed].getType() == SCTPChunkType.getInitAck()) {

							// COOKIE_WAIT
							if (_associationState.getState() == 2 && (nextChunkIndexToBeProcessed == 0)) {

								// The INIT ACK is accepted only in COOKIE_WAIT as the first chunk;
								// any chunks after it are ignored.
								respondWithCOOKIE_ECHO((SCTPInitAckChunk)sctpPacket.getChunks()[0]);

							}
							else {

								Log.debug("SCTP: Association not in COOKIE_WAIT state when INIT_ACK received or control chunk not the first in sequence. Stale packet?");
							}

							processRemainingChunks = false;
						}

						else if (sctpPacket.getChunks()[nextChunkIndexToBeProcessed].getType() == SCTPChunkType.getCookieEcho()) {

							// CLOSED or ESTABLISHED
							if (((_associationState.getState() == 1) || (_associationState.getState() == 4)) && (nextChunkIndexToBeProcessed == 0)) {

								// In ESTABLISHED this handles a duplicate COOKIE ECHO, which only
								// queues another COOKIE ACK.
								boolean cookieIsValid = (respondWithCOOKIE_ACK((SCTPCookieEchoChunk)sctpPacket.getChunks()[0], sctpPacket.getHeader()));

								// Read again because accepting the cookie can import new
								// association counters, and DATA bundled after the COOKIE ECHO has
								// to be measured against them.
								cumulativeTSNOnReceivingDATA = _associationState.getGreatestCumulativeTSNReceived();

								if (!cookieIsValid) {

									// A rejected cookie runs close() and the failure callback,
									// also when the state was ESTABLISHED.
									setToClosedOnFailure();
									processRemainingChunks = false;
								}
							}
							else {

								processRemainingChunks = false;

								Log.debug("SCTP: Cookie received in state other than CLOSED or control chunk not the first in sequence. Stale packet?");
							}
						}

						else if (sctpPacket.getChunks()[nextChunkIndexToBeProcessed].getType() == SCTPChunkType.getCookieAck()) {

							synchronized(__sendLock) {

								// COOKIE_ECHOED
								if ((_associationState.getState() == 3) && (nextChunkIndexToBeProcessed == 0)) {

									setAssociationEstablished();

									// Restores the retransmission count; the COOKIE ECHO
									// retransmission loop ends anyway because the state has left
									// COOKIE_ECHOED.
									_associationState.setInitRetransmitsRemaining(6000);

									// An error chunk that did not fit into the COOKIE ECHO packet
									// is sent alone now.
									if (_errorToCombineWithCookieEcho != null) {

										_sendControlChunkQueue.enqueue(_errorToCombineWithCookieEcho);

										_errorToCombineWithCookieEcho = null;

										_associationState.setDontHaltSctpSendLoop(true);

										// Wake up the outgoing queue thread.
										__sendLock.pulse();
									}
								}
								else {

									processRemainingChunks = false;

									Log.debug("SCTP: Cookie_ACK received in state other than SCTPStates.COOKIE_ECHOED or control chunk not the first in sequence. Stale packet?");
								}
							}
						}

						else if (sctpPacket.getChunks()[nextChunkIndexToBeProcessed].getType() == SCTPChunkType.getData()) {

							switch (_associationState.getState()) {

								// DATA is accepted in states 3 to 7; other states, including
								// CLOSED and COOKIE_WAIT, ignore it.
								case 4:
								case 5:
								case 7:
								case 6:
								case 3:

									// Counted before the window check, so refused and duplicate
									// chunks still count toward the SACK decisions below.
									numberOfDataChunks++;

									SCTPDataChunk receivedDataChunk = (SCTPDataChunk)sctpPacket.getChunks()[nextChunkIndexToBeProcessed];

									// Chunks further ahead of the cumulative TSN than the advertised receive window are not accepted.
									long distanceFromCumulativeTSN = (receivedDataChunk.getTSN() - _associationState.getGreatestCumulativeTSNReceived()) & 4294967295L;

									// Example: cumulative TSN 4294967290 and chunk TSN 5 give a
									// distance of 11 once masked to 32 bits; that distance is
									// compared with the advertised window.
									if (distanceFromCumulativeTSN > _associationState.getARWND()) {
										// break leaves the switch only; the chunk loop goes on.
										break;
									}

									// A compareTSNs result of 1 is used throughout this class to
									// mean that the first TSN is later.
									if (SCTPAuxilary.compareTSNs(receivedDataChunk.getTSN(), _associationState.getGreatestReceivedTSN()) == 1) {

										_associationState.setGreatestReceivedTSN(receivedDataChunk.getTSN());
									}

									// Only chunks beyond the cumulative TSN that are not yet queued are new.
									if ((SCTPAuxilary.compareTSNs(receivedDataChunk.getTSN(), _associationState.getGreatestCumulativeTSNReceived()) == 1) && !_receiveDATAQueue.chunkExists(receivedDataChunk.getTSN())) {

										// New chunks are counted for the duplicate ratio that
										// decides how soon to SACK.
										numberOfDataChunksThatAdvanceCumulativeTSN++;

										// Duplicates and chunks at or before the cumulative TSN
										// are not queued again.
										_receiveDATAQueue.add(receivedDataChunk);
									}
								break;

								default:
								break;
							}
						}

						else if (sctpPacket.getChunks()[nextChunkIndexToBeProcessed].getType() == SCTPChunkType.getSack()) {

							switch (_associationState.getState()) {

								case 4:
								case 5:
								case 7:
								case 3:
									// Older SACKs than the freshest one are ignored.
									if ((_associationState.getFreshestReceivedSACK() == null) || ((SCTPAuxilary.compareTSNs(((SCTPSackChunk)sctpPacket.getChunks()[nextChunkIndexToBeProcessed]).getCumulativeTSNACK(), _associationState.getFreshestReceivedSACK().getCumulativeTSNACK()) < 2))) {

										if (_produceVerboseLoggingForSCTP) {

											if (_associationState.getFreshestReceivedSACK() != null) {

												Log.debugFormat("New SACK received with the cumulative TSN ACK of {1}, while association's cumulative ACK is {2} at {0}", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), LongExtensions.toString(((SCTPSackChunk)sctpPacket.getChunks()[nextChunkIndexToBeProcessed]).getCumulativeTSNACK()), LongExtensions.toString(_associationState.getFreshestReceivedSACK().getCumulativeTSNACK()) });	
											}
											else  {

												Log.debugFormat("New SACK received with the cumulative TSN ACK of {1} at {0}", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), LongExtensions.toString(((SCTPSackChunk)sctpPacket.getChunks()[nextChunkIndexToBeProcessed]).getCumulativeTSNACK()) });	
											}
										}

										// Only the latest SACK is kept; the outgoing loop applies
										// it once, when the processing flag set below is raised.
										_associationState.setFreshestReceivedSACK((SCTPSackChunk)sctpPacket.getChunks()[nextChunkIndexToBeProcessed]);

										// Makes the lock section below raise the SACK flag and
										// wake the loop.
										freshSACKReceived = true;

									}
									break;

								default:
								break;
							}
						}
						else if (sctpPacket.getChunks()[nextChunkIndexToBeProcessed].getType() == SCTPChunkType.getHeartbeat()) {

							switch (_associationState.getState()) {

								case 4:
								case 5:
								case 7:
								case 3:
								try {
									SCTPHeartbeatChunk receivedHeartbeatChunk = (SCTPHeartbeatChunk)sctpPacket.getChunks()[nextChunkIndexToBeProcessed];

									if (_produceVerboseLoggingForSCTP) {

										Log.debugFormat("SCTP: Received a heartbeat. Sending HEARTBEAT_ACK at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
									}

									// The reply is built from the info in the received heartbeat.
									SCTPHeartbeatAckChunk controlChunk = new SCTPHeartbeatAckChunk(receivedHeartbeatChunk.getHeartbeatInfo());

									if (controlChunk != null) {

										synchronized(__sendLock) {

											_sendControlChunkQueue.enqueue(controlChunk);

											_associationState.setDontHaltSctpSendLoop(true);

											// Wake up the outgoing queue thread.
											__sendLock.pulse();
										}
									}
								}
								catch(Exception ignored) {

									// A failure here is logged, and the remaining chunks are still
									// processed.
									Log.debug("Failure to process incoming SCTP Heartbeats.");
								}
								break;

								default:
									if (_produceVerboseLoggingForSCTP) {

										Log.debugFormat("SCTP: Received a heartbeat; discarding it because the association is in state {1} at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), IntegerExtensions.toString(_associationState.getState()) });
									}
								break;
							}
						}
						else if (sctpPacket.getChunks()[nextChunkIndexToBeProcessed].getType() == SCTPChunkType.getHeartbeatAck()) {

							// Heartbeat acks are only logged.
							if (_produceVerboseLoggingForSCTP) {

								Log.debugFormat("SCTP: Received a heartbeat ack at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
							}
						}
						else if (sctpPacket.getChunks()[nextChunkIndexToBeProcessed].getType() == SCTPChunkType.getAbort()) {

							// An ABORT is only logged; the association state is not changed here.
							if (_produceVerboseLoggingForSCTP) {

								SCTPAbortChunk abortChunkToBeProcessed = (SCTPAbortChunk)sctpPacket.getChunks()[nextChunkIndexToBeProcessed];

								if (abortChunkToBeProcessed.getErrorCauses() != null) {

									Log.debugFormat("SCTP:  Received ABORT from another peer containing {1} error causes at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()), IntegerExtensions.toString(ArrayExtensions.getLength(abortChunkToBeProcessed.getErrorCauses())) });
								}
								else {

									Log.debugFormat("SCTP:  Received ABORT from another peer containing no error causes at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
								}

							}
							else {

								Log.debug("SCTP: Received ABORT from another peer.");
							}
						}
					}			
			
					// Report unrecognized chunks back to the sender.
					if (sctpPacket.getUnrecognizedChunksThatShouldBeReportedToSender() != null) {

						SCTPChunk[] unrecognizedChunksThatNeedToReportedBackToSender = sctpPacket.getUnrecognizedChunksThatShouldBeReportedToSender();

						if (ArrayExtensions.getLength(unrecognizedChunksThatNeedToReportedBackToSender) > 0) {

							if (_produceVerboseLoggingForSCTP) {

									Log.debugFormat("SCTP: Reporting unrecognised chunks to the other peer at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
							}
							
							// Each unrecognized chunk becomes one cause of a single ERROR chunk,
							// which is queued as control traffic.
							SCTPUnrecognizedChunkType[] unrecognizedChunksWrapper = new SCTPUnrecognizedChunkType[ArrayExtensions.getLength(unrecognizedChunksThatNeedToReportedBackToSender)];

							for (int currentChunkToBeWrappedIndex = 0; currentChunkToBeWrappedIndex < ArrayExtensions.getLength(unrecognizedChunksThatNeedToReportedBackToSender); currentChunkToBeWrappedIndex++) {

								unrecognizedChunksWrapper[currentChunkToBeWrappedIndex] = new SCTPUnrecognizedChunkType(unrecognizedChunksThatNeedToReportedBackToSender[currentChunkToBeWrappedIndex]);
							}

							SCTPErrorChunk unrecognizedCausesChunk = new SCTPErrorChunk(unrecognizedChunksWrapper);

							synchronized(__sendLock) {

								_sendControlChunkQueue.enqueue(unrecognizedCausesChunk);

								_associationState.setDontHaltSctpSendLoop(true);

								// Wake up the outgoing queue thread.
								__sendLock.pulse();
							}
						}					
					}

					// Deliver complete messages, update the cumulative TSN and prepare the SACK.
					if ((numberOfDataChunks > 0) && (_receiveDATAQueue.getCount() > 0)) {

						// Start of the TSN range to scan: the earliest queued TSN, or the TSN
						// after the cumulative TSN when the queue starts later; example:
						// cumulative 100 and earliest queued 103 give a start of 101, so 101 and
						// 102 count as missing.
						long currentTSN = _receiveDATAQueue.getEarliestTSN();

						if (SCTPAuxilary.compareTSNs(currentTSN, SCTPAuxilary.incrementTSN(cumulativeTSNOnReceivingDATA)) == 1) {

							currentTSN = SCTPAuxilary.incrementTSN(cumulativeTSNOnReceivingDATA);
						}


						// End of the range is the greatest TSN received so far.
						long receivedTSNArrayEndTSN = _associationState.getGreatestReceivedTSN();

						// The TSN range wraps around when its start lies above its end.
						boolean rollOver = (currentTSN > receivedTSNArrayEndTSN);

						// One flag per TSN from start to end; without a wrap, start 101 and end
						// 105 give 5 slots; with a wrap, start 4294967294 and end 1 give 1 + 1 +
						// 4294967295 - 4294967294 + 1 = 4 slots.
						boolean[] TSNStateArray = new boolean[rollOver ? (int)(receivedTSNArrayEndTSN + 1 + 4294967295L - currentTSN + 1) : (int)(receivedTSNArrayEndTSN - currentTSN + 1)];

						// With a wrap, TSNs above the end lie before the wrap point and keep their
						// plain offset; the others are placed after it, so TSN 0 from start
						// 4294967294 lands in slot 2.
						for (long tsn : _receiveDATAQueue.getTSNs()) {

							if (rollOver ? tsn > receivedTSNArrayEndTSN : true) {

								// Relies on every queued TSN lying between the start and the
								// greatest received TSN.
								TSNStateArray[(int)(tsn - currentTSN)] = true;
							}
							else {

								TSNStateArray[(int)(1 + tsn + 4294967295L - currentTSN)] = true;
							}
						}

						// Length of the unbroken run of received TSNs from the start; it moves the
						// cumulative TSN forward.
						int cTsnAck = 0;

						// True while the run of received TSNs from the start of the array continues.
						boolean extendingCumulativeTsnAck = TSNStateArray[0];

						ArrayList<SCTPGapAckBlock> gapAckBlockList = new ArrayList<SCTPGapAckBlock>();

						SCTPGapAckBlock gapAckBlockToBeAppendedToFinalResponse = null;

						boolean insideGapAckBlock = false;

						// Set while the chunks of a fragmented message are being walked through.
						boolean insideFragmentedMessage = false;

						// One pass extends the run, builds gap ack blocks as offsets from the new
						// cumulative TSN, and delivers complete messages in TSN order; example:
						// flags T T F T T F T from 101 give a run of 2 (cumulative 102) and blocks
						// 2 to 3 and 5 to 5.
						for (int i = 0; i < ArrayExtensions.getLength(TSNStateArray); i++) {

							if (extendingCumulativeTsnAck) {

								if (TSNStateArray[i]) {

									cTsnAck++;
								}
								else {

									extendingCumulativeTsnAck = false;
								}
							}
							else if (insideGapAckBlock) {

								if (!TSNStateArray[i]) {

									// The block ends at the TSN before this gap, as an offset from
									// the cumulative TSN: a gap in slot 5 with a run of 2 gives
									// end 3.
									gapAckBlockToBeAppendedToFinalResponse.setGapAckBlockEnd(i - cTsnAck);
									gapAckBlockList.add(gapAckBlockToBeAppendedToFinalResponse);
									gapAckBlockToBeAppendedToFinalResponse = null;
									insideGapAckBlock = false;
								}
							}
							else if (TSNStateArray[i]) {

								// Start and end begin at the same offset; the end is moved when
								// the block closes.
								gapAckBlockToBeAppendedToFinalResponse = new SCTPGapAckBlock(i - cTsnAck + 1, i - cTsnAck + 1);
								insideGapAckBlock = true;
							}

							if (TSNStateArray[i]) {

								SCTPDataChunk chunkBeingDispatched = _receiveDATAQueue.getChunk(translateIndextoTSN(i, rollOver, currentTSN));

								// Chunks raised by an earlier packet are passed over.
								if (!chunkBeingDispatched.getRaised()) {

									if (insideFragmentedMessage) {

										if (chunkBeingDispatched.getBeginning()) {

											// A beginning chunk inside an open message means the
											// earlier one had no ending chunk; the throw stops
											// processing of this packet.
											throw new Exception("SCTP: Encountered an unfinished message");
										}

										if (chunkBeingDispatched.getEnding()) {

											// Unordered messages are delivered as soon as they are
											// complete; ordered ones only when their stream
											// sequence number is the next one expected on that
											// inbound stream, which then moves on by one.
											if (chunkBeingDispatched.getUnordered()) {

												raiseReceivedMessage(chunkBeingDispatched.getTSN());
											}
											else if (chunkBeingDispatched.getStreamSequenceNumber() == _associationState.getInboundChannels().getChannel(chunkBeingDispatched.getStreamIdentifier()).getNextSSN()) {

												raiseReceivedMessage(chunkBeingDispatched.getTSN());
												_associationState.getInboundChannels().getChannel(chunkBeingDispatched.getStreamIdentifier()).setNextSSN(SCTPAuxilary.incrementSSN(_associationState.getInboundChannels().getChannel(chunkBeingDispatched.getStreamIdentifier()).getNextSSN()));
											}

											// The message ends here whether or not it was
											// delivered; an ordered message out of turn stays
											// unraised and is tried again with a later packet.
											insideFragmentedMessage = false;
										}
									}
									else if (chunkBeingDispatched.getBeginning()) {

										if (chunkBeingDispatched.getEnding()) {

											if (chunkBeingDispatched.getUnordered()) {

												raiseReceivedMessage(chunkBeingDispatched.getTSN());
											}
											else if (chunkBeingDispatched.getStreamSequenceNumber() == _associationState.getInboundChannels().getChannel(chunkBeingDispatched.getStreamIdentifier()).getNextSSN()) {

												raiseReceivedMessage(chunkBeingDispatched.getTSN());
												_associationState.getInboundChannels().getChannel(chunkBeingDispatched.getStreamIdentifier()).setNextSSN(SCTPAuxilary.incrementSSN(_associationState.getInboundChannels().getChannel(chunkBeingDispatched.getStreamIdentifier()).getNextSSN()));
											}
										}
										else {

											// Only a beginning chunk starts tracking; a middle or
											// ending chunk met while not tracking, such as after a
											// gap, is not delivered in this pass.
											insideFragmentedMessage = true;
										}
									}
								}
							}
							else {

								// A missing TSN breaks any message being walked, so its ending
								// chunk will not deliver it in this pass.
								insideFragmentedMessage = false;
							}
						}

						// A block still open at the end of the array runs to the last slot.
						if (insideGapAckBlock) {

							gapAckBlockToBeAppendedToFinalResponse.setGapAckBlockEnd(ArrayExtensions.getLength(TSNStateArray) - cTsnAck);
							gapAckBlockList.add(gapAckBlockToBeAppendedToFinalResponse);
						}

						// Remove the already delivered chunks at the start of the receive queue.
						boolean continuePurging = true;

						int i = 0;

						// Removes raised chunks from the front until the first missing or
						// undelivered TSN, so later packets scan again from there.
						while (continuePurging) {

							if (TSNStateArray[i]) {

								SCTPDataChunk chunkAffectedBySweepToBeRemoved = _receiveDATAQueue.getChunk(translateIndextoTSN(i, rollOver, currentTSN));

								if (chunkAffectedBySweepToBeRemoved.getRaised()) {

									_receiveDATAQueue.remove(chunkAffectedBySweepToBeRemoved.getTSN());

									i++;

									// Stops at the end of the array so the index never passes the
									// last slot.
									continuePurging = (i < ArrayExtensions.getLength(TSNStateArray));
								}
								else {

									continuePurging = false;
								}
							}
							else {

								continuePurging = false;
							}
						}

						// The cumulative TSN becomes the last TSN of the unbroken run: start 101
						// with a run of 2 gives 102, and a run of 0 gives 100, the TSN before the
						// start.
						if (currentTSN + cTsnAck - 1 > 4294967295L) {
							_associationState.setGreatestCumulativeTSNReceived(currentTSN + cTsnAck - 4294967295L - 2);
						}
						else {
							_associationState.setGreatestCumulativeTSNReceived(currentTSN + cTsnAck - 1);
						}

						SCTPGapAckBlock[] gapAckBlockArrayInRespondingSACK = null;

						if (gapAckBlockList != null) {

							gapAckBlockArrayInRespondingSACK = gapAckBlockList.toArray(new SCTPGapAckBlock[]{});
						}

						// The SACK is only stored here; buildSCTPPacket adds it to a packet once
						// the counter and send time allow.
						_associationState.setSACKOnReceivedDATA(new SCTPSackChunk(_associationState.getGreatestCumulativeTSNReceived(), 4294967295L, gapAckBlockArrayInRespondingSACK, null));
					}

					if (freshSACKReceived || numberOfDataChunks > 0) {

						boolean pulseRequired = false;

						synchronized(__sendLock) {

							if (numberOfDataChunks > 0) {

								// Example: 5 DATA chunks with 1 new give 0.2, below 0.4, so the
								// counter jumps to the trigger and the SACK is due at once; 3 new
								// of 5 give 0.6, and the counter rises by one.
								if ((float) numberOfDataChunksThatAdvanceCumulativeTSN / numberOfDataChunks < 0.4f) {
									_associationState.setSACKCounter(getNewDataPacketCountTrigger());
								}
					 			else {
									_associationState.setSACKCounter(_associationState.getSACKCounter() + 1);
								}
							}

							if (freshSACKReceived) {

								pulseRequired = true;
								// The flag is set through the type, not through _associationState;
								// the outgoing loop reads and clears it the same way.
								SCTPAssociationState.setProcessIncomingSACK(true);
							}
							else {
								SCTPAssociationState.setProcessIncomingSACK(false);
							}

							// Reaching the trigger makes the SACK due now and wakes the loop.
							if (_associationState.getSACKCounter() >= getNewDataPacketCountTrigger()) {

								_associationState.setEarliestAllowedSACKSendTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds());

								pulseRequired = true;
							}
							else if (_associationState.getSACKCounter() == 1 && numberOfDataChunks > 0) {

								// The first counted packet delays the SACK by up to 500 ms, giving
								// a second packet the chance to trigger it sooner.
								_associationState.setEarliestAllowedSACKSendTime(500L + SCTPAuxilary.getCurrentTimestampInMilliSeconds());
							}

							if (pulseRequired) {

								_associationState.setDontHaltSctpSendLoop(true);

								// Wake up the outgoing queue thread.
								__sendLock.pulse();
							}

						}
					}
				}
			}
			else {

				// Reached when parsing returns null rather than throwing.
				Log.warn("Could not parse SCTP packets.");
			}
		}
	}

	/**
	 * This is the outgoing data processing loop.
	 * It applies the freshest SACK to the send queue, builds the packets to send and reports acknowledged messages.
	 */
	@SuppressWarnings("SleepWhileInLoop")
	private void processOutgoingQueueLoop(ManagedThread ownManagedThread) throws Exception {

		// Reused on every pass: filled while the lock is held and drained after it is released.
		ArrayList<SCTPPacket> preparedSCTPPacketsToSend = new ArrayList<SCTPPacket>();

		ArrayList<SCTPDataChunk> messagesToReportOnceAcked = new ArrayList<SCTPDataChunk>();

		// Runs until close() clears _active; each pass waits, applies the freshest SACK, recounts
		// CWND, builds packets under the lock, then sends them and reports acknowledged messages
		// outside it.
		while (_active) {

			ownManagedThread.loopBegin();

			try {

				synchronized(__sendLock) {

					long currentTimestampInMilliSeconds = SCTPAuxilary.getCurrentTimestampInMilliSeconds();

					int millisecondsTimeout = 0;

					// Wake up no later than the next SACK or retransmission deadline.
					long earliestWakeTime = MathAssistant.min(MathAssistant.max(_associationState.getEarliestAllowedSACKSendTime(), currentTimestampInMilliSeconds), MathAssistant.max(_associationState.getEarliestAllowedRetransmissionTime(), currentTimestampInMilliSeconds));

					// Example: now 1000, SACK due at 1200, retransmission at 1800 gives a 200 ms
					// wait; if either deadline has passed, or the retransmission time is the unset
					// -1, the minimum equals now and the wait falls back to 500 ms.
					if (earliestWakeTime > currentTimestampInMilliSeconds) {
						millisecondsTimeout = (int)(earliestWakeTime - currentTimestampInMilliSeconds);
					}
					else {
						millisecondsTimeout = 500;
					}

					if (_produceVerboseLoggingForSCTP) {
						Log.infoFormat("SCTP: current cwnd is {0} chunks.", new String[] { LongExtensions.toString(_associationState.getCWND()) });
						Log.infoFormat("SCTP: current data queue is {0} chunks.", new String[] { IntegerExtensions.toString(_sendDATAQueue.getCount()) });
					}

					// The wait is skipped when a producer set the flag, since its pulse may have
					// come before this wait began.
					if (!_associationState.getDontHaltSctpSendLoop()) {

						__sendLock.halt(millisecondsTimeout);
					}

					_associationState.setDontHaltSctpSendLoop(false);

					// The CWND is recounted from the chunks in flight on every pass.
					_associationState.setCWND(0L);
					// Stays true only when a fresh SACK reverts no chunk to unacknowledged; it
					// then keeps retransmission mode from sending data in this pass.
					boolean losslessRunCandidate = false;

					if ((_associationState.getFreshestReceivedSACK() != null) && (SCTPAssociationState.getProcessIncomingSACK())) {

						SCTPAssociationState.setProcessIncomingSACK(false);
						losslessRunCandidate = true;

						SCTPSackChunk currentSACKChunk = _associationState.getFreshestReceivedSACK();

						long cumulativeTsnAck = currentSACKChunk.getCumulativeTSNACK();
						SCTPGapAckBlock[] gapAckBlocksArray = currentSACKChunk.getGapAckBlocks();

						// A SACK without gap ack blocks counts as zero blocks.
						long numberOfGapAckBlocks = ((gapAckBlocksArray == null) ? (0L) : (ArrayExtensions.getLength(gapAckBlocksArray)));

						if (_sendDATAQueue.getCount() > 0) {

							// Last TSN acknowledged cumulatively by earlier SACKs; -1 is treated
							// as zero when gap offsets are computed below.
							long positionAllAckedUpTo = _sendDATAQueue.getAllAckedUpTo();

							if (SCTPAuxilary.compareTSNs(positionAllAckedUpTo, cumulativeTsnAck) == 2) {
								// The cumulative TSN ACK advanced: acknowledge the chunks up to it.
								SCTPDataChunk iteratingDataChunk = _sendDATAQueue.getNextChunk(positionAllAckedUpTo);
								long positionOfEarliestIteratingChunk = iteratingDataChunk == null ? -1L : iteratingDataChunk.getTSN();

								// Acknowledges chunks up to and including the cumulative TSN ACK;
								// each message's ending chunk queues it for success reporting and
								// purges the queue at its TSN.
								while (null != iteratingDataChunk && SCTPAuxilary.compareTSNs(iteratingDataChunk.getTSN(), cumulativeTsnAck) != 1) {

									iteratingDataChunk.setAcked(true);
									positionOfEarliestIteratingChunk = iteratingDataChunk.getTSN();

									if (iteratingDataChunk.getEnding()) {
										messagesToReportOnceAcked.add(iteratingDataChunk);
										_sendDATAQueue.purge(positionOfEarliestIteratingChunk);
									}

									iteratingDataChunk = _sendDATAQueue.getNextChunk(positionOfEarliestIteratingChunk);
								}

								// The acknowledged position is stored only while chunks remain.
								if (_sendDATAQueue.getCount() > 0) {

									_sendDATAQueue.setAllAckedUpTo(positionOfEarliestIteratingChunk);
								}
							}
							else if (SCTPAuxilary.compareTSNs(positionAllAckedUpTo, cumulativeTsnAck) == 1) {
								// The cumulative TSN ACK went back: unacknowledge the chunks past it.

								SCTPDataChunk iteratingDataChunk = _sendDATAQueue.getNextChunk(cumulativeTsnAck);

								// No chunk comes after the cumulative ack, so the acknowledged
								// position is reset to -1.
								if (iteratingDataChunk == null) {
									_sendDATAQueue.setAllAckedUpTo(-1L);
								}
								else {
									// The new acknowledged position is the chunk before the first
									// chunk past the cumulative ack, or -1 if there is none.
									SCTPDataChunk previousDataChunk = _sendDATAQueue.getPreviousChunk(iteratingDataChunk.getTSN());
									long positionOfEarliestIteratingChunk = previousDataChunk == null ? -1L : previousDataChunk.getTSN();

									while (null != iteratingDataChunk && SCTPAuxilary.compareTSNs(iteratingDataChunk.getTSN(), positionAllAckedUpTo) != 1) {
										iteratingDataChunk.setAcked(false);
										iteratingDataChunk = _sendDATAQueue.getNextChunk(iteratingDataChunk.getTSN());
									}
									_sendDATAQueue.setAllAckedUpTo(positionOfEarliestIteratingChunk);
								}
							}

							// Apply the gap ack blocks, which are relative to the acknowledged position.
							SCTPDataChunk iteratingDataChunkGapBlock = _sendDATAQueue.getFirstUnACKed();

							// Offset of the first TSN after the previous block; each block must
							// start later than it, so at least one TSN is missing between blocks.
							int gapReferencePoint = 1;

							long positionAllAckedUpToGapBlock = (_sendDATAQueue.getAllAckedUpTo() == -1L) ? 0L : _sendDATAQueue.getAllAckedUpTo();

							// Example: acknowledged up to 100 with blocks 2 to 3 and 5 to 5: TSN
							// 101 reverts to unacknowledged, 102 and 103 are acknowledged, 104
							// reverts, and 105 is acknowledged.
							for (int gapBlockIndex = 0; gapBlockIndex < numberOfGapAckBlocks; gapBlockIndex++) {

								if (SCTPAuxilary.compareTSNs(gapAckBlocksArray[gapBlockIndex].getGapAckBlockStart(), gapReferencePoint) == 1) {

									boolean hasAbortedAtLimit = false;

									while ((null != iteratingDataChunkGapBlock) && !hasAbortedAtLimit) {

										// Chunks whose offset lies before the block start are
										// reverted; the first chunk at or past the start ends this
										// walk.
										if (SCTPAuxilary.compareTSNs(SCTPAuxilary.subtractTSN(iteratingDataChunkGapBlock.getTSN(), positionAllAckedUpToGapBlock), gapAckBlocksArray[gapBlockIndex].getGapAckBlockStart()) == 2) {

											losslessRunCandidate = false;

											if (iteratingDataChunkGapBlock != null) {

												iteratingDataChunkGapBlock.setAcked(false);

												// A reverted chunk that was sent counts toward CWND;
												// one never sent signals new data.
												if (iteratingDataChunkGapBlock.getTransmissionTime() > 0L) {

													_associationState.setCWND(_associationState.getCWND() + 1L);
												}
												else {

													_newDATAAvailable = true;
												}
											}

											if (iteratingDataChunkGapBlock != null) {

												iteratingDataChunkGapBlock = _sendDATAQueue.getNextChunk(iteratingDataChunkGapBlock.getTSN());
											}
										}
										else {

											hasAbortedAtLimit = true;
										}
									}
								}
								else {

									Log.errorFormat("SCTP: incoming SACK from another party is malformed. Inappropreate GapAck block indexing.", new String[] {});
								}

								// Track fragmented unordered messages so that they are removed only once all their chunks are acknowledged.
								boolean iteratingDataChunkUnorderedStart = false;
								// TSN the next fragment of an unordered message must have; the
								// message is removed only when its beginning, any middle chunks
								// and its ending are acknowledged with consecutive TSNs in this
								// one block.
								long iteratingDataChunkUnorderedEndTSN = -1L;

								ArrayList<Long> iteratingDataChunkUnorderedQueue = new ArrayList<Long>();

								// A block whose end lies before its start is logged as malformed
								// and acknowledges nothing.
								if ((gapAckBlocksArray[gapBlockIndex].getGapAckBlockEnd() - gapAckBlocksArray[gapBlockIndex].getGapAckBlockStart()) >= 0) {

									boolean hasAbortedAtLimit = false;

									while ((null != iteratingDataChunkGapBlock) && (false == hasAbortedAtLimit)) {

										// Acknowledges chunks whose offset does not pass the block
										// end.
										if (SCTPAuxilary.compareTSNs(SCTPAuxilary.subtractTSN(iteratingDataChunkGapBlock.getTSN(), positionAllAckedUpToGapBlock), gapAckBlocksArray[gapBlockIndex].getGapAckBlockEnd()) != 1) {

											iteratingDataChunkGapBlock.setAcked(true);

											// Only unordered chunks are removed on a gap ack;
											// ordered ones stay until the cumulative ack reaches
											// them.
											if (iteratingDataChunkGapBlock.getUnordered()) {

												if (iteratingDataChunkGapBlock.getBeginning() && iteratingDataChunkGapBlock.getEnding()) {

													messagesToReportOnceAcked.add(iteratingDataChunkGapBlock);
													_sendDATAQueue.remove(iteratingDataChunkGapBlock.getTSN());
												}
												else if (iteratingDataChunkGapBlock.getBeginning()) {

													iteratingDataChunkUnorderedStart = true;
													iteratingDataChunkUnorderedQueue.add(iteratingDataChunkGapBlock.getTSN());
													iteratingDataChunkUnorderedEndTSN = SCTPAuxilary.incrementTSN(iteratingDataChunkGapBlock.getTSN());
												}
												else if (iteratingDataChunkGapBlock.getEnding()) {

													if (iteratingDataChunkUnorderedStart && (iteratingDataChunkGapBlock.getTSN() == iteratingDataChunkUnorderedEndTSN)) {

														messagesToReportOnceAcked.add(iteratingDataChunkGapBlock);

														iteratingDataChunkUnorderedQueue.add(iteratingDataChunkGapBlock.getTSN());

														iteratingDataChunkUnorderedStart = false;

														for (long currentTSN : iteratingDataChunkUnorderedQueue) {
															_sendDATAQueue.remove(currentTSN);
														}

														iteratingDataChunkUnorderedQueue.clear();
													}
												}
												else if (iteratingDataChunkUnorderedStart && (iteratingDataChunkGapBlock.getTSN() == iteratingDataChunkUnorderedEndTSN)) {

													iteratingDataChunkUnorderedEndTSN = SCTPAuxilary.incrementTSN(iteratingDataChunkGapBlock.getTSN());
												}
											}

											if (iteratingDataChunkGapBlock != null) {

												iteratingDataChunkGapBlock = _sendDATAQueue.getNextChunk(iteratingDataChunkGapBlock.getTSN());
											}
										}
										else {

											hasAbortedAtLimit = true;
										}
									}
								}
								else {

									Log.errorFormat("SCTP: incoming SACK from another party is malformed. Inappropreate GapAck block indexing.", new String[] {});
								}

								// Example: after block 2 to 3 the reference becomes 4, so a next
								// block starting at 4 or earlier is logged as malformed.
								gapReferencePoint = gapAckBlocksArray[gapBlockIndex].getGapAckBlockEnd() + 1;
							}


							// After the blocks the walker points at the first chunk past the last
							// block; if none is left the marker is reset to -1.
							if (null == iteratingDataChunkGapBlock) {

								_sendDATAQueue.setNotAckedPast(-1L);
							}
							else if (SCTPAuxilary.compareTSNs(_sendDATAQueue.getNotAckedPast(), iteratingDataChunkGapBlock.getTSN()) == 1) {

								// The marker lies later than the walker, so chunks from the walker
								// up to just before the old marker are reverted to unacknowledged
								// and counted.
								long currentNotAckedPastPosition = _sendDATAQueue.getNotAckedPast();
								long currentIteratingDataChunkTSN = iteratingDataChunkGapBlock.getTSN();

								_sendDATAQueue.setNotAckedPast(currentIteratingDataChunkTSN);

								boolean hasAbortedAtLimit = false;

								// Unacknowledge the chunks up to the previous not-acked-past position.
								while ((null != iteratingDataChunkGapBlock) && (false == hasAbortedAtLimit)) {

									losslessRunCandidate = false;

									iteratingDataChunkGapBlock.setAcked(false);

									if (iteratingDataChunkGapBlock.getTransmissionTime() > 0L) {

										_associationState.setCWND(_associationState.getCWND() + 1L);
									}
									else {

										_newDATAAvailable = true;
									}

									iteratingDataChunkGapBlock = _sendDATAQueue.getNextChunk(iteratingDataChunkGapBlock.getTSN());

									// Stops once the next chunk reaches the old marker.
									if ((null != iteratingDataChunkGapBlock) && (SCTPAuxilary.compareTSNs(iteratingDataChunkGapBlock.getTSN(), currentNotAckedPastPosition) < 2)) {

										hasAbortedAtLimit = true;
									}
								}
							}
							else if (SCTPAuxilary.compareTSNs(_sendDATAQueue.getNotAckedPast(), iteratingDataChunkGapBlock.getTSN()) == 2) {

								// The marker moves forward to the walker.
								_sendDATAQueue.setNotAckedPast(iteratingDataChunkGapBlock.getTSN());
							}

							// Count the remaining chunks in flight up to the first one not yet transmitted.
							boolean hasFoundNonTransmittedData = false;

							// Sent chunks after the last block count toward CWND up to the first
							// chunk never sent, which flags new data.
							while ((iteratingDataChunkGapBlock != null) && !hasFoundNonTransmittedData) {

								if (iteratingDataChunkGapBlock.getTransmissionTime() > 0L) {

									_associationState.setCWND(_associationState.getCWND() + 1L);

									iteratingDataChunkGapBlock = _sendDATAQueue.getNextChunk(iteratingDataChunkGapBlock.getTSN());
								}
								else {

									_newDATAAvailable = true;
									hasFoundNonTransmittedData = true;

								}
							}
						}
					}
					else {

						// Without a fresh SACK, CWND is recounted from the first unacknowledged
						// chunk; the walk stops at the next chunk never sent or at the end of the
						// queue.
						SCTPDataChunk firstUnACKed = _sendDATAQueue.getFirstUnACKed();
						boolean hasAbortedAtLimit = false;

						while ((firstUnACKed != null) && (false == hasAbortedAtLimit)) {

							if (!firstUnACKed.getAcked() && (firstUnACKed.getTransmissionTime() > 0L)) {

								_associationState.setCWND(_associationState.getCWND() + 1L);
							}
							else {

								_newDATAAvailable = true;
							}

							firstUnACKed = _sendDATAQueue.getNextChunk(firstUnACKed.getTSN());

							if (firstUnACKed != null) {

								if (firstUnACKed.getTransmissionTime() < 0L) {

									hasAbortedAtLimit = true;
								}
							}
							else {
								hasAbortedAtLimit = true;
							}
						}
					}


					// Retransmission mode holds while a set deadline (not -1) has passed.
					_dataRetransmissionMode = ((_associationState.getEarliestAllowedRetransmissionTime() != -1L) && (_associationState.getEarliestAllowedRetransmissionTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds()));

					// Data is ready when new chunks fit under the cap, or when retransmission is
					// due and the SACK did not show a clean run; at a CWND of 350 of 350 only
					// retransmission can send data.
					boolean dataPacketsReady = ((_newDATAAvailable && (_associationState.getCWND() < _associationState.getMaximumStaticCWND())) || ((!losslessRunCandidate) && _dataRetransmissionMode && (_sendDATAQueue.getCount() > 0)));

					// Packets are built for a queued control chunk, ready data or a due SACK;
					// otherwise no packet is built in this pass.
					boolean continueBuildingPacket = ((_sendControlChunkQueue.getCount() > 0) || dataPacketsReady || ((_associationState.getEarliestAllowedSACKSendTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds() ) && (_associationState.getSACKCounter() > 0)));

					// Cleared after use; producers set it again under the lock.
					_newDATAAvailable = false;

					// Restart the retransmission timer when sending data.
					if (dataPacketsReady && (_associationState.getEarliestAllowedRetransmissionTime() < SCTPAuxilary.getCurrentTimestampInMilliSeconds())) {

						// The timer restarts only after it has passed or while it is unset, so
						// steady sending does not keep pushing it back.
						_associationState.setEarliestAllowedRetransmissionTime(SCTPAuxilary.getCurrentTimestampInMilliSeconds() + getT3TimerExtension());
					}

					if (_sendDATAQueue.getCount() > 0) {

						// Building starts from the first unacknowledged chunk; with an empty queue
						// the data step of buildSCTPPacket does not run.
						_nextDataChunkToBeExaminedForSending = _sendDATAQueue.getFirstUnACKed();
					}

					SCTPPacket builtSCTPPacket = null;

					// buildSCTPPacket is called until it reports nothing more; each call takes at
					// most one control chunk.
					while (continueBuildingPacket) {

						Holder<SCTPPacket> holderForSCTPPacketToBeSentTogether = new Holder<SCTPPacket>(builtSCTPPacket);

						continueBuildingPacket = buildSCTPPacket(holderForSCTPPacketToBeSentTogether);

						builtSCTPPacket = holderForSCTPPacketToBeSentTogether.getValue();

						if (builtSCTPPacket != null) {

							preparedSCTPPacketsToSend.add(builtSCTPPacket);
						}
					}

				}

				// Packets are sent outside the lock.
				for (SCTPPacket sctpPacketToSend : preparedSCTPPacketsToSend) {

					if (_numberOfPacketsSentSinceLastProcessorYield >= 0) {

						ManagedThread.sleep(1);
						_numberOfPacketsSentSinceLastProcessorYield =  0;
						// Packets are sent after the lock is released, so incoming processing is
						// not blocked by the network send.
						sendSCTP(sctpPacketToSend);
					}
					else {

						_numberOfPacketsSentSinceLastProcessorYield++;
						sendSCTP(sctpPacketToSend);
					}
				}

				// Success is raised once per message, from its ending chunk, after this pass's
				// packets went out.
				for (SCTPDataChunk chunkThatWillBeAnnounced : messagesToReportOnceAcked) {

					if (chunkThatWillBeAnnounced.getSendArgs() != null) {
						chunkThatWillBeAnnounced.getSendArgs().raiseSuccess(null, null);
					}
				}

				messagesToReportOnceAcked.clear();
				preparedSCTPPacketsToSend.clear();

			} catch(Exception e) {

				// Errors after close() are expected and not logged; the loop then ends at its next
				// check.
				if (_active) {
					Log.error("Could not process outgoing SCTP queue.", e);
				}
			}

			ownManagedThread.loopEnd();
		}
	}


	/**
	 * Assembles the message ending at the given TSN, passes it to the application and marks its chunks as raised.
	 */
	private void raiseReceivedMessage(long tsnOfAFinallyReceivedMessage) {

		long[] tsnArray = new long[0];
		byte[] message = new byte[] { };
		Holder<byte[]> holderForMessageArray = new Holder<byte[]>(message);
		Holder<long[]> holderForTSNArray = new Holder<long[]>(tsnArray);

		assembleMessage(holderForMessageArray, holderForTSNArray, tsnOfAFinallyReceivedMessage);

		message = holderForMessageArray.getValue();
		tsnArray = holderForTSNArray.getValue();

		SCTPMessage streamSCTPMessageToBeUsedByApplication = new SCTPMessage(message);

		// Payload type, ordering flag and stream identifier are taken from the ending chunk.
		streamSCTPMessageToBeUsedByApplication.setPayloadType(_receiveDATAQueue.getChunk(tsnOfAFinallyReceivedMessage).getPayloadProtocolIdentifier());

		streamSCTPMessageToBeUsedByApplication.setUnordered(_receiveDATAQueue.getChunk(tsnOfAFinallyReceivedMessage).getUnordered());
		// The callback runs on the thread that is processing the incoming packet, with no lock
		// taken by this method.
		getOnSCTPMessage().invoke(streamSCTPMessageToBeUsedByApplication, _receiveDATAQueue.getChunk(tsnOfAFinallyReceivedMessage).getStreamIdentifier());

		for (int i = 0; i < ArrayExtensions.getLength(tsnArray); i++) {

			// Marking every chunk raised stops a second delivery and lets the purge step remove
			// them.
			_receiveDATAQueue.getChunk(tsnArray[i]).setRaised(true);
		}				
	}

    /**
     * Response to a COOKIE ECHO.
     * @return false if the cookie could not be accepted.
     */
	private boolean respondWithCOOKIE_ACK(SCTPCookieEchoChunk incomingCOOKIEECHOChunk, SCTPCommonHeader packetHeader) {

 		int cookieKeyOffset = 0;
		// Without the secret key no cookie can be read, so the echo is rejected.
		if (_associationState.getSecretKeyForSCTPCookie() == null) {
			Log.error("SCTP: missing secret key to extract cookie.");
			return false;
		}


		IntegerHolder cookieKeyOffsetHolder = new IntegerHolder(cookieKeyOffset);
		// The cookie bytes are parsed with this endpoint's secret key; a null result is handled
		// below according to the state.
		SCTPStateCookie receivedCookie = SCTPStateCookie.parseBytes(incomingCOOKIEECHOChunk.getCookieBytes(), cookieKeyOffsetHolder, _associationState.getSecretKeyForSCTPCookie());
		cookieKeyOffset = cookieKeyOffsetHolder.getValue();

		// CLOSED
		if ((_associationState.getState() == 1) && (receivedCookie == null)) {			

			Log.error("SCTP: Could not extract cookie.");
			return false;
		}

		// ESTABLISHED
		if ((_associationState.getState() == 4) && (receivedCookie == null)) {			

			// In ESTABLISHED an unreadable cookie is rejected without a log.
			return false;
		}

		SCTPAssociationState cookieAssociationState = new SCTPAssociationState(receivedCookie);


		if (_associationState.getState() == 1) {

			// The packet's verification tag must equal the tag this side put into the cookie.
			if (packetHeader.getVerificationTag() != cookieAssociationState.getMyVerificationTag()) {

				Log.error("SCTP: Verification flag in incoming cookie does not match declared verification flag.");
				return false;
			}

		}
		else if (_associationState.getState() == 4) {

			// A duplicate COOKIE ECHO is accepted only when both tags match the established
			// association.
			if (!((_associationState.getPeerVerificationTag() == cookieAssociationState.getPeerVerificationTag()) && (_associationState.getMyVerificationTag() == cookieAssociationState.getMyVerificationTag()))) {

				Log.error("SCTP: Verification tag mismatch on a duplicate COOKIE_ECHO. Discarding packet.");
				return false;
			}

			if (_produceVerboseLoggingForSCTP) {

				Log.debugFormat("SCTP: Received a valid duplicate COOKIE_ECHO. Re-sending COOKIE_ACK at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
			}
			else {

				Log.debug("SCTP: Received a valid duplicate COOKIE_ECHO. Re-sending COOKIE_ACK.");
			}

			SCTPCookieAckChunk controlChunk = new SCTPCookieAckChunk();

			synchronized(__sendLock) {

				// The association may have left the ESTABLISHED state in the meantime.
				if (_associationState.getState() == 4) {
					_sendControlChunkQueue.enqueue(controlChunk);

					_associationState.setDontHaltSctpSendLoop(true);

					// Wake up the outgoing queue thread.
					__sendLock.pulse();
				}
			}

			// A valid duplicate counts as accepted without importing anything.
			return true;
		}

		// Cookies more than 12 seconds past their timestamp are stale: stamped at 10000 and
		// checked at 23000, the error cause carries 1000 ms.
		if (receivedCookie.getTimestamp() + 12000L < SCTPAuxilary.getCurrentTimestampInMilliSeconds()) {

			SCTPErrorCause staleCookieErrorCause = new SCTPStaleCookieError(
					new NullableLong(SCTPAuxilary.getCurrentTimestampInMilliSeconds() - (receivedCookie.getTimestamp() + 12000L)));

			SCTPErrorChunk staleCookieError = new SCTPErrorChunk(new SCTPErrorCause[] { staleCookieErrorCause });

			synchronized(__sendLock) {

				_sendControlChunkQueue.enqueue(staleCookieError);

				Log.error("SCTP: Stale cookie at initiation stage.");

				_associationState.setDontHaltSctpSendLoop(true);

				// Wake up the outgoing queue thread.
				__sendLock.pulse();
			}

			return false;
		}

		synchronized(__sendLock) {

			// The cookie's parameters replace the association's, the state becomes ESTABLISHED,
			// and only then is the COOKIE ACK queued.
			_associationState.importSCTPAssociationStateArgsParameters(cookieAssociationState);

			setAssociationEstablished();

			if (_produceVerboseLoggingForSCTP) {

				Log.debugFormat("SCTP: sending COOKIE_ACK at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
			}
			else {

				Log.debug("SCTP: sending COOKIE_ACK.");
			}

			SCTPCookieAckChunk controlChunk = new SCTPCookieAckChunk();

			_associationState.setDontHaltSctpSendLoop(true);

			_sendControlChunkQueue.enqueue(controlChunk);

			// Wake up the outgoing queue thread.
			__sendLock.pulse();
		}

		return true;
	}


	/*
	 * Response to an INIT ACK: echoes the received state cookie and moves into the COOKIE_ECHOED state.
     */

	private void respondWithCOOKIE_ECHO(SCTPInitAckChunk incomingINITACKChunk) throws Exception {

		synchronized(__sendLock) {

			// A missing cookie closes the association; nothing else from the INIT ACK is used.
			byte[] sctpCookieBytes = incomingINITACKChunk.getStateCookieChunk().getStateCookieBytes();

			if (sctpCookieBytes == null) {

				Log.error("SCTP: init ack does not contain properly reflected cookie.");
				setToClosedOnFailure();
			}
			else {

				// Prepare and send the reply.
				SCTPCookieEchoChunk controlChunk = new SCTPCookieEchoChunk(sctpCookieBytes);

				// Same retransmission action as for INIT, bound to the packet that will carry this
				// COOKIE ECHO.
				controlChunk.setTimeoutTimerThread(new SingleAction<ManagedThread>() {

					public void invoke(ManagedThread timeoutManagedThread) {

							try {
								initT1Loop(timeoutManagedThread);

							} catch(Exception e) {

								return;
							}

						}
					}
				);

				// A zero initiate tag is refused before any association state is changed.
				if (incomingINITACKChunk.getInitiateTag() == 0L) {

					Log.error("SCTP: initiate tag is 0. Aborting association establishment.");
					setToClosedOnFailure();
					return;
				}

				// From now on packets carry the peer's initiate tag.
				_associationState.setPeerVerificationTag(incomingINITACKChunk.getInitiateTag());
				_associationState.setPeerRWND(incomingINITACKChunk.getA_RWND());

				int peerMIS = incomingINITACKChunk.getMIS();

				// Reduce the outbound channels to the number the peer accepts.
				if (peerMIS < _associationState.getOutboundChannels().getCount()) {
					// Example: 10 desired outbound channels and a peer MIS of 4 leave 4 channels.
					_associationState.setOutboundChannels(new SCTPChannels(peerMIS));
				}

				if (_associationState.getOutboundChannels().getCount() == 0) {

					Log.error("SCTP: The number of outbound channels must be a positive value.");
					setToClosedOnFailure();
					return;
				}

				// Optional features the peer offers are only logged; nothing here turns them on.
				if (incomingINITACKChunk.getAuthenticatedChunksParameters() != null) {

					if (incomingINITACKChunk.getAuthenticatedChunksParameters().getSCTPAuthenticatedChunksSupportedByThisEndpoint()) {

						Log.debug("Remote party supports optional SCTP authenticated chunks feature, which is not yet supported by this party. Authenticated chunks feature will be disabled in this association");
					}
				}

				if (incomingINITACKChunk.getSCTPPartialReliabilityParameters() != null) {

					if (incomingINITACKChunk.getSCTPPartialReliabilityParameters().getSCTPPartialReliabilitySupportedByThisEndpoint()) {

						Log.debug("Remote party supports optional SCTP partial reliability feature, which is not yet supported by this party. Partial reliability feature will be disabled in this association");
					}
				}

				if (incomingINITACKChunk.getSCTPDynamicAddressReconfigurationParameters() != null) {

					if (incomingINITACKChunk.getSCTPDynamicAddressReconfigurationParameters().getSCTPDynamicAddressReconfigurationSupportedByThisEndpoint()) {

						Log.debug("Remote party supports optional SCTP address reconfiguration feature, which is not yet supported by this party. Address reconfiguration feature will be disabled in this association");
					}
				}

				// One before the peer's initial TSN becomes the starting cumulative TSN, so the
				// peer's first DATA chunk is the next one expected.
				_associationState.setGreatestReceivedTSN(SCTPAuxilary.decrementTSN(incomingINITACKChunk.getITSN()));
				_associationState.setGreatestCumulativeTSNReceived(_associationState.getGreatestReceivedTSN());

				// COOKIE_ECHOED
				_associationState.setState(3);
				// Gives the COOKIE ECHO timeout loop 6000 retransmissions, which at 200 ms each
				// come to about 20 minutes.
				_associationState.setInitRetransmitsRemaining(6000);

				if (_produceVerboseLoggingForSCTP) {

					Log.debugFormat("SCTP: sending COOKIE_ECHO at {0} and moving into the COOKIE_ECHOED state.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
				}
				else {

					Log.debug("SCTP: sending COOKIE_ECHO and moving into the COOKIE_ECHOED state.");
				}

				_sendControlChunkQueue.enqueue(controlChunk);

				// Unrecognized parameters are reported in an error chunk bundled with the COOKIE ECHO.
				SCTPGenericChunkParameter[] unrecognizedParametersWithHighImportanceToBeReported = incomingINITACKChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender();

				if (unrecognizedParametersWithHighImportanceToBeReported != null) {

					if (ArrayExtensions.getLength(unrecognizedParametersWithHighImportanceToBeReported) > 0) {

						SCTPErrorCause unrecognizedParametersErrorCause = new SCTPUnrecognizedParameters(unrecognizedParametersWithHighImportanceToBeReported);

						SCTPErrorChunk unrecognizedParametersError = new SCTPErrorChunk(new SCTPErrorCause[] { unrecognizedParametersErrorCause });

						// Held for bundling in buildSCTPPacket; if it does not fit there, the
						// COOKIE ACK handler queues it alone.
						_errorToCombineWithCookieEcho = unrecognizedParametersError;
					}
				}

				_associationState.setDontHaltSctpSendLoop(true);

				// Wake up the outgoing queue thread.
				__sendLock.pulse();

			}
		}
	}

	/**
	 * Response to an INIT.
	 * Forms a state cookie from the parameters sent in the INIT and sends it in an INIT ACK without changing the association state.
     */
	private void respondWithINIT_ACK(SCTPInitChunk incomingINITChunk) {

		// This side's tag for the new association, placed both in the cookie and in the INIT ACK.
		long verificationTagToPassOn = MathAssistant.max(1L, (long)(4.294967295E09 * LockedRandomizer.nextDouble()));

		long sendingSideInitiateTag = incomingINITChunk.getInitiateTag();

		long arwnd = incomingINITChunk.getA_RWND();

		int peerMIS = incomingINITChunk.getMIS();

		// Takes the smaller of the peer's MIS and the local outbound count: 4 and 10 give 4.
		int mostRestrictiveNumberOfAvailableChannels = peerMIS < _associationState.getOutboundChannels().getCount() ? peerMIS : _associationState.getOutboundChannels().getCount(); 

		if (mostRestrictiveNumberOfAvailableChannels == 0) {

			Log.error("SCTP: The number of outbound channels must be a positive value.");
			setToClosedOnFailure();
			return;
		}

		long peerInitialTSN = incomingINITChunk.getITSN();

		// Optional features the peer offers are only logged; nothing here turns them on.
		if (incomingINITChunk.getAuthenticatedChunksParameters() != null) {

			if (incomingINITChunk.getAuthenticatedChunksParameters().getSCTPAuthenticatedChunksSupportedByThisEndpoint()) {

				Log.debug("Remote party supports optional SCTP authenticated chunks feature, which is not yet supported by this party. Authenticated chunks feature will be disabled in this association");
			}
		}

		if (incomingINITChunk.getSCTPPartialReliabilityParameters() != null) {

			if (incomingINITChunk.getSCTPPartialReliabilityParameters().getSCTPPartialReliabilitySupportedByThisEndpoint()) {

				Log.debug("Remote party supports optional SCTP partial reliability feature, which is not yet supported by this party. Partial reliability feature will be disabled in this association");
			}
		}

		if (incomingINITChunk.getSCTPDynamicAddressReconfigurationParameters() != null) {

			if (incomingINITChunk.getSCTPDynamicAddressReconfigurationParameters().getSCTPDynamicAddressReconfigurationSupportedByThisEndpoint()) {

				Log.debug("Remote party supports optional SCTP address reconfiguration feature, which is not yet supported by this party. Address reconfiguration feature will be disabled in this association");
			}
		}

		SCTPUnrecognizedParameterChunkParameter chunksWithUnrecognizedParametersToReportBackToSender = null;

		if (incomingINITChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender() != null) {

			if (ArrayExtensions.getLength(incomingINITChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender()) > 0) {

				chunksWithUnrecognizedParametersToReportBackToSender = new SCTPUnrecognizedParameterChunkParameter(incomingINITChunk.getUnrecognizedParametersThatNeedToBeReportedBackToSender());
			}
		}

		// The association parameters go into the cookie instead of the association state, so
		// nothing is kept until a valid COOKIE ECHO brings them back.
		SCTPStateCookie sctpStatusCookie = new SCTPAssociationState(verificationTagToPassOn, sendingSideInitiateTag, arwnd, SCTPAuxilary.decrementTSN(peerInitialTSN), mostRestrictiveNumberOfAvailableChannels, _associationState.getSecretKeyForSCTPCookie()).getNewCookie();

		if (sctpStatusCookie == null) {

			Log.error("SCTP: could not prepare cookie. Shutting down.");
			setToClosedOnFailure();
			return;
		}

		SCTPStateCookieChunkParameter cookieChunkParameterToSend = new SCTPStateCookieChunkParameter(sctpStatusCookie);

		SCTPInitAckChunk controlChunk = new SCTPInitAckChunk(verificationTagToPassOn, _associationState.getARWND(), mostRestrictiveNumberOfAvailableChannels, _associationState.getInboundChannels().getCount(), verificationTagToPassOn, cookieChunkParameterToSend, null, null, chunksWithUnrecognizedParametersToReportBackToSender);


		synchronized(__sendLock) {

			_sendControlChunkQueue.enqueue(controlChunk);

			if (_produceVerboseLoggingForSCTP) {

				Log.debugFormat("SCTP: Responding with INIT_ACK at {0}. Remaining in CLOSED state.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
			}
			else {

				Log.debug("SCTP: Responding with INIT_ACK. Remaining in CLOSED state.");

			}

			_associationState.setDontHaltSctpSendLoop(true);

			// Wake up the outgoing queue thread.
			__sendLock.pulse();

		}
	}

    /**
	 * Sends data on a connected SCTP association.
	 */
	public void sendData(SendSCTPArgs sendArgsToGoIntoTheQueue) throws Exception {

		// A null or empty payload throws; outside ESTABLISHED the message fails through its send
		// args instead.
		if ((sendArgsToGoIntoTheQueue.getMessage() != null) && ( (sendArgsToGoIntoTheQueue.getMessage().getPayload() != null && ArrayExtensions.getLength(sendArgsToGoIntoTheQueue.getMessage().getPayload()) != 0)))
		{

			byte[] arrayWithPayload = sendArgsToGoIntoTheQueue.getMessage().getPayload();
			boolean unordered = sendArgsToGoIntoTheQueue.getMessage().getUnordered();


			// The channel index serves as the stream identifier.
			int streamIdentifier = sendArgsToGoIntoTheQueue.getChannelIndex();
			long payloadProtocolIdentifier = sendArgsToGoIntoTheQueue.getMessage().getPayloadType();

			synchronized(__sendLock) {

				// ESTABLISHED
				if (_associationState.getState() != 4) {

					sendArgsToGoIntoTheQueue.raiseFailure(null, null, new Exception("SCTP: Communication is only allowed in the Established state."));

					_associationState.setDontHaltSctpSendLoop(true);

					// Wake up the outgoing queue thread.
					__sendLock.pulse();
				}
				else {

					ByteCollection payloadSource = new ByteCollection(arrayWithPayload);

                    // Larger payloads are still sent; they only cause a warning.
                    if (payloadSource.getCount() > 16384) {
						Log.warn("Sending messages in excess of 16 KB over connections managed by SCTP may have adverse consequences. Consider partitioning longer messages into smaller chunks and sending these chunks separately.");
					}

					// The payload is split into DATA chunks of up to 950 bytes.
					boolean isBeginningChunk = true;
					boolean isEndingChunk = false;
					int offset = 0;
					int length = MathAssistant.min(payloadSource.getCount(), 950);

					// Example: a 2000-byte payload gives chunks of 950, 950 and 100 bytes with
					// consecutive TSNs; only the first is flagged beginning and only the last
					// ending.
					while (!isEndingChunk) {

						// The ending flag is set when the rest of the payload fits in this chunk.
						if (length == (payloadSource.getCount() - offset)) {
							isEndingChunk = true;
						}

						if (_produceVerboseLoggingForSCTP) {
							Log.debugFormat("Adding a new DATA chunk with TSN {0} to the outgoing queue at {1}.", new String[] { LongExtensions.toString(_associationState.getNextTSNToSend()), LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
						}

						// All chunks of a message share the stream's current sequence number and
						// the same send args.
						SCTPDataChunk dataChunk = new SCTPDataChunk(unordered, isBeginningChunk, isEndingChunk, _associationState.getNextTSNToSend(), streamIdentifier, _associationState.getOutboundChannels().getChannel(streamIdentifier).getNextSSN(), payloadProtocolIdentifier, payloadSource.getRange(offset, length));
						dataChunk.setSendArgs(sendArgsToGoIntoTheQueue);

						dataChunk.setAcked(false);

						isBeginningChunk = false;

						_sendDATAQueue.add(dataChunk);

						offset += length;
						length = MathAssistant.min(payloadSource.getCount() - offset, 950);
						_associationState.setNextTSNToSend(SCTPAuxilary.incrementTSN(_associationState.getNextTSNToSend()));
					}

					// Ordered messages move the stream sequence number on once per message;
					// unordered ones leave it unchanged.
					if (!unordered) {
						_associationState.getOutboundChannels().getChannel(streamIdentifier).setNextSSN(SCTPAuxilary.incrementSSN(_associationState.getOutboundChannels().getChannel(streamIdentifier).getNextSSN()));
					}

					// Lets the outgoing loop consider data at once rather than on its next
					// timeout.
					_newDATAAvailable = true;
					_associationState.setDontHaltSctpSendLoop(true);

					// Wake up the outgoing queue thread.
					__sendLock.pulse();
				}
			}
		}
		else {
			throw new Exception("SCTP payload cannot be null or empty.");
		}

	}

	/**
 	 * Sends an SCTP packet through the component.
 	 */
	private void sendSCTP(SCTPPacket packetToBeSentOut) throws Exception {
		// A missing component during shutdown drops the packet; otherwise it is an error.
		if (getComponent() != null) {
			if (_produceVerboseLoggingForSCTP) {

				Log.debugFormat("SCTP Manager passing an SCTP packet to Ice Component to encrypt and send to peer at {0}", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });
			}

			getComponent().encryptAndSendWithDTLS(packetToBeSentOut.getBytes());
		}
		// A missing component is expected once shutdown has started.
		else if (!_shutdownInitated) {
			throw new Exception("Component not available");
		}
	}

	/**
	 * Sets ESTABLISHED and fires the success callback on the calling thread; both callers hold
	 * __sendLock, so the callback runs while it is held.
	 */
	private void setAssociationEstablished() {

		if (_produceVerboseLoggingForSCTP) {

			Log.debugFormat("SCTP: Moving into the ESTABLISHED state at {0}.", new String[] { LongExtensions.toString(SCTPAuxilary.getCurrentTimestampInMilliSeconds()) });

		}
		else {

			Log.debug("SCTP: Moving into the ESTABLISHED state.");
		}

		// ESTABLISHED
		_associationState.setState(4);

		if (_associationState.getOnAssociationInitiationSuccess() != null) {

			_associationState.getOnAssociationInitiationSuccess().invoke();
		}
	}

	public void setComponent(ICEComponent value) {
		_component = value;
	}

	void setOnSCTPMessage(DoubleAction<SCTPMessage, Integer> value) {
		_onSCTPMessage = value;
	}

	/**
	 * close() runs first, failing queued messages and setting CLOSED; then the state is reset and
	 * the failure callback fires.
	 */
	private void setToClosedOnFailure() {

		Log.debug("SCTP: Failure occurred. Proceeding to Close the SCTP Association.");

		close();

		_associationState.resetAssociationState();

		if (_associationState.getOnAssociationInitiationFailure() != null) {

			_associationState.getOnAssociationInitiationFailure().invoke();
		}
	}
	
	/**
	 * Reverse of the TSNStateArray indexing: with a wrap, start 4294967294 and index 2 give
	 * 4294967296, which is above 4294967295 and becomes 0.
	 */
	private long translateIndextoTSN(int index, boolean rollOver, long beginningTSN) {

		if (!rollOver) {
			return beginningTSN + index;
		}
		else {
			if ((beginningTSN + index) <= 4294967295L) {
				return (beginningTSN + index);
			}
			else {
				return (index + beginningTSN) - 4294967295L - 1;
			}
		}
	}
}
