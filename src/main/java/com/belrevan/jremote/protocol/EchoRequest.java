/*
 * Echo request that carries a byte payload, written and read as a single ByteObject.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.ByteObject;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;

import java.io.IOException;
import java.util.logging.Logger;

public class EchoRequest extends JRemoteRequest {

    public EchoRequest() {
        // The default payload comes from the no-argument ByteObject constructor and is replaced by
        // readObject.
        data = new ByteObject();
    }

    public EchoRequest(int len) throws IOException {
        data = new ByteObject(len);
        // Moving the buffer position to len marks len bytes as written, so the payload has that
        // length.
        data.getByteBuffer().position(len);
    }

    public void writeObject(JBaseObjectWriter writer, int version)
        throws java.io.IOException
    {
        writer.writeObject(data);
    }

    public void readObject(JBaseObjectReader reader, int version)
        throws java.io.IOException, ClassNotFoundException
    {
        data = (ByteObject)reader.readObject();
    }

    public int getType()
    {
           return TYPE.EchoRequest;
    }

    protected static final Logger log = 
        Logger.getLogger(EchoRequest.class.getName());

    public int getVersion()
    {
           return 0;
    }

    private ByteObject data = null;
}
