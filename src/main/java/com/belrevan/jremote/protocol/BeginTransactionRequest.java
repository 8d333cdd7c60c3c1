/*
 * Defines a request with no fields that only reports its type code, taken from
 * JRemoteObjectFactory.TYPE.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JRemoteObjectFactory;

public class BeginTransactionRequest extends JRemoteRequest {

	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.BeginTransactionRequest;
	}
}
