package com.belrevan.jremote;

/**
 * An error occurred when inputting data. This could be from too many or few values being set or a type conversion problem.
 * 
 * 
 */
public class JSubroutineInputException extends JRemoteException {

    /**
     * Constructs a <code>JSubroutineInputException</code> with the given detail message.
     * 
     * @param message the detail reason for the exception
     */
    public JSubroutineInputException(String message) {
        // The message is passed unchanged to JRemoteException; this constructor attaches no cause.
        super(message);
    }
}
