/*
 * Serves one line-based console session over a socket, on its own thread. run greets the user,
 * then reads each line and passes it to performDebuggerCommand, which parses it and calls the
 * DebugController. run prints the result and a new prompt. The controller's connection count goes
 * up at the start of run and down in its finally block. The session ends on quit, on a failed
 * attach, or when the input ends.
 */
package com.belrevan.jremote.jca;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manage debug connection to managed connections
 */
public class DebugClient extends Thread {
	
	private static Logger logger = Logger.getLogger(DebugClient.class.getName());
	
	private static final String COMMAND_SUCCESSFUL = "OK";
	private static final String PROMPT = "(TAFC) ";
	
	private DebugController _debugController = null;
	private Socket _client = null;
	private InputStream _in = null;
	private OutputStream _os = null;
	/**
	 * Set by quit or by an attach that throws; it is checked before each line is read.
	 */
	private boolean _stop = false;
	
	protected DebugClient(){ }
	
	protected DebugClient(DebugController dc){
		_debugController = dc;
	}
	
	public DebugClient(DebugController dc, Socket client){
		_debugController = dc;
		_client = client;
	}
	
	public void run(){
		BufferedReader r = null;
		try {
			// The matching clientDisconnected in finally runs even when getting the streams fails.
			_debugController.clientConnected();
			_in = _client.getInputStream();
			_os = _client.getOutputStream();
			r = new BufferedReader( new InputStreamReader( _in ) );
			PrintStream pso = new PrintStream(_os);
			pso.println("Welcome to the TAFC debugger.");
			pso.println(getHelpOutput());
			pso.print(PROMPT);
			pso.flush();
			String cmd = null;
			while (!_stop && (cmd = r.readLine()) != null){
				pso.println(performDebuggerCommand(cmd));
				pso.print(PROMPT);
				pso.flush();
			}	
		} catch (IOException e){
			logger.log(Level.WARNING, "An error occurred while handling client input", e);
		} finally {
			_debugController.clientDisconnected();
			try {
				_client.close();
			} catch (IOException e){
				logger.log(Level.WARNING, "An error occurred while closing client connection", e);
			}
		}
	}
	
	/**
	 * Trims the line, collapses runs of spaces and splits on single spaces; for example "  attach
	 * 123 " gives ["attach", "123"]. An empty line gives [""], which matches no command. Only null
	 * input gives null.
	 */
	private String[] getCommands(String cmd){
		if (cmd != null){
			cmd = cmd.trim();
			cmd = cmd.replaceAll("[ ]{2,}", " ");
			String[] cmds = cmd.split(" ");
			if (cmds.length > 0){
				return cmds;
			}
		}
		return null;
	}
	
	public String performDebuggerCommand(String cmd){
		String[] cmds = getCommands(cmd);
		if (cmds != null && cmds.length > 0){
			String operation = cmds[0];
			
			// list, restart and attach ignore case, while ? and quit must match exactly.
			if ("list".equalsIgnoreCase(operation)){
				return _debugController.listAllConnections();
			} else if ("restart".equalsIgnoreCase(operation)){
				int noCxs = _debugController.restartAllConnections();
				if (noCxs <= 0){
					return "No connections restarted";
				}
				return COMMAND_SUCCESSFUL;
			} else if ("?".equals(operation)){
				return getHelpOutput();
			} else if ("quit".equals(operation)){
				try {
					_client.close();
					// _stop is set only when the close succeeds; after a successful close, the
					// next readLine in run would fail anyway.
					_stop = true;
				} catch (IOException e){
					logger.log(Level.WARNING, "An error occurred while closing client connection", e);
				}
				return "Connection closed";
			} else if ("attach".equalsIgnoreCase(operation)){
				if (cmds.length > 1){
					String portStr = cmds[1];
					int port = -1;
					try {
						port = Integer.valueOf(portStr);
					} catch (NumberFormatException e){
						return "Attach command must be supplied with port to attach to.  e.g.  attach 123";
					}
					try {
						// Hands this session's raw socket streams to the controller, which relays
						// lines until it reads "detach".
						return _debugController.attach(Integer.valueOf(port), _in, _os);
					} catch (IOException e){
						// A failure while attached ends the whole session after this reply is
						// printed.
						_stop = true;
						return "Attach command must be supplied with port to attach to.  e.g.  attach 123";
					}
				} else {
					return "Attach command must be supplied with port to attach to.  e.g.  attach 123";
				}
			} else if (operation.startsWith("[") && cmds.length > 1){
				int idx = operation.indexOf("]");
				
				if (idx > 1){
					String portStr = operation.substring(1, idx);
					int jbasePort = -1;
					boolean portValid = false;
					try {
						jbasePort = Integer.valueOf(portStr);
						portValid = true;
					} catch (NumberFormatException e){}
					
					String debugCmd = null;
					if (cmd.length() > idx) {
						debugCmd = cmd.substring(idx + 1);
						debugCmd = debugCmd.trim();
					}
				
					if (portValid && debugCmd != null){
						return _debugController.sendCommand(jbasePort, debugCmd);
					}			
				}
			}
		}
		// Reached by every line that matches no command or has a bad argument.
		return "Supplied command is invalid - Enter '?' for list of valid commands";
	}
	
	private String getHelpOutput(){
		return "? -- Display this help menu.\r\n" +
			   "attach PORT -- Attach to a connection using PORT value.  See 'list' command.\r\n" +
			   "list -- List all the available connections.\r\n" +
			   "restart -- Flag all the connections to restart.\r\n" +
			   "quit -- Disconnect from the TAFC debugger.";
	}
	
	
}
