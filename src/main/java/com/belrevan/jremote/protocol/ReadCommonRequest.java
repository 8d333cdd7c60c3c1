/*
 * Sends one name, set by the only constructor, as a string object. readObject casts what it reads
 * to String, so any other object type there throws ClassCastException.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

/**
 * Request whose body is the single name string. readObject and writeObject use the same form.
 */
public class ReadCommonRequest extends JRemoteRequest {

	private String 	_name;
	
	public ReadCommonRequest(String name) {
		_name = name;
	}

	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
		_name = (String)in.readObject();
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
		// A null name is passed to the writer unchanged.
		out.writeObject(_name);
	}
	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.ReadCommonRequest;
	}
}
