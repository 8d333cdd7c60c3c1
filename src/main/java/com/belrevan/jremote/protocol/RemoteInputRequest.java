/*
 * Carries one line of text, written as an object and read back with readString, under the
 * RemoteInputRequest type code.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;

import java.io.IOException;

public class RemoteInputRequest extends JRemoteRequest {
	
	private String inputLine;
	
	/**
	 * The line is stored as given; null is not rejected.
	 */
	public RemoteInputRequest(String line){
		inputLine = line;
	}
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
		inputLine = in.readString();
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version)
			throws IOException {
		out.writeObject(inputLine);
	}
	@Override
	public int getType() {
		return TYPE.RemoteInputRequest;
	}
	public String getInputLine(){
		return inputLine;
	}
}
