/*
 * Reply carrying the bytes an endpoint returned for an activation; the bytes are written as a
 * JDynArray and read back into a byte array.
 */
package com.belrevan.jremote.jca.inflow.protocol;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;

import java.io.IOException;
import java.util.logging.Logger;

public class ActivationResponse implements JBaseSerializable
{
        private static final Logger logger = Logger.getLogger(ActivationResponse.class.getName());

        private byte[] _message = null;

        public ActivationResponse()
        {
                super();
        }

        public ActivationResponse(byte[] message)
        {
                // Keeps the caller's array as it is, without copying.
                _message = message;
        }

        public int getType()
        {
                // Type code of this reply; ActivationRequest.sendReply sends it when an endpoint
                // returned bytes.
                return 302;
        }

        public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException
        {
            JDynArray message = new JDynArray();
            // Reads into the JDynArray passed in and casts the result; a null result leaves
            // _message null.
            message = (JDynArray)reader.readObject(message);
            if (message != null)
            {
                _message = message.getBytes();
            }
        }

        public void writeObject(JBaseObjectWriter writer, int version) throws IOException
        {
            logger.finest("writing object");
            writer.writeObject(new JDynArray(_message));
        }

        public byte[] getMessage()
        {
            return _message;
        }

        public int getVersion()
        {
                return 0;
        }

}
