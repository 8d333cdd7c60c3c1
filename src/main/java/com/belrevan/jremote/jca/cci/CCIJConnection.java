/*
 * Adapts a JConnection to the CCI Connection interface. Interactions created here reach the
 * wrapped JConnection through getJConnection, and local transactions are built directly over it.
 * Closing delegates to the JConnection and then drops the reference, so toString falls back to the
 * default Object form afterwards.
 */
package com.belrevan.jremote.jca.cci;

import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.JRemoteException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

public class CCIJConnection implements Connection {

	// --------------------------------------------------------------------------------------------
	// Static Member Variables
	// --------------------------------------------------------------------------------------------
	private static Logger logger = Logger.getLogger(CCIJConnection.class.getName());
	

	// --------------------------------------------------------------------------------------------
	// Member Variables
	// --------------------------------------------------------------------------------------------
	private JConnection _connection = null;
	

	// --------------------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------------------
	protected CCIJConnection(JConnection connection) {
		_connection = connection;
	}
	
	
	
	// --------------------------------------------------------------------------------------------
	// Public Methods
	// --------------------------------------------------------------------------------------------
	/**
	 * Closes the current connection to the JBase system.
	 */
	public void close() throws ResourceException {
		try {
			// If the wrapped close fails, the JRemoteException is logged and rethrown as a
			// ResourceException carrying only its message; the clearing below is skipped, so the
			// reference is kept.
			_connection.close();
		}
		catch (JRemoteException jre) {
			logger.log(Level.WARNING,"An error occurred while closing JRemote CCI connection.",jre);
			throw new ResourceException(jre.getMessage());
		}
		_connection = null;
	}

	public Interaction createInteraction() throws ResourceException {
		// The interaction holds this wrapper rather than the JConnection and fetches the
		// JConnection through getJConnection on each execute.
		return new CCIJRemoteInteraction(this);
	}

	public LocalTransaction getLocalTransaction() throws ResourceException {
		// Each call returns a new transaction object, but all of them act on the same wrapped
		// JConnection.
		return new CCILocalTransactionManager(_connection);
	}

	/**
	 * No metadata or result set info is provided; callers get null from both methods.
	 */
	public ConnectionMetaData getMetaData() throws ResourceException {
		return null;
	}

	public ResultSetInfo getResultSetInfo() throws ResourceException {
		return null;
	}
	
	// --------------------------------------------------------------------------------------------
	// Protected Methods
	// --------------------------------------------------------------------------------------------
	protected JConnection getJConnection() {
		return _connection;
	}

	
	public String toString() {
		return _connection != null ? _connection.toString() : super.toString();
	}

}
