/*
 * Serves one client socket. It reads length-prefixed request frames in a loop, passes each payload
 * to the RequestHandler and writes back any non-null response. The loop ends when the stream ends,
 * on a socket or I/O error, on a handler exception, or after release sets the closed flag and
 * closes the socket from another thread. After the loop, the socket is closed and the listener
 * service's active-connection count is decremented.
 */
package com.belrevan.jremote.io.inflow;

import com.belrevan.jremote.io.ByteTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.work.Work;

public class RequestListenerThread extends Thread implements Work {

	private static final Logger logger = Logger.getLogger(RequestListenerThread.class.getName());
	
	private ClientHandle _clientHandle = null;
	/**
	 * Passed to setSoTimeout in run; 0, the value the three-argument constructor uses, means reads
	 * wait with no time limit.
	 */
	private int _socketTimeout = 0;
	private RequestHandler _requestHandler = null;
	private RequestListenerService _requestListenerService = null;
	/**
	 * Checked only between frames, so a loop blocked in a read is ended by release closing the
	 * socket, not by this flag.
	 */
	private boolean _closed = false;
	
	public RequestListenerThread(RequestListenerService rls, RequestHandler h, Socket s){
		this(rls, h, s, 0);
	}
	
	public RequestListenerThread(RequestListenerService rls, RequestHandler h, Socket s,
			int socketTimeout){
		_requestListenerService = rls;
		_requestHandler = h;
		_clientHandle = new ClientHandle(s);
		_socketTimeout = socketTimeout;
	}
	
	@Override
	public void run() {
		Socket socketHandle = _clientHandle.getSocket();
		try {
			socketHandle.setSoTimeout(_socketTimeout);
			DataInputStream rdis = new DataInputStream(new BufferedInputStream(socketHandle.getInputStream()));
			DataOutputStream rdos = new DataOutputStream(new BufferedOutputStream(socketHandle.getOutputStream()));
	
			while (!_closed){
				byte[] rootLengthBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
				// readFully throws EOFException if the stream ends before the whole prefix
				// arrives, which ends the loop at FINEST level.
				rdis.readFully(rootLengthBuf);
				// ByteBuffer's default byte order is big-endian, so prefix bytes 00 00 01 00 give
				// a length of 256.
				int serializedDataLen = ByteBuffer.wrap(rootLengthBuf).getInt();
				byte[] request = readRequest(rdis, serializedDataLen);
				byte[] response = _requestHandler.handleRequest(_clientHandle, request);
				// null: the request failed and has no reply
				if (response != null) {
					rdos.write(response);
					rdos.flush();
				}
			}
		} catch (EOFException e){
			logger.log(Level.FINEST, "Connection closed or timeout, client read loop stopped", e);
		} catch (SocketException e){
			logger.log(Level.FINEST, "Connection reset, client read loop stopped", e);
		} catch (RequestHandlerException rhe){
			logger.log(Level.SEVERE, "Fatal error occurred, client read loop stopped", rhe);
		} catch (IOException e){
			logger.log(Level.SEVERE, "Fatal error occurred, client read loop stopped", e);
		} finally {
			try {
				socketHandle.close();
			} catch (IOException e){
			}
		}
		
		// Reached after a normal loop exit or any of the caught exceptions, once the socket is
		// closed.
		_requestListenerService.decrementActiveConnections();
	}

	/**
	 * Copies exactly length bytes through a buffer of at most 8192 bytes, so memory grows with the
	 * data that actually arrives rather than with the declared length. For example, 20000 may
	 * arrive as reads of 8192, 8192 and 3616, and a short read just loops again. A length of 0
	 * returns an empty array without reading.
	 */
	private static byte[] readRequest(DataInputStream in, int length) throws IOException {
		if (length < 0){
			throw new IOException("Invalid request length " + length);
		}
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0){
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0){
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	@Override
	public void release() {
		logger.fine("release called");
		try {
			// The flag stops another frame from starting; closing the socket afterwards makes a
			// read pending in run fail with SocketException.
			_closed = true;
			_requestHandler.handleClose(_clientHandle);
			_clientHandle.getSocket().close();
		} catch (IOException e){
			logger.log(Level.WARNING, "An error occurred during release", e);
		}
	}
	
	/**
	 * Once the thread has been closed, then it cannot be reused.  This method
	 * can be useful to determine if it is safe to attempt to re-use this thread.   
	 * If this method returns true, then reuse should not be attempted.
	 */
	public boolean isClosed(){
		return _closed;
	}

}
