package com.belrevan.jremote;

/**
 * This class represents a JRemote subroutine not found error.
 *
 */
public class JSubroutineNotFoundException extends JRemoteException {
 
	/**
	 * Uses the message-only constructor, so getError() returns -1.
	 */
	public JSubroutineNotFoundException(String	msg) {
		super(msg);
	}

}
