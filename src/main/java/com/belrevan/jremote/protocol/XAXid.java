/*
 * Identifies an XA transaction branch by global transaction id, branch id and format id, and
 * reports type XAXid with version 0. writeObject sends one string object and then the format id as
 * an int.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.ByteTools;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class XAXid implements JBaseSerializable {
	private byte[]	_globalTransactionId	= null;
	private byte[]	_transactionBranchId	= null;
	private int		_formatId				= -1;

	public XAXid(byte[] globalTransId, byte[] branchId, int formatId) {
		_globalTransactionId = globalTransId;
		_transactionBranchId = branchId;
		_formatId = formatId;
	}

	public int getType() {
		return JRemoteObjectFactory.TYPE.XAXid;
	}

	public int getVersion() {
		return 0;
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
		// The string is the ByteTools.dumpBytes form of the global id, then an underscore, then
		// the dumpBytes form of the branch id. Both ids therefore travel as one object.
		writer.writeObject(ByteTools.dumpBytes(_globalTransactionId) + "_" + ByteTools.dumpBytes(_transactionBranchId));
		writer.writeInt(_formatId);
	}
}
