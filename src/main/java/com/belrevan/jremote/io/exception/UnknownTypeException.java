package com.belrevan.jremote.io.exception;

/**
 * The stream names an object type that no factory maps.
 */
public class UnknownTypeException extends ClassNotFoundException {

	public UnknownTypeException(int type) {
		super("Unknown type: " + type);
	}
}
