package com.belrevan.jremote.io;

import com.belrevan.jremote.io.exception.UnexpectedCharacterException;
import com.belrevan.jremote.io.exception.UnknownTypeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decodes tagged objects. Each starts with a type byte and ends with ';'. Subclasses supply the
 * raw byte source and the factory for 'L' objects.
 */
public abstract class AbstractJBaseObjectReader implements JBaseObjectReader {

    protected final static Logger log = Logger.getLogger(AbstractJBaseObjectReader.class.getName());
    private static String CN = AbstractJBaseObjectReader.class.getName();
    private final static int BUFFER_INCREMENT = 64;
    protected String charset = "UTF-8";

    /**
     * Read a number of bytes from the buffer so that a complete object can be serialized
	 *
	 * @param count expected minimum number of bytes to be read. Note the implementation can read more than this or
	 * less (the latter indicating that the buffer contains no more bytes to read.
	 *
	 * @return number of bytes read into the buffer.
	 *
	 * @throws IOException if there was a problem reading from the underlying buffer
     */
    protected abstract int inBytes(int count) throws IOException;

    /**
     * Read a single byte from the buffer
	 *
	 * @return byte read
	 *
	 * @throws IOException is there was a problem reading from the underlying buffer.
     */
    protected abstract byte getByte() throws IOException;

    /**
     * Read a four byte integer from the buffer.  This is used because the classes that use this class sometimes have
     * some of the buffer available and appropriate point of reading
	 *
	 * @return the value of the integer read from the buffer.
	 *
	 * @throws IOException is there was a problem reading from the underlying buffer
     */
    protected abstract int getInt() throws IOException;

    /**
     * Read a signed two byte integer from the buffer.  This is used because the classes that use this class
     * sometimes have some of the buffer available and appropriate point of reading
     *
	 * @return the value of the integer read from the buffer.
	 *
     * @throws IOException if there was a problem reading from the buffer.
     */
    protected abstract short getShort() throws IOException;

    /**
     * Read a number of bytes from the buffer.
	 *
	 * @param bytes byte array to be written to.  The length of this array also indicates the number of bytes expected to
	 * be obtained.
	 *
	 * @return the actual number of bytes read.
	 *
	 * @throws IOException is there was a problem reading from the underlying buffer
     */
    protected abstract int getBytes(byte[] bytes) throws IOException;

    /**
     * Read a number of bytes from the buffer and deposit them into a ByteBuffer object.
	 *
	 * @param byteBuffer ByteBuffer object to be written to.  The <code>limit</code> indicates the number of bytes
	 * expected to be obtained
	 *
	 * @return the actual number of bytes read.
	 *
	 * @throws IOException is there was a problem reading from the underlying buffer.
     */
    protected abstract int getBytes(ByteBuffer byteBuffer) throws IOException;

    /**
     * Read a null terminated text string from the stream.
	 *
	 * @return the string that was read from the network - with the Null terminator removed.
	 *
	 * @throws IOException is there was a problem reading from the network.
     */
    protected abstract String readUTF() throws IOException;

    /**
     * Close the underlying network connection to the server.
	 *
	 * @throws IOException is there was a problem terminating the network connection.
     */
    @Override
    public abstract void close() throws IOException;

    /*
     * Ensure a length prefix read from the stream describes a valid size
     */
    private static int checkLength(int length) throws IOException {
        // Zero is allowed and gives an empty value. A negative prefix would otherwise fail later
        // with NegativeArraySizeException when the array is allocated.
        if (length < 0)
            throw new IOException("Invalid length in stream: " + length);
        return length;
    }

    /*
     * Read the next character from the stream and ensure it is the end of record
	 * marker ';'
     */
    private void checkEndOfObjectMarker() throws IOException {
        // Every object, including null markers, ends with ';'. A different byte means the stream
        // is out of step and reading cannot continue.
        char code = (char) getByte();
        if (code != ';') {
            log.warning("End of object marker ';' not found, instead got: '" + code + "'");
            log.info("Throwing UnexpectedCharacterException");
            throw new UnexpectedCharacterException(code);
        }
    }

