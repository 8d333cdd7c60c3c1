/*
 * Builds an XAXid from the global transaction id, branch id and format id. It writes that XAXid as
 * the sole object of an XAEndTransactionRequest message. The arrays are held by reference.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class XAEndTransactionRequest extends JRemoteRequest {

	private XAXid xid = null;

	public XAEndTransactionRequest(byte[] globalTransId, byte[] branchId, int formatId) {
		xid = new XAXid(globalTransId, branchId, formatId);
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
		writer.writeObject(xid);
	}

	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.XAEndTransactionRequest;
	}

}
