/*
 * Xid for transactions imported through an ExecutionContext. The caller supplies the global id,
 * while the branch qualifier and the format id are the same for every instance. equals and
 * hashCode look only at the global id bytes. Commit and rollback rely on this to recognise a
 * stored context after rebuilding the Xid from the same bytes.
 */
package com.belrevan.jremote.jca.inflow.protocol;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.xa.Xid;

public class JRemoteXid implements Xid
{
        private static final Logger logger = Logger.getLogger(JRemoteXid.class.getName());

        /**
         * Shared by all instances and set once when the class loads; UTF-8 is a charset every Java
         * platform must support.
         */
        private static byte[] _branch = null;

        static {
                try
                {
                        _branch = "JRemoteInboundResourceAdapter".getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                        logger.log(Level.SEVERE, "Encoding exception", e);
                }
        }

        private byte[] _globalTransactionId = null;


        public JRemoteXid(byte[] globalTransactionId)
        {
            // The array is kept without copying, so equality follows any later change to its
            // contents.
            _globalTransactionId = globalTransactionId;
        }

        public byte[] getBranchQualifier()
        {
                return _branch;
        }


        public int getFormatId()
        {
                return 6;
        }


        public byte[] getGlobalTransactionId()
        {
                return _globalTransactionId;
        }

        /*
         * Compares the bytes of the other Xid's global transaction id against the
         * bytes of this one.
         */
        public boolean equals(Object obj)
        {
             boolean equals = true;
             if (obj instanceof JRemoteXid)
             {
                JRemoteXid objXid = (JRemoteXid)obj;
                // A null global id on either side makes the Xids unequal, even when both ids are
                // null.
                if ((objXid.getGlobalTransactionId() == null) || (this.getGlobalTransactionId() == null))
                {
                    equals = false;
                }
                else
                {
                    byte[] objBytes = objXid.getGlobalTransactionId();
                    byte[] thisBytes = this.getGlobalTransactionId();

                    equals = Arrays.equals(objBytes, thisBytes);
                }
             }
             else
             {
                 equals = false;
             }

             return equals;
        }

        /*
         * Follows equals: the bytes of the global transaction id alone.
         */
        public int hashCode()
        {
                // Equal Xids have equal id bytes, so they also have equal hash codes.
                return Arrays.hashCode(_globalTransactionId);
        }
}
