/*
 * Empty reply identified only by its type code from JRemoteObjectFactory, so receiving it is the
 * whole message, with no status or data to read.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

/**
 * Carries no payload: both read and write leave the stream untouched.
 */
public class TransactionResponse extends JRemoteResponse {

	public int getType() {
		return JRemoteObjectFactory.TYPE.TransactionResponse;
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {

	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {

	}
}
