/*
 * Asks the server to close a select list given by an int id. writeObject sends only that id, and
 * readObject reads nothing, so a decoded instance keeps its default or constructor value.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class SelectListCloseRequest extends JRemoteRequest {
	
	
	public int getSelectListId() {
		return selectListId;
	}
	/**
	 * -1 is sent when the no-argument constructor is used. The body is this single int.
	 */
	private int	selectListId = -1;
	
	public SelectListCloseRequest() {
	}
	/**
	 * Any int is accepted, including negatives.
	 */
	public SelectListCloseRequest(int selectListId) {
		this.selectListId = selectListId;
	}
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
		out.writeInt(selectListId);
	}
	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.SelectListCloseRequest;
	}
}
