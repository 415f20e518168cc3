/*
 * Writes encoded VP8 video frames into an IVF container file. The constructor only checks the
 * codec and stores settings; open picks an unused file name, writes the 32-byte file header and
 * resets all per-recording state; the write overloads then append frames; close waits for any
 * write in progress and patches the header with the final width, height and frame count. Frames
 * are appended only after a key frame has been seen and while a positive resolution is known. The
 * volatile _writing and _closing flags let close and a writing thread coordinate without a lock.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.DateExtensions;
import fm.Encoding;
import fm.File;
import fm.FileAccess;
import fm.FileStream;
import fm.Global;
import fm.IntegerExtensions;
import fm.ManagedThread;
import fm.StringExtensions;

public class IvfVideoRecorder {
	/**
	 * Empty until open has to move away from an existing file, then holds the "-N" part that open
	 * added to the base name.
	 */
	private String suffix;
	public String getSuffix() {
		return suffix;
	}	
	
	private boolean isVp8;
	private String path;		
	public String getPath() { 
		return path;
	}
	
	private String encodingName;
	public String getEncodingName() {
		return encodingName;
	}
	
	private int clockRate;
	public int getClockRate() {
		return clockRate;
	}
	
	//
	// PRIVATE VARIABLES
	//
	
	private File _file;
	private FileStream _fileStream;
	
	/**
	 * -1 means no automatically timed frame has been written since open; otherwise it is the
	 * running timestamp in clock-rate units.
	 */
	private long _presentationTimestamp;
	/**
	 * Wall-clock value, in ticks divided by 10000, taken when the previous automatically timed
	 * frame was written; used only to compute the gap to the next one.
	 */
	private long _lastTimestamp;
	private int _frameCount;
	private int _width;
	private int _height;
	/**
	 * True only while performWrite is inside its write block; close spins on it so the header is
	 * not patched in the middle of a frame.
	 */
	private volatile boolean _writing = false;
	/**
	 * Stays false after open until a VP8 key frame arrives, so the file always starts on a frame
	 * that can be decoded on its own.
	 */
	private volatile boolean _keyFrameWritten;
	/**
	 * Set by close so that writes stop starting, until open starts a new recording.
	 */
	private volatile boolean _closing = false;
	
	//
	// PUBLIC METHODS
	//
	
	public void close() throws Exception {
		///<summary>
		/// Closes the ivf file stream.
		///</summary>
		_closing = true;
		// Busy-waits in 1 ms steps until a write that started before _closing was set has
		// finished.
		while (_writing) {
			ManagedThread.sleep(1);
		}
		// The width, height and frame count are only known now, so the header written by open is
		// patched in place.
		updateHeader();
		if (_file != null) {
			_file.close();
			_file = null;
		}
	}
	
	//
	// CONSTRUCTORS
	//
	
	///
	/// Initializes a new instance of the class.
	///
	/// The path of the IVF file to write to.
	/// The encoding name for identifying the codec.
	public IvfVideoRecorder(String path, String encodingName) throws Exception {
		// Defaults to a 90000 clock rate.
		this(path, encodingName, 90000);
	}
	
	///
	/// Initializes a new instance of the class.
	///
	/// The path of the IVF file to write to.
	/// The encoding name for identifying the codec.
	/// The clock rate.
	public IvfVideoRecorder(String path, String encodingName, int clockRate) throws Exception {
		suffix = StringExtensions.empty;
		// Compared case-insensitively, so "vp8" and "VP8" both pass; any other encoding makes the
		// constructor throw.
		if (!Global.equals(StringExtensions.toLower(encodingName), StringExtensions.toLower(VideoStream.getVp8EncodingName()))) {
			throw new Exception(StringExtensions.concat("IVF audio recorder does not support the '", encodingName, "' codec."));
		} else {
			this.isVp8 = true;
		}

		this.path = path;
		this.encodingName = encodingName;
		this.clockRate = clockRate;
	}
	
	///
	/// Opens the ivf file stream for writing.
	///
	/// The path of the opened ivf file.
	public String open() throws Exception {
		String path = getPath();
		_file = new File(path);
		int i = 1;
		String suffix = "";
		// Tries numbered names until one does not exist, e.g. with "rec.ivf" and "rec-1.ivf" both
		// present, the loop goes on to "rec-2.ivf" and suffix becomes "-2".
		while (_file.exists()) {
			// The extension is taken from the last '.', so for "a.b.ivf" it is ".ivf" and the base
			// is "a.b"; a path without a '.' has none.
			int dot = StringExtensions.lastIndexOf(getPath(), ".");
			String extension = (dot < 0) ? "" : getPath().substring(dot);
			String baseName = StringExtensions.substring(getPath(), 0, StringExtensions.getLength(getPath()) - StringExtensions.getLength(extension));
			suffix = StringExtensions.concat("-", IntegerExtensions.toString(i));
			path = StringExtensions.concat(baseName, suffix, extension);
			_file = new File(path);
			i = i + 1;
		}
		this.suffix = suffix;
		_file.open(FileAccess.Write);
		_fileStream = new FileStream(_file);
		// The IVF header and frame headers are little-endian.
		_fileStream.setLittleEndian(true);

		// Per-recording state is reset here, so the same object can be opened again; a -1
		// timestamp makes the first automatically timed frame start at 0.
		_presentationTimestamp = -1;
		_lastTimestamp = 0;
		_frameCount = 0;
		_width = 0;
		_height = 0;
		_keyFrameWritten = false;
		_closing = false;

		// Write the ivf header
		writeHeader();

		// Return the file path
		return path;
	}
	
	private boolean performWrite(byte[] encodedFrame, long presentationTimestamp) {
		// If waiting for key frame, check if this is one.
		if (isVp8 && !_keyFrameWritten) {
			// Frames before the first key frame are discarded and reported as not written.
			if (Vp8Padep.isKeyFrame(encodedFrame)) {
				_keyFrameWritten = true;
			} else {
				return false;
			}			
		}
		
		// Make sure we know the resolution
		if (_width > 0 && _height > 0 && !_closing) {
			// Setting _writing before the second _closing check closes the gap where close could
			// start patching the header between the first check and the write.
			_writing = true;
			try {
				if (!_closing) {
					// Write the frame to the ivf file
					writeFrame(encodedFrame, presentationTimestamp);

					// Increment frame count
					_frameCount++;

					// Return success flag
					return true;
				}
				else {
					return false;
				}
			}
			finally {
				_writing = false;
			}
		}
		else {
			return false;
		}
	}
	
	private void updateHeader() {
		// Offsets 12, 14 and 24 are the width, height and frame-count fields of the header written
		// by writeHeader.
		_fileStream.write16To(12, _width);
		_fileStream.write16To(14, _height);
		_fileStream.write32To(24, _frameCount);
	}
	
	///
	/// Writes a video frame to the ivf file.
	///
	/// The frame to be written.
	/// true if the frame was written successfully, false otherwise.
	public boolean write(byte[] encodedFrame) {
		return write(encodedFrame, -1);
	}
	
	///
	/// Writes a video frame to the ivf file.
	///
	/// The frame to be written.
	/// The presentation timestamp in clock rate units, or -1 to calculate from UtcNow.
	/// true if the frame was written successfully, false otherwise.
	public boolean write(byte[] encodedFrame, long presentationTimestamp) {
		// Check arguments and if we know the codec
		if (encodedFrame != null && isVp8) {			
			// Attempt to get the width and height
			int width = Vp8Padep.getWidth(encodedFrame);
			int height = Vp8Padep.getHeight(encodedFrame);
			
			// If resolution found, update internal values
			if (width > 0 && height > 0) {
				_width = width;
				_height = height;
			}
			
			return performWrite(encodedFrame, presentationTimestamp);
		}
		else {
			return false;
		}
	}
	
	///
	/// Writes a video frame to the ivf file.
	///
	/// The frame to be written.
	/// The frame width.
	/// The frame height.
	/// true if the frame was written successfully, false otherwise.
	public boolean write(byte[] encodedFrame, int width, int height) {
		return write(encodedFrame, width, height, -1);
	}
	
	///
	/// Writes a video frame to the ivf file.
	///
	/// The frame to be written.
	/// The frame width.
	/// The frame height.
	/// The presentation timestamp in clock rate units, or -1 to calculate from UtcNow.
	/// true if the frame was written successfully, false otherwise.
	public boolean write(byte[] encodedFrame, int width, int height, long presentationTimestamp) {
		// Check arguments
		if (encodedFrame != null) {			
			// Update resolution
			_width = width;
			_height = height;

			return performWrite(encodedFrame, presentationTimestamp);
		}
		else {
			return false;
		}
	}
	
	//
	// PRIVATE METHODS
	//
	
	private void writeFrame(byte[] encodedFrame, long presentationTimestamp) {
		// -1 asks for a timestamp derived from the wall clock; any other value is written as
		// given.
		if (presentationTimestamp == -1) {
			// Calculate a lovely timestamp
			long timestamp = (DateExtensions.getTicks(DateExtensions.getUtcNow()) / 10000);
			if (_presentationTimestamp == -1) {
				_presentationTimestamp = 0;
			}
			else {
				long deltaMillis = (timestamp - _lastTimestamp);
				// The elapsed time is scaled to clock-rate units; e.g. with clockRate 90000 and a
				// gap of 33, the timestamp advances by 90000*33/1000 = 2970.
				_presentationTimestamp += (getClockRate() * deltaMillis) / 1000;
			}
			_lastTimestamp = timestamp;

			// Update the presentation timestamp
			presentationTimestamp = _presentationTimestamp;
		}

		// Write the frame size
		_fileStream.write32(ArrayExtensions.getLength(encodedFrame));

		// Write the timestamp
		_fileStream.write64(presentationTimestamp);

		// Write the frame
		_fileStream.write(encodedFrame);
	}
	
	private void writeHeader() {
		// The header is 32 bytes: signature, version 0, header length 32, codec code, width and
		// height (0 for now), time base rate and scale, frame count (0 for now) and a reserved
		// word.
		_fileStream.write(Encoding.getUTF8().getBytes("DKIF"));
		_fileStream.write16(0);
		// Write 32
		_fileStream.write16(32);
		_fileStream.write(Encoding.getUTF8().getBytes("VP80"));
		_fileStream.write16(0);
		_fileStream.write16(0);
		// The time base is clockRate over 1, so frame timestamps are in clock-rate units.
		_fileStream.write32(getClockRate());
		_fileStream.write32(1);
		_fileStream.write32(0);
		_fileStream.write32(0);
	}
}
