/*
 * Declares the read side of the object stream: ints, strings, byte arrays and objects, plus a
 * distinct call for a root object.
 */
package com.belrevan.jremote.io;

import java.io.IOException;

public interface JBaseObjectReader
{
    void close() throws IOException;

    /**
     * Of the object reads, only the IByteObject overload omits ClassNotFoundException.
     */
    Object readObject() throws IOException, ClassNotFoundException;

    JBaseSerializable readObject(JBaseSerializable reqest) throws IOException, ClassNotFoundException;

    IByteObject readObject(IByteObject object) throws IOException;

    int readInt() throws IOException;

    String readString() throws IOException;

    byte[] readBytes() throws IOException;

    JBaseSerializable readRootObject() throws IOException, ClassNotFoundException;
}
