/*
 * Asks the peer to switch to another user and account by sending user, account and password as
 * three string objects. readObject restores them in the same order; that order must match
 * writeObject or the fields would be swapped.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class SwitchAccountRequest extends JRemoteRequest {
	private String	_user		= null;
	private String	_account	= null;
	private String	_password	= null;

	public String getUser() {
		return _user;
	}

	public String getAccount() {
		return _account;
	}

	public String getPassword() {
		return _password;
	}

	public SwitchAccountRequest() {
	}

	public SwitchAccountRequest(String user, String account, String password) {
		_user = user;
		_account = account;
		_password = password;
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
		writer.writeObject(_user);
		writer.writeObject(_account);
		writer.writeObject(_password);
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
		// Each value is cast to String, so a non-string object at that position raises
		// ClassCastException.
		_user = (String) reader.readObject();
		_account = (String) reader.readObject();
		_password = (String) reader.readObject();
	}

	public int getType() {
		return JRemoteObjectFactory.TYPE.SwitchAccountRequest;
	}
}
