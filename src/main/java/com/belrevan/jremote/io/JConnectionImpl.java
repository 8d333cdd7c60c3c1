package com.belrevan.jremote.io;

import com.belrevan.jremote.EISMetaDataRepository;
import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JExecuteResults;
import com.belrevan.jremote.JFile;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.JSelectList;
import com.belrevan.jremote.JStatement;
import com.belrevan.jremote.JSubroutineCoreDumpException;
import com.belrevan.jremote.JSubroutineInputException;
import com.belrevan.jremote.JSubroutineNotFoundException;
import com.belrevan.jremote.JSubroutineParameters;
import com.belrevan.jremote.JXAConnection;
import com.belrevan.jremote.protocol.BeginTransactionRequest;
import com.belrevan.jremote.protocol.CallSubroutineRequest;
import com.belrevan.jremote.protocol.CommitTransactionRequest;
import com.belrevan.jremote.protocol.ConvRequest;
import com.belrevan.jremote.protocol.ConvResponse;
import com.belrevan.jremote.protocol.DateTimeRequest;
import com.belrevan.jremote.protocol.DateTimeResponse;
import com.belrevan.jremote.protocol.EISMetaDataRequest;
import com.belrevan.jremote.protocol.EISMetaDataResponse;
import com.belrevan.jremote.protocol.EchoRequest;
import com.belrevan.jremote.protocol.EchoResponse;
import com.belrevan.jremote.protocol.JExecuteRequest;
import com.belrevan.jremote.protocol.JRemoteRequest;
import com.belrevan.jremote.protocol.JediResponse;
import com.belrevan.jremote.protocol.MonitoringRequest;
import com.belrevan.jremote.protocol.MonitoringResponse;
import com.belrevan.jremote.protocol.OpenFileRequest;
import com.belrevan.jremote.protocol.ReadCommonRequest;
import com.belrevan.jremote.protocol.ReadCommonResponse;
import com.belrevan.jremote.protocol.RollbackTransactionRequest;
import com.belrevan.jremote.protocol.SubroutineCoreDumpResponse;
import com.belrevan.jremote.protocol.SubroutineInputExceptionResponse;
import com.belrevan.jremote.protocol.SubroutineResponse;
import com.belrevan.jremote.protocol.SwitchAccountRequest;
import com.belrevan.jremote.protocol.SwitchAccountResponse;
import com.belrevan.jremote.protocol.XACommitTransactionRequest;
import com.belrevan.jremote.protocol.XAEndTransactionRequest;
import com.belrevan.jremote.protocol.XAPrepareTransactionRequest;
import com.belrevan.jremote.protocol.XARollbackTransactionRequest;
import com.belrevan.jremote.protocol.XAStartTransactionRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * @see com.belrevan.jremote.JConnection
 */
