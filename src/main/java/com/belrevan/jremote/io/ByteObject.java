/*
 * Holds bytes in a ByteBuffer whose position marks the end of the data written so far. getBytes
 * flips the buffer and copies out everything up to that position.
 */
package com.belrevan.jremote.io;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteObject implements IByteObject {
	
	private ByteBuffer _byteBuffer = null;
	
	public ByteObject() {
		_byteBuffer = ByteBuffer.allocate(64);
	}

	public ByteObject(byte[] buf) {
		_byteBuffer = ByteBuffer.wrap(buf);
		// Setting the position to the end marks the wrapped bytes as already written, so getBytes
		// returns all of them.
		_byteBuffer.position(_byteBuffer.limit());
	}

	public ByteObject(int length) {
		_byteBuffer = ByteBuffer.allocate(length);
	}

	/**
	 * Return a byte[] array containing all the data in the ByteBuffer.
	 */
	public byte[] getBytes() {
		_byteBuffer.flip();
		byte[] buf = new byte[_byteBuffer.limit()];
		_byteBuffer.get(buf);
		return buf; 
	}

	public ByteBuffer getByteBuffer() throws IOException {
		return _byteBuffer;
	}

	public void setByteBuffer(ByteBuffer byteBuffer) throws IOException {
		_byteBuffer =byteBuffer;
	}
}
