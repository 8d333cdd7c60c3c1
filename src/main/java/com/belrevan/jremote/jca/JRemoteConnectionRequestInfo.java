package com.belrevan.jremote.jca;

import com.belrevan.jremote.JConnectionCallbackHandler;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * The request information of a connection asked for with a callback handler; two requests match
 * when they carry the same handler.
 */
public class JRemoteConnectionRequestInfo implements ConnectionRequestInfo {

	private final JConnectionCallbackHandler _callbackHandler;

	public JRemoteConnectionRequestInfo(JConnectionCallbackHandler callbackHandler) {
		_callbackHandler = callbackHandler;
	}

	public JConnectionCallbackHandler getCallbackHandler() {
		return _callbackHandler;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof JRemoteConnectionRequestInfo
				&& ((JRemoteConnectionRequestInfo) other)._callbackHandler == _callbackHandler;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(_callbackHandler);
	}
}
