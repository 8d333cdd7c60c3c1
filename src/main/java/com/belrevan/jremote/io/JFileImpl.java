package com.belrevan.jremote.io;

import com.belrevan.jremote.JCursor;
import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JFile;
import com.belrevan.jremote.JRecordLockedException;
import com.belrevan.jremote.JRecordNotFoundException;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.JSelectList;
import com.belrevan.jremote.protocol.ClearFileRequest;
import com.belrevan.jremote.protocol.CloseFileRequest;
import com.belrevan.jremote.protocol.DeleteRecordRequest;
import com.belrevan.jremote.protocol.ExistsRecordRequest;
import com.belrevan.jremote.protocol.FileStatusRequest;
import com.belrevan.jremote.protocol.JSelectListProt;
import com.belrevan.jremote.protocol.JediResponse;
import com.belrevan.jremote.protocol.ReadRecordRequest;
import com.belrevan.jremote.protocol.ReleaseRecordLockRequest;
import com.belrevan.jremote.protocol.SelectFileRequest;
import com.belrevan.jremote.protocol.WriteRecordRequest;

/**
 * Per-file view over a connection. Each operation sends one request naming _fileName and blocks
 * until the response arrives. The meaning of the response status differs per operation, as noted
 * on each method.
 */
public class JFileImpl implements JFile {

	private AbstractJRemoteConnection _connection = null;
	private String						_fileName		= null;

	/**
	 * Instantiates a new file impl.
	 * 
	 * @param connection
	 *            the connection
	 * @param fileName
	 *            the file name
	 */
	protected JFileImpl(AbstractJRemoteConnection connection, String fileName) {
		_connection = connection;
		_fileName = fileName;
	}

	/**
	 * Instantiates a new file impl without a connection.
	 * 
	 * @param fileName
	 *            the file name
	 */
	protected JFileImpl(String fileName) {
		// Request methods dereference _connection, so an instance built this way cannot send
		// requests.
		_connection = null;
		_fileName = fileName;
	}

