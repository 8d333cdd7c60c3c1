/*
 * Bundles a select-list id, a direction, a size, a data flag and an optional modified
 * JSelectListProt. writeObject sends the three ints in that order, then the flag as 1 or 0, and
 * the list last.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class SelectListFetchRequest extends JRemoteRequest {
	
	
	public int getSelectListId() {
		return selectListId;
	}
	public int fetchDirection() {
		return fetchDirection;
	}
	public int getFetchSize() {
		return fetchSize;
	}
	public boolean getFetchData() {
		return fetchData;
	}
	public JSelectListProt getModifiedSelectList() {
		return modifiedSelectList;
	}
	/**
	 * The no-argument constructor leaves the ints at -1, the flag false and the list null.
	 */
	private int	selectListId = -1;
	private int fetchDirection = -1;
	private int fetchSize = -1;
	private boolean fetchData = false;
	private JSelectListProt	modifiedSelectList = null;
	
	public SelectListFetchRequest() {
	}
	public SelectListFetchRequest(int selectListId, int fetchDirection, int fetchSize, boolean fetchData, JSelectListProt modifiedSelectList) {
		this.selectListId = selectListId;
		this.fetchDirection = fetchDirection;
		this.fetchSize = fetchSize;
		this.fetchData = fetchData;
		// The list is stored by reference, so any changes made to it before writeObject are what
		// gets sent.
		this.modifiedSelectList = modifiedSelectList;
	}
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
		out.writeInt(selectListId);
		out.writeInt(fetchDirection);
		out.writeInt(fetchSize);
		out.writeInt(fetchData ? 1 : 0);
		out.writeObject(modifiedSelectList);
	}
	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.SelectListFetchRequest;
	}
}