    /**
     * Each object in the result byte stream will be successively read from the
     * stream and deserialized into their Java equivalent. Unlike the other
     * readObject objects, this one will create an instance of the appropriate
     * class file for deserialization.
     *
     * @return an instantiation of the correct object
     *
     * @throws IOException            if there was a problem reading from the underlying stream.
     * @throws ClassNotFoundException if the next object in the array is a type we don't know about
     */
    @Override
    public Object readObject() throws IOException, ClassNotFoundException {
        log.entering(CN, "readObject");
        byte b = getByte();
        char code = (char) b;
        log.finest("readObject() code => " + code);
        Object o = null;
        // Tags are 's' for a string with a two-byte length, 'x' for a string with a four-byte
        // length, 'b' for a byte array and 'j' for a byte object. Anything else must be an 'L'
        // object.
        if (code == 's') { // string
            log.fine("Reading a string");
            // getShort is signed, so 's' carries at most 32767 bytes. The writer switches to 'x'
            // above that, and a negative length is rejected here.
            int length = checkLength(this.getShort());
            byte[] bytes = new byte[length];
            int bytesRead = this.getBytes(bytes);
            // A short read fails rather than yielding a string padded with zero bytes.
            if (length != bytesRead)
                throw new IOException("Failed to read bytes");
            o = new String(bytes, this.charset);
            log.finest("read string: '" + o.toString() + "'");
        } else if (code == 'x') { // long string
            log.fine("Reading a long string");
            int length = checkLength(this.getInt());
            byte[] bytes = new byte[length];
            int bytesRead = this.getBytes(bytes);
            if (length != bytesRead)
                throw new IOException("Failed to read bytes");
            o = new String(bytes, this.charset);
            log.finest("read long string: '" + o.toString() + "'");
        } else if (code == 'b') { // byte[]
            log.fine("Reading a byte array");
            int length = checkLength(this.getInt());
            byte[] bytes = new byte[length];
            int bytesRead = this.getBytes(bytes);
            if (length != bytesRead)
                throw new IOException("Failed to read bytes");
            o = bytes;
            log.finest("read byte[] length " + length);
        } else if (code == 'j') { // IByteObject
            // Byte objects carry their own ';', which readByteObject consumes. The shared check
            // below consumes the second one.
            o = this.readByteObject(code, null);
        } else
            o = this.readJBaseSerializableObject(code, null);

        this.checkEndOfObjectMarker();
        return o;
    }

    /**
     * Each object in the result byte stream will be successively read from the
     * stream and deserialized into their Java equivalent. If passed in the object
     * is not null, this object will used for deserialization. Otherwise, this
     * method will attempt to create an instance of the appropriate class file for
     * deserialization.
     *
     * @param o - an instance of class to deserialize the data into if desired. If
     *          <b>null</b> then the type of object to deserialize into will be
     *          determined from the underlying data
     *
     * @return deserialized Object
     *
     * @throws IOException            if there was a problem reading from the underlying stream.
     * @throws ClassNotFoundException if the next object in the array is a type we don't know about
     */
    @Override
    public JBaseSerializable readObject(JBaseSerializable o) throws IOException, ClassNotFoundException {
        byte b = getByte();
        char code = (char) b;
        log.finest("readObject() code => " + code);
        // Only 'L' objects are accepted here. A supplied instance is filled instead of one made by
        // the factory.
        o = this.readJBaseSerializableObject(code, o);
        this.checkEndOfObjectMarker();
        return o;
    }

    /**
     * Each object in the result byte stream will be successively read from the
     * stream and deserialized into their Java equivalent. If passed in the object
     * is not null, this object will used for deserialization. Otherwise, a new
     * ByteObject is created for deserialization.
     *
     * @param o - an instance of class to deserialize the data into if desired. If
     *          <b>null</b> then a new ByteObject is used
     *
     * @return deserialized Object
     *
     * @throws IOException if there was a problem reading from the underlying stream.
     */
    @Override
    public IByteObject readObject(IByteObject o) throws IOException {
        byte b = getByte();
        char code = (char) b;
        log.finest("readObject() code => " + code);
        o = this.readByteObject(code, o);
        this.checkEndOfObjectMarker();
        return o;
    }

