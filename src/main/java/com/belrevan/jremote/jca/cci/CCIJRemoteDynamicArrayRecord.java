/*
 * Pairs the list behaviour inherited from a raw ArrayList with the name and short description that
 * a CCI record must report; the elements carry no type check.
 */
package com.belrevan.jremote.jca.cci;

import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;

/**
 * A dynamic array as a CCI record: each element one attribute.
 */
@SuppressWarnings("rawtypes")
public class CCIJRemoteDynamicArrayRecord extends ArrayList implements IndexedRecord {

	private static final long serialVersionUID = 1L;

	private String _name;
	/**
	 * Stays null until setRecordShortDescription is called.
	 */
	private String _description;

	public CCIJRemoteDynamicArrayRecord(String name) {
		_name = name;
	}

	public String getRecordName() {
		return _name;
	}

	public void setRecordName(String name) {
		_name = name;
	}

	public String getRecordShortDescription() {
		return _description;
	}

	public void setRecordShortDescription(String description) {
		_description = description;
	}
}
