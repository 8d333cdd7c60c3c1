/*
 * Supplies JConnections that follow Spring transaction synchronization. getConnection returns the
 * connection already bound to the thread for a factory, or opens one and, when synchronization is
 * active, binds it and registers a ConnectionSynchronization that unbinds and closes it before the
 * transaction completes. releaseConnection closes only connections that are not bound this way, so
 * callers can release after every use without ending a transaction's connection early.
 */
package com.belrevan.jremote.jca.spring;

import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.JConnectionFactory;
import com.belrevan.jremote.JRemoteException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.Assert;

public abstract class JConnectionFactoryUtils {

	private static Logger logger = Logger.getLogger(JConnectionFactoryUtils.class.getName());
	
	public static JConnection getConnection (JConnectionFactory connectionFactory)
		throws JRemoteException {
		
		Assert.notNull(connectionFactory, "No ConnectionFactory specified");
		
		ConnectionHolder connHolder = (ConnectionHolder)
			TransactionSynchronizationManager.getResource(connectionFactory);
		
		// Every call inside one transaction therefore gets the same connection.
		if (connHolder != null) {
			return connHolder.getJConnection();
		}
		
		logger.fine("Opening JRemote Connection");
		JConnection conn = connectionFactory.getConnection();
		
		// Without active synchronization the connection is not bound, and the caller must close it
		// through releaseConnection.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			logger.fine("Registering transaction synchronization for JRemote Connection");
			connHolder = new ConnectionHolder(conn);
			connHolder.setSynchronizedWithTransaction(true);
			TransactionSynchronizationManager.registerSynchronization(new ConnectionSynchronization(connHolder, connectionFactory));
			TransactionSynchronizationManager.bindResource(connectionFactory, connHolder);
		}
		
		return conn;
	}
	
	public static boolean isConnectionTransactional(JConnection conn, JConnectionFactory connFactory) {
		if (connFactory == null)
			return false;
		
		ConnectionHolder connHolder = (ConnectionHolder)
			TransactionSynchronizationManager.getResource(connFactory);
		
		// Identity comparison: another connection from the same factory counts as
		// non-transactional and is closed.
		return (connHolder != null && connHolder.getJConnection() == conn);
	}
	
	public static void releaseConnection (JConnection conn, JConnectionFactory connFactory) {
		try {
			// Null is ignored, and bound connections are left for the synchronization or
			// transaction manager to close.
			if (conn == null || isConnectionTransactional(conn, connFactory))
				return;
			
			conn.close();
		}
		catch (JRemoteException ex) {
			logger.log(Level.WARNING, "Could not close JRemote Connection", ex);
		}
		catch (Throwable ex) {
			logger.log(Level.WARNING, "Unexpected exception on JRemote Connection", ex);
		}
	}
	
	private static class ConnectionSynchronization
	extends TransactionSynchronizationAdapter {

		private final ConnectionHolder connectionHolder;
		private final JConnectionFactory connectionFactory;
		
		/**
		 * Cleared in beforeCompletion so that a later suspend or resume does not rebind a
		 * connection that is already closed.
		 */
		private boolean holderActive = true;
		
		public ConnectionSynchronization (ConnectionHolder connectionHolder, JConnectionFactory connectionFactory) {
			this.connectionHolder = connectionHolder;
			this.connectionFactory = connectionFactory;
		}
		
		@Override
		public void suspend() {
			if (this.holderActive) {
				TransactionSynchronizationManager.unbindResource(this.connectionFactory);
			}
		}

		@Override
		public void resume() {
			if (this.holderActive) {
				TransactionSynchronizationManager.bindResource(this.connectionFactory, this.connectionHolder);
			}
		}
		
		@Override
		public void beforeCompletion() {
			// Unbinding first makes isConnectionTransactional return false, so releaseConnection
			// really closes the connection.
			TransactionSynchronizationManager.unbindResource(this.connectionFactory);
			this.holderActive = false;
			JConnectionFactoryUtils.releaseConnection(this.connectionHolder.getJConnection(), this.connectionFactory);
		}
	}
}
