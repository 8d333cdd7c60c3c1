/*
 * Abstract base for requests: reading and writing default to doing nothing and the version
 * defaults to 0, so subclasses override only what their wire format needs.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;

import java.io.IOException;

public abstract class JRemoteRequest implements JBaseSerializable {
	
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
	}
	@Override
	public int getVersion() {
		return 0;
	}
}
