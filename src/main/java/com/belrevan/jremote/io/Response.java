package com.belrevan.jremote.io;

/**
 * Base of every reply the server sends; the reader hands replies back as this type.
 */
public abstract class Response implements JBaseSerializable {
}
