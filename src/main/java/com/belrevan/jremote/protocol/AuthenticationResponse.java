/*
 * Response to authentication that carries one integer, a port number, written and read as a single
 * int.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;

import java.io.IOException;

public class AuthenticationResponse extends JRemoteResponse {
    public void writeObject(JBaseObjectWriter writer, int version)
	throws IOException {
        writer.writeInt(_portNumber);
    }
    public void readObject(JBaseObjectReader reader, int version)
	throws IOException, ClassNotFoundException {
        // The port stays 0 until readObject fills it from the stream.
        _portNumber = reader.readInt();
    }
    public int getType() {
        return 50;
    }
    public int getVersion() {
        return 0;
    }
    public int getPortNumber() {
        return _portNumber;
    }
    private int _portNumber;
}
