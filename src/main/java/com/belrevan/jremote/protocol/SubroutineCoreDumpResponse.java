package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;

import java.io.IOException;

public class SubroutineCoreDumpResponse extends JRemoteResponse {

	/**
	 * Starts empty, so uuid() does not return null before readObject has run.
	 */
	private String core_uuid_ = "";

	public SubroutineCoreDumpResponse() {
	}

	@Override
	public int getType() {
		return 405;
	}

	public String uuid() {
		return core_uuid_;
	}

	@Override
	public void writeObject(JBaseObjectWriter out, int handshake_version) throws IOException {
		out.writeObject( core_uuid_ );
	}

	@Override
	public void readObject(JBaseObjectReader in, int handshake_version) throws IOException, ClassNotFoundException {
		// Replaces the empty default with the string read from the stream.
		core_uuid_ = in.readString();
	}
}
