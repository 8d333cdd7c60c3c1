/*
 * Carries the outcome of a subroutine call: a status int followed by a JSubroutineParameters of
 * JDynArray values. readObject and writeObject handle them in the same order.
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

public class SubroutineResponse extends JRemoteResponse {

	private int						status;
	private JSubroutineParameters	params;

	public int getStatus() {
		return status;
	}

	/**
	 * Applies the caller's charset encoder and decoder to each JDynArray before handing back the
	 * stored parameters, so later conversions of those values use them. When params is null, as
	 * before readObject runs, null is returned.
	 */
	public JSubroutineParameters getParameters(CharsetEncoder charsetEncoder, CharsetDecoder charsetDecoder) {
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

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
		status = reader.readInt();
		params = (JSubroutineParameters) reader.readObject();
	}

	public int getType() {
		return JRemoteObjectFactory.TYPE.SubroutineResponse;
	}
}
