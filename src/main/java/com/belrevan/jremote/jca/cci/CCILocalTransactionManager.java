/*
 * Implements CCI local transactions by forwarding begin, commit and rollback to the JConnection
 * given at construction. Each method logs the call at FINE and then delegates. Any
 * JRemoteException is logged in full at WARNING and turned into a ResourceException that holds
 * only its message. No transaction state is kept here, so the order of calls, such as begin before
 * commit or rollback, is not checked by this class.
 */
package com.belrevan.jremote.jca.cci;

import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.JRemoteException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.cci.LocalTransaction;

public class CCILocalTransactionManager implements LocalTransaction {

	// --------------------------------------------------------------------------------------------
	// Static Member Variables
	// --------------------------------------------------------------------------------------------
	private static Logger logger = Logger.getLogger(CCILocalTransactionManager.class.getName());
	

	// --------------------------------------------------------------------------------------------
	// Member Variables
	// --------------------------------------------------------------------------------------------
	private JConnection _connection = null;
    

	// --------------------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------------------
	public CCILocalTransactionManager(JConnection connection) {
		// When built by CCIJConnection.getLocalTransaction, this is the same JConnection that the
		// CCI connection wraps, so transaction calls act on that connection's work.
		_connection = connection;
	}
	
    
	// --------------------------------------------------------------------------------------------
	// Public Methods
	// --------------------------------------------------------------------------------------------
	/**
     * Begins a transaction on the managed connection used by this local transaction manager.
     */
    public void begin() throws ResourceException {
        logger.log(Level.FINE,"Local TXN begin");
        try {
        	_connection.begin();
        }
		catch (JRemoteException jre) {
			logger.log(Level.WARNING,"An error occurred in begin transaction.",jre);
			// Only the message is carried over to the ResourceException. The cause and its stack
			// trace survive only in the log entry above, not in the thrown exception; commit and
			// rollback follow the same rule.
			throw new ResourceException(jre.getMessage());
		}
    }

    /**
     * Commits a transaction on the managed connection used by this local transaction manager.
     */
    public void commit() throws ResourceException {
        logger.log(Level.FINE,"Local TXN commit");
        try {
        	_connection.commit();
        }
		catch (JRemoteException jre) {
			logger.log(Level.WARNING,"An error occurred in commit transaction.",jre);
			throw new ResourceException(jre.getMessage());
		}
    }

    /**
     * Rollback a transaction on the managed connection used by this local transaction manager.
     */
    public void rollback() throws ResourceException {
        logger.log(Level.FINE,"Local TXN rollback");
        try {
        	_connection.rollback();
        }
		catch (JRemoteException jre) {
			logger.log(Level.WARNING,"An error occurred in rollback transaction.",jre);
			throw new ResourceException(jre.getMessage());
		}
    }
	
}
