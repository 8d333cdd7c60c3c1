/*
 * Allocates connections without pooling. Each call creates a new managed connection from the
 * factory with a null subject and returns its connection handle, with the handle's
 * managed-connection link set to null.
 */
package com.belrevan.jremote.jca;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

public class DefaultConnectionManager implements ConnectionManager {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = -3633640385789319995L;

	public DefaultConnectionManager(){ }
	
	@SuppressWarnings("unused")
	@Override
	public Object allocateConnection(ManagedConnectionFactory mcf,
			ConnectionRequestInfo info) throws ResourceException {
		
		Subject defaultSubject = null;
		// Requires a JRemoteManagedConnectionFactory; any other factory type throws
		// ClassCastException here.
		JRemoteManagedConnectionFactory managedFactory = (JRemoteManagedConnectionFactory) mcf;
		ManagedConnection connection = managedFactory.createManagedConnection(defaultSubject, info); 
		WrappedJConnection associatedConnection = (WrappedJConnection) connection.getConnection(defaultSubject, info);
		associatedConnection.setManagedConnection(null);		
		return associatedConnection;
	}

}
