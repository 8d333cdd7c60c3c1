/*
 * A response that carries an SQL error, read from the stream as one object, while writing sends no
 * fields. getStatus maps the error's class and subclass to 0 or -1.
 */
package com.belrevan.jremote.io;

import java.io.IOException;
import java.util.logging.Logger;

public class ErrorResponse extends Response {
	
	private final static Logger log = Logger.getLogger(ErrorResponse.class.getName());
	private static String CN = ErrorResponse.class.getName();

	private SQLError err;
	
	@Override
	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
	}
	
	@Override
	public void readObject(JBaseObjectReader reader, int version) throws IOException,	ClassNotFoundException {
		log.entering(CN, "readObject");
		
		log.fine("Reading SQL error");
		// A non-SQLError object makes this cast throw ClassCastException.
		err = (SQLError)reader.readObject();

		log.exiting(CN, "readObject");
	}
	
	public SQLError getSQLError() {
		return err;
	}

	/**
	 * Reads through err, so it needs readObject to have run first.
	 */
	public String getMessage() {
		return err.getMessage();
	}
	
	/**
	 * Not a status code.  Returns 0 only for an SQL class "00" / subclass "000", otherwise -1 to indicate error.
	 */
	public int getStatus() {
		if ("00".equals(err.getSQLClass()) && "000".equals(err.getSQLSubClass()) ) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int getType() {
		return TYPE.ErrorResponse;
	}

	@Override
	public int getVersion() {
		return 0;
	}
}
