/*
 * Holds a single JDynArray value that is only read from the stream; getValue applies the caller's
 * charset encoder and decoder to it before returning it.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class ReadCommonResponse extends JRemoteResponse {

	private JDynArray 		_value = null;
	
	public ReadCommonResponse() {
	}

	public JDynArray getValue(CharsetEncoder encoder, CharsetDecoder decoder) {
		if (_value != null) {
			_value.setCharsetEncoder(encoder);
			_value.setCharsetDecoder(decoder);
		}
		return _value;
	}

	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.ReadCommonResponse;
	}
	
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
		_value = new JDynArray();
		// The return value of readObject is not kept, so the value held is the fresh array the
		// reader was given to fill.
		in.readObject(_value);
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
	}
}
