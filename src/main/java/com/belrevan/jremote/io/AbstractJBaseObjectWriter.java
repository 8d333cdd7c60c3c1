package com.belrevan.jremote.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the tagged format that AbstractJBaseObjectReader reads: a type byte, the payload, then
 * ';' after each object.
 */
public abstract class AbstractJBaseObjectWriter implements JBaseObjectWriter {
    private final static Logger log = Logger.getLogger(AbstractJBaseObjectWriter.class.getName());

    protected String charset = "UTF-8";

    /**
     * Write an array of bytes to the stream
     */
    protected abstract void outByte(byte[] bytesToWrite) throws IOException;
	/**
     * Write a single byte to the stream
	 */
	protected abstract void outByte(int bytesToWrite) throws IOException;
	protected abstract void outInt(int i) throws IOException;
	/**
     * Write a two byte signed integer to the stream
	 */
	protected abstract void outShort(short i) throws IOException;
	/**
	 * Writes a string to the underlying stream.
	 */
	protected abstract void outUTF(String s) throws IOException;
	/**
	 * Flushes this data output stream. This forces any buffered output bytes to be written out to the stream.
	 */
	protected abstract void flush() throws IOException;

    /*
     * (non-Javadoc)
     *
     * @see com.belrevan.jremote.io.JBaseObjectWriter#writeInt(int)
     */
    @Override
    public void writeInt(int i) throws IOException {
        log.finest("out.writeByte: 'I'");
		// The 'I' tag is what readInt checks before reading the four bytes.
		this.outByte('I');
        log.finest("out.writeInt: " + i);
		this.outInt(i);
    }

    @Override
    public void writeObject(String o) throws IOException {
        log.fine("writing String");
        String s = o;
        // Null and "" are both written as an empty 's' string, so null is read back as "".
        if ("".equals(s) || s == null) {
            log.finest("out.writeByte: 's'");
            outByte('s');
            log.finest("writing empty string");
            outShort((short) 0);
        } else {
            byte[] data = s.getBytes(charset);
            long datalen = data.length;
            if (datalen > Integer.MAX_VALUE) {
                log.finest("out.writeByte: too big"); // too big, written as empty string
                outByte('s');
                log.finest("writing empty string");
                outShort((short) 0);
            } else if (datalen > Short.MAX_VALUE) {
                log.finest("out.writeByte: 'x'");
                outByte('x');
                log.finest("writing String: " + s);
				this.outInt(data.length);
                outByte(data);
            } else {
                log.finest("out.writeByte: 's'");
                outByte('s');
                log.finest("writing String: " + s);
				this.outShort((short)data.length);
                outByte(data);
            }
        }
        log.finest("out.writeByte: ';'");
        outByte(';');

    }

    /*
     * (non-Javadoc)
     *
     * @see com.belrevan.jremote.io.JBaseObjectWriter#writeobject(byte[])
     */
    @Override
	public void writeObject(byte[] data) throws IOException {

        outByte('b');
        // Null is written as length 0 and reads back as an empty array, not null.
        if (data == null) {
            log.fine("writing byte[] null");
            outInt(0);
        } else {
            log.fine("writing byte[]");
            outInt(data.length);
            outByte(data);
        }
        log.finest("out.writeByte: ';'");
        outByte(';');

    }

    /*
     * (non-Javadoc)
     *
     * @see com.belrevan.jremote.io.JBaseObjectWriter#writeObject(com.belrevan.jremote.
     * io.IByteObject)
     */
    @Override
	public void writeObject(IByteObject o) throws IOException {
        log.fine("writing IByteObject");
        if (o == null) {
            // Null is sent as the 'L' null marker, which readByteObject accepts in place of 'j'.
            this.writeJBaseSerializableObject(null);
        } else {

            log.finest("out.writeByte: 'j'");
            outByte('j');

            outByte('b');
            ByteBuffer bBuf = o.getByteBuffer();
            if (bBuf == null) {
                log.fine("writing byte[] null");
                outInt(0);
            } else {
                log.fine("writing byte[]");
                // getBytes copies the whole data and leaves the object's buffer as it was.
                byte[] data = o.getBytes();
                outInt(data.length);
                outByte(data);
            }
            // Two ';' are written: one ends the byte payload and one ends the object. The reader
            // checks each separately.
            log.finest("out.writeByte: ';'");
            outByte(';');
            log.finest("out.writeByte: ';'");
            outByte(';');
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.belrevan.jremote.io.JBaseObjectWriter#writeObject(com.belrevan.jremote.io.
     * JBaseSerializable)
     */
    @Override
    public void writeObject(JBaseSerializable o) throws IOException {
        this.writeJBaseSerializableObject(o);
    }

    /*
	 * Protocol for writing JBaseSerializable objects: write 'L' value
	 * 
	 * -- if o is null: -- write 01 (null object indicator) -- write ';' value
	 * 
	 * -- else:
	 * 
	 * -- write type -- write version -- call : o.writeobject(this) -- write ';'
	 * value
	 */
	protected void writeJBaseSerializableObject(JBaseSerializable o) throws IOException {
		try {
			log.finest("out.writeByte: 'L'");
			outByte('L');

			if (o == null) {
				log.fine("writing null object:");
				// Type 1 is the null marker. No version follows it, which matches the reader.
				writeInt(1);
				log.finest("out.writeByte: ';'");
				outByte(';');

			} else {

				log.fine("writing object: " + o.getClass().getName());

				int type = o.getType();
				log.finest("writing type of object: " + type);
				writeInt(type);

				int classVersion = o.getVersion();
				log.finest("writing version of class: " + classVersion);
				writeInt(classVersion);

				log.fine("calling: " + o.getClass().getName() + ".writeObject(this)");
				o.writeObject(this, classVersion);
				log.fine("finshed: " + o.getClass().getName() + ".writeObject(this)");
				log.finest("out.writeByte: ';'");
				outByte(';');
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including one from the object's own writeObject, is rethrown as an
			// IOException that carries only the message.
			IOException ioe = new IOException(e.getMessage());
			log.log(Level.SEVERE, "writeObject:", ioe);
			throw ioe;
		}

    }

	/**
	 * Write an object as root object, i.e add the START_OF_ROOT ([) and END_OF_ROOT (]) markers besure
	 * to flush the output.
	 * 
	 * @param o
	 *            The object to write.
	 * 
	 * @throws IOException
	 *             If any error occurs.
	 */
	@Override
	public void writeRootObject(JBaseSerializable o) throws IOException {
		this.outByte('[');
		this.writeObject(o);
		this.outByte(']');

		// The flush comes after ']' so that the closing marker is included in what is pushed out.
		this.flush();
	}

}
