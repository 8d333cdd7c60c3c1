/*
 * Answers the connector's metadata queries by looking up a fixed key per query in an
 * EISMetaDataRepository and returning one element of the dynamic array it finds; a key with no
 * entry raises ResourceException.
 */
package com.belrevan.jremote.jca;

import com.belrevan.jremote.EISMetaDataRepository;
import com.belrevan.jremote.JDynArray;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * The server's product, version, connection limit and user, as its metadata entries give them.
 */
public class JRemoteManagedConnectionMetaData implements ManagedConnectionMetaData {

	private final EISMetaDataRepository _repository;

	public JRemoteManagedConnectionMetaData(EISMetaDataRepository repository) {
		_repository = repository;
	}

	private String entry(String name) throws ResourceException {
		JDynArray value = _repository.getRepositoryEntry(name);
		if (value == null) {
			throw new ResourceException("No metadata entry " + name);
		}
		// Only the element at index 1 is returned; any further elements in the entry are ignored.
		return value.get(1);
	}

	public String getEISProductName() throws ResourceException {
		return entry("PRODUCT_NAME");
	}

	public String getEISProductVersion() throws ResourceException {
		return entry("PRODUCT_VERSION");
	}

	public int getMaxConnections() throws ResourceException {
		// A non-numeric entry throws NumberFormatException, which is unchecked and not wrapped in
		// ResourceException.
		return Integer.parseInt(entry("MAX_CONNECTIONS"));
	}

	public String getUserName() throws ResourceException {
		return entry("USER_NAME");
	}
}