	/**
	 * Instantiates a new file impl without a connection or file name.
	 */
	protected JFileImpl() {
		_connection = null;
		_fileName = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#exists(java.lang.String)
	 */
	public boolean exists(String recordKey) throws JRemoteException {
		// Ask whether the record exists
		ExistsRecordRequest request = new ExistsRecordRequest(_fileName, recordKey);
		JediResponse response = (JediResponse) _connection.sendWaitForResponse(request);
		// Status 0 means the record is absent and 1 means it is present. Any other status is an
		// error and is reported with its code.
		int status = response.getStatus();
		switch (status) {
		case 0:
			return false;
		case 1:
			return true;
		default:
			throw new JRemoteException("An error occurred while accessing record", status);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#read(java.lang.String)
	 */
	public JDynArray read(String recordKey) throws JRecordNotFoundException,
			JRemoteException {
		// Attempt to read the record
		ReadRecordRequest request = new ReadRecordRequest(ReadRecordRequest.MODE_READ, _fileName, recordKey);
		JediResponse response = (JediResponse) _connection.sendWaitForResponse(request);

		// Determine if was there an error
		JDynArray dynArray = null;

		// A missing record raises JRecordNotFoundException instead of returning null.
		int status = response.getStatus();
		switch (status) {
		case 0:
			throw new JRecordNotFoundException();
		case 1:
			// The record is decoded with the connection's charset encoder and decoder.
			dynArray = response.getData(_connection.getCharsetEncoder(), _connection.getCharsetDecoder());
			break;
		default:
			throw new JRemoteException(
					"An error occurred while reading record", status);
		}
		return dynArray;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#readU(java.lang.String, boolean)
	 */
	public JDynArray readU(String recordKey, boolean blockedRead)
			throws JRecordNotFoundException, JRecordLockedException,
			JRemoteException {

		// Attempt to read the record
		ReadRecordRequest request;
		// Mode 2 is sent for a blocking read and mode 3 for a non-blocking one. A reply status of
		// 2 is raised as JRecordLockedException.
		if (blockedRead)
			request = new ReadRecordRequest(ReadRecordRequest.MODE_READU, _fileName, recordKey);
		else
			request = new ReadRecordRequest(ReadRecordRequest.MODE_READU_NONBLOCK, _fileName, recordKey);

		JediResponse response = (JediResponse) _connection
				.sendWaitForResponse(request);

		// Determine if was there an error
		JDynArray dynArray = null;

		int status = response.getStatus();
		switch (status) {
		case 0:
			throw new JRecordNotFoundException();
		case 1:
			dynArray = response.getData(_connection.getCharsetEncoder(), _connection.getCharsetDecoder());
			break;
		case 2:
			throw new JRecordLockedException();
		default:
			throw new JRemoteException(
					"An error occurred while reading and locking record", status);
		}
		return dynArray;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#write(java.lang.String,
	 * com.belrevan.jremote.JDynArray)
	 */
	public boolean write(String recordKey, JDynArray record)
			throws JRemoteException {
		// Attempt to write the record
		WriteRecordRequest request = new WriteRecordRequest(WriteRecordRequest.MODE_WRITE,
				_fileName, recordKey, record);
		JediResponse response = (JediResponse) _connection.sendWaitForResponse(request);

		int status = response.getStatus();
		// A failed write never throws here. Only status 1 counts as success, and every other
		// status returns false.
		return (status == 1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#writeU(java.lang.String,
	 * com.belrevan.jremote.JDynArray, boolean)
	 */
	public boolean writeU(String recordKey, JDynArray record,
			boolean blockedWrite) throws JRecordLockedException,
			JRemoteException {

		// Attempt to write the record
		WriteRecordRequest request;
		if (blockedWrite) {
			request = new WriteRecordRequest(WriteRecordRequest.MODE_WRITEU, _fileName,
					recordKey, record);
		} else {
			// A non-blocking write fails if another connection holds the lock on the record: the
			// server answers status 2. A lock check here would refuse the caller's own lock too.
			request = new WriteRecordRequest(WriteRecordRequest.MODE_WRITEU_NONBLOCK, _fileName,
					recordKey, record);
		}

		JediResponse response = (JediResponse) _connection
				.sendWaitForResponse(request);
		// Determine if was there an error
		int status = response.getStatus();

		// Status 2 is raised as an exception in both modes. Any other status apart from 1 just
		// returns false.
		if (status == 2)
			throw new JRecordLockedException();
		return (status == 1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#releaseLock(java.lang.String)
	 */
	public boolean releaseLock(String recordKey) throws JRemoteException {
		// An empty key is what releaseLocks sends to release every lock on the file. It is
		// rejected here so this single-record call can never do that.
		if (recordKey == null || recordKey.equals("")) {
			throw new JRemoteException("Invalid record key.");
		}

		// Release the lock
		ReleaseRecordLockRequest request = new ReleaseRecordLockRequest(
				_fileName, recordKey, ReleaseRecordLockRequest.RELEASE_LOCK);
		JediResponse response = (JediResponse) _connection.sendWaitForResponse(request);
		return (response.getStatus() == 1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#releaseLocks()
	 */
	public boolean releaseLocks() throws JRemoteException {

		// Release the locks
		ReleaseRecordLockRequest request = new ReleaseRecordLockRequest(
				_fileName, "", ReleaseRecordLockRequest.RELEASE_LOCK);
		// The empty key sent in mode 2 addresses all locks on this file, which is why releaseLock
		// refuses an empty key.
		JediResponse response = (JediResponse) _connection.sendWaitForResponse(request);
		return (response.getStatus() == 1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#hasLock(java.lang.String)
	 */
	public boolean hasLock(String recordKey) throws JRemoteException {
		if (recordKey == null || recordKey.equals("")) {
			throw new JRemoteException("Invalid record key.");
		}

		// Find out if we have the lock
		ReleaseRecordLockRequest request = new ReleaseRecordLockRequest(
				_fileName, recordKey, ReleaseRecordLockRequest.CHECK_LOCK);
		// The lock query reuses the release request with mode 1. Any nonzero status counts as
		// holding the lock.
		JediResponse response = (JediResponse) _connection.sendWaitForResponse(request);
		return (response.getStatus() != 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#delete(java.lang.String)
	 */
	public boolean delete(String recordKey) throws JRemoteException {
		// Attempt to delete the record
		DeleteRecordRequest request = new DeleteRecordRequest(_fileName,
				recordKey);
		JediResponse response = (JediResponse) _connection.sendWaitForResponse(request);
		// Determine if was there an error
		return (response.getStatus() == 1);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#close()
	 */
	public boolean close() throws JRemoteException {
		// Close the open file
		CloseFileRequest request = new CloseFileRequest(_fileName);
		JediResponse response = (JediResponse) _connection.sendWaitForResponse(request);
		// Unlike the other calls, close treats status 0 as success.
		return (response.getStatus() == 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#select()
	 */
	public JSelectList select() throws JRemoteException {

		// select and getCursor send the same select request and differ only in the wrapper built
		// over the returned list.
		JSelectListProt slProt = sendSelectFileRequest();
		return new JSelectListImpl(_connection, slProt);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#getCursor()
	 */
	public JCursor getCursor() throws JRemoteException {

		JSelectListProt slProt = sendSelectFileRequest();
		return new JCursorImpl(_connection, slProt);
	}

	private JSelectListProt sendSelectFileRequest()
			throws JRemoteException {

		// Send the select file command
		SelectFileRequest request = new SelectFileRequest(_fileName);
		JediResponse response = (JediResponse) _connection
				.sendWaitForResponse(request);

		// Extract the select list from the response
		return response.getSelectList(_connection.getCharsetEncoder(), _connection.getCharsetDecoder());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#clear()
	 */
	public boolean clear() throws JRemoteException {

		// Send the clear file command
		ClearFileRequest request = new ClearFileRequest(_fileName);
		JediResponse response = (JediResponse) _connection
				.sendWaitForResponse(request);
		return (response.getStatus() == 1);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JFile#status()
	 */
	public JDynArray status() throws JRemoteException {
		// Send the status file command
		FileStatusRequest request = new FileStatusRequest(_fileName);
		JediResponse response = (JediResponse) _connection.sendWaitForResponse(request);
		// The status is not checked here; whatever data the response carries is returned.
		return response.getData(_connection.getCharsetEncoder(), _connection.getCharsetDecoder());
	}
}
