/*
 * Tracks managed database connections by their port number and lets console clients drive a
 * connection that waits at its debug prompt. registerConnection replaces the connection's
 * interceptor with a DebugInterceptorConnection joined to two pipes. The interceptor calls
 * atDebugPrompt whenever it waits for input. attach then writes the client's lines into one pipe,
 * waits until the connection reports its prompt again, and copies what came out of the other pipe.
 * _dbConnections is both the registry and the lock for the two port lists, and attach waits on it
 * for atDebugPrompt. The thread accepts up to MAX_CONNECTIONS console clients, each served by a
 * DebugClient.
 */
package com.belrevan.jremote.jca;

import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.io.DebugInterceptorConnection;
import com.belrevan.jremote.io.InterceptorConnection;
import com.belrevan.jremote.io.JConnectionImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;

public class DebugController extends Thread implements DebugControllerMBean, ConnectionEventListener {

	private static Logger logger = Logger.getLogger(DebugController.class.getName());
	
	private static final String ERROR_CONNECTION_NOT_FOUND = "Connection not found";
	private static final String ERROR_CONNECTION_NOT_DEBUG = "Connection is not waiting at debug prompt";
	private static final String ERROR_CONNECTION_ALREADY_ATTACHED = "A client is already attached to connection";

	private static final String COMMAND_DETACH = "detach";
	
	/**
	 * A console client that arrives when this many are counted gets "Too many users" and is
	 * disconnected.
	 */
	private static final int MAX_CONNECTIONS = 50;
	
	/** Stores the connections that the debugger is managing */
	private Map<Integer, JRemoteManagedConnection> _dbConnections = new HashMap<Integer, JRemoteManagedConnection>();
	
	/** Map the input/output streams of pipes that are used to drive the debug process */
	private Map<Integer, InputStream> _controlInStreams = new HashMap<Integer, InputStream>();
	/**
	 * Write end of the pipe the interceptor reads as its input; attach prints the client's lines
	 * into it.
	 */
	private Map<Integer, OutputStream> _controlOutStreams = new HashMap<Integer, OutputStream>();
	
	/**
	 * Ports waiting at their prompt; attach(Integer) moves a port from here to
	 * _attachedConnections, so a port is never in both through that path.
	 */
	private List<Integer> _debugConnections = new ArrayList<Integer>();
	private List<Integer> _attachedConnections = new ArrayList<Integer>();
	
	/**
	 * The interceptor each registered connection had before the debug one replaced it.
	 */
	private Map<Integer, InterceptorConnection> _savedICs = new HashMap<Integer, InterceptorConnection>();
	
	private int _port = -1;
	
	private AtomicInteger _numberOfConnections = new AtomicInteger(0);
	
	public DebugController(){ }
	
	public DebugController(int port) {
		_port = port;
	}
	
	public void run(){
		acceptConnections();
	}
	
	protected void acceptConnections(){
		try (ServerSocket server = new ServerSocket(_port)) {
			while (true){
				Socket connection = server.accept();
				if (getNumberOfConnections() >= MAX_CONNECTIONS){
					PrintStream pout = new PrintStream(connection.getOutputStream());
					pout.println("Too many users");
					connection.close();
				} else {
					new DebugClient(this, connection).start();
				}
			}
		} catch (InterruptedIOException e){
			// An InterruptedIOException, such as a socket timeout, ends accepting quietly at FINE
			// level.
			logger.log(Level.FINE, "This can be considered a normal exit", e);
		} catch (IOException e){
			logger.log(Level.SEVERE, "Unable to accept connections", e);
		}
	}
	
	protected int getNumberOfConnections() {
		return _numberOfConnections.intValue();
	}
	
	protected int clientConnected(){
		return _numberOfConnections.addAndGet(1);
	}
	
	protected int clientDisconnected(){
		return _numberOfConnections.decrementAndGet();
	}
	