    /**
     * Reads a byte object from the stream.  If passed in the object is not null, this
     * object will used for deserialization.  Otherwise, a new ByteObject is created.
     * A null object marker in the stream yields <b>null</b>.
     *
	 * @param code indicator of what the next object in the stream is.  This will either be a byte object or a
	 * null JBaseSerializable object
	 * @param o an instance of class to deserialize the data into if desired, or <b>null</b>.
	 *
	 * @return deserialized Object
	 *
	 * @throws IOException if there was a problem reading from the underlying stream
     */
    protected IByteObject readByteObject(char code, IByteObject o) throws IOException {
        // The expected form is 'j', 'b', a four-byte length, the data, then ';'. An 'L' with type
        // 1 is how the writer encodes a null byte object.
        if (code == 'j') {
            code = (char) getByte();
            if (code == 'b') {
                log.fine("Reading a ByteObject");
                if (o == null)
                    o = new ByteObject();

                ByteBuffer bBuf = o.getByteBuffer();
                int length = checkLength(this.getInt());
                // For a fresh ByteObject the position is 0, so the limit set below makes getBytes
                // fill exactly length bytes.
                bBuf = this.checkBuffer(bBuf, length);
                int start = bBuf.position();
                bBuf.limit(length);
                // A short read fails rather than leaving the object truncated.
                if (this.getBytes(bBuf) != length - start)
                    throw new IOException("Failed to read bytes");
                // The whole capacity is free again for the object to grow into.
                bBuf.limit(bBuf.capacity());
                o.setByteBuffer(bBuf);
                // This is the first of the two ';' written after a byte object. The caller checks
                // the second.
                this.checkEndOfObjectMarker();
                log.finest("read ByteObject length " + length);
                return o;
            } else {
                log.warning("readObject: Unexpected character: '" + code + "'");
                throw new UnexpectedCharacterException(code);
            }
        } else if (code == 'L') { // JBaseSerializable
            int objectType = (char) this.readInt();
            // only a null object is acceptable here
            if (objectType != 1) {
                throw new IOException("Expected Null object, received " + objectType);
            }
            return null;
        } else {
            log.warning("readObject: Unexpected character: '" + code + "'");
            throw new UnexpectedCharacterException(code);
        }
    }

	/**
	 * Ensure that the buffer has room for newDataLength more bytes, reallocating it if needed.
     * Note this implementation is NOT synchronized.
	 */
	protected ByteBuffer checkBuffer(ByteBuffer bBuf, int newDataLength) {
		/*
		 * Check if there is room for the data
		 */
		if (bBuf.position() + newDataLength > bBuf.capacity()) {
			/*
			 * Copy the data written so far and allocate a larger buffer
			 */
			ByteBuffer buf = bBuf.duplicate();
			// After flip, the duplicate's limit is the number of bytes already written, and those
			// bytes are copied into the new buffer.
			buf.flip();
			// Growth is the old capacity rounded down to a multiple of 64. Example: position 60,
			// capacity 64 and 10 new bytes give 70 > 64, an increment of 64, and a new size of 10
			// + 60 + 64 = 134. A capacity under 64 adds no slack.
			int bufferIncrement = (bBuf.capacity() / BUFFER_INCREMENT) * BUFFER_INCREMENT;
			log.fine("AbstractJBaseObjectReader new buffer size [" + (newDataLength + buf.limit() + bufferIncrement) +
					 "]");
			bBuf = ByteBuffer.allocate(
					newDataLength + buf.limit() + bufferIncrement);
			// The new buffer's position ends after the copied bytes, so later data is appended
			// after them.
			bBuf.put(buf);
		}
		return bBuf;
	}

    /**
     * This function does the actual deserialization work. If o is not null the data is
     * deserialized into it. If o is null then subclasses will
     * attempt to create an instance of the appropriate class for deserialization.
     *
	 * @param code indicator for which type of object is to be deserialized
	 * @param o an instance of class to be read into or null
	 *
	 * @return deserialised object
	 *
	 * @throws IOException            if there was a problem deserialising from the underlying stream.
	 * @throws ClassNotFoundException if the specified object type in the incoming data is not a known JBase object
     */
    protected JBaseSerializable readJBaseSerializableObject(char code, JBaseSerializable o) throws IOException,
                                                                                                    ClassNotFoundException {
        if (code == 'L') {
            // After 'L' comes the type int, then, when an object results, the version int and the
            // object's own fields.
            int objectType = (char) this.readInt();

            log.fine("objectType: " + objectType);
            // Only a null instance asks the factory. A supplied instance is used as is, whatever
            // type the stream names.
            if (o == null) {
                ObjectFactory factory = this.getObjectFactory();
                o = factory.createGenericObjects(objectType);
            }

            // When no object results, no version is read, so the next byte must be the ';' that
            // the writer puts straight after a null marker.
            if (o != null) {
                int classVersion = (char) this.readInt();
                log.fine("classVersion: " + classVersion);

                log.fine("Calling o.readObject(this)");
                o.readObject(this, classVersion);
                log.fine("Finshed o.readObject(this)");
            }

            return o;
        } else {
            log.warning("readObject: Unexpected character: '" + code + "'");
            UnexpectedCharacterException t = new UnexpectedCharacterException(code);
            log.throwing(CN, "readObject", t);
            throw t;
        }
    }

