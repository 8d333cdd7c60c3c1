package com.belrevan.jremote.io;

import com.belrevan.jremote.jca.DebugController;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection wrapper that tells the debug controller when the jBASE debugger is waiting for input,
 * identifying the process by its port.
 */
public class DebugInterceptorConnection extends InterceptorConnection {
	/**
	 * The prompt used if debugger is running
	 **/
	private final static String DEBUG_INPUT_REQUIRED = "jBASE debugger->";
	private DebugController _debugController = null;
	private int _port = -1;

	/**
	 * Constructor
	 * @param dc The debug controller
	 * @param port originating process port
	 * @param c
	 * @param is
	 * @param os
	 */
	public DebugInterceptorConnection(DebugController dc, int port, AbstractJRemoteConnection c, InputStream is, OutputStream os) {
		super(c, is, os);
		_debugController = dc;
		_port = port;
	} 

	/**
	 * Called by {@link InterceptorConnection} when it has received output over the connection
	 * @param out received output string
	 */
	@Override
	protected void receivedOutput(String out) {
		if ( ( out != null ) && out.startsWith(DEBUG_INPUT_REQUIRED) ) {
			/*
			 * jBase is in debug mode in a client
			 */
		}
	}

	@Override
	protected void sendingInput(String input) {
	}

	@Override
	protected void receivedInputPrompt() {
		// Passes the port given at construction so the controller can tell which process is at the
		// prompt.
		_debugController.atDebugPrompt(_port);
	}
	

}
