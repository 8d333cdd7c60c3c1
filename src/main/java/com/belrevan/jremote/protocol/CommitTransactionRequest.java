/*
 * Defines a request with no fields that only reports its type code from JRemoteObjectFactory.TYPE.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JRemoteObjectFactory;

public class CommitTransactionRequest extends JRemoteRequest {

	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.CommitTransactionRequest;
	}
}
