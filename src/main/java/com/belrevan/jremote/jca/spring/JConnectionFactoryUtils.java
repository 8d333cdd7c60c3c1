package com.belrevan.jremote.jca.spring;

import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.JConnectionFactory;
import com.belrevan.jremote.JRemoteException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.Assert;

/**
 * Helpers that tie a JConnection to the Spring transaction of the current thread. The resource key
 * is the connection factory itself.
 */
public abstract class JConnectionFactoryUtils {
    private static Logger logger = Logger.getLogger(JConnectionFactoryUtils.class.getName());
    /**
	 * Obtain an JConnection from the given connection factory.
         * @param cf
         * @return JConnection
         * @throws JRemoteException
	 */
        public static JConnection getConnection(JConnectionFactory cf) throws JRemoteException {
            Assert.notNull(cf, "No ConnectionFactory specified");

            // A holder already bound for this factory, by this class or by
            // JRemoteLocalTransactionManager.doBegin, means the transaction owns a connection.
            // Reuse it instead of opening a second one.
            ConnectionHolder conHolder = (ConnectionHolder) TransactionSynchronizationManager.getResource(cf);
            if (conHolder != null) {
                return conHolder.getJConnection();
            }
            logger.fine("Opening JRemote Connection");
            JConnection con = cf.getConnection();
            // With no synchronization active, the caller gets an unbound connection and must close
            // it through releaseConnection.
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                logger.fine("Registering transaction synchronization for JRemote Connection");
                // Use same JConnection for further JRemote actions within the transaction.
                // Thread-bound object will get removed by synchronization at transaction completion.
                conHolder = new ConnectionHolder(con);
                conHolder.setSynchronizedWithTransaction(true);
                // Register transaction synchronization for JRemote.
                TransactionSynchronizationManager.registerSynchronization(new ConnectionSynchronization(conHolder, cf));
                // Bind the connection holder to the current thread.
                TransactionSynchronizationManager.bindResource(cf, conHolder);
            }

            return con;
        }

	/**
	 * Determine whether the given JRemote Connection is transactional, that is,
	 * bound to the current thread by Spring's transaction facilities.
	 */
	public static boolean isConnectionTransactional(JConnection con, JConnectionFactory cf) {
            if (cf == null) {
                return false;
            }
            ConnectionHolder conHolder = (ConnectionHolder) TransactionSynchronizationManager.getResource(cf);
            // Identity comparison: only the exact instance bound to the thread counts as
            // transactional.
            return (conHolder != null && conHolder.getJConnection() == con);
	}

	/**
	 * Close the given connection, created via the given connection factory,
	 * if it isn't bound to the thread.
	 */
	public static void releaseConnection(JConnection con, JConnectionFactory cf) {
            // Close failures are only logged at WARNING and never propagate, so callers can
            // release in a finally block.
            try {
                // Bound connections are left open here; ConnectionSynchronization.beforeCompletion
                // releases them.
                if (con == null || isConnectionTransactional(con, cf)) {
                    return;
                }
                con.close();
            }
            catch (JRemoteException ex) {
                logger.log(Level.WARNING, "Could not close JRemote Connection",ex);
            }
            catch (Throwable ex) {
                logger.log(Level.WARNING, "Unexpected exception on JRemote Connection",ex);
            }
	}
         
	/**
	 * Callback for resource cleanup at the end of a transaction.
	 */
	private static class ConnectionSynchronization extends TransactionSynchronizationAdapter {

            private final ConnectionHolder connectionHolder;
            private final JConnectionFactory connectionFactory;
            /**
             * Cleared once beforeCompletion has unbound the holder, so a later suspend or resume
             * does not unbind or rebind a released connection.
             */
            private boolean holderActive = true;

            public ConnectionSynchronization(ConnectionHolder connectionHolder, JConnectionFactory connectionFactory) {
                this.connectionHolder = connectionHolder;
                this.connectionFactory = connectionFactory;
            }

            /**
             * Suspending hides the holder so an inner transaction opens its own connection; resume
             * binds it back.
             */
            @Override
            public void suspend() {
                if (holderActive) {
                    TransactionSynchronizationManager.unbindResource(connectionFactory);
                }
            }

            @Override
            public void resume() {
                if (holderActive) {
                    TransactionSynchronizationManager.bindResource(connectionFactory, connectionHolder);
                }
            }

            @Override
            public void beforeCompletion() {
                        // Release JRemote connection before transaction completion.
                TransactionSynchronizationManager.unbindResource(connectionFactory);
                holderActive = false;
                // This must follow the unbind. While the holder is still bound, releaseConnection
                // treats the connection as transactional and returns without closing it.
                releaseConnection(connectionHolder.getJConnection(), connectionFactory);

            }
	}
}
