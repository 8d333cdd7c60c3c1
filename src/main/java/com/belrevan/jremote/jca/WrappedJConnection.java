/*
 * Gives application code a JConnection handle that forwards each call to a held connection while
 * keeping a closed flag of its own. A handle built from a JRemoteManagedConnection caches that
 * connection's current JConnection. One built by the default constructor gets its connection
 * through setConnection. Calls that declare JRemoteException pass through getConnection and
 * checkStatus, and the others pass through heldConnection, so every forwarded call is refused once
 * close has run. Files opened through the handle come back wrapped in WrappedJFile, which checks
 * this same flag before each operation.
 */
package com.belrevan.jremote.jca;

import com.belrevan.jremote.EISMetaDataRepository;
import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JExecuteResults;
import com.belrevan.jremote.JFile;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.JSelectList;
import com.belrevan.jremote.JStatement;
import com.belrevan.jremote.JSubroutineNotFoundException;
import com.belrevan.jremote.JSubroutineParameters;
import com.belrevan.jremote.io.MissingInputHandlerException;

import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.ManagedConnection;

public class WrappedJConnection implements JConnection {
	private static Logger logger = Logger.getLogger(WrappedJConnection.class.getName());
	/**
	 * Null for a handle made by the default constructor and after close. When it is set, close and
	 * the transaction guards go through it instead of the raw connection.
	 */
	private JRemoteManagedConnection _managedConnection = null;
	private JConnection _connection = null;
	/**
	 * Set only by close and never cleared, so a closed handle stays unusable even if a connection
	 * is later set on it.
	 */
	private boolean _closed = false;

	/**
	 * Leaves both references null, so setConnection must supply a connection before any forwarded
	 * call; otherwise getConnection returns null and the call fails on it.
	 */
	protected WrappedJConnection() {
		logger.log(Level.FINEST, "JRemoteConnectionImpl default constructor");
	}

	protected WrappedJConnection(JRemoteManagedConnection managedConnection) {
		logger.log(Level.FINEST, "JRemoteConnectionImpl managed environment constructor");
		_managedConnection = managedConnection;
		
		// Caches the managed connection's current connection, which every call then uses.
		_connection = _managedConnection.getConnection();
	}
	
	protected ManagedConnection getManagedConnection() {
		return _managedConnection;
	}
	
	protected void setManagedConnection(JRemoteManagedConnection connection) {
		_managedConnection = connection;
	}
	
	/**
	 * Also called by WrappedJFile before each file operation, so closing this handle cuts off
	 * every file opened through it.
	 */
	protected void checkStatus() throws JRemoteException {
		if (isClosed()) throw new JRemoteException("Connection handle has been closed and no longer usable");
	}

	/**
	 * The connection this handle holds, managed or not, for the calls that declare no
	 * JRemoteException; after close they are refused unchecked.
	 */
	private JConnection heldConnection() {
		if (isClosed()) throw new IllegalStateException("Connection handle has been closed and no longer usable");
		return _connection;
	}

	@Override
	public JDynArray newJDynArray() {
		return heldConnection().newJDynArray();
	}

	@Override
	public JDynArray newJDynArray(String data) {
		return heldConnection().newJDynArray(data);
	}

	@Override
	public Charset getCharset() {
		return heldConnection().getCharset();
	}

	/**
	 * The flag is raised before the container or the connection is told, so the handle is refused
	 * from here on even if that close throws.
	 */
	@Override
	public void close() throws JRemoteException {
		_closed = true;
		if (_managedConnection != null) {
			_managedConnection.closeHandle(this);
		} else if (_connection != null) {
			_connection.close();
		}
		// Dropping both references means a closed handle can no longer reach the connection, even
		// through setTerminalOutputWriter.
		_managedConnection = null;
		_connection = null;
	}
	
	protected boolean isClosed() {
		return _closed;
	}
	
	protected JConnection getConnection() throws JRemoteException {
		checkStatus();
		return _connection;
	}
	
	protected void setConnection(JConnection connection) {
		_connection = connection;
	}
	
	@Override
	public boolean switchAccount(String user, String account, String password) throws JRemoteException {
		return getConnection().switchAccount(user, account, password);
	}

	@Override
	public JFile open(String filename) throws JRemoteException {
		JFile theFile = getConnection().open(filename);
	    
        // A null from the connection is passed through unwrapped. Otherwise the file is wrapped,
        // so its close leaves the shared file open and its operations follow this handle's closed
        // state.
        if (theFile == null) return null;
        
		return new WrappedJFile(this, theFile);
	}

