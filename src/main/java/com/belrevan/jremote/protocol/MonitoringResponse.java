/*
 * Holds one response string. readObject fills it with readString, and getResponse returns it, or
 * null if neither readObject nor the one-argument constructor set it.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

/**
 * Response whose whole body is one string, read with readString. Nothing is written from this
 * side.
 */
public class MonitoringResponse extends JRemoteResponse {
	private String _response;
	
	public MonitoringResponse(){
	}
	public MonitoringResponse(String response){
		_response = response;
	}
	
	public String getResponse() {
		return _response;
	}
	/**
	 * The body is empty, so a response built from a string sends none of it; only readObject
	 * populates the field.
	 */
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
	}
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
		_response=in.readString();
	}
	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.MonitoringResponse;
	}
	@Override
	public int getVersion() { return 0; }

}
