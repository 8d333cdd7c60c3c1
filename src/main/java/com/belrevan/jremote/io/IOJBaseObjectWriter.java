/*
 * Collects serialized values in a prefix buffer through the out* methods, then on flush writes the
 * buffered message to the stream behind a 4-byte length prefix. With compression on and the buffer
 * at or above the threshold, the bytes between the first and last are gzipped and sent as "[GZIP",
 * packed data, "]", the layout IOJBaseObjectReader checks for and unpacks. close drops the buffer,
 * so no writes may follow it.
 */
package com.belrevan.jremote.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A data writer which serializes JBase Objects directly into a OutputStream.
 */
public class IOJBaseObjectWriter extends AbstractJBaseObjectWriter {
	private PrefixByteBuffer buffer;
	private OutputStream _os;
	private boolean _compressed = false;
	private int _compressionThreshold = 0;

	public IOJBaseObjectWriter(OutputStream os) {
		init(os);
	}

	public IOJBaseObjectWriter(OutputStream os, String cs) {
		init(os);
		charset = cs;
	}

	public IOJBaseObjectWriter(OutputStream os, boolean compressed,
			int compressionThreshold) {
		_compressed = compressed;
		_compressionThreshold = compressionThreshold;
		init(os);
	}

	public IOJBaseObjectWriter(OutputStream os, boolean compressed,
			int compressionThreshold, String cs) {
		_compressed = compressed;
		_compressionThreshold = compressionThreshold;
		init(os);
		charset = cs;
	}

	private void init(OutputStream os) {
		buffer = new PrefixByteBuffer();
		_os = os;
	}

	/**
	 * close: Closes this stream and releases any system resources associated
	 * with the stream.
	 */
	public void close() throws IOException {
		if (null != _os)
			_os.close();
		buffer = null;
	}

	@Override
	protected void flush() throws IOException {
		// A threshold of 0 with compression on makes every flush compress.
		if (_compressed && buffer.length() >= _compressionThreshold) {
			byte[] packed = new GZipCompressor()
					.compress(buffer.getBackingArray(),
							buffer.getStartOffset() + 1,
							buffer.length() - 1 - 1);
			buffer.clear();
			buffer.putBytes(packed);
			buffer.putByte(93);
			// prefix the packed data with "[GZIP" (pushed in reverse order)
			buffer.pushByte(80);
			buffer.pushByte(73);
			buffer.pushByte(90);
			buffer.pushByte(71);
			buffer.pushByte(91);
			// The length counts the packed bytes plus "[", "GZIP" and "]", so 100 packed bytes
			// give a prefix of 106.
			buffer.pushInt(packed.length + 1 + 4 + 1);

		} else {
			// Pushed in front of the content, so 40 buffered bytes go out as 4 length bytes then
			// those 40.
			buffer.pushInt(buffer.length());
		}
		buffer.writeTo(_os);

	}

	@Override
	protected void outByte(byte[] bytes) throws IOException {
		buffer.putBytes(bytes);
	}

	@Override
	protected void outByte(int value) throws IOException {
		buffer.putByte(value);
	}

	@Override
	protected void outInt(int value) throws IOException {
		buffer.putInt(value);

	}

	@Override
	protected void outShort(short value) throws IOException {
		buffer.putShort(value);
	}

	@Override
	protected void outUTF(String value) throws IOException {
		buffer.putUTF8(value);
	}
}
