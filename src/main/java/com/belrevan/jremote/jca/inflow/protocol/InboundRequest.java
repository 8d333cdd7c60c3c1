package com.belrevan.jremote.jca.inflow.protocol;

import com.belrevan.jremote.io.JBaseSerializable;
import com.belrevan.jremote.io.inflow.ClientHandle;
import com.belrevan.jremote.io.inflow.RequestHandler;

/**
 * A request the database server sends to the adapter's listener.
 */
public interface InboundRequest extends JBaseSerializable {

	/**
	 * Carries the request out and gives the reply to write back, or null when the reply goes
	 * through the handler.
	 */
	JBaseSerializable execute(ClientHandle handle, RequestHandler handler);

	String getTransactionId();
}
