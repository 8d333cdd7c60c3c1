/*
 * Carries a read mode, a file name and a record key; writeObject sends them in that order as an
 * int and two objects, and readObject reads them back in the same order.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class ReadRecordRequest extends JRemoteRequest {

	/**
	 * These are the values 1 to 3 for readMode; the constructor stores whatever int it is given
	 * without checking it against them.
	 */
	public static final int MODE_READ				= 1;
	public static final int MODE_READU				= 2;
	public static final int MODE_READU_NONBLOCK		= 3;
	
	private int 		readMode;
	private String		fileName;
	private String		recordKey;
	
	public ReadRecordRequest(int readMode, String fileName, String recordKey) {
		this.readMode = readMode;
		this.fileName = fileName;
		this.recordKey = recordKey;
	}

	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
		readMode = in.readInt();
		fileName = (String)in.readObject();
		recordKey = (String)in.readObject();
	}

	@Override
	public void writeObject(JBaseObjectWriter out, int version)
			throws IOException {
		out.writeInt(readMode);
		out.writeObject(fileName);
		out.writeObject(recordKey);
	}

	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.ReadRecordRequest;
	}
}
