/*
 * Packages a query, held as a JDynArray, with a JSelectListProt, and writeObject sends them as two
 * objects, query first and select list second. Both argument constructors replace a null select
 * list with a new empty JSelectListProt. getVersion reports 1 for this message.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class StatementExecuteQueryRequest extends JRemoteRequest {

	private JDynArray		_query	= null;
	private JSelectListProt	selectList;

	public String getQuery() {
		// Returns the element at position 1 of the JDynArray. When no query is set, as after the
		// no-argument constructor, it returns an empty string instead.
		return _query != null ? _query.get(1) : "";
	}

	public JSelectListProt getSelectList() {
		return this.selectList;
	}

	public StatementExecuteQueryRequest() {

	}

	public StatementExecuteQueryRequest(String query, JSelectListProt selectList) {
		this._query = new JDynArray(query);
		this.selectList = selectList != null ? selectList : new JSelectListProt();
	}

	public StatementExecuteQueryRequest(JDynArray queries, JSelectListProt selectList) {
		this._query = queries;
		this.selectList = selectList != null ? selectList : new JSelectListProt();
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
		writer.writeObject(_query);
		writer.writeObject(this.selectList);
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {

	}

	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.StatementExecuteQueryRequest;
	}

	@Override
	public int getVersion() {
		return 1;
	}
}