	/**
	 * Get the ObjectFactory that can create the appropriate type of object that the server
	 * has said it is going to send next.
	 */
	protected abstract ObjectFactory getObjectFactory() throws UnknownTypeException;

    /**
     * Read an 'I' marker followed by four bytes from the stream and return them as an
	 * integer.
	 *
	 * @return int number that was read
	 *
	 * @throws IOException if there was a problem reading from the stream
     */
    @Override
    public int readInt() throws IOException {

        log.entering(CN, "readInt");
        byte b = getByte();
        char c = (char) b;
        log.finest("dis.readByte() => '" + c + "'");
        // Every int is tagged 'I'. Any other tag means the reader is out of step with the writer.
        if (c != 'I') {
            log.warning("readObject: expected 'I', instead got: '" + c + "'");
            UnexpectedCharacterException uce = new UnexpectedCharacterException(c);
            log.throwing(CN, "readInt", uce);
            throw uce;
        } else {
            int i = this.getInt();
            log.finest("dis.readInt() => " + i);
            log.exiting(CN, "readInt");
            return i;
        }
    }

    @Override
    public byte[] readBytes() throws IOException {
        log.entering(CN, "readBytes");
        byte[] bytes = null;
        byte b = getByte();
        char code = (char) b;
        log.finest("dis.readByte() => " + code);
        // Only 'b' is accepted. A null array is written with length 0 and comes back as an empty
        // array.
        if (code == 'b') {
            log.fine("Reading an array of bytes");
            int length = checkLength(this.getInt());
            bytes = new byte[length];
            if (this.getBytes(bytes) != length)
                throw new IOException("Failed to read bytes");
            this.checkEndOfObjectMarker();
        } else {
            log.warning("Expected 'b' (byte[] prefix) not found, instead got: '" + code + "'");
            log.info("Throwing UnexpectedCharacterException");
            throw new UnexpectedCharacterException(code);
        }
        log.exiting(CN, "readBytes");
        return bytes;
    }

	/**
	 * Read a string value from the stream
	 */
	@Override
	public String readString() throws IOException {
		Object o = null;
		try {
			o = this.readObject();
			// Null passes through, and a ByteObject is always decoded as UTF-8 whatever charset is
			// set. Any other type throws RuntimeException, and an unknown class an IOException.
			if (o == null) {
				return (String) o;
			} else if (o instanceof String) {
				return (String) o;
			} else if (o instanceof ByteObject) {
				return new String(((ByteObject) o).getBytes(), "UTF-8");
			} else {
				throw new RuntimeException("Unable to read object");
			}
		} catch (ClassNotFoundException cnfe) {
			log.log(Level.SEVERE, "Unable to read object", cnfe);
			throw new IOException("Unable to read object", cnfe);
		}
	}

    /**
     * Attempt to read a root object from the connection.
	 *
	 * @return JBaseSerializable object
	 *
	 * @throws IOException            if there was a problem deserialising from the underlying stream.
	 * @throws ClassNotFoundException if the specified object type in the incoming data is not a known JBase object
     */
	@Override
	public JBaseSerializable readRootObject() throws IOException, ClassNotFoundException {
		JBaseSerializable o = null;
		try {
			// A root object is framed by a four-byte length, then '[', one object and ']'. A
			// negative result means the stream ended, and null is returned.
			if (this.bufferedRead() < 0) {
				log.log(Level.FINE, "Client closed connection");
				return null;
			}
			byte b = getByte();
			if (b != '[')
				throw new IOException("Expected START OF ROOT OBJECT ([), got: " + (char) b);
			o = (JBaseSerializable) this.readObject();
			b = getByte();
			if (b != ']') // end of jbrootobject
				throw new IOException("Expected END OF ROOT OBJECT (]), got: " + (char) b);
		} catch (IOException e) {
		throw e;
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			// Other failures, such as a root that is not JBaseSerializable, are no closed
			// connection, so they are thrown, not returned as null.
			log.log(Level.SEVERE, "Error in reading root object", e);
			throw new IOException("Error in reading root object", e);
		}
		return o;
	}

    protected int bufferedRead() throws IOException {
        // A negative result from inBytes signals end of stream. Otherwise the length prefix says
        // how many more bytes to buffer before parsing. The assert runs only with assertions
        // enabled.
        int bytesRead = this.inBytes(4);
        if (bytesRead >= 0) {
            int serializedDataLen = checkLength(this.getInt());
            bytesRead = this.inBytes(serializedDataLen);
            assert bytesRead == serializedDataLen;
        }
        return bytesRead;

    }
}
