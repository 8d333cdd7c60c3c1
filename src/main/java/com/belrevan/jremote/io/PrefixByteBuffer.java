package com.belrevan.jremote.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * A growable byte buffer that frames are built and read in. Data lies between the start offset
 * and the end; put appends at the end, push inserts before the start (into headroom kept free
 * there), and get reads from a read position that flip sets back to the start.
 */
public class PrefixByteBuffer {

	private static final int HEADROOM = 16;

	private byte[] data = new byte[256];
	private int start = HEADROOM;
	private int end = HEADROOM;
	private int read = HEADROOM;

	public PrefixByteBuffer() {
	}

	public byte[] getBackingArray() {
		return data;
	}

	public int getStartOffset() {
		return start;
	}

	public int length() {
		return end - start;
	}

	/** Empties the buffer. */
	public void clear() {
		start = end = read = HEADROOM;
	}

	/** Sets the read position back to the start of the data. */
	public void flip() {
		read = start;
	}

	private void ensureRoom(int count) {
		if (end + count > data.length) {
			byte[] grown = new byte[Math.max(data.length * 2, end + count)];
			System.arraycopy(data, 0, grown, 0, end);
			data = grown;
		}
	}

	public void putByte(int value) {
		ensureRoom(1);
		data[end++] = (byte) value;
	}

	public void putBytes(byte[] bytes) {
		ensureRoom(bytes.length);
		System.arraycopy(bytes, 0, data, end, bytes.length);
		end += bytes.length;
	}

	public void putShort(short value) {
		putByte(value >> 8);
		putByte(value);
	}

	public void putInt(int value) {
		putBytes(ByteTools.intToByteArray(value));
	}

	/** Appends the string as UTF-8 followed by a zero byte. */
	public void putUTF8(String value) throws UnsupportedEncodingException {
		putBytes(value.getBytes("UTF-8"));
		putByte(0);
	}

	/** Inserts one byte before the data, moving the data up when the headroom is used up. */
	public void pushByte(int value) {
		if (start == 0) {
			ensureRoom(HEADROOM);
			System.arraycopy(data, start, data, start + HEADROOM, end - start);
			start += HEADROOM;
			end += HEADROOM;
			read += HEADROOM;
		}
		data[--start] = (byte) value;
	}

	/** Inserts a big-endian int before the data. */
	public void pushInt(int value) {
		byte[] bytes = ByteTools.intToByteArray(value);
		for (int i = bytes.length - 1; i >= 0; i--) {
			pushByte(bytes[i]);
		}
	}

	private int take(int count) throws EOFException {
		if (read + count > end) {
			throw new EOFException("Read past the end of the message");
		}
		int at = read;
		read += count;
		return at;
	}

	public byte getByte() throws IOException {
		return data[take(1)];
	}

	public short getShort() throws IOException {
		int at = take(2);
		return (short) (((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF));
	}

	public int getInt() throws IOException {
		byte[] bytes = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
		getBytes(bytes);
		return ByteTools.readInt(bytes);
	}

	public void getBytes(byte[] bytes) throws IOException {
		System.arraycopy(data, take(bytes.length), bytes, 0, bytes.length);
	}

	/** Fills the remaining room of the given buffer. */
	public void getBytes(ByteBuffer bytes) throws IOException {
		int count = bytes.remaining();
		bytes.put(data, take(count), count);
	}

	/** Reads a UTF-8 string up to its zero byte. */
	public String getUTF8() throws IOException {
		int from = read;
		while (getByte() != 0) {
		}
		return new String(data, from, read - from - 1, "UTF-8");
	}

	/** Replaces the contents with the next count bytes of the stream. */
	public void readFrom(InputStream in, int count) throws IOException {
		clear();
		ensureRoom(count);
		while (end - start < count) {
			int n = in.read(data, end, count - (end - start));
			if (n < 0) {
				throw new IOException("Server disconnected");
			}
			end += n;
		}
	}

	/** Writes the data to the stream and empties the buffer. */
	public void writeTo(OutputStream out) throws IOException {
		out.write(data, start, end - start);
		out.flush();
		clear();
	}
}
