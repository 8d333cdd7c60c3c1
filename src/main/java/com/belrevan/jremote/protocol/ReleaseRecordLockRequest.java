/*
 * Request to check or release the lock on one record, named by file and key, with the action given
 * by CHECK_LOCK or RELEASE_LOCK. It is built and written on the sending side: writeObject emits an
 * int and then two objects, while readObject consumes nothing from the stream.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class ReleaseRecordLockRequest extends JRemoteRequest {
	
	public static final int CHECK_LOCK		=1;
	public static final int RELEASE_LOCK	=2;
		
	private int 		lockRequest;
	private String		fileName;
	private String		recordKey;
	
	
	/**
	 * The argument order differs from the wire order. lockRequest, which is CHECK_LOCK or
	 * RELEASE_LOCK, is written first, then fileName and recordKey.
	 */
	public ReleaseRecordLockRequest(String fileName, String recordKey, int lockRequest) {
		this.lockRequest = lockRequest;
		this.fileName = fileName;
		this.recordKey = recordKey;
	}

	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
	}

	@Override
	public void writeObject(JBaseObjectWriter out, int version)
			throws IOException {
		// lockRequest is written as given, since nothing checks that it is 1 or 2.
		out.writeInt(lockRequest);
		out.writeObject(fileName);
		out.writeObject(recordKey);
	}

	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.ReleaseRecordLockRequest;
	}
}
