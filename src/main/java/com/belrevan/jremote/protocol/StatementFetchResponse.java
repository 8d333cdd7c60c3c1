/*
 * Carries the result of a fetch: a status int followed by a JSubroutineParameters whose JDynArray
 * items are the rows. readObject and writeObject handle them in the same order.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JSubroutineParameters;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class StatementFetchResponse extends JRemoteResponse {

	private int					status;
	private JSubroutineParameters	params;

	public int getStatus() {
		return status;
	}

	/**
	 * Sets the given encoder and decoder on every JDynArray before returning the stored rows. The
	 * caller gets the same objects this response holds, with those settings applied. If nothing
	 * has been read yet, it returns null.
	 */
	public JSubroutineParameters getRows(CharsetEncoder charsetEncoder, CharsetDecoder charsetDecoder) {
		if (params != null) {
			for (JDynArray dynarr : params) {
				dynarr.setCharsetEncoder(charsetEncoder);
				dynarr.setCharsetDecoder(charsetDecoder);
			}
		}
		return params;
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
		writer.writeInt(status);
		writer.writeObject(params);
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException

	{
		status = reader.readInt();
		params = (JSubroutineParameters) reader.readObject();
	}

	public int getType() {
		return JRemoteObjectFactory.TYPE.StatementFetchResponse;
	}
}
