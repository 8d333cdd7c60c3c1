package com.belrevan.jremote.io.inflow;

/**
 * Handles the frames of one client connection of the listener.
 */
public interface RequestHandler {

	RequestListenerService getListenerService();

	/**
	 * Handles one frame (without its length) and gives the framed reply to write back, empty when
	 * the reply goes by handleResponse, or null when the request failed.
	 */
	byte[] handleRequest(ClientHandle handle, byte[] requestBytes) throws RequestHandlerException;

	/** Writes a framed reply to the client, at once or through the listener's queue. */
	void handleResponse(ClientHandle handle, byte[] responseBytes) throws RequestHandlerException;

	void handleClose(ClientHandle handle);

	void handleTimeout(ClientHandle handle);
}
