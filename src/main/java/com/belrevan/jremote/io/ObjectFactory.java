package com.belrevan.jremote.io;

import com.belrevan.jremote.io.exception.UnknownTypeException;

/**
 * Makes the empty object for a type read from the stream, for the reader to fill.
 */
public abstract class ObjectFactory {

	/**
	 * Maps the generic types (null object, SQL error, OK reply) and hands every other type to
	 * createObject.
	 */
	public JBaseSerializable createGenericObjects(int type) throws UnknownTypeException {
		if (type == JBaseSerializable.TYPE.Null) {
			return null;
		} else if (type == JBaseSerializable.TYPE.SQLError) {
			return new SQLError();
		} else if (type == JBaseSerializable.TYPE.OKResponse) {
			return new OKResponse();
		}
		return createObject(type);
	}

	protected abstract JBaseSerializable createObject(int type) throws UnknownTypeException;
}
