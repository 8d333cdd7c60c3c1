/*
 * Carries one file name in a request object: writeObject puts the name on the wire as a single
 * object, getType returns the factory's FileStatusRequest code, and getVersion reports format
 * version 1.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class FileStatusRequest extends JRemoteRequest {
	
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Set by the second constructor or by setFileName; the no-argument constructor leaves it null.
	 */
	private String	fileName;
	
	public FileStatusRequest() {
	}
	public FileStatusRequest(String fileName) {
		this.fileName = fileName;
	}
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
		out.writeObject(fileName);
	}
	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.FileStatusRequest;
	}
	@Override
	public int getVersion() {
		return 1;
	}
}