	public void registerConnection(JRemoteManagedConnection mc) throws JRemoteException{
		
		// The connection must be a JConnectionImpl, because the interceptor is swapped through
		// that class.
		JConnectionImpl jConnection = (JConnectionImpl)mc.getConnection();
		synchronized (_dbConnections){
			Integer jbasePort = mc.getConnection().getPort();
			logger.log(Level.FINEST, "DebugController object [" + this.toString() + "] registering connection " + jbasePort);
			_dbConnections.put(jbasePort, mc);
			
			// Replace interceptor connection with debug connection
			InterceptorConnection savedCx = jConnection.getInterceptorConnection();
			_savedICs.put(jbasePort, savedCx);
			try {
				// The first pipe carries commands: attach writes to pos, and the debug interceptor
				// reads them from is.
				PipedOutputStream pos = new PipedOutputStream();
				InputStream is = new PipedInputStream(pos);
				
				// The second pipe carries output: the interceptor writes to os, and attach reads
				// it from pin.
				PipedInputStream pin = new PipedInputStream();
				OutputStream os = new PipedOutputStream(pin);
				jConnection.setInterceptorConnection(new DebugInterceptorConnection(this, jbasePort, savedCx.getConnection(), is, os));
				_controlOutStreams.put(jbasePort, pos);
				_controlInStreams.put(jbasePort, pin);
			}catch (IOException e){
				logger.log(Level.SEVERE, "An unexpected error occurred while registering connection", e);
			}
		}
		// Registering as listener lets connectionErrorOccurred remove the port when the connection
		// fails.
		mc.addConnectionEventListener(this);
	}
	
	public String sendCommand(Integer jbasePort, String cmd){
		
		// Errors come back in the same bracket form as output; for example, port 123 unknown gives
		// "[123][Connection not found]".
		if (!_dbConnections.containsKey(jbasePort)){
			return formatCommandReturn(jbasePort, ERROR_CONNECTION_NOT_FOUND);
		}
		
		if (_attachedConnections.contains(jbasePort)){
			return formatCommandReturn(jbasePort, ERROR_CONNECTION_ALREADY_ATTACHED);
		}
		
		if (!_debugConnections.contains(jbasePort)){
			return formatCommandReturn(jbasePort, ERROR_CONNECTION_NOT_DEBUG);
		}
		
		
		JRemoteManagedConnection mc = _dbConnections.get(jbasePort);
		Charset charset = mc.getConnection().getCharset();
		
		// The command is encoded in the connection's charset, or in the JVM default when it has
		// none.
		if (charset == null){
			charset = Charset.defaultCharset();
		}
		
		String rtn = null;
		try {
			// The whole command is buffered before attach reads it, whatever its length.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(os, true, charset.name());
			ps.println(cmd);
			// The trailing detach makes attach stop after this one command, instead of waiting for
			// more input that never comes.
			ps.println(DebugController.COMMAND_DETACH);
			ps.flush();
			InputStream bufferedCommand = new ByteArrayInputStream(os.toByteArray());
	
			ByteArrayOutputStream capturedOutput = new ByteArrayOutputStream();
			attach(jbasePort, bufferedCommand, capturedOutput);
			// The connection's interceptor writes terminal output as UTF-8.
			rtn = new String(capturedOutput.toByteArray(), "UTF-8");
		} catch (IOException e){
			logger.log(Level.SEVERE, "Error in sending debugger command", e);
			return formatCommandReturn(jbasePort, e.getMessage());
		}
		return formatCommandReturn(jbasePort, rtn);
	}
	
	
	/**
	 * Called by the interceptor when it waits for input; attach's wait loop polls for this entry.
	 */
	public void atDebugPrompt(int port) {
		synchronized (_dbConnections){
			_debugConnections.add(port);
		}
	}
	
	public boolean isAtDebugPrompt(int port){
		return _debugConnections.contains(port);
	}
	
	/**
	 * Moves a port from waiting to attached under the lock, and throws RuntimeException if the
	 * port is not waiting or is already attached.
	 */
	protected void attach(Integer port){
		synchronized (_dbConnections){
			if (!_debugConnections.contains(port)){
				throw new RuntimeException();
			} else {
				_debugConnections.remove(port);
			}
			
			if (_attachedConnections.contains(port)){
				throw new RuntimeException();
			} else {
				_attachedConnections.add(port);
			}
		}
	}

	@Override
	public void connectionClosed(ConnectionEvent ce) {}
	
	private String formatCommandReturn(Integer jbasePort, String output){
		return "[" + jbasePort + "][" + output + "]";
	}
	
	@Override
	public void connectionErrorOccurred(ConnectionEvent ce) {
		// When connections fail, remove from the list of active debugging
		// connections.
		try {
			// Only the two port lists and the registry entry are cleared; the pipes and saved
			// interceptor for the port stay in their maps.
			JRemoteManagedConnection mc = (JRemoteManagedConnection)ce.getSource();
			Integer jbasePort = mc.getConnection().getPort();
			synchronized (_dbConnections){
				_dbConnections.remove(jbasePort);
				_debugConnections.remove(jbasePort);
				_attachedConnections.remove(jbasePort);
			}
		}catch (JRemoteException e){
			logger.log(Level.SEVERE, "Error in handling connection error event", e);
		}
		
	}

