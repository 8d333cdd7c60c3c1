/*
 * Walks the rows of a server-side statement result one at a time, fetching them in batches: next()
 * serves rows from a cached array and, once that array is used up, sends a StatementFetchRequest
 * with the statement id and fetch size. An empty batch ends the walk; getRow returns the row last
 * moved to.
 */
package com.belrevan.jremote.io;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.JResultSet;
import com.belrevan.jremote.JSubroutineParameters;
import com.belrevan.jremote.protocol.JRemoteRequest;
import com.belrevan.jremote.protocol.StatementFetchRequest;
import com.belrevan.jremote.protocol.StatementFetchResponse;

public class JResultSetImpl implements JResultSet {

	private AbstractJRemoteConnection _connection 		= null;
	private int								_statementId		= 0;
	private int								_fetchSize			= 0;
	/**
	 * Row limit where 0 means unlimited; it starts at 0 and nothing in this class changes it.
	 */
	private int								_maxRows				= 0;
	private int								_rowNumber			= 0;
	private JDynArray[]					_cachedRows			= null;
	private JDynArray						_currentRow			= null;
	private int								_cachedRowsIndex	= 0;
	
	public JResultSetImpl(AbstractJRemoteConnection connection, int statementId, int fetchSize) {
		_connection 	= connection;
		_statementId 	= statementId;
		_fetchSize		= fetchSize;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JResultSet#getRow()
	 */
	public JDynArray getRow() {
		return _currentRow;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JResultSet#next()
	 */
	public boolean next() throws JRemoteException {
		
		// The post-increment counts calls: with _maxRows 3, calls compare 0, 1 and 2 and go on,
		// while the fourth compares 3 and returns false without fetching.
		if (_maxRows != 0 && _rowNumber++ >= _maxRows) {
			return false;
		}

		// If we haven't yet cached the list of rows, or if we have but we have reached
		// the end of it then we'll need to go ask the server for more rows
		if (_cachedRows == null || _cachedRowsIndex >= _cachedRows.length) {
			_cachedRows = fetchRows();
			_cachedRowsIndex = 0;
		}

		// A zero-length array still passes the index check above, so each later next() sends
		// another fetch request.
		if (_cachedRows.length > 0) {
			_currentRow = _cachedRows[_cachedRowsIndex++];
			return true;
		} else {
			return false;
		}
	}
	
	/* 
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JResultSet#getCachedRowCount()
	 */
	public int getCachedRowCount() {
		if (_cachedRows == null) {
			return 0;
		} else {
			return _cachedRows.length;
		}
	}
	
	/**
	 * Copies the response's parameter list into an array of the same size, so an empty list gives
	 * an empty array.
	 */
	private JDynArray[] fetchRows() throws JRemoteException {
		JRemoteRequest request = new StatementFetchRequest(_statementId, _fetchSize);
		StatementFetchResponse response = (StatementFetchResponse) _connection.sendWaitForResponse(request);
		JSubroutineParameters params = response.getRows(_connection.getCharsetEncoder(), _connection.getCharsetDecoder());
		JDynArray[] rows =  new JDynArray[params.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = params.get(i);
		}
		return rows;
	}
}
