/*
 * Commits a transaction that a client started earlier in its session. The client sends only the
 * transaction id. execute rebuilds the Xid from that id plus the session id, the same way
 * StartTransactionRequest built it, and commits only when it equals the Xid of the session's
 * stored ExecutionContext. A successful commit removes the context. Each outcome goes back as a
 * TransactionOperation carrying the id.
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

import javax.resource.spi.work.ExecutionContext;
import javax.transaction.xa.XAException;

public class CommitTransactionRequest implements InboundRequest
{
        private static final Logger logger = Logger.getLogger(CommitTransactionRequest.class.getName());

        private JRemoteXid _xid = null;
        private String _transactionId = null;

        public CommitTransactionRequest()
        {
                super();
        }

        public JBaseSerializable execute(ClientHandle handle, RequestHandler handler)
        {
            logger.fine("CommitTransactionRequest [execute]");
            RequestListenerService ls = handler.getListenerService();
            String sessionId = handle.getSessionId();
            ExecutionContext execContext = ls.getExecutionContext(sessionId);

            try
            {
                // Example: id "T1" in session "S9" gives the UTF-8 bytes of "T1S9", so a request
                // for the same id from another session does not match.
                JRemoteXid sessionXid = new JRemoteXid((_transactionId + sessionId).getBytes("UTF-8"));
                if ((execContext != null) && (execContext.getXid().equals(sessionXid)))
                {
                    logger.info("Committing transaction [" + _transactionId + "] for client [" + sessionId + "]");
                    // The true flag asks the XATerminator for a one-phase commit.
                    ls.getXATerminator().commit(execContext.getXid(), true);
                    // The transaction is finished; the next activation of the session imports none.
                    ls.removeExecutionContext(sessionId);
                    return new TransactionOperation(true, _transactionId);
                }
                // When the session has no context, or a context for a different transaction,
                // nothing is committed and false is returned.
                return new TransactionOperation(false, _transactionId);
            }
            catch (XAException e)
            {
                // After a failed commit the context is kept and false is returned.
                logger.log(Level.SEVERE, "Unable to commit transaction", e);
                return new TransactionOperation(false, _transactionId);
            }
            catch (UnsupportedEncodingException e)
            {
                logger.log(Level.SEVERE, "Unable to commit transaction", e);
                return new TransactionOperation(false, _transactionId);
            }
        }

        public int getType()
        {
                return 203;
        }

        public int getVersion()
        {
                return 0;
        }

        public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException
        {
            // A missing id aborts deserialisation with an IOException, so a deserialised request
            // always holds an id.
            String transactionId = reader.readString();
            if (transactionId == null)
            {
                throw new IOException("An error occurred whilst reading object");
            }
            _xid = new JRemoteXid(transactionId.getBytes("UTF-8"));
            _transactionId = transactionId;
        }

        public void writeObject(JBaseObjectWriter writer, int version) throws IOException
        {
        }

        public String getTransactionId()
        {
                return _transactionId;
        }
        
       
}
