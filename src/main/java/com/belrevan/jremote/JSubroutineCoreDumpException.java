package com.belrevan.jremote;

/**
 * A core dump of the subroutine occurred in the QM environment. This is generally caused by a programming error in the QM
 * BASIC subroutine code.
 * 
 * 
 */
public class JSubroutineCoreDumpException extends JRemoteException {

    /**
     * Constructs a <code>JSubroutineCoreDumpException</code> with the given detail message.
     * 
     * @param message the detail reason for the exception
     */
    public JSubroutineCoreDumpException(String message) {
        // The message is passed unchanged to JRemoteException; this constructor attaches no cause.
        super(message);
    }
}
