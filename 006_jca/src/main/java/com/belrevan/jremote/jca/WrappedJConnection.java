/*
 * Connection handle that implements JConnection by forwarding each operation to an underlying
 * JConnection. That connection is taken from a JRemoteManagedConnection when the handle is built,
 * or set later through setConnection. Calls that declare JRemoteException reach it through
 * getConnection and its checkStatus test. The others reach it through heldConnection and fail with
 * IllegalStateException once closed. close marks the handle closed, gives it back to the managed
 * connection or closes the raw connection, and drops both references. Local begin, commit and
 * rollback are refused while the managed connection's transaction manager reports a managed
 * transaction.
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

import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.ManagedConnection;

public class WrappedJConnection implements JConnection {

	private static Logger logger = Logger.getLogger(WrappedJConnection.class
			.getName());
	// The managed connection that handles this connection
	private JRemoteManagedConnection _managedConnection;
	// The underlying connection this handle delegates to
	private JConnection _connection = null;

	// Indicate that this connection handle has been closed and no longer usable
	private boolean _closed = false;

	/**
	 * Leaves both references null, so setConnection must be called before any delegating call;
	 * otherwise getConnection returns null and the forwarded call fails with a
	 * NullPointerException.
	 */
	protected WrappedJConnection() {
		logger.log(Level.FINEST, "JRemoteConnectionImpl default constructor");
	}

	protected WrappedJConnection(JRemoteManagedConnection connection) {
		logger.log(Level.FINEST,
				"JRemoteConnectionImpl managed environment constructor");
		_managedConnection = connection;
		// The underlying connection is read once here, and this handle keeps using it until
		// setConnection replaces it.
		_connection = _managedConnection.getConnection();
	}

	protected ManagedConnection getManagedConnection() {
		return _managedConnection;
	}

	protected void setManagedConnection(JRemoteManagedConnection connection) {
		_managedConnection = connection;
	}

	/**
	 * Checked counterpart of heldConnection, used by getConnection for every call that declares
	 * JRemoteException.
	 */
	protected void checkStatus() throws JRemoteException {
		if (isClosed()) {
			throw new JRemoteException(
					"Connection handle has been closed and no longer usable");
		}
	}

	/**
	 * The connection this handle holds, managed or not, for the calls that declare no
	 * JRemoteException; after close they are refused unchecked.
	 */
	private JConnection heldConnection() {
		if (isClosed()) {
			throw new IllegalStateException(
					"Connection handle has been closed and no longer usable");
		}
		return _connection;
	}

	public JDynArray newJDynArray() {
		return heldConnection().newJDynArray();
	}

	public JDynArray newJDynArray(String data) {
		return heldConnection().newJDynArray(data);
	}

	public Charset getCharset() {
		return heldConnection().getCharset();
	}

	public void close() throws JRemoteException {
		// The flag is set before the release call, so the handle is refused even if closeHandle or
		// close throws; the references are cleared only when the release returns normally.
		_closed = true;
		// With a managed connection, the physical connection is not closed here but handed to
		// closeHandle. A second close finds both references null and does nothing further.
		if (_managedConnection != null)
			_managedConnection.closeHandle(this);
		else if (_connection != null)
			_connection.close();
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

	public boolean switchAccount(String accountName, String userName,
			String password) throws JRemoteException {
		return getConnection().switchAccount(accountName, userName, password);
	}

	public JFile open(String name) throws JRemoteException {

		// A null from the underlying open is passed through as null. Any file is wrapped together
		// with this handle rather than returned directly.
		JFile file = getConnection().open(name);
		if (file == null)
			return null;
		else
			return new WrappedJFile(this, file);
	}

	public JSubroutineParameters call(String subroutineName,
			JSubroutineParameters parameters) throws JSubroutineNotFoundException,
			JRemoteException {
		return getConnection().call(subroutineName, parameters);
	}

	public JExecuteResults execute(String command) throws JRemoteException {
		return getConnection().execute(command);
	}

	public JExecuteResults execute(String command, JSelectList list)
			throws JRemoteException {
		return getConnection().execute(command, list);
	}

	public int date() throws JRemoteException {
		return getConnection().date();
	}

	public int time() throws JRemoteException {
		return getConnection().time();
	}

	public String iconv(String conversion, String data)
			throws JRemoteException {
		return getConnection().iconv(conversion, data);
	}

	public String oconv(String conversion, String data)
			throws JRemoteException {
		return getConnection().oconv(conversion, data);
	}

	public JDynArray getCommon(String name) throws JRemoteException {
		return getConnection().getCommon(name);
	}

	public EISMetaDataRepository getMetaData() throws JRemoteException {
		return getConnection().getMetaData();
	}

	public JStatement createStatement() throws JRemoteException {
		return getConnection().createStatement();
	}

	public JSelectList createSelectList(JDynArray array)
			throws JRemoteException {
		return getConnection().createSelectList(array);
	}

	/**
	 * Without a managed connection the check is skipped, so a directly wrapped connection always
	 * allows local transactions. The same guard appears in commit and rollback.
	 */
	public void begin() throws JRemoteException {
		if (_managedConnection != null
				&& _managedConnection.getTransactionManager()
						.isManagedTransaction()) {
			throw new JRemoteException(
					"You cannot use transaction begin during a managed transaction.");
		}
		logger.log(Level.FINEST, "Begin remote jBASE transaction");
		try {
			// On a closed handle _managedConnection is already null, so the guard above is skipped
			// and checkStatus inside getConnection raises the error. Failures are logged and
			// rethrown, so the caller still receives them.
			getConnection().begin();
		} catch (JRemoteException jre) {
			logger.log(Level.SEVERE,
					"An unexpected error occurred beginning transaction", jre);
			throw jre;
		}
	}

	public void commit() throws JRemoteException {
		if (_managedConnection != null
				&& _managedConnection.getTransactionManager()
						.isManagedTransaction()) {
			throw new JRemoteException(
					"You cannot use transaction commit during a managed transaction.");
		}
		logger.log(Level.FINEST, "Commit remote jBASE transaction");
		try {
			getConnection().commit();
		} catch (JRemoteException jre) {
			logger.log(Level.SEVERE,
					"An unexpected error occurred during transaction commit",
					jre);
			throw jre;
		}
	}

	public void rollback() throws JRemoteException {
		if (_managedConnection != null
				&& _managedConnection.getTransactionManager()
						.isManagedTransaction()) {
			throw new JRemoteException(
					"You cannot use transaction rollback during a managed transaction.");
		}
		logger.log(Level.FINEST, "Rollback remote jBASE transaction");
		try {
			getConnection().rollback();
		} catch (JRemoteException jre) {
			logger
					.log(
							Level.SEVERE,
							"An unexpected error occurred during rollback transaction",
							jre);
			throw jre;
		}
	}

	/**
	 * There is no closed check here: after close _connection is null, so the writer is silently
	 * ignored instead of refused.
	 */
	public void setTerminalOutputWriter(Writer writer) {
		if (_connection != null) {
			_connection.setTerminalOutputWriter(writer);
		}
	}

	@Override
	public String toString() {
		// getConnection runs checkStatus, so on a closed handle the exception is caught and an
		// empty string is returned.
		try {
			return "This (wrapped) connection: " +
				super.toString() + ", real connection: " +
				getConnection().toString();
		} catch (Exception e) {
			logger.severe("Error in WrappedConnection.toString()");
			return "";
		}
		
	}

	/**
	 * The handle rejects echo itself and never forwards it to the underlying connection;
	 * monitoring below does the same.
	 */
	public boolean echo(int value) throws JRemoteException {
		throw  new JRemoteException("Echo not supported fro wrapped connection.");
	}

	public String monitoring(String request) throws JRemoteException {
		throw  new JRemoteException("Monitoring not supported fro wrapped connection.");
	}

}
