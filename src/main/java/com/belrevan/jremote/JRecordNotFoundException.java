package com.belrevan.jremote;

/**
 * The record asked for is not in the file.
 */
public class JRecordNotFoundException extends JRemoteException {

    public JRecordNotFoundException() {
        super("Record not found");
    }
}
