/*
 * Sends one JSelectListProt object, as passed to the constructor, to the server. The list is held
 * by reference, so changes made to it after construction and before writing are sent too. With the
 * no-argument constructor a null object is written.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class SelectListCommitRequest extends JRemoteRequest {
	
	
	public JSelectListProt getModifiedSelectList() {
		return modifiedSelectList;
	}
	private JSelectListProt	modifiedSelectList = null;
	
	public SelectListCommitRequest() {
	}
	public SelectListCommitRequest(JSelectListProt modifiedSelectList) {
		this.modifiedSelectList = modifiedSelectList;
	}
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
		// Goes through JSelectListProt.writeObject, so records and updated positions travel only
		// when id >= 0 and hasRecords is set.
		out.writeObject(modifiedSelectList);
	}
	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.SelectListCommitRequest;
	}
}
