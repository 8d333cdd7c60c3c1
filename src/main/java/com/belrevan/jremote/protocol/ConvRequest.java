/*
 * Conversion request that carries a conversion type, a data string and a conversion specification.
 * writeObject sends the type as an int followed by the two strings, and readObject reads them back
 * in that order.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class ConvRequest extends JRemoteRequest {
    public static final int ICONV = 1;
    public static final int OCONV = 2;
    
    public ConvRequest() {
        // The value -1 marks a request not yet filled by readObject, outside both ICONV and OCONV.
        _convType = -1;
        _data = null;
        _conversion = null;
    }
    /**
     * The type is stored as given, with no check against ICONV or OCONV.
     */
    public ConvRequest(int type, String data, String conversion) {
        _convType = type;
        _data = data;
        _conversion = conversion;
    }
    public int getType() {
        return JRemoteObjectFactory.TYPE.ConvRequest;
    }
    public String getData() {
        return _data;
    }
    public String getConversion() {
        return _conversion;
    }
    public void writeObject(JBaseObjectWriter writer, int version) throws java.io.IOException  {
        writer.writeInt(_convType);
        writer.writeObject(_data);
        writer.writeObject(_conversion);
    }
    public void readObject(JBaseObjectReader reader, int version) throws java.io.IOException, ClassNotFoundException {
        _convType = reader.readInt();
        _data = (String)reader.readObject();
        _conversion=(String)reader.readObject();
    }
    //
    // Private members
    //
    private int _convType;
    private String _data;
    private String _conversion;
}
