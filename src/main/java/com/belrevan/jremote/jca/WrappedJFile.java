/*
 * Wraps a JFile obtained through a WrappedJConnection, so each operation first asks that
 * connection handle whether it is still open and then delegates unchanged. Once the handle is
 * closed, every method, close included, throws JRemoteException from checkStatus before the file
 * is touched.
 */
package com.belrevan.jremote.jca;

import com.belrevan.jremote.JCursor;
import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JFile;
import com.belrevan.jremote.JRecordNotFoundException;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.JSelectList;

/**
 * WrappedFile is used to prevent connection 'users' from closing a JFile that
 * is shared with the container in JCA.
 * 
 * @see JFile
 */
public class WrappedJFile implements JFile {
	/**
	 * The handle whose closed flag governs this file; the file keeps working only as long as that
	 * handle is open.
	 */
	private WrappedJConnection _connection = null;
	/**
	 * The file returned by the underlying connection; this wrapper never closes it.
	 */
	private JFile _jfile = null;

	/**
	 * Constructor used by WrappedJConnection.
	 * 
	 * @param connection
	 * @param jfile
	 */
	protected WrappedJFile(WrappedJConnection connection, JFile jfile) {
		_connection = connection;
		_jfile = jfile;
	}


	@Override
	public boolean exists(String recordKey) throws JRemoteException {
		// Checking first means a read or write after the handle is closed fails, even though the
		// shared file itself is still open.
		_connection.checkStatus();
		return _jfile.exists(recordKey);
	}

	@Override
	public JDynArray read(String recordKey) throws JRecordNotFoundException, JRemoteException {
		_connection.checkStatus();
		return _jfile.read(recordKey);
	}

	@Override
	public JDynArray readU(String recordKey, boolean blockedRead) throws JRecordNotFoundException, JRemoteException {
		_connection.checkStatus();
		return _jfile.readU(recordKey, blockedRead);
	}

	@Override
	public boolean write(String recordKey, JDynArray record) throws JRemoteException {
		_connection.checkStatus();
		return _jfile.write(recordKey, record);
	}

	@Override
	public boolean writeU(String recordKey, JDynArray record, boolean blockedWrite) throws JRemoteException {
		_connection.checkStatus();
		return _jfile.writeU(recordKey, record, blockedWrite);
	}

	@Override
	public boolean delete(String recordKey) throws JRemoteException {
		_connection.checkStatus();
		return _jfile.delete(recordKey);
	}

	@Override
	public boolean releaseLock(String recordname) throws JRemoteException {
		_connection.checkStatus();
		return _jfile.releaseLock(recordname);
	}

	@Override
	public boolean releaseLocks() throws JRemoteException {
		_connection.checkStatus();
		return _jfile.releaseLocks();
	}

	@Override
	public boolean hasLock(String recordkey) throws JRemoteException {
		_connection.checkStatus();
		return _jfile.hasLock(recordkey);
	}

	@Override
	public boolean close() throws JRemoteException {
		// The check still runs, so closing a file through a closed handle throws rather than
		// returning true.
		_connection.checkStatus();
		// The underlying file is shared with the container and stays open; the wrapper only
		// reports the close as done.
		return true;
	}

	@Override
	public JSelectList select() throws JRemoteException {
		_connection.checkStatus();
		return _jfile.select();
	}

	@Override
	public JCursor getCursor() throws JRemoteException {
		_connection.checkStatus();
		return _jfile.getCursor();
	}

	@Override
	public boolean clear() throws JRemoteException {
		// Clearing passes straight to the shared file, so unlike close it does act on the file the
		// container keeps.
		_connection.checkStatus();
		return _jfile.clear();
	}


	@Override
	public JDynArray status() throws JRemoteException {
		_connection.checkStatus();
		return _jfile.status();
	}
}
