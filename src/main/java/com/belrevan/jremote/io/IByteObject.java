package com.belrevan.jremote.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An object sent as raw bytes ('j' on the wire), such as a dynamic array.
 */
public interface IByteObject {

	/**
	 * All the data, as a copy.
	 */
	byte[] getBytes();

	/**
	 * The buffer that holds the data; its position marks the end of the data.
	 */
	ByteBuffer getByteBuffer() throws IOException;

	/**
	 * Takes the buffer as the data, its position marking the end of the data.
	 */
	void setByteBuffer(ByteBuffer byteBuffer) throws IOException;
}