public class JConnectionImpl 
implements JXAConnection {
	
	/**
	 * @member	a logger with the configured class name.
	 */
	private static Logger logger = Logger.getLogger(JConnectionImpl.class.getName());
	
	/**
	 * @member this is the interceptor connection by which all physical interactions
	 * 		will take place.
	 */
	private InterceptorConnection _connection = null;
	
	/**
	 * Default constructor. One should never need to invoke this constructor
	 * directly.
	 */
	public JConnectionImpl() {
		// The no-argument constructor leaves _connection null. setInterceptorConnection must be
		// called before any method that talks to the server, or those calls fail with a
		// NullPointerException.
		logger.log(Level.FINEST, "JConnectionImpl (Constructor)");
	}

	/**
	 * Constructor which takes the initialised connection resource. 
	 */
	public JConnectionImpl(AbstractJRemoteConnection connection) {
		// This form always attaches System.in for terminal input. The Properties form attaches it
		// only when asked.
		init(connection, true, null);
	}
	
	/**
	 * Constructor which takes the initialized connection resource and the properties.
	 * 
	 * @param connection
	 * @param cxProps
	 */
	public JConnectionImpl(AbstractJRemoteConnection connection, Properties cxProps) {
		boolean allowInput = false;
		
		if(cxProps!=null) {
			String aiProp = cxProps.getProperty("allow_input");
			// Only the text "true", in any letter case, enables input. A missing property, null
			// properties or any other value leaves input off.
			allowInput = aiProp!=null && aiProp.equalsIgnoreCase("true");
		}
		
		init(connection, allowInput, cxProps);
	}
	
	/**
	 * Meant to be created only by JDBC or IO classes, such as when
	 * adding listeners and so on. User code will not typically invoke 
	 * this constructor directly.
	 */
	protected JConnectionImpl(InterceptorConnection connection) { 
		init(connection, null);
	}
	
	/**
	 * Common stuff for all constructors, in order to avoid repetition.
	 */
	protected void init(AbstractJRemoteConnection connection, boolean allowInput, Properties cxProps) {
		InputStream in = null;
		
		if(allowInput) {
			logger.log(Level.FINE, "Initialised connection using System.in and System.out");
			in = System.in;
		}
		else {
			logger.log(Level.FINE, "Initialised connection using System.out");
		}
		
		// Terminal output always starts on System.out. setOutputStream or setTerminalOutputWriter
		// can redirect it later.
		init(new InterceptorConnection(connection, in, System.out), cxProps);
	}
	
	/**
	 * Common stuff for all constructors, in order to avoid repetition.
	 * 
	 * @param connection
	 * @param cxProps
	 */
	protected void init(InterceptorConnection connection, Properties cxProps) {
		_connection = connection;
		
		if(cxProps!=null) {
			String charsetName = cxProps.getProperty("charset");
			
			if(charsetName!=null) {
				if(_connection!=null) {
					// Charset.forName throws an unchecked exception for an unknown or unsupported
					// name, so a bad "charset" property fails construction. Without the property
					// the interceptor keeps its own charset.
					_connection.setCharset(Charset.forName(charsetName));
				}
			}
		}
	}
	
	/**
	 * Sets the output stream of the underlying connection. It is possible
	 * to set the output stream only by this class and not by <code>JStatement</code>
	 * or <code>JFile</code>. 
	 * 
	 * @param out	the output stream to set.
	 */
	public void setOutputStream(OutputStream out) {
		_connection.setOutputStream(out);
	}
	
	/**
	 * This method returns the interceptor connection of this database connection.
	 * DO NOT USE THIS METHOD UNLESS YOU KNOW WHAT YOU ARE DOING. This method is
	 * meant to allow the integration with other libraries, so it lets access 
	 * the connection's innards.
	 * 
	 * @return	the interceptor connection, the one through which physical I/O is 
	 * 		performed and which has a reference to the actual connection itself. This
	 * 		is meant to be used only through the APIs which the target library will provide
	 * 		and never to be used directly.
	 */
	public InterceptorConnection getInterceptorConnection() {
		return _connection;
	}
	/**
	 * This method sets the interceptor connection of this JConnectionImpl so
	 * it can access a physical I/O channel and a jBASE binary for 
	 * connection contexts.
	 */
	public void setInterceptorConnection(InterceptorConnection ic) {
		_connection = ic;
	}
	
	/**
	 * Sets the writer which receives the terminal output of the underlying connection.
	 */
	public void setTerminalOutputWriter(Writer writer) {
		_connection.setTerminalOutputWriter(writer);
	}
	
	/*
	 * @see com.belrevan.jremote.JConnection#newJDynArray();
	 */
	public JDynArray newJDynArray() { 
		// The encoder and decoder come from the connection, so the array converts text with the
		// same charset the server link uses.
		return new JDynArray(
				_connection.getCharsetEncoder(),
				_connection.getCharsetDecoder(),
				null
			); 
	}
	
	/*
	 * @see com.belrevan.jremote.JConnection#newJDynArray(String)
	 */
	public JDynArray newJDynArray(String value) {
		return new JDynArray(
				_connection.getCharsetEncoder(),
				_connection.getCharsetDecoder(),
				value
			);
	}
	
	public Charset getCharset() {
		return _connection.getCharset();
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#switchAccount(java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean switchAccount(String user, String account, String password) 
	throws JRemoteException {
		
		if(user==null)
			throw new JRemoteException("No user name supplied");
		
		if(account==null)
			throw new JRemoteException("No account name supplied");
		
		if(password==null)
			throw new JRemoteException("No password name supplied");
			
		// Set up request
		SwitchAccountRequest request = new SwitchAccountRequest(user, account, password);
		
		// Send request and wait for response
		SwitchAccountResponse response = (SwitchAccountResponse)_connection
			.sendWaitForResponse(request);
		
		// Get results
		int status = response.getStatus();
				
		// Only status 1 counts as success. Any other status returns false rather than throwing, so
		// callers must check the result.
		if(status==1) {
			return true;
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#close()
	 */
	public void close() throws JRemoteException {
		_connection.close();
	}

	public JFile open(String fileName) throws JRemoteException {
		
		// Check input
		if(fileName==null)
			throw new JRemoteException("No file name supplied");
		
		// Set up request
		OpenFileRequest request = new OpenFileRequest(fileName);
		
		// Send request and wait for response
		JFile file = null;
		JediResponse response = (JediResponse)_connection.sendWaitForResponse(request);
		
		// Get results
		int status = response.getStatus();
				
		// A status other than 1 returns null, not an exception, so callers must null-check the
		// returned file.
		if(status==1) {
			file = new JFileImpl(_connection, fileName);
		}
		
		return file;
		
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#call(java.lang.String, com.belrevan.jremote.JSubroutineParameters)
	 */
	public JSubroutineParameters call(String subroutineName, 
			JSubroutineParameters parameters) 
	throws JSubroutineNotFoundException, JRemoteException {
				
		// Check input
		if(subroutineName==null)
			throw new JSubroutineNotFoundException("No subroutine supplied");
		
		// The parameters might be null, but we can use a dummy instance and
		// spare ourselves to check further down the road. 
		if(parameters==null)
			parameters = new JSubroutineParameters();

		// Set up request
		CallSubroutineRequest callRequest = new CallSubroutineRequest(subroutineName, parameters);
			
		// Here status 0 means success, unlike open and switchAccount where success is 1. Any
		// non-zero status is reported as JSubroutineNotFoundException.
		Response reply = _connection.sendWaitForResponse(callRequest);
		if (reply instanceof SubroutineCoreDumpResponse) {
			throw new JSubroutineCoreDumpException("The subroutine " + subroutineName
					+ " ended in a core dump " + ((SubroutineCoreDumpResponse) reply).uuid());
		}
		if (reply instanceof SubroutineInputExceptionResponse) {
			throw new JSubroutineInputException(((SubroutineInputExceptionResponse) reply).error_message());
		}
		SubroutineResponse response = (SubroutineResponse) reply;

		// Check status
		if( response.getStatus() != 0 ) {
			throw new JSubroutineNotFoundException("The subroutine " + 
					subroutineName + " was not found in the configured environment");
		}
			
		// The parameters handed back are built from the response and decoded with the connection's
		// charset.
		return response
			.getParameters(_connection.getCharsetEncoder(), _connection.getCharsetDecoder());
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#execute(java.lang.String)
	 */
	public JExecuteResults execute(String command) 
	throws JRemoteException {
		return executeCommand(command, null);
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#execute(java.lang.String, com.belrevan.jremote.JSelectList)
	 */
	public JExecuteResults execute(String command, JSelectList selectList) 
	throws JRemoteException {
		// The cast requires selectList to be a JSelectListImpl or null. Any other JSelectList
		// implementation causes a ClassCastException.
		return executeCommand(command, (JSelectListImpl)selectList);
	}

	/**
	 * Implementation of the execute functions.
	 * 
	 * @param command
	 * @param selectList
	 * @return
	 * @throws JRemoteException
	 */
	private JExecuteResults executeCommand(String command, JSelectListImpl selectList) 
	throws JRemoteException {

		// Check input
		if(command==null) {
			throw new JRemoteException("No command supplied");
		}
		
		// Set up request and send request
		JRemoteRequest request;
		
		if(selectList!=null) {
			request = new JExecuteRequest(command, selectList.getData());
		}
		else {
			request = new JExecuteRequest(command);
		}
		
		// The response must itself implement JExecuteResults. Its return list and cursor are then
		// given this connection, because they send their own requests later; JCursorImpl.update
		// sends nothing without one.
		JExecuteResults results = (JExecuteResults)_connection.sendWaitForResponse(request);
		
		// There must be an encoder and decoder in capturing vars
		JDynArray capturedVar = results.getCapturingVar();
		// A null capturing variable is skipped. A non-null one gets the connection's encoder and
		// decoder so its text converts with the connection charset.
		if(capturedVar!=null) {
			capturedVar.setCharsetEncoder(_connection.getCharsetEncoder());
			capturedVar.setCharsetDecoder(_connection.getCharsetDecoder());
		}
		
		// Select and cursor lists need a valid connection
		((JSelectListImpl)results.getReturnList()).setConnection(_connection);
		((JCursorImpl)results.getCursor()).setConnection(_connection);
		
		// Return results
		return results;
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#begin()
	 */
	public void begin() throws JRemoteException {
		JRemoteRequest request = new BeginTransactionRequest();
		// The reply content is ignored, and only an exception from sendWaitForResponse signals
		// failure. The same holds for commit and rollback.
		_connection.sendWaitForResponse(request);
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#commit()
	 */
	public void commit() throws JRemoteException {
		JRemoteRequest request = new CommitTransactionRequest();
		_connection.sendWaitForResponse(request);
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#rollback()
	 */
	public void rollback() throws JRemoteException {
		JRemoteRequest request = new RollbackTransactionRequest();
		_connection.sendWaitForResponse(request);
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#date()
	 */
	public int date() 
	throws JRemoteException {
		
		// date and time each send their own request. Calling both costs two round trips, and the
		// two values may come from different moments.
		DateTimeRequest request = new DateTimeRequest();
		
		// Send request and wait for response
		DateTimeResponse response = (DateTimeResponse)_connection
			.sendWaitForResponse(request);
				
		return response.getDate();
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#time()
	 */
	public int time() 
	throws JRemoteException {
		DateTimeRequest request = new DateTimeRequest();
		
		// Send request and wait for response
		DateTimeResponse response = (DateTimeResponse)_connection
			.sendWaitForResponse(request);
				
		return response.getTime();

	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#getPort()
	 */
	public int getPort() 
	throws JRemoteException {
		return _connection.getPortNumber();
	}
	
	public JDynArray getCommon(String name) 
	throws JRemoteException{
		ReadCommonRequest request = new ReadCommonRequest(name);
		
		// Send request and wait for response
		ReadCommonResponse response = (ReadCommonResponse)_connection
			.sendWaitForResponse(request);
				
		return response.getValue(
			_connection.getCharsetEncoder(),
			_connection.getCharsetDecoder()
		);
		
	}
	
	public EISMetaDataRepository getMetaData() 
	throws JRemoteException{
		EISMetaDataRequest request = new EISMetaDataRequest();
			
		// Send request and wait for response
		EISMetaDataResponse response = (EISMetaDataResponse)_connection
			.sendWaitForResponse(request);
				
		return new EISMetaDataRepository(response);		
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#iconv(java.lang.String, java.lang.String)
	 */
	public String iconv(String data, String conversion) 
	throws JRemoteException {
		// The first argument is what separates this request from oconv, which sends 2 with the
		// same data and conversion.
		ConvRequest request = new ConvRequest(ConvRequest.ICONV, data, conversion);
		ConvResponse response = (ConvResponse)_connection.sendWaitForResponse(request);
		return response.getResult();
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#oconv(java.lang.String, java.lang.String)
	 */
	public String oconv(String data, String conversion) 
	throws JRemoteException {
		ConvRequest request = new ConvRequest(ConvRequest.OCONV, data, conversion);
		ConvResponse response = (ConvResponse)_connection.sendWaitForResponse(request);
		return response.getResult();
	}	
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#createStatement()
	 */
	public JStatement createStatement() throws JRemoteException {
		return new JStatementImpl(_connection);
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnection#createSelectList(com.belrevan.jremote.JDynArray)
	 */
	public JSelectList createSelectList(JDynArray jd) throws JRemoteException {
		return new JSelectListImpl(_connection, jd);
	}
	
	/////////////////////////////////////////////////////////
	// XAResource implementation
	/////////////////////////////////////////////////////////
	
	/**
	 *  Prepare for a two-phase transaction.
	 *
	 *@param  xid                  A global transaction identifier
	 *@return                      An indication of the outcome of phase one
	 *@exception  XAException      An error occurred
	 */
	public int prepare(Xid xid) throws XAException {
		try {
			logger.fine("XA prepare:  xid [" + xid + "]");
			// XA_OK is returned whenever the request completes without an exception, so XA_RDONLY
			// is never reported.
			_connection.sendWaitForResponse(
					new XAPrepareTransactionRequest(
						xid.getGlobalTransactionId(), 
						xid.getBranchQualifier(), 
						xid.getFormatId())
					);
		} catch (JRemoteException e) {
			logger.log(Level.SEVERE, "XA prepare failed", e);
			// Only the message is carried into the XAException. The original exception and its
			// stack trace survive only in this log entry. The other XA methods below follow the
			// same pattern.
			throw new XAException(e.getMessage());
		}
		return XAResource.XA_OK;
	}

	/**
	 *  Commits the work done in a global transaction.
	 *  
	 * @param  xid                  A global transaction identifier
	 * @param  onePhase             If true, use a one-phase commit<P>
	 *                              <p>If false, use a two-phase commit
	 * @exception  XAException      An error occurred
	 */
	public void commit(Xid xid, boolean onePhase) throws XAException {
		try {
			// onePhase is only logged. The same commit request is sent whichever value is passed.
			logger.fine("XA commit:  Xid [" + xid + "], onePhase[" +  onePhase + "]");
			_connection.sendWaitForResponse(
					new XACommitTransactionRequest(
						xid.getGlobalTransactionId(), 
						xid.getBranchQualifier(), 
						xid.getFormatId())
					);
		} catch (JRemoteException e) {
			logger.log(Level.SEVERE, "XA commit failed", e);
			throw new XAException(e.getMessage());
		}
	}

	/**
	 *  Rolls back work done in a global transaction.
	 *
	 *@param  xid                  A global transaction identifier
     *@exception  XAException      An error occurred
	 */
	public void rollback(Xid xid) throws XAException {
		try {
			logger.fine("XA rollback:  Xid [" + xid + "]");
			_connection.sendWaitForResponse(
					new XARollbackTransactionRequest(
						xid.getGlobalTransactionId(), 
						xid.getBranchQualifier(), 
						xid.getFormatId())
					);
		} catch (JRemoteException e) {
			logger.log(Level.SEVERE, "XA rollback failed", e);
			throw new XAException(e.getMessage());
		}
	}

	/**
	 *  Tells the resource manager to start work on behalf of a transaction branch.
	 *
	 *@param  xid                  A global transaction identifier
	 *@param flags
	 *@exception  XAException      An error occurred
	 */
	public void start(Xid xid, int flags) throws XAException {
		try {
			// The flags are only logged. The request carries just the global transaction id,
			// branch qualifier and format id, and end works the same way.
			logger.fine("XA start:  Xid [" + xid + "], flags[" +  flags + "]");
			_connection.sendWaitForResponse(
					new XAStartTransactionRequest(
						xid.getGlobalTransactionId(), 
						xid.getBranchQualifier(), 
						xid.getFormatId())
					);
		} catch (JRemoteException e) {
			logger.log(Level.SEVERE, "XA start failed", e);
			throw new XAException(e.getMessage());
		}
	}

	/**
	 *  Ends the work performed on behalf of a transaction branch.
	 *
	 *@param  xid                  A global transaction identifier
	 *@param flags
	 *@exception  XAException      An error occurred
	 */
	public void end(Xid xid, int flags) throws XAException {
		try {
			logger.fine("XA end:  Xid [" + xid + "], flags[" +  flags + "]");
			_connection.sendWaitForResponse(
					new XAEndTransactionRequest(
						xid.getGlobalTransactionId(), 
						xid.getBranchQualifier(), 
						xid.getFormatId())
					);
		} catch (JRemoteException e) {
			logger.log(Level.SEVERE, "XA end failed", e);
			throw new XAException(e.getMessage());
		}	
	}

	/**
	 *  Tells transaction resource manager to forget about a heuristically completed transaction branch.
	 *
	 *@param  xid                  A global transaction identifier
     *@exception  XAException      An error occurred
	 */
	public void forget(Xid xid) throws XAException {
		// Forget is a no-op here, it is only logged.
		logger.fine("XA forget:  Xid [" + xid + "]");
	}

	/**
	 *  Check if database is the same resource. 
	 *
	 *@param  res                  A database transaction resource
	 *@return                      True if this is the same database resource
	 *@exception  XAException      An error occurred
	 */
	public boolean isSameRM(XAResource res) throws XAException {
		logger.fine("XA isSameRM:  return [false]");
		return false; // NO-OP
	}

	/**
	 *  Obtain a list of prepared transaction branches from a resource manager.
	 *
	 * @param flag
	 *@return                      An array of Xid's
	 *@exception  XAException      An error occurred
	 */
	public Xid[] recover(int flag) throws XAException {
		logger.fine("XA recover:  flag [" + flag + "]");
		return null;
	}

	/**
	 *  Obtain the current transaction timeout for this resource.
	 *
	 *@return                      The value
	 *@exception  XAException      An error occurred
	 */
	public int getTransactionTimeout() throws XAException {
		// We don't have a local timeout
		int timeout = 0;
		// 0 is reported because no timeout is kept locally.
		logger.fine("XA getTransactionTimeout:  return [" + timeout + "]"); 
		return timeout;
	}

	/**
	 *  Set the current transaction timeout for this resource. false will only be returned
	 * if this resource does not support the notion of transaction timeout. 
	 * @param  timeout              The value 
	 * @return                      An indicator of success
	 *@exception  XAException      An error occurred
	 */
	public boolean setTransactionTimeout(int timeout) throws XAException {
		logger.fine("XA setTransactionTimeout:  timeout [" + timeout + "]");
		// Returns false on every call, which under the contract means transaction timeouts are not
		// supported. The value is only logged.
		return false;
	}

	/**
	 * Writes an object to a stream for serialization into a distributed
	 * application. Only logs the call.
	 * 
	 * @param out	Object output stream.
	 */
	private void writeObject(ObjectOutputStream out) 
	throws IOException
	{
		// defaultWriteObject is never called, so no field is written. An instance read back has
		// _connection null and needs setInterceptorConnection before use.
		logger.log(Level.INFO, "JConnectionImpl writeObject");
	}
	
	/**
	 * Reads the objects of a stream into an in memory instance. Only logs the call.
	 * 
	 * @param in 	Object input stream.
	 */
	private void readObject(ObjectInputStream in) 
	throws IOException, ClassNotFoundException
	{
		logger.log(Level.INFO, "JConnectionImpl readObject");
	}
	
	/**
	 * Send the given request and wait for the response.
	 * 
	 * @param req request to send, a response will be waited for.
	 * @return the response for the request.
	 */
	public Response sendWaitForResponse(JRemoteRequest req) throws Exception{
		// Unlike the typed methods, this passes the raw response through and declares Exception,
		// so callers must cast and handle failures themselves.
		return _connection.sendWaitForResponse(req);
	}
	
	public boolean echo(int length) throws JRemoteException {
		try{
			// Only the type of the reply is checked, not its content.
			Response resp = _connection.sendWaitForResponse(new EchoRequest(length));
			if (!(resp instanceof EchoResponse)){
				throw new JRemoteException("Wrong response to echo request.");
			}
			return true;
		}catch(JRemoteException e){
			// The JRemoteException thrown above for a wrong reply type is also caught here, so
			// callers see only "Echo failed". The cause is logged at FINE and is not chained, and
			// the IOException branch likewise drops its cause.
			logger.log(Level.FINE, "An error occurred while sending an echo", e);
			throw new JRemoteException("Echo failed");
		} catch (IOException e) {
			logger.log(Level.FINE, "An error occurred while sending an echo", e);
			throw new JRemoteException("Echo initialize failed");
		}
	}

	public String monitoring(String command) throws JRemoteException {
		try{
			Response response = _connection.sendWaitForResponse(new MonitoringRequest(command));
			if (!(response instanceof MonitoringResponse)){
				throw new JRemoteException("Wrong response to monitoring request.");
			}
			return ((MonitoringResponse) response).getResponse();
		}catch(JRemoteException e){
			// As with echo, both a wrong reply type and a failed send reach the caller only as
			// "Monitoring command failed". Exception types other than JRemoteException are not
			// caught here.
			logger.log(Level.FINE, "An error occurred while sending an monitoring command", e);
			throw new JRemoteException("Monitoring command failed");
		}
	}
}
