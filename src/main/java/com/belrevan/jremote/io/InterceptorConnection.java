package com.belrevan.jremote.io;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.protocol.InputOutputResponse;
import com.belrevan.jremote.protocol.JRemoteRequest;
import com.belrevan.jremote.protocol.RemoteInputRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A connection which intercepts communication with server to handle responses issued by the
 * server to the client (i.e. the responses other than the normal data responses which indicate
 * a request has completed.
 * 
 *
 */
public class InterceptorConnection extends AbstractJRemoteConnection {

	private static Logger logger = Logger.getLogger(InterceptorConnection.class.getName());	
	
	private AbstractJRemoteConnection _connection = null;
	
	/**
	 * used to read input from user, e.g. when a JBC program issues a remote
	 * inpurt request
	 */
	private BufferedReader _reader = null;

	/**
	 * used to write output from a JBC program to the user, e.g. when a JBC
	 * program issues a remote output request
	 */
	private Writer _writer = null;

	
	public InterceptorConnection(AbstractJRemoteConnection connection, InputStream is, OutputStream os) {
		_connection = connection;
		setInputStream(is);
		setOutputStream(os);
	}

	public AbstractJRemoteConnection getConnection() {
		return _connection;
	}

	/**
	 * sets the output which is used for remote OUTPUT statements.
	 * 
	 * a UTF-8 writer is created from the supplied OutputStream
	 * 
	 * @param out output stream used to send data to the user
	 */
	public void setOutputStream(OutputStream out) {
		try {
			if (out != null)
				_writer = new OutputStreamWriter(out, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			assert false;
		}
	}

	/**
	 * sets the output which is used for remote OUTPUT statements
	 * 
	 * @param writer
	 *            output writer used to send data to the user
	 */
	public void setTerminalOutputWriter(Writer writer) {
		_writer = writer;
	}

	/**
	 * sets the input stream used for remote input statements
	 * 
	 * an InputStreamReader is created from the supplied InputStream and a
	 * BufferedReader which performs character encode/decode is created around
	 * that.
	 * 
	 * @param in
	 *            the input stream which is used to read data from the user
	 */
	public void setInputStream(InputStream in) {
		if (in != null)
			_reader = new BufferedReader(new InputStreamReader(in));
	}

	/**
	 * gets the reader used to read text input from the user. This BufferedReader
	 * supports character encoding and decoding directly.
	 * 
	 * @return a BufferedReader used to read text from the user
	 */
	public Reader getReader() {
		return _reader;
	}

	/**
	 * gets the writer used to send data to the user
	 * 
	 * @return the writer used to send text to the user
	 */
	public Writer getWriter() {
		return _writer;
	}

	/**
	 * close: close connection to the JBase server
	 */
	@Override
	public void close() throws JRemoteException {
		_connection.close();
	}

	/**
	 * send: send a packet of data to the JBase server. This is method is used
	 * to send packets of data as defined by the JBase Remote protocol. Only
	 * JRemoteRequests can be sent via this method.
	 * 
	 * @param request
	 *            a JRemoteRequest to send to the JBaseRemote Server
	 * @throws JRemoteException
	 */
	@Override
	public void send(JRemoteRequest request) throws JRemoteException {
		_connection.send(request);
	}
	
	/**
	 * receive: receive a response packet of data from the JBase server. The
	 * response is read completely and this method blocks until the entire
	 * response is available. Appropriate actions are taken to handle out of
	 * band responses sent by the server. Out of band responses are those which
	 * are not the normal DataResponses associated with JRemoteRequests.
	 * 
	 * 
	 * @return a JRemoteResonpse of the appropriate type
	 * 
	 * @throws JRemoteException
	 */
	@Override
	public Response receive() throws JRemoteException {
		
		// details of a response
		Response response = null;
				
		// keep receiving until a response other than an input/output request arrives
		boolean responseOK = false;
		while (!responseOK) {
			responseOK = true; // presume all is well
			
			response = _connection.receive();
			if (response instanceof InputOutputResponse) {
				responseOK = false;
				
				InputOutputResponse ior = (InputOutputResponse)response;
				int command = ior.getCommand();
				
				// see if the server is asking us to show some output
				if (command == InputOutputResponse.OUTPUTCMD) {
					if (_writer != null) {
						try {
							JDynArray outputArray = ior.getOutput();
							byte[] buf = outputArray.getBytes();
							if ((buf != null) && (buf.length > 0) && (buf[0] != 27)) {
								String out = null;
					            if (getCharsetDecoder() != null)
					            	out = getCharsetDecoder().decode(ByteBuffer.wrap(buf)).toString();
					            else
									out = new String(buf, "UTF-8");
					            receivedOutput(out);
					            _writer.write(out);
							}
							_writer.flush();
						} catch (IOException ioe) {
							throw new JRemoteException();
						}
					}
				} else if (command == InputOutputResponse.INPUTCMD) {
					if (_reader == null) {
						throw new MissingInputHandlerException("Connection not configured to handle input");
					}
					try {
						// notify that an input prompt has been received
						receivedInputPrompt();
						
						// read input from client
						String line = _reader.readLine();
						
						sendingInput(line);
						
		                // send input to the server
		                send(new RemoteInputRequest(line));
					} catch (IOException e) {
						// No input reaches the server, so no reply will come: the call ends here.
						logger.log(Level.SEVERE, "An error occurred while handling input", e);
						throw new JRemoteException("An error occurred while handling input");
					}
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Invoked when output data has been received from the server but before it
	 * has been written to the user via the writer
	 * 
	 * @param str the string which is about to be sent to the user
	 */
	protected void receivedOutput(String str) {
	}

	/**
	 * Invoked when a prompt requesting input from the user is received from the server.
	 */
	protected void receivedInputPrompt() {
	}
	
	/**
	 * Invoked when input which will be sent to the server has been entered by
	 * the user.
	 * 
	 * @param input the string the user has entered
	 */
	protected void sendingInput(String input) {		
	}

	@Override
	public int getPortNumber() {
		return getConnection().getPortNumber();
	}	
	
}
