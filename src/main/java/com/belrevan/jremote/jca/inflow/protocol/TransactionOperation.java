/*
 * Reply to a start, commit or rollback request: a success flag and the transaction id it concerns,
 * written as an int followed by the id wrapped in a JDynArray.
 */
package com.belrevan.jremote.jca.inflow.protocol;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.io.IByteObject;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;

import java.io.IOException;
import java.util.logging.Logger;

public class TransactionOperation implements JBaseSerializable
{
        private static final Logger logger = Logger.getLogger(TransactionOperation.class.getName());

        /**
         * Stays -1 until the two-argument constructor or readObject sets it; the constructor
         * stores 1 or 0.
         */
        private int _operationSuccessful = -1;
        private String _transactionId = null;

        public TransactionOperation()
        {
                super();
        }

        public TransactionOperation(boolean operationSuccessful, String transId)
        {
                _operationSuccessful = (operationSuccessful) ? 1 : 0;
                _transactionId = transId;
        }

        public int getType()
        {
                return 303;
        }

        public int getVersion()
        {
                return 0;
        }

        public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException
        {
            _operationSuccessful = reader.readInt();
            IByteObject obj = (IByteObject)reader.readObject();
            if (obj != null)
            {
                // The id's bytes are decoded as UTF-8; a null object leaves the id null.
                _transactionId = new String(obj.getBytes(), "UTF-8");
            }
        }

        public void writeObject(JBaseObjectWriter writer, int version) throws IOException
        {
            logger.finest("writing object");
            writer.writeInt(_operationSuccessful);
            writer.writeObject(new JDynArray(_transactionId));
        }

        public String getTransactionId()
        {
            return _transactionId;
        }

        public boolean isOperationSuccessful()
        {
            // Only values above zero count as success, so both 0 and the unset -1 read as false.
            return (_operationSuccessful > 0);
        }

        
       
}
