package com.belrevan.jremote.io.inflow;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One client connection of the listener, over a socket (a worker per client) or a socket channel
 * (the selector). Its session id stays the same for the life of the connection and no other live
 * connection has it.
 */
public class ClientHandle {

	private static final AtomicLong SESSIONS = new AtomicLong();

	private final Socket _socket;
	private final SocketChannel _channel;
	private final String _sessionId = String.valueOf(SESSIONS.incrementAndGet());

	public ClientHandle(Socket socket) {
		_socket = socket;
		_channel = null;
	}

	public ClientHandle(SocketChannel channel) {
		_socket = null;
		_channel = channel;
	}

	public Socket getSocket() {
		return _socket;
	}

	public SocketChannel getChannel() {
		return _channel;
	}

	public String getSessionId() {
		return _sessionId;
	}
}
