/*
 * Carries one file name to the server. The name can be set in the constructor or later with
 * setFileName, and whatever the field holds when writeObject runs is what is sent; a null name
 * goes to the writer as it is.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

/**
 * Request naming a file to select. Only the file name is written, at body version 1.
 */
public class SelectFileRequest extends JRemoteRequest {
	
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	private String	fileName;
	
	public SelectFileRequest() {
	}
	public SelectFileRequest(String fileName) {
		this.fileName = fileName;
	}
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
		// readObject reads nothing back, so the name travels in the written direction only.
		out.writeObject(fileName);
	}
	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.SelectFileRequest;
	}
	@Override
	public int getVersion() {
		return 1;
	}
}
