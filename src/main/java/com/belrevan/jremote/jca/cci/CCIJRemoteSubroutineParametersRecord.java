package com.belrevan.jremote.jca.cci;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JSubroutineParameters;

import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;

/**
 * The parameters of a subroutine call as a CCI record: each element a dynamic array.
 */
@SuppressWarnings("rawtypes")
public class CCIJRemoteSubroutineParametersRecord extends ArrayList implements IndexedRecord {

	private static final long serialVersionUID = 1L;

	private String _name;
	private String _description;

	public CCIJRemoteSubroutineParametersRecord(String name) {
		_name = name;
	}

	/**
	 * The elements, which must be dynamic arrays, as the parameters of a call.
	 */
	public JSubroutineParameters getJSubroutineParameters() {
		JSubroutineParameters params = new JSubroutineParameters();
		for (Object param : this) {
			params.add((JDynArray) param);
		}
		return params;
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
