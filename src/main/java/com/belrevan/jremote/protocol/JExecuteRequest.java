/*
 * Wraps a command line in a JDynArray and sends it together with a select list; writeObject emits
 * the command first and the list second, under the factory's RemoteExecuteRequest type code and
 * format version 1.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class JExecuteRequest extends JRemoteRequest {
	
	private JDynArray 			command;
	private JSelectListProt 	selectList;

	public JExecuteRequest(String command){
		this.command = new JDynArray(command);
		// Without a caller-supplied list, an empty JSelectListProt is sent; its id of -1 makes it
		// serialize as the id alone.
		this.selectList = new JSelectListProt();
	}
	public JExecuteRequest(String command, JSelectListProt selectList){
		this.command = new JDynArray(command);
		this.selectList = selectList;
	}
	@Override
	public void readObject(JBaseObjectReader in, int version) throws IOException, ClassNotFoundException {
    }

	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
		out.writeObject(this.command);
		out.writeObject(this.selectList);
	}

	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.RemoteExecuteRequest;
	}
	@Override
	public int getVersion() {
		return 1;
	}
	
}
