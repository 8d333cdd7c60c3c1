/*
 * Declares the write side matching the reader: ints, strings, byte arrays, IByteObject and
 * JBaseSerializable objects, plus a root object.
 */
package com.belrevan.jremote.io;

import java.io.IOException;

public interface JBaseObjectWriter
{
    void close() throws IOException;

    void writeInt(int val) throws IOException;

    void writeObject(JBaseSerializable object) throws IOException;

    void writeObject(String str) throws IOException;

    void writeObject(byte[] bytes) throws IOException;

    void writeObject(IByteObject object) throws IOException;

    /**
     * Counterpart of the reader's readRootObject.
     */
    void writeRootObject(JBaseSerializable object) throws IOException;
}
