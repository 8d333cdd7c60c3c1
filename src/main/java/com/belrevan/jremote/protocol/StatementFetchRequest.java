/*
 * Asks for more rows of a statement: it holds a statement id and a row count, and writeObject
 * sends them as two ints in that order.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class StatementFetchRequest extends JRemoteRequest {

	/**
	 * Both fields stay at -1 when the no-argument constructor is used, and writeObject then sends
	 * -1 for each.
	 */
	private int	_statementId	= -1;
	private int	_rowsToFetch	= -1;

	public int getStatementId() {
		return _statementId;
	}

	public int getNumberOfRowsToFetch() {
		return _rowsToFetch;
	}

	public StatementFetchRequest() {
	}

	public StatementFetchRequest(int statementId, int rowsToFetch) {
		this._statementId = statementId;
		this._rowsToFetch = rowsToFetch;
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
		writer.writeInt(_statementId);
		writer.writeInt(_rowsToFetch);
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
	}

	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.StatementFetchRequest;
	}
}
