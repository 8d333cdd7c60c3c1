package com.belrevan.jremote;

/**
 * The record is locked by another connection.
 */
public class JRecordLockedException extends JRemoteException {

    public JRecordLockedException() {
        super("Record locked");
    }
}
