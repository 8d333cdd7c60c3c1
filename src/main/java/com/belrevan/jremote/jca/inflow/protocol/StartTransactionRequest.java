/*
 * Begins a transaction for a client session. It builds an ExecutionContext and stores it under the
 * session id, where later activations, commits and rollbacks look it up. The Xid's global id is
 * the UTF-8 bytes of the transaction id followed by the session id, so the same id in two sessions
 * gives two distinct Xids. Any context the session already holds is dropped first, and the result
 * goes back as a TransactionOperation.
 */
package com.belrevan.jremote.jca.inflow.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;
import com.belrevan.jremote.io.inflow.ClientHandle;
import com.belrevan.jremote.io.inflow.RequestHandler;
import com.belrevan.jremote.io.inflow.RequestListenerService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.NotSupportedException;
import javax.resource.spi.work.ExecutionContext;

public class StartTransactionRequest implements InboundRequest
{
        private static final Logger logger = Logger.getLogger(StartTransactionRequest.class.getName());

        private JRemoteXid _xid = null;
        private String _transactionId = null;

        public StartTransactionRequest()
        {
                super();
        }

        protected StartTransactionRequest(String transId)
        {
                _transactionId = transId;
        }

        public JBaseSerializable execute(ClientHandle handle, RequestHandler handler)
        {
            logger.fine("StartTransactionRequest [execute]");
            RequestListenerService ls = handler.getListenerService();

            ExecutionContext execContext = new ExecutionContext();
            try
            {
                execContext.setTransactionTimeout(1800L); // 1/2 Hour, in seconds
            }
            catch (NotSupportedException e)
            {
                logger.log(Level.WARNING, "Transaction timeout not set, appserver does not support timeout");
            }

            String sessionId = handle.getSessionId();
            try
            {
                // Example: id "T1" and session "S9" give the bytes of "T1S9"; commit and rollback
                // rebuild these bytes to find the context.
                _xid = new JRemoteXid((_transactionId + sessionId).getBytes("UTF-8"));
                execContext.setXid(_xid);
            }
            catch (UnsupportedEncodingException e)
            {
                // If encoding fails, the context is still stored, but without an Xid.
                logger.log(Level.SEVERE, "Unhandled fatal error", e);
            }

            /*
             * An existing execution context for this session is replaced, e.g. when
             * the client has reconnected with the same session identifier.
             */
            if (ls.getExecutionContext(sessionId) != null)
            {
                ls.removeExecutionContext(sessionId);
            }

            // Stores the context and reports success when no context remains for the session after
            // the removal above; otherwise nothing is stored and false is returned.
            if (ls.getExecutionContext(sessionId) == null)
            {
                logger.info("Starting transaction [" + _transactionId + "] for client [" + sessionId + "]");
                ls.setExecutionContext(sessionId, execContext);
                return new TransactionOperation(true, _transactionId);
            }
            else
            {
                return new TransactionOperation(false, _transactionId);
            }
        }

        public int getType()
        {
                return 202;
        }

        public int getVersion()
        {
                return 0;
        }

        public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException
        {
            // A null id is not rejected here, unlike in the commit and rollback requests.
            _transactionId = reader.readString();
        }

        public void writeObject(JBaseObjectWriter writer, int version) throws IOException
        {
            writer.writeObject(_transactionId);
        }

        public String getTransactionId()
        {
                return _transactionId;
        }
        
       
}
