/*
 * Response holding metadata rows keyed by string, each value a JDynArray built from raw bytes.
 * readObject reads a row count, then a key string and a byte object for each row.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.io.ByteObject;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;
import java.util.Hashtable;

public class EISMetaDataResponse extends JRemoteResponse {
    
    public EISMetaDataResponse() {

    }
    public JDynArray getRepositoryEntry(String key) {
        // Returns null for an unknown key; the table exists only after readObject has run.
        return (mdRespository.get(key));
    }
    public void writeObject(JBaseObjectWriter writer, int version)
	throws IOException {
    }
    public void readObject(JBaseObjectReader reader, int version)
	throws IOException, ClassNotFoundException {
        int numRows = reader.readInt();
        // The table is sized by the row count, and a later duplicate key replaces the earlier
        // entry.
        mdRespository = new Hashtable<String,JDynArray>(numRows);
        for (int i=0; i<numRows; i++) {
            String key = reader.readString();
            JDynArray value = new JDynArray(((ByteObject)reader.readObject()).getBytes());
            mdRespository.put(key,value);
        }

    }
    public int getType() {
	return JRemoteObjectFactory.TYPE.EISMetaDataResponse;
    }
    private Hashtable<String,JDynArray> mdRespository = null;
}
