/*
 * Keeps the last 1000 received RTP packets in a ring indexed by sequence number. It maps 16-bit
 * sequence numbers to a growing packet index by tracking wraparound. read returns a buffered
 * packet or, when it is missing, builds a generic NACK that also flags up to 16 following packets
 * still absent. write stores packets, and both write and read move the highest-sequence and
 * rollover state forward through getPacketIndex, so the order of calls affects the indexes
 * computed.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Holder;
import fm.MathAssistant;
import fm.icelink.RTCPFbGenericNack;
import fm.icelink.RTCPGenericNackPacket;
import fm.icelink.RTPPacket;

 class RemoteCaptureNackBuffer {
	 private String _name;
	 public String getName() { return _name; }
	 private void setName(String value) { _name = value; }

	 private int _length;
	 public int getLength() { return _length; }
	 private void setLength(int value) { _length = value; }

	 /**
	  * Fixed at 1000 slots; a packet lives in slot sequenceNumber % 1000 until a packet for the
	  * same slot replaces it.
	  */
	 private RTPPacket[] _buffer;
	 private int _highestSequenceNumber;
	 private long _highestPacketIndex = 0;
	 private long _rolloverCounter = 0;

	 ///
	 /// Gets the packet from the buffer represented by the specified packet index.
	 ///
	 /// The packet index.
	 /// A `RTPPacket` represented by the packet index.
	 private RTPPacket getPacket(int packetIndex) {
		 int bufferIndex = (packetIndex % 65536) % ArrayExtensions.getLength(_buffer);
		 RTPPacket packet = _buffer[bufferIndex];
		 // The slot may hold an older packet that maps to the same position, so the stored
		 // sequence number must match for a hit.
		 if (packet != null && packet.getSequenceNumber() == packetIndex % 65536) {
			 return packet;
		 }
		 return null;
	 }

	 ///
	 /// Calculates the packet index for the given sequence number.
	 ///
	 /// The sequence number.
	 /// The packet index for the sequence number.
	 private long getPacketIndex(int sequenceNumber) {
		 // The first sequence number seen becomes the starting point, with rollover 0.
		 if (_highestSequenceNumber == -1) {
			 _highestSequenceNumber = sequenceNumber;
			 return _highestSequenceNumber;
		 }
		 long rolloverCounter = 0;
		 if (_highestSequenceNumber < 32768) {
			 // While the highest number is in the lower half, a number more than 32768 above it is
			 // taken as a late packet from before the last wrap, so it uses the previous rollover
			 // count.
			 if (sequenceNumber - _highestSequenceNumber > 32768) { 
				 rolloverCounter = (_rolloverCounter - 1) % 4294967296l;
			 }
			 else {
				 rolloverCounter = _rolloverCounter;
				 _highestSequenceNumber = MathAssistant.max(_highestSequenceNumber, sequenceNumber);
			 }
		 } 
		 else {
			 // While the highest number is in the upper half, a number more than 32768 below it
			 // means the counter wrapped: e.g. highest 65530 and sequence 5 give 32762 > 5, so the
			 // rollover becomes 1 and the index is 65536 + 5 = 65541.
			 if (_highestSequenceNumber - 32768 > sequenceNumber) {
				 rolloverCounter = (_rolloverCounter + 1) % 4294967296l;
				 _highestSequenceNumber = sequenceNumber;
				 _rolloverCounter = rolloverCounter;
			 }
			 else {
				 rolloverCounter = _rolloverCounter;
				 _highestSequenceNumber = MathAssistant.max(_highestSequenceNumber, sequenceNumber);
			 }
		 }
		 // The index keeps growing across wraps, so packets compare in order beyond 65535.
		 return (rolloverCounter * 65536) + sequenceNumber;
	 }

	 ///
	 /// Reads a packet from the buffer represented by the specified sequence number.
	 ///
	 /// The sequence number.
	 /// A `RTCPGenericNackPacket`.
	 /// A `RTPPacket` represented by the specified sequence number, or `null` if the packet is not found.
	 public RTPPacket read(int sequenceNumber, Holder<RTCPGenericNackPacket> nackPacket) {
		 long packetIndex = getPacketIndex(sequenceNumber);
		 // A number beyond the newest written packet has not been sent yet, so no packet and no
		 // NACK are returned.
		 if (packetIndex > _highestPacketIndex) {
			 nackPacket.setValue(null);
			 return null;
		 }
		 
		 RTPPacket packet = getPacket(sequenceNumber);
		 
		 if (packet != null) {
			 nackPacket.setValue(null);
			 return packet;
		 }
		 else {
			 // The distance back from the newest packet limits which following numbers can be
			 // flagged: with behind = 10 only +1 to +9 qualify, since +10 is the newest packet
			 // itself.
			 long behind = _highestPacketIndex - packetIndex;
			 
			 nackPacket.setValue(new RTCPGenericNackPacket());
			 
			 RTCPFbGenericNack genericNACK = new RTCPFbGenericNack();
			 genericNACK.setPacketId(sequenceNumber);
			 genericNACK.setLostPacketIdPlus1(behind > 1 && getPacket(sequenceNumber + 1) == null);
			 genericNACK.setLostPacketIdPlus2(behind > 2 && getPacket(sequenceNumber + 2) == null);
			 genericNACK.setLostPacketIdPlus3(behind > 3 && getPacket(sequenceNumber + 3) == null);
			 genericNACK.setLostPacketIdPlus4(behind > 4 && getPacket(sequenceNumber + 4) == null);
			 genericNACK.setLostPacketIdPlus5(behind > 5 && getPacket(sequenceNumber + 5) == null);
			 genericNACK.setLostPacketIdPlus6(behind > 6 && getPacket(sequenceNumber + 6) == null);
			 genericNACK.setLostPacketIdPlus7(behind > 7 && getPacket(sequenceNumber + 7) == null);
			 genericNACK.setLostPacketIdPlus8(behind > 8 && getPacket(sequenceNumber + 8) == null);
			 genericNACK.setLostPacketIdPlus9(behind > 9 && getPacket(sequenceNumber + 9) == null);
			 genericNACK.setLostPacketIdPlus10(behind > 10 && getPacket(sequenceNumber + 10) == null);
			 genericNACK.setLostPacketIdPlus11(behind > 11 && getPacket(sequenceNumber + 11) == null);
			 genericNACK.setLostPacketIdPlus12(behind > 12 && getPacket(sequenceNumber + 12) == null);
			 genericNACK.setLostPacketIdPlus13(behind > 13 && getPacket(sequenceNumber + 13) == null);
			 genericNACK.setLostPacketIdPlus14(behind > 14 && getPacket(sequenceNumber + 14) == null);
			 genericNACK.setLostPacketIdPlus15(behind > 15 && getPacket(sequenceNumber + 15) == null);
			 genericNACK.setLostPacketIdPlus16(behind > 16 && getPacket(sequenceNumber + 16) == null);
			 nackPacket.getValue().addGenericNACK(genericNACK);
			 return null;
		 }
	 }

	 ///
	// CONSTRUCTORS
	 ///

	 ///
	 /// Initializes a new instance of the class.
	 ///
	 /// The name of the buffer.
	 public RemoteCaptureNackBuffer(String name) {
		 _highestSequenceNumber = -1;
		 setName(name);
		 // Starts at -1 so the first getPacketIndex call takes its sequence number as the base.
		 _buffer = new RTPPacket[1000];
	 }

	 ///
	 /// Writes a packet to the buffer.
	 ///
	 /// The packet.
	 public boolean write(RTPPacket packet) {
		 int bufferIndex = packet.getSequenceNumber() % ArrayExtensions.getLength(_buffer);
		 RTPPacket existingPacket = _buffer[bufferIndex];
		 // An occupied slot is replaced only by a packet with an equal or newer RTP timestamp;
		 // otherwise write returns false and nothing changes.
		 if (existingPacket == null || existingPacket.getTimestamp() <= packet.getTimestamp()) {
			 _buffer[bufferIndex] = packet;
			 // The highest packet index rises to the index of the packet just written; a resent,
			 // older packet never lowers it.
			 _highestPacketIndex = MathAssistant.max(_highestPacketIndex, getPacketIndex(packet.getSequenceNumber()));
			 return true;
		 }
		 return false;
	 }
 }
