package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;

import java.io.IOException;

/**
 * Carries no payload: both read and write leave the stream untouched.
 */
public class TransactionResponse extends JRemoteResponse {

	public int getType() {
		return 303;
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {

	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {

	}
}
