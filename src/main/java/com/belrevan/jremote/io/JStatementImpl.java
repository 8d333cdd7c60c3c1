/*
 * Sends query requests over the shared connection and wraps each reply in a result set. Each
 * execute overload builds a StatementExecuteQueryRequest, first turning a string query into a
 * JDynArray with the connection's charset encoder and decoder, and optionally attaching a select
 * list's underlying data. executeHelper then sends the request and blocks for the reply.
 */
package com.belrevan.jremote.io;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.JResultSet;
import com.belrevan.jremote.JSelectList;
import com.belrevan.jremote.JStatement;
import com.belrevan.jremote.protocol.JediResponse;
import com.belrevan.jremote.protocol.StatementExecuteQueryRequest;

/**
 *
 * Executes queries on the server and returns their result sets
 */
public class JStatementImpl implements JStatement {
	
	private final static int DEFAULT_FETCH_SIZE = 100;
	private AbstractJRemoteConnection _connection = null;
	/**
	 * Read when a result set is created, so a later setFetchSize call affects only result sets
	 * from later executes.
	 */
	private int _fetchSize = DEFAULT_FETCH_SIZE;
	

	/**
	 * Constructor
	 * 
	 * @param connection
	 */
	public JStatementImpl(AbstractJRemoteConnection connection){
		_connection = connection;
	}

	
	public JResultSet execute(String query) throws JRemoteException {
		return executeHelper(new StatementExecuteQueryRequest(new JDynArray(_connection.getCharsetEncoder(), _connection.getCharsetDecoder(), query), null));
	}

	
	public JResultSet execute(JDynArray queries) throws JRemoteException{
		return executeHelper(new StatementExecuteQueryRequest(queries, null));
	}


	public JResultSet execute(String query, JSelectList selectList) throws JRemoteException{
		// The select list must be a JSelectListImpl or the cast throws ClassCastException; its
		// underlying data, not the wrapper, goes in the request.
		return executeHelper(new StatementExecuteQueryRequest(new JDynArray(_connection.getCharsetEncoder(), _connection.getCharsetDecoder(), query), ((JSelectListImpl)selectList).getData()));
	}


	public JResultSet execute(JDynArray queries, JSelectList selectList) throws JRemoteException{
		return executeHelper(new StatementExecuteQueryRequest(queries, ((JSelectListImpl)selectList).getData()));
	}
	
	
	/**
	 * Helper method for all execute methods. Executes the statement and returns a ResultSet
	 * wrapped around the corresponding server-side query object
	 * 
	 * @param request
	 * @return a ResultSet
	 * @throws JRemoteException
	 */
	private JResultSet executeHelper(StatementExecuteQueryRequest request) throws JRemoteException{
		JediResponse response = (JediResponse)_connection.sendWaitForResponse(request);
		// The response status is used as the id of the server-side query that the new result set
		// reads from.
		int id = response.getStatus();
		return new JResultSetImpl(_connection, id, _fetchSize);
	}


	public void setFetchSize(int rows){
		_fetchSize = rows;
	}

}
