package com.belrevan.jremote.io.inflow;

/**
 * Makes the request handler of each client connection of the listener.
 */
public interface RequestProcessingAbstractFactory {

	RequestHandler createRequestHandler(RequestListenerService rls);
}
