package com.belrevan.jremote.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A data reader which deserializes JBase Objects directly from a InputStream.
 */
public class IOJBaseObjectReader extends AbstractJBaseObjectReader {

	/**
	 * used to create JBase objects
	 */
	private ObjectFactory _objectFactory = null;

	/**
	 * where we read our bytes from
	 */
	private InputStream _is = null;
	private PrefixByteBuffer buffer = null;
	
	/**
	 * reusable 4 byte array for reading message length
	 */
	private byte[] lengthBytes = null;
	
	protected IOJBaseObjectReader() {
	}

	public IOJBaseObjectReader(ObjectFactory factory, InputStream is) {
		_objectFactory = factory;
		buffer = new PrefixByteBuffer();
		lengthBytes = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
		_is = is;
	}
	
	/** Creates a reader that will convert text strings into the requested
	 * JBase character set.
	 */
	public IOJBaseObjectReader(ObjectFactory factory, InputStream is, String cs) {
		_objectFactory = factory;
		buffer = new PrefixByteBuffer();
		lengthBytes = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
		_is = is;
		charset = cs;
	}
	
	public IOJBaseObjectReader(ObjectFactory factory, byte[] bytes) {
		_objectFactory = factory;
		buffer = new PrefixByteBuffer();
		buffer.putBytes(bytes);
		lengthBytes = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
		_is = null;
	}
	

	@Override
	public ObjectFactory getObjectFactory() {
		return _objectFactory;
	}

	/**
	 * closes this reader and releases any system resources associated with the
	 * reader
	 */
	public void close() throws IOException {
		if (null != _is)
			_is.close();
		buffer = null;
	}

	@Override
	protected byte getByte() throws IOException {
		return buffer.getByte();
	}

	@Override
	protected int getInt() throws IOException {
		return buffer.getInt();
	}

	@Override
	protected short getShort() throws IOException {
		return buffer.getShort();
	}

	@Override
	protected int getBytes(byte[] buf) throws IOException {
		buffer.getBytes(buf);
		return buf.length;
	}

	@Override
	protected int getBytes(ByteBuffer bBuf) throws IOException {
		int start = bBuf.position();
		buffer.getBytes(bBuf);
		return bBuf.position() - start;
	}

	@Override
	protected String readUTF() throws IOException {
		return buffer.getUTF8();
	}

	@Override
	protected int inBytes(int numberOfBytesToRead) throws IOException {
		return numberOfBytesToRead;
	}

	protected boolean isClosed() {
		return false;
	}


	
	/**
	 * There are 2 modes for reading 1. Buffered via the constructor that takes
	 * a full byte array. If so _is will be null and the buffer already loaded 2.
	 * From a stream. If so _is will not be null and we will read 4 bytes that
	 * denote a length followed by that many bytes which are then pushed into the
	 * buffer.
	 * 
	 * @return the total length of the bytes in the buffer
	 * 
	 */
	@Override
	protected int bufferedRead() throws IOException {
		if (_is != null) {
			int bytesRead = 0;
			int thisRead;
			while (bytesRead < lengthBytes.length) {
				thisRead = _is.read(lengthBytes, bytesRead, lengthBytes.length - bytesRead);
				if (-1 == thisRead) {
					throw new IOException("Server disconnected");
				}
				bytesRead += thisRead;
			}
			int serializedDataLen = ByteTools.readInt(lengthBytes);
			if (serializedDataLen < 0) {
				throw new IOException("Invalid message length: " + serializedDataLen);
			}
			buffer.readFrom(_is, serializedDataLen);

		} else if (buffer == null) {
			throw new IOException("Buffer not initialised");
		}

		// check if the next item in the buffer was a JSON Compressed JDynArray
		// we know this by have a length of more than 25 as the smallest is
		// [GZIP][]
		if (isUnpackRequired()) {
			unpack();
		}
		int length = buffer.length();
		buffer.flip();
		return length;
	}

	/**
	 * This takes the current item in the buffer and unpacks it
	 */
	public void unpack() throws IOException {
		byte[] unpacked = new GZipCompressor().uncompress(buffer.getBackingArray(), buffer.getStartOffset() + 1 + 4,
				buffer.length() - 1 - 4 - 1);
		buffer.clear();
		buffer.putByte(91);
		buffer.putBytes(unpacked);
		buffer.putByte(93);
	}

	/**
	 * 
	 * @return true if the next packet in the buffer is gzipped json data
	 * @throws IOException
	 *             thrown if query can't be answered
	 */
	public boolean isUnpackRequired() throws IOException {
		/*
		 * Check the 5 leading bytes. If they are => [GZIP so we're all good
		 */
		boolean unpackRequired = false;

		if (buffer.length() > 25) {
			byte[] arr= buffer.getBackingArray();
			int offSet= buffer.getStartOffset();
			if ((arr[offSet ] == 91) 
					&& (arr[offSet + 1] == 71)
					&& (arr[offSet + 2] == 90)
					&& (arr[offSet + 3] == 73)
					&& (arr[offSet + 4] == 80)
					&& (arr[offSet + buffer.length() -1] == 93)) {
				unpackRequired = true;
			}

		}

		return unpackRequired;

	}
}
