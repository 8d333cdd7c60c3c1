package com.belrevan.jremote.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Abstract base class used to build and parse jBASE messages
 */
public abstract class JbaseMsg {
	
	private static Logger logger = Logger.getLogger(JbaseMsg.class.getName());
	/**
	 * Four zero bytes, written for the error field and for any absent buffer or data length.
	 */
	private static byte[] ZERO = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
	
	
	public abstract int getMagic();
	public abstract int getFunction();
	public abstract int getError();
	public abstract int getUser0();
	public abstract int getUser1();
	public abstract int getUser2();
	public abstract int getUser3();
	public abstract int getUser4();
	public abstract int getUser5();
	public abstract int getUser6();
	public abstract int getUser7();
	public abstract int getUser8();
	public abstract int getUser9();
	public abstract int getUser10();
	public abstract int getUser11();
	public abstract byte[] getBuffer();
	public abstract byte[] getData();
	
	public abstract void setMagic(int value);
	public abstract void setFunction(int value);
	public abstract void setError(int value);
	public abstract void setUser0(int value);
	public abstract void setUser1(int value);
	public abstract void setUser2(int value);
	public abstract void setUser3(int value);
	public abstract void setUser4(int value);
	public abstract void setUser5(int value);
	public abstract void setUser6(int value);
	public abstract void setUser7(int value);
	public abstract void setUser8(int value);
	public abstract void setUser9(int value);
	public abstract void setUser10(int value);
	public abstract void setUser11(int value);
	public abstract void setBuffer(byte[] value);
	public abstract void setData(byte[] value);
	
	/* Length of any data that follows this message object, only set when parsing
	 * a received message object
	 */
	private int _dataLength;
	
	
	/* Methods to get/set the length of any data that follows this message object */
	public void setDataLength(int length) { _dataLength = length;}
	public int getDataLength() { return _dataLength; }
	
	
	/**
	 * Default constructor
	 */
	public JbaseMsg() {}
	
	
	/**
	 * Constructor, creates and populates a JbaseMsg from the passed in message
	 * 
	 * @param message
	 */
	public JbaseMsg(byte[] message) {
		// Subclass field initialisers run after this call, so any field a subclass initialises in
		// its declaration overwrites the parsed value.
		construct(message);
	}
	
	
	/**
	 * Converts this JbaseMsg object into a byte array ready for sending to the host
	 * 
	 * @return the encoded message
	 */
	protected byte[] toBytes() {
		
		byte[] intByteBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
		// Header layout: magic, function, error, user0 to user11, buffer length and data length,
		// which makes 17 four-byte integers (68 bytes). The buffer bytes follow.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(68);   // 17 x 4 byte integers
		
		try {
			byte[] buffer = getBuffer();
			byte[] data = getData();

			// Build buffer
			ByteTools.writeInt(intByteBuf, getMagic());
			bout.write(intByteBuf);
			ByteTools.writeInt(intByteBuf, getFunction());
			bout.write(intByteBuf);
			// The error field is always sent as zero, whatever getError returns.
			bout.write(ZERO);
			ByteTools.writeInt(intByteBuf, getUser0());
			bout.write(intByteBuf);
			ByteTools.writeInt(intByteBuf, getUser1());
			bout.write(intByteBuf);
			ByteTools.writeInt(intByteBuf, getUser2());
			bout.write(intByteBuf);
			ByteTools.writeInt(intByteBuf, getUser3());
			bout.write(intByteBuf);
			ByteTools.writeInt(intByteBuf, getUser4());
			bout.write(intByteBuf);
			ByteTools.writeInt(intByteBuf, getUser5());
			bout.write(intByteBuf);
			ByteTools.writeInt(intByteBuf, getUser6());
			bout.write(intByteBuf);
			ByteTools.writeInt(intByteBuf, getUser7());
			bout.write(intByteBuf);
			ByteTools.writeInt(intByteBuf, getUser8());
			bout.write(intByteBuf);
			ByteTools.writeInt(intByteBuf, getUser9());
			bout.write(intByteBuf);
			ByteTools.writeInt(intByteBuf, getUser10());
			bout.write(intByteBuf);
			ByteTools.writeInt(intByteBuf, getUser11());
			bout.write(intByteBuf);
			
			if (buffer != null) {
				ByteTools.writeInt(intByteBuf, buffer.length);
				bout.write(intByteBuf);
			}
			else {
				bout.write(ZERO);
			}
			
			// Only the data length goes into this packet. JbaseSocketConnection.write sends the
			// data bytes as a second, separate packet.
			if (data != null) {
				// Kept as the data length, as parsing does, so the two always agree.
				setDataLength(data.length);
				ByteTools.writeInt(intByteBuf, data.length);
				bout.write(intByteBuf);
			}
			else {
				bout.write(ZERO);
			}
			
			if (buffer != null) {
				bout.write(buffer);
			}

		}
		catch (IOException e) {
			// This is really impossible since we are writing to an in-memory stream
			logger.log(Level.SEVERE, "Failed to build Jbase message", e);
		}
		
		return bout.toByteArray();
	}
	
	
	/**
	 * Parses the message and populates the appropriate object fields
	 * 
	 * @param message The binary message
	 */
	protected void construct(byte[] message) {
		
		try {
			byte[] intByteBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
			ByteArrayInputStream bin = new ByteArrayInputStream(message);
			
			// Fields are read in the same order toBytes writes them, except that the error field
			// is parsed here while outgoing messages always carry zero.
			bin.read(intByteBuf);
			setMagic(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setFunction(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setError(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setUser0(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setUser1(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setUser2(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setUser3(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setUser4(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setUser5(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setUser6(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setUser7(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setUser8(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setUser9(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setUser10(ByteTools.readInt(intByteBuf));
			bin.read(intByteBuf);
			setUser11(ByteTools.readInt(intByteBuf));
			
			bin.read(intByteBuf);
			int bufferLength = ByteTools.readInt(intByteBuf);
					
			bin.read(intByteBuf);
			// Only the length is kept. The data itself arrives as a separate packet, which
			// JbaseSocketConnection.read fetches using this value.
			setDataLength(ByteTools.readInt(intByteBuf));
			

			// The IOException is caught and logged below, so an oversized length leaves the
			// message without a buffer instead of failing the parse.
			if (bufferLength > bin.available()) {
				throw new IOException("Buffer length [" + bufferLength + "] exceeds message length");
			}

			// A length of zero or less leaves the buffer unset.
			if (bufferLength > 0) {
				byte[] buffer = new byte[bufferLength];
				bin.read(buffer);
				setBuffer(buffer);
			}
		}
		catch (IOException e) {
			// This is really impossible since we are reading from an in-memory stream
			logger.log(Level.SEVERE, "Failed to parse message", e);
		}

	}

	
}
