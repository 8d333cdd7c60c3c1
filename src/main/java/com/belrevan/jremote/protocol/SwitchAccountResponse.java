/*
 * Reply to an account switch. readObject takes one int status from the stream and getStatus
 * returns it, which is 0 before any read. writeObject writes nothing, so this class never sends
 * the status.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class SwitchAccountResponse extends JRemoteResponse {

	private int	_status;

	public int getStatus() {
		return _status;
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
	}

	/**
	 * The status is the only value taken from the reply.
	 */
	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
		_status = reader.readInt();
	}

	public int getType() {
		return JRemoteObjectFactory.TYPE.SwitchAccountResponse;
	}
}
