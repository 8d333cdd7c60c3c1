/*
 * Exception that pairs a message with an integer error code, which stays -1 unless a constructor
 * supplies one.
 */
package com.belrevan.jremote;

import com.belrevan.jremote.io.ErrorResponse;

/**
 * This class represents a JRemote error.
 *
 */
public class JRemoteException extends Exception {
	private int _error = -1;
	
	public JRemoteException() {
	}
	
	public JRemoteException(String	msg) {
		super(msg);
	}

	public JRemoteException(String	msg, int error) {
		super(msg);
		_error = error;
	}
	
	/**
	 * Message and code both come from the error response; a null response throws
	 * NullPointerException.
	 */
	public JRemoteException(ErrorResponse response) {
		super(response.getMessage());
		_error = response.getStatus();
	}
	
	public int getError() {
		return _error;
	}
	
}
