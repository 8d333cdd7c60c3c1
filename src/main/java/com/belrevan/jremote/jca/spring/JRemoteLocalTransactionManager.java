/*
 * Runs local transactions on a single JRemote connection under Spring's transaction framework.
 * doGetTransaction picks up any holder already bound to the thread for the connection factory.
 * doBegin opens a connection, calls begin on it and binds a new holder keyed by the factory, so
 * JConnectionFactoryUtils.getConnection hands that same connection to code inside the transaction.
 * doCommit and doRollback act on the holder's connection, and doCleanupAfterCompletion unbinds the
 * holder and closes the connection. The connection factory must be set before any of these run.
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

public class JRemoteLocalTransactionManager extends AbstractPlatformTransactionManager implements InitializingBean {
    
    private static Logger logger = Logger.getLogger(JRemoteLocalTransactionManager.class.getName());
    /**
     * AbstractPlatformTransactionManager is Serializable, hence the version id.
     */
    private static final long serialVersionUID = 1L;
    //
    // Protected Members
    //
    protected JConnectionFactory _connectionFactory = null;
    public JRemoteLocalTransactionManager() {
            super();
    }
    /**
     * Required: afterPropertiesSet rejects a null factory, and every transaction method uses this
     * factory as the key for the thread-bound holder.
     */
    public void setConnectionFactory(JConnectionFactory connectionFactory) {
        _connectionFactory = connectionFactory;
    }
    public JConnectionFactory getConnectionFactory() {
        return _connectionFactory;
    }
    //
    //   Override methods base class
    //
    @Override
    protected void doBegin(Object transaction, TransactionDefinition td)
            throws TransactionException {

        // This is the object built by doGetTransaction; its holder is replaced here by a fresh one
        // for the new connection.
        JLocalTransactionObject txObject =
                (JLocalTransactionObject)transaction;
        logger.fine("Opening new connection for JRemote local transaction");
        JConnection con = null;
        try {
            // If the factory throws, con stays null and releaseConnection in the catch returns
            // without closing anything.
            con = getConnectionFactory().getConnection();
            txObject.setConnectionHolder(new ConnectionHolder(con));
            txObject.getConnectionHolder().setSynchronizedWithTransaction(true);
            con.begin();
            //
            // Bind the session holder to the thread.
            //
            TransactionSynchronizationManager.bindResource(
                getConnectionFactory(), txObject.getConnectionHolder());
        }
        catch (JRemoteException ex) {
            // Any JRemoteException from opening or beginning surfaces as
            // CannotCreateTransactionException. Nothing is bound yet, so a connection already
            // opened is closed here.
            JConnectionFactoryUtils.releaseConnection(con, getConnectionFactory());
            throw new CannotCreateTransactionException("Could not begin local JRemote transaction",ex);
        }
    }
    @Override
    protected void doCommit(DefaultTransactionStatus stat)
            throws TransactionException {

        JLocalTransactionObject txObject =
            (JLocalTransactionObject) stat.getTransaction();

        // This is the holder that doBegin stored, so its connection is the one begin was called
        // on.
        JConnection con = txObject.getConnectionHolder().getJConnection();
        if (stat.isDebug()) {
            logger.fine("Committing JRemote local transaction on connection [" + con + "]");
        }
        try {
            con.commit();
        }
        catch (JRemoteException ex) {
            // Commit failures surface as Spring's TransactionSystemException, with the
            // JRemoteException as the cause.
            throw new TransactionSystemException("Could not commit JRemote local transaction", ex);
        }
    }
    @Override
    protected Object doGetTransaction() throws TransactionException {
        // Each call builds a fresh object; its holder is null when nothing is bound to this thread
        // for the factory.
        JLocalTransactionObject txObject = new JLocalTransactionObject();
        ConnectionHolder conHolder =
            (ConnectionHolder) TransactionSynchronizationManager.getResource(getConnectionFactory());
        txObject.setConnectionHolder(conHolder);
        return txObject;
    }
    @Override
    protected void
    doRollback(DefaultTransactionStatus stat)
    throws
            TransactionException {
        JLocalTransactionObject txObject =
            (JLocalTransactionObject) stat.getTransaction();

        JConnection con = txObject.getConnectionHolder().getJConnection();
        if (stat.isDebug()) {
                logger.fine("Rolling back JRemote local transaction on connection [" + con + "]");
        }
        try {
                con.rollback();
        }
        catch (JRemoteException ex) {
                throw new TransactionSystemException(
                        "Could not rollback JRemote local transaction", ex);
        }
    }
    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        // The transaction is over: the holder leaves the thread and its connection is closed, so
        // the next transaction on this thread binds its own.
        JLocalTransactionObject txObject = (JLocalTransactionObject) transaction;
        // Unbinding must come first, because releaseConnection skips close while
        // isConnectionTransactional still finds this connection bound to the thread.
        TransactionSynchronizationManager.unbindResource(getConnectionFactory());
        JConnectionFactoryUtils.releaseConnection(txObject.getConnectionHolder().getJConnection(), getConnectionFactory());
    }

    //
    //  Implement InitializingBean
    //
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after setting properties, so a missing factory fails at startup rather
        // than on the first transaction.
        if (_connectionFactory == null) {
            throw new IllegalArgumentException("jConnectionFactory is required");
        }
    }
    //  
    //  Local class to store transactional state
    //
    private static class JLocalTransactionObject {
        /**
         * Null until doBegin stores a holder or doGetTransaction finds one already bound.
         */
        private ConnectionHolder connectionHolder;
        public void setConnectionHolder(ConnectionHolder connectionHolder) {
                this.connectionHolder = connectionHolder;
        }
        public ConnectionHolder getConnectionHolder() {
                return this.connectionHolder;
        }
    }
}