	@Override
	public JSubroutineParameters call(String subroutineName, JSubroutineParameters parameters) throws JSubroutineNotFoundException, JRemoteException {
		try {
			return getConnection().call(subroutineName, parameters);
		} catch (MissingInputHandlerException e) {
			logger.severe(e.getMessage());
			// The server waits for input that never comes, so the underlying connection is closed,
			// and this handle with it; the managed connection then reports it dead.
			_connection.close();
			close();
			throw e;
		}
	}

	@Override
	public JExecuteResults execute(String command) throws JRemoteException {
		return getConnection().execute(command);
	}

	@Override
	public JExecuteResults execute(String command, JSelectList selectList) throws JRemoteException {
		return getConnection().execute(command, selectList);
	}

	@Override
	public int date() throws JRemoteException {
		return getConnection().date();
	}

	@Override
	public int time() throws JRemoteException {
		return getConnection().time();
	}

	@Override
	public String iconv(String data, String conversion) throws JRemoteException {
		return getConnection().iconv(data, conversion);
	}

	@Override
	public String oconv(String data, String conversion) throws JRemoteException {
		return getConnection().oconv(data, conversion);
	}

	@Override
	public int getPort() throws JRemoteException {
		return getConnection().getPort();
	}

	@Override
	public JDynArray getCommon(String name) throws JRemoteException {
		return getConnection().getCommon(name);
	}

	@Override
	public EISMetaDataRepository getMetaData() throws JRemoteException {
		return getConnection().getMetaData();
	}

	@Override
	public JStatement createStatement() throws JRemoteException {
		return getConnection().createStatement();
	}

	@Override
	public JSelectList createSelectList(JDynArray jd) throws JRemoteException {
		return getConnection().createSelectList(jd);
	}

	@Override
	public void begin() throws JRemoteException {
		// The flag is true from TransactionManager.begin until its commit or rollback, so the
		// application may not demarcate its own transaction while the container runs a local one.
		// Unmanaged handles skip the guard.
		if (_managedConnection != null && _managedConnection.getTransactionManager().isManagedTransaction()) {
			throw new JRemoteException("You cannot use transaction begin during a managed transaction.");
		}
		logger.log(Level.FINEST, "Begin remote jBASE transaction");
		// The failure is logged here and rethrown unchanged, so the caller still sees the original
		// exception.
		try {
			getConnection().begin();
		} catch (JRemoteException e) {
		    logger.log(Level.SEVERE, "An unexpected error occurred beginning transaction", e);
 			throw e;
		}
	}

	@Override
	public void commit() throws JRemoteException {
		if (_managedConnection != null && _managedConnection.getTransactionManager().isManagedTransaction()) {
			throw new JRemoteException("You cannot use transaction commit during a managed transaction.");
		}
		logger.log(Level.FINEST, "Commit remote jBASE transaction");
		try {
			getConnection().commit();
		} catch (JRemoteException e) {
		    logger.log(Level.SEVERE, "An unexpected error occurred during transaction commit", e);
 			throw e;
		}
	}

	@Override
	public void rollback() throws JRemoteException {
		if (_managedConnection != null && _managedConnection.getTransactionManager().isManagedTransaction()) {
			throw new JRemoteException("You cannot use transaction rollback during a managed transaction.");
		}
		logger.log(Level.FINEST, "Rollback remote jBASE transaction");
		try {
			getConnection().rollback();
		} catch (JRemoteException e) {
		    logger.log(Level.SEVERE, "An unexpected error occurred during rollback transaction", e);
 			throw e;
		}
	}

	@Override
	public void setTerminalOutputWriter(Writer writer) {
		// Unlike the other calls, this one checks no closed flag; after close the reference is
		// null and the writer is silently ignored.
		if (_connection != null) _connection.setTerminalOutputWriter(writer);
	}
	
	@Override
	public String toString() {
		// After close, getConnection throws, so a closed handle logs an error and prints as an
		// empty string instead of failing.
		try {
		return "This (wrapped) connection: " + super.toString() + ", real connection: " + getConnection().toString();
		} catch (Exception e) {
			logger.severe("Error in WrappedConnection.toString()");
			return "";
		}
	}

	@Override
	public boolean echo(int length) throws JRemoteException {
		return getConnection().echo(length);
	}

	@Override
	public String monitoring(String command) throws JRemoteException {
		return getConnection().monitoring(command);
	}

}
