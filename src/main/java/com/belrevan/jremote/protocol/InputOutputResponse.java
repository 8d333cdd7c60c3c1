/*
 * Pairs an int command code, meant to be INPUTCMD or OUTPUTCMD, with a JDynArray payload;
 * readObject reads the int and then the array in the same order writeObject writes them.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;

import java.io.IOException;

public class InputOutputResponse extends JRemoteResponse {
	public static final int INPUTCMD = 1;
	public static final int OUTPUTCMD = 2;
	
	private int			_command;
	private JDynArray	_output;
	
	public int getCommand() {
		return _command;
	}
	public JDynArray getOutput() {
		return _output;
	}
	public InputOutputResponse(){
	}
	public InputOutputResponse(int command, JDynArray output) {
		_command = command;
		_output = output;
	}
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
		_command = in.readInt();
		_output = new JDynArray();
		// A fresh JDynArray is handed to the reader to fill, and the returned reference is the one
		// kept.
		_output = (JDynArray)in.readObject(_output);
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
		out.writeInt(_command);
		out.writeObject(_output);
	}
	@Override
	public int getType() {
		return TYPE.InputOutputResponse;
	}
}
