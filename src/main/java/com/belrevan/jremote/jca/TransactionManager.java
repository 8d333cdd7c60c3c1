package com.belrevan.jremote.jca;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

/**
 * Control local transaction demarcation and EIS connection
 */
public class TransactionManager implements LocalTransaction {
    private static Logger logger = Logger.getLogger(TransactionManager.class.getName());
    private JRemoteManagedConnection _managedConnection = null;
    /**
     * True while the container's local transaction is open. WrappedJConnection refuses its own
     * begin, commit and rollback while this is set.
     */
    boolean _managedTransaction = false;
    
    protected TransactionManager(JRemoteManagedConnection managedConnection) {
        _managedConnection = managedConnection;
    }
    
    /**
     * Begin a local transaction.
     * @throws ResourceException
     */
    public void begin() throws ResourceException {
        logger.log(Level.FINE, "Local TXN begin");
        // With no managed connection, every method here only logs.
        if (_managedConnection != null) {
            // Raised once the connection's begin has returned, so a failed begin flags nothing.
            _managedConnection.begin();
            _managedTransaction = true;
        }
    }

    /**
     * Commit a local transaction.
     * @throws ResourceException
     */
    public void commit() throws ResourceException {
        logger.log(Level.FINE, "Local TXN commit");
        if (_managedConnection != null) {
            _managedConnection.commit();
            // Cleared only after the call returns. If commit or rollback throws, the flag stays
            // set.
            _managedTransaction = false;
        }
    }

    /**
     * Rollback the local transaction.
     * @throws ResourceException
     */
    public void rollback() throws ResourceException {
        logger.log(Level.FINE, "Local TXN rollback");
        if (_managedConnection != null) {
            _managedConnection.rollback();
            _managedTransaction = false;
        }
    }
    
    protected boolean isManagedTransaction() {
        return _managedTransaction;
    }
}
