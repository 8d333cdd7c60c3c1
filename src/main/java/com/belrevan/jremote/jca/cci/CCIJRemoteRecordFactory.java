package com.belrevan.jremote.jca.cci;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * Implementation of the <code>javax.resource.cci.RecordFactory</code> interface to allow the
 * creation of a JBase style records and maps.
 * 
 */
public class CCIJRemoteRecordFactory implements RecordFactory {

	// --------------------------------------------------------------------------------------------
	// Public Methods
	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------
	// Methods of Interface : RecordFactory
	// --------------------------------------------------------------------------------------------
	/**
	 * This method is used to create an <code>IndexedRecord</code> with the provided name, if the
	 * current resource typu prime serves an indexed record and it supports an indexed record with
	 * the name provided, then a instance of the <code>IndexedRecord</code> is created.
	 * @param name
	 * @return An instance of a <code>IndexedRecord</code> or <code>null</code> if this implementation
	 * does not support the indexed record requested with the name provided.
	 */
	public IndexedRecord createIndexedRecord(String name) throws ResourceException {
		// Names are matched exactly and case-sensitively. A null name matches nothing.
		if ("SubroutineParameters".equals(name)) {
			return new CCIJRemoteSubroutineParametersRecord("SubroutineParameters");
		}
		if ("DynamicArray".equals(name)) {
			return new CCIJRemoteDynamicArrayRecord("DynamicArray");
		}
		// Unknown names give null rather than an exception, so callers must check the result.
		return null;
	}

	/**
	 * Mapped records are not supported by this implementation.
	 * @param name
	 * @return Always <code>null</code>.
	 */
	public MappedRecord createMappedRecord(String name) throws ResourceException {
		return null;
	}

}
