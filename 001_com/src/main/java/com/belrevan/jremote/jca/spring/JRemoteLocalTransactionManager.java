/*
 * Runs local JRemote transactions through Spring's transaction framework for one connection
 * factory. doGetTransaction wraps whatever holder is bound for the factory; doBegin opens a new
 * connection, begins its transaction and binds its holder to the thread, where
 * JConnectionFactoryUtils.getConnection finds it. doCommit and doRollback act on that holder's
 * connection, and doCleanupAfterCompletion unbinds the holder and closes the connection.
 * afterPropertiesSet requires a factory to be set before use.
 */
package com.belrevan.jremote.jca.spring;

import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.JConnectionFactory;
import com.belrevan.jremote.JRemoteException;

import java.util.logging.Logger;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class JRemoteLocalTransactionManager
	extends AbstractPlatformTransactionManager
	implements InitializingBean {

	private static Logger logger = Logger.getLogger(JRemoteLocalTransactionManager.class.getName());
	
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setConnectionFactory is called; every transaction step reads it through
	 * getConnectionFactory.
	 */
	protected JConnectionFactory _connectionFactory = null;
	
	public void setConnectionFactory (JConnectionFactory connectionFactory) {
		_connectionFactory = connectionFactory;
	}
	
	public JConnectionFactory getConnectionFactory() {
		return _connectionFactory;
	}
	
	@Override
	protected void doBegin (Object transaction, TransactionDefinition definition)
		throws TransactionException {
		// The transaction object is the one built by doGetTransaction.
		JLocalTransactionObject jtxObject = (JLocalTransactionObject)transaction;
		JConnection conn = null;
		
		logger.fine("Opening new connection for JRemote local transaction");
		try {
			conn = getConnectionFactory().getConnection();
			
			// The new holder replaces any holder doGetTransaction found for this factory.
			jtxObject.setConnectionHolder(new ConnectionHolder(conn));
			jtxObject.getConnectionHolder().setSynchronizedWithTransaction(true);
			// begin runs before bindResource, so if it fails nothing is left bound to the thread.
			conn.begin();
			TransactionSynchronizationManager.bindResource(getConnectionFactory(), jtxObject.getConnectionHolder());
		}
		catch (JRemoteException ex) {
			// Nothing is bound yet, so a connection already opened is closed here.
			JConnectionFactoryUtils.releaseConnection(conn, getConnectionFactory());
			throw new CannotCreateTransactionException("Could not begin local JRemote transaction", ex);
		}
	}

	@Override
	protected void doCleanupAfterCompletion(Object transaction) {
		// The transaction is over: the holder leaves the thread and its connection is closed, so
		// the next transaction on this thread binds its own.
		JLocalTransactionObject txObject = (JLocalTransactionObject) transaction;
		// Unbinding before release makes isConnectionTransactional false; in the reverse order
		// releaseConnection would skip the close.
		TransactionSynchronizationManager.unbindResource(getConnectionFactory());
		JConnectionFactoryUtils.releaseConnection(txObject.getConnectionHolder().getJConnection(), getConnectionFactory());
	}

	@Override
	protected void doCommit(DefaultTransactionStatus status)
			throws TransactionException {
		JConnection conn =
			((JLocalTransactionObject)status.getTransaction()).getConnectionHolder().getJConnection();
		// The connection is logged only when the status is in debug mode.
		if (status.isDebug()) {
			logger.fine("Committing JRemote local transaction on connection [" + conn + "]");
		}
		try {
			conn.commit();
		}
		catch (JRemoteException ex) {
			// The JRemote failure is wrapped so that Spring's callers see a TransactionException.
			throw new TransactionSystemException("Could not commit JRemote local transaction", ex);
		}
	}

	@Override
	protected Object doGetTransaction() throws TransactionException {
		JLocalTransactionObject txObject = new JLocalTransactionObject();
		// getResource returns null when nothing is bound, so the holder may be null until doBegin
		// sets one.
		txObject.setConnectionHolder((ConnectionHolder)TransactionSynchronizationManager.getResource(this.getConnectionFactory()));
		return txObject;
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status)
			throws TransactionException {
		JConnection conn =
			((JLocalTransactionObject)status.getTransaction()).getConnectionHolder().getJConnection();
		if (status.isDebug()) {
			logger.fine("Rolling back JRemote local transaction on connection [" + conn + "]");
		}
		try {
			conn.rollback();
		}
		catch (JRemoteException ex) {
			throw new TransactionSystemException("Could not rollback JRemote local transaction", ex);
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (_connectionFactory == null) {
			// Fails bean initialization when no factory was set, instead of failing later in
			// doBegin.
			throw new IllegalArgumentException("jConnectionFactory is required");
		}
	}
	
	private static class JLocalTransactionObject {
		
		private ConnectionHolder connectionHolder;

		public void setConnectionHolder(ConnectionHolder connectionHolder) {
			this.connectionHolder = connectionHolder;
		}
		
		public ConnectionHolder getConnectionHolder() {
			return connectionHolder;
		}
	}
}
