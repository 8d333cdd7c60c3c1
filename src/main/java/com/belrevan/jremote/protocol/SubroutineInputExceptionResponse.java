package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;

import java.io.IOException;

public class SubroutineInputExceptionResponse extends JRemoteResponse {

	/**
	 * Starts empty, so error_message() does not return null before readObject has run.
	 */
	private String error_text_ = "";

	public SubroutineInputExceptionResponse() {
	}

	@Override
	public int getType() {
		return 406;
	}

	public String error_message() {
		return error_text_;
	}

	@Override
	public void writeObject(JBaseObjectWriter out, int handshake_version) throws IOException {
		out.writeObject( error_text_ );
	}

	@Override
	public void readObject(JBaseObjectReader in, int handshake_version) throws IOException, ClassNotFoundException {
		// Replaces the empty default with the text read from the stream.
		error_text_ = in.readString();
	}
}
