/*
 * Reply to SetPropertiesRequest that carries no data of its own: readObject consumes one int from
 * the stream and discards it, and writeObject writes nothing.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;

import java.io.IOException;

public class SetPropertiesResponse extends JRemoteResponse {

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
		reader.readInt();
	}

	public int getType() {
		return TYPE.SetPropertiesResponse;
	}
}
