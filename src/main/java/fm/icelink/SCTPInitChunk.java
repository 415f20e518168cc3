package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * INIT chunk (RFC 4960 section 3.3.2): fixed fields and the parameters as TLVs.
 */
class SCTPInitChunk extends SCTPControlChunk {

	// IPv4, IPv6, State Cookie, Unrecognized Parameter, Cookie Preservative, Host Name, Supported Address Types,
	// ECN, Random, Chunk List, HMAC Algorithm, Padding, Supported Extensions, Forward TSN Supported, Adaptation Layer Indication.
	private static final int[] _knownParameterTypes = new int[] { 5, 6, 7, 8, 9, 11, 12, 0x8000, 0x8002, 0x8003, 0x8004, 0x8005, 0x8008, 0xC000, 0xC006 };

	private long _initiateTag;
	private long _aRwnd;
	private int _os;
	private int _mis;
	private long _itsn;
	private ArrayList<SCTPGenericChunkParameter> _parameters = new ArrayList<SCTPGenericChunkParameter>();

	/**
	 * The parameters before and after the support flags are optional extra parameters, written as given when not null.
	 */
	SCTPInitChunk(long initiateTag, long aRwnd, int os, int mis, long itsn, SCTPGenericChunkParameter parameter1, boolean partialReliability, boolean authenticatedChunks, boolean dynamicAddressReconfiguration, SCTPGenericChunkParameter parameter2, SCTPGenericChunkParameter parameter3, SCTPGenericChunkParameter parameter4) {
		this(SCTPChunkType.getInit(), initiateTag, aRwnd, os, mis, itsn, new SCTPGenericChunkParameter[] { parameter1, supportedExtensions(partialReliability, authenticatedChunks, dynamicAddressReconfiguration), parameter2, parameter3, parameter4 });
	}

	SCTPInitChunk(int type, long initiateTag, long aRwnd, int os, int mis, long itsn, SCTPGenericChunkParameter[] parameters) {
		super(type, 0, null);
		_initiateTag = initiateTag;
		_aRwnd = aRwnd;
		_os = os;
		_mis = mis;
		_itsn = itsn;
		for (SCTPGenericChunkParameter parameter : parameters) {
			if (parameter != null) {
				_parameters.add(parameter);
			}
		}
	}

	SCTPInitChunk(int type, byte[] value) throws Exception {
		super(type, 0, null);
		ByteBuffer b = ByteBuffer.wrap(value);
		_initiateTag = b.getInt() & 0xFFFFFFFFL;
		_aRwnd = b.getInt() & 0xFFFFFFFFL;
		_os = b.getShort() & 0xFFFF;
		_mis = b.getShort() & 0xFFFF;
		_itsn = b.getInt() & 0xFFFFFFFFL;
		_parameters = SCTPChunk.parseTLVs(value, 16, value.length);
	}

	private static SCTPGenericChunkParameter supportedExtensions(boolean partialReliability, boolean authenticatedChunks, boolean dynamicAddressReconfiguration) {
		ByteArrayOutputStream chunkTypes = new ByteArrayOutputStream();
		if (partialReliability) {
			chunkTypes.write(0xC0);
		}
		if (authenticatedChunks) {
			chunkTypes.write(0x0F);
		}
		if (dynamicAddressReconfiguration) {
			chunkTypes.write(0xC1);
			chunkTypes.write(0x80);
		}
		return chunkTypes.size() == 0 ? null : new SCTPGenericChunkParameter(0x8008, chunkTypes.toByteArray());
	}

	byte[] getValue() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(ByteBuffer.allocate(16).putInt((int)_initiateTag).putInt((int)_aRwnd).putShort((short)_os).putShort((short)_mis).putInt((int)_itsn).array());
		out.writeBytes(SCTPChunk.join(_parameters.toArray(new SCTPGenericChunkParameter[0])));
		return out.toByteArray();
	}

	boolean getCanBundleWithDataAndSACKChunks() {
		return false;
	}

	long getInitiateTag() {
		return _initiateTag;
	}

	long getA_RWND() {
		return _aRwnd;
	}

	int getMIS() {
		return _mis;
	}

	long getITSN() {
		return _itsn;
	}

	ArrayList<SCTPGenericChunkParameter> getParameters() {
		return _parameters;
	}

	/**
	 * Unknown parameters with the report bit (0x4000) set, up to the first unknown one whose skip bit (0x8000) is clear.
	 */
	SCTPGenericChunkParameter[] getUnrecognizedParametersThatNeedToBeReportedBackToSender() {
		ArrayList<SCTPGenericChunkParameter> unrecognized = new ArrayList<SCTPGenericChunkParameter>();
		for (SCTPGenericChunkParameter parameter : _parameters) {
			if (Arrays.binarySearch(_knownParameterTypes, parameter.getType()) < 0) {
				if ((parameter.getType() & 0x4000) != 0) {
					unrecognized.add(parameter);
				}
				if ((parameter.getType() & 0x8000) == 0) {
					break;
				}
			}
		}
		return unrecognized.toArray(new SCTPGenericChunkParameter[0]);
	}

	/**
	 * @return whether a parameter of the given type is present or the Supported Extensions parameter lists the chunk type.
	 */
	private boolean supports(int parameterType, int chunkType) {
		for (SCTPGenericChunkParameter parameter : _parameters) {
			if (parameter.getType() == parameterType) {
				return true;
			}
			if (parameter.getType() == 0x8008) {
				for (byte listed : parameter.getValue()) {
					if ((listed & 0xFF) == chunkType) {
						return true;
					}
				}
			}
		}
		return false;
	}

	SCTPPartialReliabilityParameters getSCTPPartialReliabilityParameters() {
		return supports(0xC000, 0xC0) ? new SCTPPartialReliabilityParameters(true) : null;
	}

	SCTPAuthenticatedChunksParameters getAuthenticatedChunksParameters() {
		return supports(0x8002, 0x0F) ? new SCTPAuthenticatedChunksParameters(true) : null;
	}

	SCTPDynamicAddressReconfigurationParameters getSCTPDynamicAddressReconfigurationParameters() {
		return supports(-1, 0xC1) ? new SCTPDynamicAddressReconfigurationParameters(true) : null;
	}
}
