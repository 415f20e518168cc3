package fm.icelink;

// The base of the message brokers: ICEUdpMessageBroker is the only one.
abstract class ICEMessageBroker
{
}
