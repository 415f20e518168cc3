/*
 * Carries ICE and STUN traffic over a UDP socket, or over a virtual UDP socket when no real one is
 * given. On receive it separates STUN messages from application data. Outbound STUN requests are
 * retransmitted until they are answered or time out. Pending requests sit in a map keyed by the
 * Base64 form of their transaction ID. A background thread started by start() scans that map,
 * sends due requests and reschedules them at doubling intervals, while the receive path removes an
 * entry when its response arrives and raises success or failure. Packets bound for a TURN relay
 * are wrapped in Send indications, and incoming Data indications are unwrapped before dispatch.
 */
package fm.icelink;

import fm.Action4;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BooleanHolder;
import fm.Convert;
import fm.DateExtensions;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedCondition;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;
import fm.TimeSpan;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;
import fm.UdpSocket;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

class ICEUdpMessageBroker extends ICEMessageBroker
{
    /**
     * Set by start() and cleared by stop() under _threadLock. It is volatile so the transaction
     * loop and sendRequest see the change without taking that lock.
     */
    private volatile boolean __active;

    private UdpSocket _socket;
    public UdpSocket getSocket()
    {
        return _socket;
    }
    private void setSocket(UdpSocket value)
    {
        _socket = value;
    }

    /**
     * Used only when _socket is null, because every send, receive and close checks _socket first.
     */
    private VirtualUdpSocket _virtualSocket;
    public VirtualUdpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }
    private void setVirtualSocket(VirtualUdpSocket value)
    {
        _virtualSocket = value;
    }

    /**
     * Holds pending outbound STUN requests keyed by Base64 transaction ID, and is only touched
     * under _activeTransactionsLock because caller threads, the loop thread and receive callbacks
     * all use it. Apart from doListen's clear on close, the path that removes an entry (matching
     * response, timeout, dispatch failure or send failure) is the one that raises its callbacks,
     * which keeps a request from completing twice.
     */
    private HashMap<String, ICESendRequestArgs> _activeTransactions;
    private Object _activeTransactionsLock;
    /**
     * The transaction loop halts on this condition, and sendRequest and stop pulse it so the loop
     * rescans or exits. start and stop also lock on it while changing __active.
     */
    private ManagedCondition _threadLock;

    /**
     * Makes startListening one-shot; _listenArgs is built on the first listen() call and reused
     * for every later receive.
     */
    private boolean _listening;
    private Object _listeningLock;
    private UdpReceiveArgs _listenArgs;

    /**
     * Receives every datagram for which postProcess returned no STUN message, with the source
     * address, whether it came through a relay, and the socket's discarded-packet count.
     */
    private Action4<byte[], TransportAddress, Boolean, Integer> _onData;
    Action4<byte[], TransportAddress, Boolean, Integer> getOnData()
    {
        return _onData;
    }
    void setOnData(Action4<byte[], TransportAddress, Boolean, Integer> value)
    {
        _onData = value;
    }

    /**
     * Raised after each successful UDP send of a request, retransmissions included; the request
     * stays pending afterwards.
     */
    private SingleAction<ICESendRequestArgs> _onSendRequest;
    SingleAction<ICESendRequestArgs> getOnSendRequest()
    {
        return _onSendRequest;
    }
    void setOnSendRequest(SingleAction<ICESendRequestArgs> value)
    {
        _onSendRequest = value;
    }

    /**
     * Raised after a response is sent, before that response's own success and complete callbacks.
     */
    private SingleAction<ICESendResponseArgs> _onSendResponse;
    SingleAction<ICESendResponseArgs> getOnSendResponse()
    {
        return _onSendResponse;
    }
    void setOnSendResponse(SingleAction<ICESendResponseArgs> value)
    {
        _onSendResponse = value;
    }

    /**
     * Raised only for incoming binding requests that match no pending transaction.
     */
    private Action4<STUNMessage, TransportAddress, Boolean, Integer> _onSTUNRequest;
    Action4<STUNMessage, TransportAddress, Boolean, Integer> getOnSTUNRequest()
    {
        return _onSTUNRequest;
    }
    void setOnSTUNRequest(Action4<STUNMessage, TransportAddress, Boolean, Integer> value)
    {
        _onSTUNRequest = value;
    }

    /**
     * Raised for binding responses that match a pending transaction, just before that
     * transaction's success or failure callbacks.
     */
    private Action4<STUNMessage, TransportAddress, Boolean, Integer> _onSTUNResponse;
    Action4<STUNMessage, TransportAddress, Boolean, Integer> getOnSTUNResponse()
    {
        return _onSTUNResponse;
    }
    void setOnSTUNResponse(Action4<STUNMessage, TransportAddress, Boolean, Integer> value)
    {
        _onSTUNResponse = value;
    }

    private StreamProtocol _protocol;
    StreamProtocol getProtocol()
    {
        return _protocol;
    }
    private void setProtocol(StreamProtocol value)
    {
        _protocol = value;
    }

    /**
     * Built once in the constructor so listen() can both register them on _listenArgs and invoke
     * them directly when a receive completes synchronously.
     */
    private SingleAction<UdpReceiveSuccessArgs> _listenReceiveSuccessEvent;
    private SingleAction<UdpReceiveFailureArgs> _listenReceiveFailureEvent;
    private SingleAction<UdpReceiveCompleteArgs> _listenReceiveCompleteEvent;

    public ICEUdpMessageBroker(UdpSocket socket, VirtualUdpSocket virtualSocket, StreamProtocol protocol) throws Exception
    {
        _activeTransactions = new HashMap<String, ICESendRequestArgs>();
        _activeTransactionsLock = new Object();
        _threadLock = new ManagedCondition();

        _listening = false;
        _listeningLock = new Object();
        _listenArgs = null;

        // At least one socket is required. When both are given, the real socket is used for every
        // operation and the virtual one is ignored.
        if (socket == null && virtualSocket == null) throw new Exception("socket cannot be null.");
        setProtocol(protocol);
        setSocket(socket);
        setVirtualSocket(virtualSocket);

        // Each wrapper discards exceptions thrown by the handler, so they do not propagate back
        // into the socket's receive code.
        _listenReceiveSuccessEvent = new SingleAction<UdpReceiveSuccessArgs>()
        {
            public void invoke(UdpReceiveSuccessArgs e)
            {
                try
                {
                    listenReceiveSuccess(e);
                }
                catch (Exception ex)
                {
                }
            }
        };
        _listenReceiveFailureEvent = new SingleAction<UdpReceiveFailureArgs>()
        {
            public void invoke(UdpReceiveFailureArgs e)
            {
                try
                {
                    listenReceiveFailure(e);
                }
                catch (Exception ex)
                {
                }
            }
        };
        _listenReceiveCompleteEvent = new SingleAction<UdpReceiveCompleteArgs>()
        {
            public void invoke(UdpReceiveCompleteArgs e)
            {
                try
                {
                    listenReceiveComplete(e);
                }
                catch (Exception ex)
                {
                }
            }
        };
    }

    /**
     * Base retransmission interval in milliseconds. The wait before a request's next send is this
     * value times 2 to the power of its attempt number, with the exponent capped at 16.
     */
    private static int _retransmissionTimeout = 100; // ms

    /**
     * Starts one receive. Returns true only when the real socket completed the receive
     * synchronously and its result has already been handled, which tells doListen to issue the
     * next receive at once. False means the result will arrive through the callbacks, or the
     * socket failed and was closed; either way doListen's loop stops.
     */
    private boolean listen()
    {
        try
        {
            if (_listenArgs == null)
            {
                UdpReceiveArgs args = new UdpReceiveArgs(null);
                args.setOnSuccess(_listenReceiveSuccessEvent);
                args.setOnFailure(_listenReceiveFailureEvent);
                args.setOnComplete(_listenReceiveCompleteEvent);
                _listenArgs = args;
            }

            UdpReceiveSuccessArgs successReceiveArgs = null;
            UdpReceiveFailureArgs failureReceiveArgs = null;
            UdpReceiveCompleteArgs completeReceiveArgs = null;
            // With the real socket, the result may come back through the holders instead of
            // through the callbacks.
            if (getSocket() != null)
            {
                Holder<UdpReceiveSuccessArgs> successHolder = new Holder<UdpReceiveSuccessArgs>(successReceiveArgs);
                Holder<UdpReceiveFailureArgs> failureHolder = new Holder<UdpReceiveFailureArgs>(failureReceiveArgs);
                Holder<UdpReceiveCompleteArgs> completeHolder = new Holder<UdpReceiveCompleteArgs>(completeReceiveArgs);
                boolean success = getSocket().receiveAsync(_listenArgs, successHolder, failureHolder, completeHolder);
                successReceiveArgs = successHolder.getValue();
                failureReceiveArgs = failureHolder.getValue();
                completeReceiveArgs = completeHolder.getValue();
                // A false return from receiveAsync is treated as a receive that is still pending,
                // whose result the callbacks will deliver.
                if (!success) return false;
                // On synchronous completion only the success or failure handler is invoked here,
                // not the complete handler, because returning true already keeps doListen looping.
                if (successReceiveArgs != null)
                {
                    _listenReceiveSuccessEvent.invoke(successReceiveArgs);
                    return true;
                }
                else
                {
                    _listenReceiveFailureEvent.invoke(failureReceiveArgs);
                    return true;
                }
            }

            // The virtual socket reports received data through the callbacks.
            getVirtualSocket().receiveAsync(_listenArgs);
            // The virtual socket path always returns false, so doListen exits and receiving
            // continues through the complete callback.
            return false;
        }
        catch (Exception ex)
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debug(fm.StringExtensions.format("Could not receive on socket. {0}", ex.getMessage()));
            }
            // Any receive error closes whichever socket is in use, which makes getIsClosed true
            // and ends doListen.
            if (getSocket() != null)
            {
                getSocket().close();
            }
            else
            {
                getVirtualSocket().close();
            }
            return false;
        }
    }

    /**
     * Called when an asynchronous receive finishes, and re-enters doListen so receiving continues
     * from inside the callback.
     */
    private void listenReceiveComplete(UdpReceiveCompleteArgs e)
    {
        doListen();
    }

    /**
     * Receive failures are ignored here; on synchronous completion listen() returns true after
     * calling this, so the next receive is still issued.
     */
    private void listenReceiveFailure(UdpReceiveFailureArgs e)
    {
    }

    /**
     * Routes one received datagram. Non-STUN payloads go to onData, and a STUN message whose
     * transaction ID matches a pending request completes that request. Of the unmatched STUN
     * messages, only binding requests are passed on.
     */
    private void listenReceiveSuccess(UdpReceiveSuccessArgs e)
    {
        boolean relayed = false;
        byte[] buffer = e.getBuffer();
        // This is the sender as reported by the socket; postProcess replaces it with the peer
        // address for relayed data.
        TransportAddress address = new TransportAddress(e.getRemoteIPAddress(), e.getRemotePort());

        // Do post processing (e.g. unwrap pkt if TURN indication).
        Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
        Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
        BooleanHolder relayedHolder = new BooleanHolder(relayed);
        // postProcess may swap in the inner payload and peer address of a TURN Data indication and
        // set relayed to true.
        STUNMessage message = postProcess(buffer, address, bufferHolder, addressHolder, relayedHolder);
        buffer = bufferHolder.getValue();
        address = addressHolder.getValue();
        relayed = relayedHolder.getValue();

        if (message == null)
        {
            getOnData().invoke(buffer, address, relayed, e.getDiscardedPacketCount());
        }
        else
        {
            // The key must be built the same way as in sendRequest, where the request's
            // transaction ID is Base64-encoded.
            String transactionId = Convert.toBase64String(message.getTransactionId());

            ICESendRequestArgs sendRequestArgs = null;
            synchronized (_activeTransactionsLock)
            {
                Holder<ICESendRequestArgs> sendRequestArgsHolder = new Holder<ICESendRequestArgs>(sendRequestArgs);
                boolean foundKey = HashMapExtensions.tryGetValue(_activeTransactions, transactionId, sendRequestArgsHolder);
                sendRequestArgs = sendRequestArgsHolder.getValue();
                if (!foundKey)
                {
                    sendRequestArgs = null;
                }
                else
                {
                    // Removing inside the same lock as the lookup means only the first copy of a
                    // duplicated response completes the request. The second copy finds no entry,
                    // and since it is not a binding request it is dropped.
                    HashMapExtensions.remove(_activeTransactions, transactionId);
                }
            }

            // If this was an inbound request, raise the OnSTUNRequest event.
            // Otherwise, we just got a response for the given transaction ID.
            if (sendRequestArgs == null)
            {
                // Unmatched messages of any other STUN type, such as late responses, are not
                // forwarded anywhere.
                if (message instanceof STUNBindingRequest)
                {
                    getOnSTUNRequest().invoke(message, address, relayed, e.getDiscardedPacketCount());
                }
            }
            else
            {
                // onSTUNResponse fires before validation, so it also sees binding responses that
                // raiseSendRequestSuccess then reports as failures.
                if (message instanceof STUNBindingResponse)
                {
                    getOnSTUNResponse().invoke(message, address, relayed, e.getDiscardedPacketCount());
                }
                // Complete follows whichever of success or failure validation chose.
                raiseSendRequestSuccess(sendRequestArgs, message, address, relayed, e.getDiscardedPacketCount());
                raiseSendRequestComplete(sendRequestArgs);
            }
        }
    }

    /**
     * Parses the buffer as STUN. A TURN Data indication is unwrapped: the holders receive the
     * inner data and the address from its XOR-peer-address attribute, relayed becomes true, and
     * the result of parsing the inner data is returned. For any other message, or when parsing
     * throws, the holders are reset to the original buffer and address with relayed false, and the
     * message parsed so far is returned (null if the first parse threw).
     */
    private STUNMessage postProcess(byte[] buffer, TransportAddress address, Holder<byte[]> newBuffer, Holder<TransportAddress> newAddress, BooleanHolder relayed)
    {
        STUNMessage message = null;
        try
        {
            message = STUNMessage.parseBytes(buffer);
            // If we received a TURN Data Indication...
            if (message instanceof STUNDataIndication)
            {
                STUNDataAttribute data = message.getData();
                STUNXorPeerAddressAttribute xorPeerAddress = message.getXorPeerAddress();

                newBuffer.setValue(data.getData());
                newAddress.setValue(new TransportAddress(xorPeerAddress.getIPAddress(), xorPeerAddress.getPort()));
                relayed.setValue(true);

                return STUNMessage.parseBytes(newBuffer.getValue());
            }
        }
        catch (Exception ex)
        {

        }
        newBuffer.setValue(buffer);
        newAddress.setValue(address);
        relayed.setValue(false);
        return message;
    }

    /**
     * For a relayed send, wraps the payload in a TURN Send indication whose XOR-peer-address is
     * the real destination, and redirects the packet to the relay. The XOR address is given the
     * indication's own transaction ID, which the XOR encoding uses. Without a relay, the buffer
     * and address pass through unchanged.
     */
    private void preProcess(byte[] buffer, TransportAddress address, TransportAddress relay, Holder<byte[]> newBuffer, Holder<TransportAddress> newAddress) throws Exception
    {
        if (relay != null)
        {
            STUNSendIndication indication = new STUNSendIndication();
            indication.setXorPeerAddress(new STUNXorPeerAddressAttribute(address.getIPAddress(), address.getPort(), indication.getTransactionId()));
            indication.setData(new STUNDataAttribute(buffer));
            newBuffer.setValue(indication.getBytes());
            newAddress.setValue(relay);
        }
        else
        {
            newBuffer.setValue(buffer);
            newAddress.setValue(address);
        }
    }

    /**
     * Lets the request's before-send handler cancel this attempt, and returns false only when the
     * handler sets Cancel. Without a handler the send always proceeds.
     */
    private boolean raiseSendRequestBeforeSend(ICESendRequestArgs sendRequestArgs)
    {
        if (sendRequestArgs.getOnBeforeSend() != null)
        {
            ICESendRequestBeforeSendArgs onBeforeSendArgs = new ICESendRequestBeforeSendArgs();
            onBeforeSendArgs.setMessageBroker(this);
            onBeforeSendArgs.setRequest(sendRequestArgs.getRequest());
            onBeforeSendArgs.setAddress(sendRequestArgs.getAddress());
            onBeforeSendArgs.setAttempt(sendRequestArgs.getAttempt());
            onBeforeSendArgs.setTurnRelay(sendRequestArgs.getTurnRelay());
            onBeforeSendArgs.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            onBeforeSendArgs.setCancel(false);
            sendRequestArgs.getOnBeforeSend().invoke(onBeforeSendArgs);
            return !onBeforeSendArgs.getCancel();
        }
        return true;
    }

    /**
     * Each raise method does nothing when its handler is null; otherwise it copies the request's
     * fields into a fresh args object and invokes the handler.
     */
    private void raiseSendRequestComplete(ICESendRequestArgs sendRequestArgs)
    {
        if (sendRequestArgs.getOnComplete() != null)
        {
            ICESendRequestCompleteArgs onCompleteArgs = new ICESendRequestCompleteArgs();
            onCompleteArgs.setMessageBroker(this);
            onCompleteArgs.setRequest(sendRequestArgs.getRequest());
            onCompleteArgs.setAddress(sendRequestArgs.getAddress());
            onCompleteArgs.setAttempt(sendRequestArgs.getAttempt());
            onCompleteArgs.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            onCompleteArgs.setTurnRelay(sendRequestArgs.getTurnRelay());
            onCompleteArgs.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            sendRequestArgs.getOnComplete().invoke(onCompleteArgs);
        }
    }

    /**
     * Stopped is set to false for every failure raised through this method.
     */
    private void raiseSendRequestFailure(ICESendRequestArgs sendRequestArgs, Exception ex)
    {
        if (sendRequestArgs.getOnFailure() != null)
        {
            ICESendRequestFailureArgs onFailureArgs = new ICESendRequestFailureArgs();
            onFailureArgs.setMessageBroker(this);
            onFailureArgs.setRequest(sendRequestArgs.getRequest());
            onFailureArgs.setAddress(sendRequestArgs.getAddress());
            onFailureArgs.setAttempt(sendRequestArgs.getAttempt());
            onFailureArgs.setMaxAttempts(sendRequestArgs.getMaxAttempts());
            onFailureArgs.setTurnRelay(sendRequestArgs.getTurnRelay());
            onFailureArgs.setDynamicProperties(sendRequestArgs.getDynamicProperties());
            onFailureArgs.setException(ex);
            onFailureArgs.setStopped(false);
            sendRequestArgs.getOnFailure().invoke(onFailureArgs);
        }
    }

    /**
     * Validation decides between success and failure, so an error response or a response of the
     * wrong type ends up on the failure callback carrying the exception validateResponse built.
     */
    private void raiseSendRequestSuccess(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress, boolean relayed, int discardedPacketCount)
    {
        Exception exception = validateResponse(sendRequestArgs, response, remoteAddress);

        if (exception == null)
        {
            if (sendRequestArgs.getOnSuccess() != null)
            {
                ICESendRequestSuccessArgs onSuccessArgs = new ICESendRequestSuccessArgs();
                onSuccessArgs.setMessageBroker(this);
                onSuccessArgs.setRequest(sendRequestArgs.getRequest());
                onSuccessArgs.setAddress(sendRequestArgs.getAddress());
                onSuccessArgs.setAttempt(sendRequestArgs.getAttempt());
                onSuccessArgs.setMaxAttempts(sendRequestArgs.getMaxAttempts());
                onSuccessArgs.setTurnRelay(sendRequestArgs.getTurnRelay());
                onSuccessArgs.setDynamicProperties(sendRequestArgs.getDynamicProperties());
                onSuccessArgs.setResponse(response);
                onSuccessArgs.setRemoteAddress(remoteAddress);
                onSuccessArgs.setRelayed(relayed);
                onSuccessArgs.setDiscardedPacketCount(discardedPacketCount);
                sendRequestArgs.getOnSuccess().invoke(onSuccessArgs);
            }
        }
        else
        {
            raiseSendRequestFailure(sendRequestArgs, exception);
        }
    }

    /**
     * Unlike the request events, the response events carry no message broker, attempt or
     * max-attempt fields.
     */
    private void raiseSendResponseComplete(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnComplete() != null)
        {
            ICESendResponseCompleteArgs onCompleteArgs = new ICESendResponseCompleteArgs();
            onCompleteArgs.setResponse(sendResponseArgs.getResponse());
            onCompleteArgs.setAddress(sendResponseArgs.getAddress());
            onCompleteArgs.setTurnRelay(sendResponseArgs.getTurnRelay());
            onCompleteArgs.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnComplete().invoke(onCompleteArgs);
        }
    }

    private void raiseSendResponseFailure(ICESendResponseArgs sendResponseArgs, Exception ex)
    {
        if (sendResponseArgs.getOnFailure() != null)
        {
            ICESendResponseFailureArgs onFailureArgs = new ICESendResponseFailureArgs();
            onFailureArgs.setResponse(sendResponseArgs.getResponse());
            onFailureArgs.setAddress(sendResponseArgs.getAddress());
            onFailureArgs.setTurnRelay(sendResponseArgs.getTurnRelay());
            onFailureArgs.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            onFailureArgs.setException(ex);
            sendResponseArgs.getOnFailure().invoke(onFailureArgs);
        }
    }

    private void raiseSendResponseSuccess(ICESendResponseArgs sendResponseArgs)
    {
        if (sendResponseArgs.getOnSuccess() != null)
        {
            ICESendResponseSuccessArgs onSuccessArgs = new ICESendResponseSuccessArgs();
            onSuccessArgs.setResponse(sendResponseArgs.getResponse());
            onSuccessArgs.setAddress(sendResponseArgs.getAddress());
            onSuccessArgs.setTurnRelay(sendResponseArgs.getTurnRelay());
            onSuccessArgs.setDynamicProperties(sendResponseArgs.getDynamicProperties());
            sendResponseArgs.getOnSuccess().invoke(onSuccessArgs);
        }
    }

    /**
     * Sends application data synchronously on whichever socket exists, wrapping it for the relay
     * when one is given. Returns the socket's send result, or -1 when the socket is already closed
     * or the send throws. A throwing send also closes the socket.
     */
    public int sendData(byte[] buffer, TransportAddress address, TransportAddress relay) throws Exception
    {
        if (buffer == null) throw new Exception("buffer cannot be null.");
        if (address == null) throw new Exception("address cannot be null.");

        if (getIsClosed()) return -1;

        try
        {
            Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
            Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
            preProcess(buffer, address, relay, bufferHolder, addressHolder);
            buffer = bufferHolder.getValue();
            address = addressHolder.getValue();

            int size = 0;
            if (getSocket() != null)
            {
                size = getSocket().send(buffer, address.getIPAddress(), address.getPort());
            }
            else
            {
                size = getVirtualSocket().send(buffer, address.getIPAddress(), address.getPort());
            }
            return size;
        }
        catch (Exception ex)
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debug("Could not send on socket.", ex);
            }
            if (getSocket() != null)
            {
                getSocket().close();
            }
            else
            {
                getVirtualSocket().close();
            }
            return -1;
        }
    }

    /**
     * Queues a STUN request for the transaction loop rather than sending it, so the first
     * transmission happens on the loop thread.
     */
    public void sendRequest(ICESendRequestArgs sendRequestArgs) throws Exception
    {
        if (sendRequestArgs == null) throw new Exception("sendRequestArgs cannot be null.");

        // While the broker is stopped, the request fails and completes immediately without
        // entering the map.
        if (!__active)
        {
            raiseSendRequestFailure(sendRequestArgs, new Exception("Message broker has stopped."));
            raiseSendRequestComplete(sendRequestArgs);
            return;
        }

        String transactionId = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());
        // Setting the earliest send time to now makes the request due on the loop's next scan.
        sendRequestArgs.setEarliestTimeToSend(getCurrentTimestampInMilliSeconds());

        synchronized (_activeTransactionsLock)
        {
            // A request whose transaction ID is already pending replaces the earlier entry.
            _activeTransactions.put(transactionId, sendRequestArgs);
        }

        // Pulsing wakes a halted loop so the new request is not held back until an earlier timer
        // expires.
        synchronized (_threadLock)
        {
            _threadLock.pulse();
        }
    }

    /**
     * Runs when an asynchronous request send fails. It fails and completes the request only if the
     * request is still pending, so one already answered, timed out or failed is not reported
     * twice. If the socket has closed, the socket's error is replaced by a plain closed-socket
     * exception.
     */
    private void sendRequestFailure(UdpSendFailureArgs e)
    {
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)e.getState();
        Exception ex = e.getException();
        if (getIsClosed())
        {
            ex = new Exception("Socket closed.");
        }

        String transactionId = Convert.toBase64String(sendRequestArgs.getRequest().getTransactionId());

        boolean valueRemoved = false;
        synchronized (_activeTransactionsLock)
        {
            valueRemoved = HashMapExtensions.remove(_activeTransactions, transactionId);
        }

        if (valueRemoved)
        {
            raiseSendRequestFailure(sendRequestArgs, new Exception(fm.StringExtensions.format("Could not send request. {0}", ex.getMessage()), ex));
            raiseSendRequestComplete(sendRequestArgs);
        }
    }

    /**
     * A successful send only raises onSendRequest; the transaction stays in the map awaiting a
     * response or its next retransmission.
     */
    private void sendRequestSuccess(UdpSendSuccessArgs e)
    {
        ICESendRequestArgs sendRequestArgs = (ICESendRequestArgs)e.getState();
        getOnSendRequest().invoke(sendRequestArgs);
    }

    /**
     * Sends a STUN response once, with no retransmission or transaction tracking. Errors before
     * the asynchronous send starts are reported through the response's failure and complete
     * callbacks.
     */
    public void sendResponse(ICESendResponseArgs sendResponseArgs) throws Exception
    {
        if (sendResponseArgs == null) throw new Exception("sendResponseArgs cannot be null.");

        try
        {
            if (getIsClosed())
            {
                Exception ex = new Exception("Socket closed.");
                raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
                raiseSendResponseComplete(sendResponseArgs);
                return;
            }

            byte[] buffer = sendResponseArgs.getResponse().getBytes();
            TransportAddress address = sendResponseArgs.getAddress();

            Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
            Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
            preProcess(buffer, address, sendResponseArgs.getTurnRelay(), bufferHolder, addressHolder);
            buffer = bufferHolder.getValue();
            address = addressHolder.getValue();

            // The response args are passed as send state so the completion handlers can recover
            // them by casting.
            UdpSendArgs udpSendArgs = new UdpSendArgs(buffer, address.getIPAddress(), address.getPort(), sendResponseArgs);
            udpSendArgs.setOnSuccess(
                new SingleAction<UdpSendSuccessArgs>()
                {
                    public void invoke(UdpSendSuccessArgs e)
                    {
                        try
                        {
                            sendResponseSuccess(e);
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
            );
            udpSendArgs.setOnFailure(
                new SingleAction<UdpSendFailureArgs>()
                {
                    public void invoke(UdpSendFailureArgs e)
                    {
                        try
                        {
                            sendResponseFailure(e);
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
            );
            // The real socket takes precedence when both are set, as in every other operation
            // here.
            if (getSocket() != null)
            {
                getSocket().sendAsync(udpSendArgs);
            }
            else
            {
                getVirtualSocket().sendAsync(udpSendArgs);
            }
        }
        catch (Exception ex)
        {
            raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not send response. {0}", ex.getMessage()), ex));
            raiseSendResponseComplete(sendResponseArgs);
        }
    }

    private void sendResponseFailure(UdpSendFailureArgs e)
    {
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)e.getState();
        Exception ex = e.getException();
        if (getIsClosed())
        {
            ex = new Exception("Socket closed.");
        }
        raiseSendResponseFailure(sendResponseArgs, new Exception(fm.StringExtensions.format("Could not end sending response. {0}", ex.getMessage()), ex));
        raiseSendResponseComplete(sendResponseArgs);
    }

    /**
     * The order is onSendResponse, then the response's success callback, then its complete
     * callback.
     */
    private void sendResponseSuccess(UdpSendSuccessArgs e)
    {
        ICESendResponseArgs sendResponseArgs = (ICESendResponseArgs)e.getState();
        getOnSendResponse().invoke(sendResponseArgs);
        raiseSendResponseSuccess(sendResponseArgs);
        raiseSendResponseComplete(sendResponseArgs);
    }

    /**
     * Returns false when already running. The flag is set before the thread starts so the loop's
     * while condition holds on its first check.
     */
    public boolean start() throws Exception
    {
        synchronized (_threadLock)
        {
            if (__active) return false;
            __active = true;
        }

        ManagedThread thread = new ManagedThread(
            new SingleAction<ManagedThread>()
            {
                public void invoke(ManagedThread thread)
                {
                    try
                    {
                        stunRequestTransactionLoop(thread);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        );
        thread.setIsBackground(true);
        thread.start();
        return true;
    }

    /**
     * Returns the milliseconds from 1970-01-01 00:00:00 to the current UTC time, computed from a
     * difference in ticks. Every earliest-send time and timeout comparison uses this clock.
     */
    private long getCurrentTimestampInMilliSeconds()
    {
        Date utcDate = DateExtensions.createDate(1970, 1, 1, 0, 0, 0);
        TimeSpan diff = new TimeSpan(DateExtensions.getTicks(DateExtensions.getUtcNow()) - DateExtensions.getTicks(utcDate));
        return (long)diff.getTotalMilliseconds();
    }

    /**
     * True when whichever socket is present reports itself closed.
     */
    public boolean getIsClosed()
    {
        return (getSocket() != null && getSocket().getIsClosed())
            || (getVirtualSocket() != null && getVirtualSocket().getIsClosed());
    }

    /**
     * Only the first call starts receiving; later calls return at once. doListen runs on the
     * calling thread for as long as receives complete synchronously.
     */
    public void startListening()
    {
        synchronized (_listeningLock)
        {
            if (_listening) return;
            _listening = true;
        }
        doListen();
    }

    /**
     * Issues receives back to back until one goes asynchronous or the socket closes. After a
     * close, pending requests are dropped from the map without any callbacks.
     */
    private void doListen()
    {
        while (!getIsClosed())
        {
            if (!listen()) break;
        }

        if (getIsClosed())
        {
            synchronized (_activeTransactionsLock)
            {
                _activeTransactions.clear();
            }
        }
    }

    /**
     * Clears the active flag and pulses so a halted transaction loop wakes and leaves its while
     * loop. Returns false if already stopped. Pending requests stay in the map.
     */
    public boolean stop()
    {
        synchronized (_threadLock)
        {
            if (!__active) return false;
            __active = false;
            _threadLock.pulse();
            return true;
        }
    }

    /**
     * Runs on the background thread started by start(). Each pass sorts pending requests into
     * timed out and due, schedules the next send of each due request, and tracks the soonest
     * upcoming send time. Callbacks and dispatches run after the lock is released, so handler code
     * does not hold up the receive and send paths that take the same lock. The thread then halts
     * until that soonest time or a pulse.
     */
    private void stunRequestTransactionLoop(ManagedThread thread) throws Exception
    {
        ArrayList<ICESendRequestArgs> dueSendRequestArgs = new ArrayList<ICESendRequestArgs>();
        ArrayList<ICESendRequestArgs> timedOutSendRequestArgs = new ArrayList<ICESendRequestArgs>();
        while (__active)
        {
            thread.loopBegin();
            long currentTimestampInMilliseconds = getCurrentTimestampInMilliSeconds();
            long earliestTimeToSend = -1;
            dueSendRequestArgs.clear();
            timedOutSendRequestArgs.clear();
            synchronized (_activeTransactionsLock)
            {
                // Keys are copied first because entries are removed from the map while the loop
                // walks them.
                ArrayList<String> keys = new ArrayList<String>();
                for (String key : HashMapExtensions.getKeys(_activeTransactions))
                {
                    keys.add(key);
                }

                for (int i = 0; i < ArrayListExtensions.getCount(keys); i++)
                {
                    String key = ArrayListExtensions.getItem(keys).get(i);
                    ICESendRequestArgs sendRequestArgs = HashMapExtensions.getItem(_activeTransactions).get(key);

                    // Should we just time out?
                    if (sendRequestArgs.getAttempt() > sendRequestArgs.getMaxAttempts() && sendRequestArgs.getMaxAttempts() > 0)
                    {
                        // Reached when attempt exceeds maxAttempts. With maxAttempts of 0 or less
                        // this never happens, so such requests retransmit until answered or
                        // stopped. Example: with maxAttempts 3, an entry whose attempt is 4 is
                        // removed here.
                        HashMapExtensions.remove(_activeTransactions, key);
                        timedOutSendRequestArgs.add(sendRequestArgs);
                    }
                    // Are we due for (re)transmission yet?
                    else if (sendRequestArgs.getEarliestTimeToSend() <= currentTimestampInMilliseconds)
                    {
                        // The attempt is incremented here, before dispatch, so the before-send and
                        // outcome callbacks see the new number.
                        dueSendRequestArgs.add(sendRequestArgs);

                        // Prepare for the next transmission (if any).
                        sendRequestArgs.setAttempt(sendRequestArgs.getAttempt() + 1);
                        // Example: a request at attempt 0 becomes attempt 1 and waits 100 × 2 =
                        // 200 ms, then 400 ms and 800 ms on later sends. From attempt 16 on, the
                        // wait stays at 100 × 65536 = 6,553,600 ms.
                        int exponent = MathAssistant.min(sendRequestArgs.getAttempt(), 16);
                        int interval = _retransmissionTimeout * (int)MathAssistant.pow(2.0, exponent);
                        sendRequestArgs.setEarliestTimeToSend(currentTimestampInMilliseconds + interval);

                        // Update earliest time to send.
                        if (earliestTimeToSend == -1 || sendRequestArgs.getEarliestTimeToSend() < earliestTimeToSend) earliestTimeToSend = sendRequestArgs.getEarliestTimeToSend();
                    }
                    else
                    {
                        // Update earliest time to send.
                        if (earliestTimeToSend == -1 || sendRequestArgs.getEarliestTimeToSend() < earliestTimeToSend) earliestTimeToSend = sendRequestArgs.getEarliestTimeToSend();
                    }
                }
            }

            // Timed-out requests were already removed above, so each fails and completes once
            // here.
            for (ICESendRequestArgs failedSendRequestArgs : timedOutSendRequestArgs)
            {
                raiseSendRequestFailure(failedSendRequestArgs, new Exception("Request timed out."));
                raiseSendRequestComplete(failedSendRequestArgs);
            }

            for (ICESendRequestArgs dueSendRequestArg : dueSendRequestArgs)
            {
                Exception exception = null;
                Holder<Exception> exceptionHolder = new Holder<Exception>(exception);
                boolean success = tryDispatchStunRequest(dueSendRequestArg, exceptionHolder);
                exception = exceptionHolder.getValue();
                // A dispatch failure removes the request only if it is still pending. This guards
                // against a response or send-failure callback that already completed it.
                if (!success)
                {
                    String transactionId = Convert.toBase64String(dueSendRequestArg.getRequest().getTransactionId());

                    boolean valueRemoved = false;
                    synchronized (_activeTransactionsLock)
                    {
                        valueRemoved = HashMapExtensions.remove(_activeTransactions, transactionId);
                    }

                    if (valueRemoved)
                    {
                        raiseSendRequestFailure(dueSendRequestArg, exception);
                        raiseSendRequestComplete(dueSendRequestArg);
                    }
                }
            }
            // A negative value means nothing is pending, so the loop waits for a pulse with no
            // timeout. The flag is rechecked under the lock so a stop that arrived during the pass
            // does not leave the thread halted.
            if (earliestTimeToSend < 0)
            {
                synchronized (_threadLock)
                {
                    if (__active)
                    {
                        _threadLock.halt();
                    }
                }
            }
            else
            {
                // Example: with the soonest send at 1200 and now at 1000, the wait is 200 ms. A
                // time already passed is clamped to 0.
                long delay = earliestTimeToSend - currentTimestampInMilliseconds;
                if (delay < 0)
                    delay = 0;
                synchronized (_threadLock)
                {
                    _threadLock.halt((int)delay);
                }
            }
            thread.loopEnd();
        }
    }

    /**
     * Sends one due request asynchronously. Returns true when the send was started, or when the
     * before-send handler cancelled this attempt; a cancelled request stays pending and is retried
     * on schedule. Returns false with the exception set when the socket is closed, or when
     * building or starting the send throws.
     */
    private boolean tryDispatchStunRequest(ICESendRequestArgs sendRequestArgs, Holder<Exception> exception) throws Exception
    {
        try
        {
            if (raiseSendRequestBeforeSend(sendRequestArgs))
            {
                if (getIsClosed())
                {
                    exception.setValue(new Exception("Socket closed."));
                    return false;
                }

                byte[] buffer = sendRequestArgs.getRequest().getBytes();
                TransportAddress address = sendRequestArgs.getAddress();

                Holder<byte[]> bufferHolder = new Holder<byte[]>(buffer);
                Holder<TransportAddress> addressHolder = new Holder<TransportAddress>(address);
                preProcess(buffer, address, sendRequestArgs.getTurnRelay(), bufferHolder, addressHolder);
                buffer = bufferHolder.getValue();
                address = addressHolder.getValue();

                UdpSendArgs udpSendArgs = new UdpSendArgs(buffer, address.getIPAddress(), address.getPort(), sendRequestArgs);
                udpSendArgs.setOnSuccess(
                    new SingleAction<UdpSendSuccessArgs>()
                    {
                        public void invoke(UdpSendSuccessArgs e)
                        {
                            try
                            {
                                sendRequestSuccess(e);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                );
                udpSendArgs.setOnFailure(
                    new SingleAction<UdpSendFailureArgs>()
                    {
                        public void invoke(UdpSendFailureArgs e)
                        {
                            try
                            {
                                sendRequestFailure(e);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                );
                if (getSocket() != null)
                {
                    getSocket().sendAsync(udpSendArgs);
                }
                else
                {
                    getVirtualSocket().sendAsync(udpSendArgs);
                }
            }
            exception.setValue(null);
            return true;
        }
        catch (Exception ex)
        {
            exception.setValue(ex);
            return false;
        }
    }

    /**
     * Returns null when the response is acceptable, and otherwise an exception describing why it
     * is not. The checks run in order: a binding request must get a binding response, and every
     * byte of the request's transaction ID must match the response's. An error response must carry
     * an error code, which is mapped through STUNException.createException, falling back to an
     * unknown-code exception when that returns null.
     */
    private Exception validateResponse(ICESendRequestArgs sendRequestArgs, STUNMessage response, TransportAddress remoteAddress)
    {
        boolean requestIsBindingRequest = sendRequestArgs.getRequest() instanceof STUNBindingRequest;
        boolean responseIsBindingResponse = response instanceof STUNBindingResponse;

        if (requestIsBindingRequest && !responseIsBindingResponse)
        {
            return new STUNInvalidResponseTypeException("Response type is invalid.");
        }

        // Check the transaction ID.
        for (int b = 0; b < ArrayExtensions.getLength(sendRequestArgs.getRequest().getTransactionId()); b++)
        {
            if (sendRequestArgs.getRequest().getTransactionId()[b] != response.getTransactionId()[b])
            {
                return new STUNInvalidTransactionIdException("Response transaction ID does not match request transaction ID.");
            }
        }

        // Handle errors.
        if (Global.equals(response.getMessageType(), STUNMessageType.ErrorResponse))
        {
            STUNErrorCodeAttribute errorCodeAttribute = response.getErrorCode();
            if (errorCodeAttribute == null)
            {
                return new STUNInvalidErrorCodeException("Error response received, but no error code was supplied.");
            }
            else
            {
                STUNException stunException = STUNException.createException(errorCodeAttribute.getCode(), response);
                if (stunException != null)
                {
                    return stunException;
                }
                else
                {
                    return new STUNUnknownErrorCodeException(fm.StringExtensions.format("Server responded with an unknown error code ({0}).", IntegerExtensions.toString(Integer.valueOf(errorCodeAttribute.getCode()))), errorCodeAttribute.getCode());
                }
            }
        }

        return null;
    }
}
