/*
 * Asks the peer to write a record. It sends a mode int, the file name, the record key and the
 * record contents as a JDynArray, and readObject reads them back in that same order.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class WriteRecordRequest extends JRemoteRequest {

	/**
	 * These are the values for writeMode. The constructor does not check the mode against them, so
	 * any int is sent as given.
	 */
	public static final int MODE_WRITE = 1;
	public static final int MODE_WRITEU = 2;
	public static final int MODE_WRITEU_NONBLOCK = 3;

	private int writeMode;
	private String fileName;
	private String recordKey;
	private JDynArray data;

	public WriteRecordRequest(int mode, String fileName, String recordKey, JDynArray data) {
		this.writeMode = mode;
		this.fileName = fileName;
		this.recordKey = recordKey;
		this.data = data;
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
		writer.writeInt(writeMode);
		writer.writeObject(fileName);
		writer.writeObject(recordKey);
		writer.writeObject(data);
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
		writeMode = reader.readInt();
		fileName = (String) reader.readObject();
		recordKey = (String) reader.readObject();
		// A fresh JDynArray is passed to reader.readObject, and whatever that call returns
		// replaces it as the record contents.
		data = new JDynArray();
		data = (JDynArray) reader.readObject(data);
	}

	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.WriteRecordRequest;
	}
}
