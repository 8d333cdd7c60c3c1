/*
 * Static helpers that convert an int to and from four big-endian bytes and render a byte array as
 * lowercase hex.
 */
package com.belrevan.jremote.io;

public class ByteTools {
 
	final public static int NUMBER_OF_BITS_IN_A_BYTE = 8;
 
	final public static short MASK_TO_BYTE = 0xFF;
 
	final public static int SIZE_OF_AN_INT_IN_BYTES = 4;
 
 
 
	public static void writeInt(byte[] p_dest, int p_toWrite) {
		assert (p_dest.length >= SIZE_OF_AN_INT_IN_BYTES) : 
			"Programming error: p_dest is too short to hold an int";
		// Example: 0x01020304 gives the bytes 01, 02, 03, 04, and only the first four slots of the
		// array are written.
		p_dest[0] = (byte) (p_toWrite >> 24); // big endian order
		p_dest[1] = (byte) ((p_toWrite >> 16) & MASK_TO_BYTE);
		p_dest[2] = (byte) ((p_toWrite >> 8) & MASK_TO_BYTE);
		p_dest[3] = (byte) (p_toWrite & MASK_TO_BYTE);


	}
 
	public static final byte[] intToByteArray(int value) {
		byte[] buf = new byte[SIZE_OF_AN_INT_IN_BYTES];
		ByteTools.writeInt(buf, value);
		return buf;
	}
 
	public static int readInt(byte[] p_src) {
		assert (p_src.length >= SIZE_OF_AN_INT_IN_BYTES) : 
			"Programming error: p_src is too short to hold an int";
		// Masking with 0xFF stops sign extension, so a byte of 0x80 adds 128 rather than -128.
		int result = p_src[3] & MASK_TO_BYTE; // last byte
		result |= (p_src[2] & MASK_TO_BYTE) <<  8;
		result |= (p_src[1] & MASK_TO_BYTE) <<  16;
		result |= (p_src[0] & MASK_TO_BYTE) <<  24;

		return result;
 
	}

	public static String dumpBytes(byte[] bs) {
		StringBuffer ret = new StringBuffer(bs.length);
		for (int i = 0; i < bs.length; i++) {
			// Adding 0x100 forces three hex digits, so 0x0A becomes "10a" and substring(1) keeps
			// "0a". Each byte therefore yields exactly two digits.
			String hex = Integer.toHexString(0x0100 + (bs[i] & MASK_TO_BYTE)).substring(1);
			ret.append((hex.length() < 2 ? "0" : "") + hex);
		}
		return ret.toString();
	}

}
