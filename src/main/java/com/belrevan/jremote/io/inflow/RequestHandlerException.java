package com.belrevan.jremote.io.inflow;

/**
 * A reply could not be handled; the client's connection is given up.
 */
public class RequestHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	public RequestHandlerException(String message) {
		super(message);
	}
}
