/*
 * Response carrying one ByteObject payload, written and read as a single object and exposed
 * through getData.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.ByteObject;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.Response;

import java.io.IOException;

public class EchoResponse extends Response {
    
    public EchoResponse() {
        data = new ByteObject();
    }  

    public void writeObject(JBaseObjectWriter writer, int version)
        throws java.io.IOException
    {
        writer.writeObject(data);
    }

    public void readObject(JBaseObjectReader reader, int version)
        throws java.io.IOException, ClassNotFoundException
    {
        // Replaces the payload with whatever object the reader returns, cast to ByteObject.
        data = (ByteObject)reader.readObject();
    }

    public int getType()
    {
        return TYPE.EchoResponse;
    }

    public int getVersion()
    {
        return 0;
    }

    public ByteObject getData() {
        // Returns the held object itself, so changes made through it affect this response.
        return data;
    }

    private ByteObject data = null;
}
