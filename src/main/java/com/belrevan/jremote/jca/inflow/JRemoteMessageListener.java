package com.belrevan.jremote.jca.inflow;

import com.belrevan.jremote.JDynArray;

/**
 * The message listener an application's endpoint implements to take activations.
 */
public interface JRemoteMessageListener {

	/**
	 * Takes the body of an activation and gives the reply, or null when this endpoint does not
	 * process it and the next one is tried.
	 */
	JDynArray onMessage(JDynArray message);
}
