/*
 * Reply sent when no endpoint produced a result for an activation; it carries one informational
 * string, such as the "NOT PROCESSED" text that ActivationRequest uses.
 */
package com.belrevan.jremote.jca.inflow.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;

import java.io.IOException;
import java.util.logging.Logger;

public class NoEndpointActivatedResponse implements JBaseSerializable
{
        private static final Logger logger = Logger.getLogger(NoEndpointActivatedResponse.class.getName());

        private String _information = null;

        public NoEndpointActivatedResponse()
        {
                super();
        }

        public NoEndpointActivatedResponse(String info)
        {
                // Stored as given; null is accepted.
                _information = info;
        }

        public int getType()
        {
                return 301;
        }

        public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException
        {
            // Reads back the single string that writeObject wrote.
            _information = reader.readString();
        }

        public void writeObject(JBaseObjectWriter writer, int version) throws IOException
        {
            logger.finest("writing object");
            writer.writeObject(_information);
        }

        public String getInformation()
        {
            return _information;
        }

        public int getVersion()
        {
                return 0;
        }

}