	@Override
	public void localTransactionCommitted(ConnectionEvent ce) {}

	@Override
	public void localTransactionRolledback(ConnectionEvent ce) {}

	@Override
	public void localTransactionStarted(ConnectionEvent ce) {}

	/**
	 * Lists ports in ascending order, one per line, with their state; for example "[12] Waiting
	 * for debugger...\r\n".
	 */
	@Override
	public String listAllConnections() {
		StringBuffer sb = new StringBuffer();
		synchronized (_dbConnections){
			List<Integer> connections = new ArrayList<Integer>();
			Set<Integer> dcxSet = _dbConnections.keySet();
			for (Integer p : dcxSet){
				connections.add(p);
			}
			Collections.sort(connections);
			for (Integer p : connections){
				sb.append("[" + p + "]");
				
				if (_debugConnections.contains(p)){
					sb.append(" Waiting for debugger...");
				}
				if (_attachedConnections.contains(p)){
					sb.append(" Debugger attached");
				}
				sb.append("\r\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Calls expireNow on every registered connection and returns how many there were; the result
	 * is 0 when none are registered.
	 */
	@Override
	public int restartAllConnections() {
		int cx = 0;
		synchronized (_dbConnections){
			Set<Integer> dcxSet = _dbConnections.keySet();
			for (Integer p : dcxSet){
				_dbConnections.get(p).expireNow();
				cx++;
			}
		}
		return cx;
	}
	
	/**
	 * Returns a new list, so changing it does not change the registry.
	 */
	public Collection<JRemoteManagedConnection> getConnections(){
		List<JRemoteManagedConnection> connections = new ArrayList<JRemoteManagedConnection>();
		connections.addAll(_dbConnections.values());
		return connections;
	}
	
	public String attach(Integer port, InputStream in, OutputStream os) throws IOException {
		
		if (!_dbConnections.containsKey(port)){
			return ERROR_CONNECTION_NOT_FOUND;
		}
		
		if (!_debugConnections.contains(port)){
			return ERROR_CONNECTION_NOT_DEBUG;
		}
		
		attach(port);
		
	    InputStream debugOutput = _controlInStreams.get(port);
	    // Sends the client whatever the connection already wrote, such as its prompt, before any
	    // command.
	    writeOutput(debugOutput, os);
	
		String inputLine = null;
		BufferedReader inReader = new BufferedReader( new InputStreamReader( in ) );

		OutputStream debugProcess = _controlOutStreams.get(port);
		PrintStream ps = new PrintStream(debugProcess);
		boolean detachReceived = false;
		boolean commandSent = false;
		// Each line except "detach" goes to the connection; "detach" ends the loop without being
		// sent.
		while (!detachReceived && (inputLine = inReader.readLine()) != null){
			if (COMMAND_DETACH.equals(inputLine)){
				detachReceived = true;
				continue;
			}
			commandSent = true;
			ps.println(inputLine);
			ps.flush();
			
			try {
				synchronized (_dbConnections){
					// The port is taken out of the waiting list, so the wait below ends only when
					// the interceptor calls atDebugPrompt again after this command.
					_debugConnections.remove(port);
					long lastInput = System.currentTimeMillis();
					long waitTime = 0L;
					while (!detachReceived && !_debugConnections.contains(port)){
						// wait releases the lock, so atDebugPrompt can add the port; it polls
						// every 50 ms. More than 5000 ms after the line was sent, the session ends
						// as if detached; for example, a command that runs 6 s is left after about
						// 5 s.
						_dbConnections.wait(50L);
						waitTime = System.currentTimeMillis() - lastInput;
						if (waitTime > 5000L){
							detachReceived = true;
						}
					}
				}
			} catch (InterruptedException e){
				detachReceived = true;
			}
			writeOutput(debugOutput, os);
			
		}
		
		synchronized (_dbConnections){
			_attachedConnections.remove(port);
			// With no command sent the process still waits at its debug prompt.
			if (!commandSent && _dbConnections.containsKey(port)){
				_debugConnections.add(port);
			}
		}
		return "Disconnected from port " + port;
	}
	
	/**
	 * Copies only the bytes available now, so it never blocks; with none available it writes an
	 * empty array.
	 */
	private void writeOutput(InputStream prin, OutputStream os) throws IOException {
		    byte[] buf = new byte[prin.available()];
		    prin.read(buf);
		    os.write(buf);
		    os.flush();
	}

	
	
}
