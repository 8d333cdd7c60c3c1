package com.belrevan.jremote.io;

import java.io.IOException;

/**
 * Packs and unpacks the payload of a frame.
 */
public interface Compressor {

	byte[] compress(byte[] data) throws IOException;

	byte[] compress(byte[] data, int start, int sz) throws IOException;

	byte[] uncompress(byte[] data) throws IOException;

	byte[] uncompress(byte[] data, int start, int sz) throws IOException;
}
