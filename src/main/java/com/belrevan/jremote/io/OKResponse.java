package com.belrevan.jremote.io;

import java.io.IOException;

/**
 * The generic OK reply (type 503), with no fields; authentication accepts it.
 */
public class OKResponse extends Response {

	@Override
	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
	}

	@Override
	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
	}

	@Override
	public int getType() {
		return TYPE.OKResponse;
	}

	@Override
	public int getVersion() {
		return 0;
	}
}
