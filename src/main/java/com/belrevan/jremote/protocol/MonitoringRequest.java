/*
 * Carries one command string set by the constructor. The no-argument constructor leaves it null,
 * and writeObject then passes null to the writer.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

/**
 * Request whose whole body is one command string, written as an object, at body version 0.
 */
public class MonitoringRequest extends JRemoteRequest {
	private String _command;
	
	public MonitoringRequest(){
	}
	public MonitoringRequest(String command){
		_command = command;
	}
	
	/**
	 * This is package-private, so only classes in this package can read the command back.
	 */
	String getCommand() {
		return _command;
	}

	/**
	 * Nothing is read, so an instance filled only by readObject keeps a null command.
	 */
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
	}

	@Override
	public void writeObject(JBaseObjectWriter out, int version)
			throws IOException {
		out.writeObject(_command);
	}

	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.MonitoringRequest;
	}
	@Override
	public int getVersion() { return 0; }

}
