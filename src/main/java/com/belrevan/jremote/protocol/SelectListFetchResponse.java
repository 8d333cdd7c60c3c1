/*
 * Its only content is a select list, read as one object from the stream and returned by
 * getSelectList, under the SelectListFetchResponse type code.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class SelectListFetchResponse extends JRemoteResponse {
	
	private JSelectListProt	selectList;

	public JSelectListProt getSelectList(){
		return selectList;
	}
	
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
	}

	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
		// Read with no target object, so the reader supplies the instance; the cast throws if that
		// instance is not a JSelectListProt.
		selectList = (JSelectListProt)in.readObject();
	}

	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.SelectListFetchResponse;
	}
}
