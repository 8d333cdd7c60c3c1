package com.belrevan.jremote.io;

import com.belrevan.jremote.JRemoteException;

/**
 * 
 *
 * Exception thrown when an object, associated with an input stream, is called for
 * read, write or seek operations and the input handler object was not supplied 
 * when the object was created.
 */
public class MissingInputHandlerException extends JRemoteException {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across rebuilds while the
	 * class shape stays the same.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor. Intialises the exception with a default message
	 *
	 */
	public MissingInputHandlerException() {
		super();
	}
	
	
	/**
	 * Constructor. Intialises the exception with a customised message
	 *
	 */
	public MissingInputHandlerException(String msg) {
		super(msg);
	}

}
