/*
 * Compresses and uncompresses byte ranges in memory with the JDK GZIP streams. The whole-array
 * overloads pass offset 0 and the array's length to the range versions.
 */
package com.belrevan.jremote.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The GZip compressor.
 */
public class GZipCompressor implements Compressor {

	public byte[] compress(byte[] data) throws IOException {
		return compress(data, 0, data.length);
	}

	public byte[] compress(byte[] data, int start, int sz) throws IOException {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		GZIPOutputStream packer = new GZIPOutputStream(packed); 
		
		packer.write(data, start, sz);
		// close writes the gzip trailer and releases the deflater. Closing a ByteArrayOutputStream
		// does nothing.
		packer.close();
		
		return packed.toByteArray();		
	} 		

	public byte[] uncompress(byte[] data) throws IOException {
		return uncompress(data, 0, data.length);
	}

	public byte[] uncompress(byte[] data, int start, int sz) throws IOException {
		ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
		// try-with-resources closes the GZIP stream even when decoding throws, for example on a
		// corrupt header.
		try (InputStream unpacker = new GZIPInputStream(new ByteArrayInputStream(data, start, sz))) {
			byte[] chunk = new byte[10240];
			// Reads up to 10240 bytes at a time and appends each chunk. The -1 returned at end of
			// stream ends the loop.
			int n = unpacker.read(chunk, 0, chunk.length);
			while (n > 0) {
				unpacked.write(chunk, 0, n);
				n = unpacker.read(chunk, 0, chunk.length);
			}
		}
		return unpacked.toByteArray();		
	}

}
