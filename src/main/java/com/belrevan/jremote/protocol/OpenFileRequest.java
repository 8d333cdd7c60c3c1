/*
 * Holds one file name, written and read as a single object under the factory's OpenFileRequest
 * type code, with the base class version 0.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class OpenFileRequest extends JRemoteRequest {
	
	private String	fileName;
	
	public String getFileName() {
		return fileName;
	}

	public OpenFileRequest() {
	}
	public OpenFileRequest(String fileName) {
		this.fileName = fileName;
	}
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
		// The cast expects the reader to return a String for this slot.
		fileName = (String)in.readObject();
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
		out.writeObject(fileName);
	}
	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.OpenFileRequest;
	}
}
