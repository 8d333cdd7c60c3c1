/*
 * Carries one error's message, SQL class and SQL subclass as a serializable object. writeObject
 * and readObject move the three strings in the same order, so changing the order in one method
 * without the other would swap the fields on the other end.
 */
package com.belrevan.jremote.io;

import java.io.IOException;

/**
 * An error (type 403) as an ErrorResponse carries it: its message, SQL class and subclass.
 */
public class SQLError implements JBaseSerializable {

	private String message;
	private String sqlClass;
	private String sqlSubClass;

	public SQLError() {
	}

	public SQLError(String message, String sqlClass, String sqlSubClass) {
		this.message = message;
		this.sqlClass = sqlClass;
		this.sqlSubClass = sqlSubClass;
	}

	public String getMessage() {
		return message;
	}

	public String getSQLClass() {
		return sqlClass;
	}

	public String getSQLSubClass() {
		return sqlSubClass;
	}

	@Override
	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
		writer.writeObject(message);
		writer.writeObject(sqlClass);
		writer.writeObject(sqlSubClass);
	}

	@Override
	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
		message = reader.readString();
		sqlClass = reader.readString();
		sqlSubClass = reader.readString();
	}

	@Override
	public int getType() {
		return TYPE.SQLError;
	}

	@Override
	public int getVersion() {
		// Both methods ignore the version argument, so every version has the same three-string
		// layout.
		return 0;
	}
}
