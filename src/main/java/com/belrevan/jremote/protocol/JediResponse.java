/*
 * Carries an int status, a JDynArray of data and a select list; readObject reads them in the order
 * writeObject writes them. The charset encoder and decoder are not stored on the response but
 * applied to the data or list each time a getter is called with them.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class JediResponse extends JRemoteResponse {
	
	private int 			status;
	private JDynArray 		data;
	private JSelectListProt	selectList;
	
	public int  getStatus(){
		return status;
	}
	/**
	 * Null data is returned as is; otherwise the same array is returned after the charsets are set
	 * on it.
	 */
	public JDynArray getData(CharsetEncoder encoder, CharsetDecoder decoder){
		if (data != null) {
			data.setCharsetEncoder(encoder);
			data.setCharsetDecoder(decoder);
		}
		return data;
	}
	public JSelectListProt getSelectList(CharsetEncoder encoder, CharsetDecoder decoder){
		if (selectList != null) {
			selectList.setCharsetEncoder(encoder);
			selectList.setCharsetDecoder(decoder);
		}
		return selectList;
	}

	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
		status = in.readInt();
		// Client assigns charset encoders/decoders when items retrieved from getters
		data = new JDynArray();
		data = (JDynArray)in.readObject(data);
		// Unlike data, the list is read with no target object, so the reader decides which
		// instance comes back.
		selectList = (JSelectListProt)in.readObject();
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version)
			throws IOException {
		out.writeInt(status);
		out.writeObject(data);
		out.writeObject(selectList);
	}
	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.JediResponse;
	}
}
