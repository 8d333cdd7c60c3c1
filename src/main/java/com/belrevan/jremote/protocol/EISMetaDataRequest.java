/*
 * Request with an empty body whose type comes from the factory's EISMetaDataRequest constant. Its
 * version comes from JRemoteRequest.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

/**
 * No payload in either direction; the type code alone identifies the request.
 */
public class EISMetaDataRequest extends JRemoteRequest {
    /**
     * The version argument is ignored here and in readObject, so every version gives the same
     * empty body.
     */
    public void writeObject(JBaseObjectWriter writer, int version)
    	throws IOException {
    }
    public void readObject(JBaseObjectReader reader, int version)
    	throws IOException, ClassNotFoundException {
    }
    public int getType() {
	return JRemoteObjectFactory.TYPE.EISMetaDataRequest;
    }
}
