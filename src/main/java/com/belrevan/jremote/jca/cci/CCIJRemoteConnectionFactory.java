package com.belrevan.jremote.jca.cci;

import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.jca.DefaultConnectionManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Implementation of the <code>javax.resource.cci.ConnectionFactory</code> interface to allow the
 * creation of a CCI connection to a JBase system.
 * 
 */
public class CCIJRemoteConnectionFactory implements ConnectionFactory {

	// --------------------------------------------------------------------------------------------
	// Static Member Variables
	// --------------------------------------------------------------------------------------------
	private static Logger logger = Logger.getLogger(CCIJRemoteConnectionFactory.class.getName());


	// --------------------------------------------------------------------------------------------
	// Member Variables
	// --------------------------------------------------------------------------------------------
	private static final long serialVersionUID = 1L;

	/**
	 * Reference for holding the JNDI data for this connection factory
	 */
	private Reference _reference = null;

	/**
	 * The connection manager used to allocate connections
	 */
	private ConnectionManager _connectionManager = null;
    
    /**
     * The managed connection factory reference
     */
    private ManagedConnectionFactory _mcf = null;

	/**
	 * The record factory handed out to clients of this connection factory.
	 */
	protected RecordFactory _recordFactory = new CCIJRemoteRecordFactory();

	
	// --------------------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------------------
	/**
	 * Constructs an instance of the <code>CCIJRemoteConnectionFactory</code> class. 
	 */
	public CCIJRemoteConnectionFactory() {
		// With no managed connection factory, allocation passes a null factory to the default
		// connection manager.
		this(null,null);
	}
	
	/**
	 * Constructs an instance of the <code>CCIJRemoteConnectionFactory</code> class providing the
	 * factory with an instance of the <code>ManagedConnectionFactory</code> that creates connections.
	 */
	public CCIJRemoteConnectionFactory(ManagedConnectionFactory mcf) {
		this(mcf,null);
	}

	/**
	 * Constructs an instance of the <code>CCIJRemoteConnectionFactory</code> class providing the
	 * factory with an instance of the <code>ManagedConnectionFactory</code> that creates connections
	 * and a <code>ConnectionManager</code> instance to managed the creation of connections
	 */
	public CCIJRemoteConnectionFactory(ManagedConnectionFactory mcf, ConnectionManager cm) {
		_mcf = mcf;
		// A null manager is replaced with DefaultConnectionManager, so every instance built
		// through these constructors has a manager.
		if (cm == null) {
            _connectionManager = new DefaultConnectionManager();
		}
		else {
			_connectionManager = cm;
		}
	}
	
	
	// --------------------------------------------------------------------------------------------
	// Public Methods
	// --------------------------------------------------------------------------------------------
	//###########################################################################################
	// CCI API Implementation Methods
	//###########################################################################################
    public Connection getConnection() throws ResourceException {
		// Same as passing a null ConnectionSpec.
		return getConnection(null);
	}
    
	public Connection getConnection(ConnectionSpec connSpec) throws ResourceException {
		CCIJConnection connection = null;
		if (_connectionManager != null) {
			logger.log(Level.FINEST,"Doing call back to connection manager to create connection");
			try {
                // The ConnectionSpec is not consulted. Every allocation uses the managed
                // connection factory and null request info, so all connections share its settings.
                // The manager must hand back a JConnection; anything else fails the cast with a
                // ClassCastException, which is not wrapped.
                JConnection sourceConnection = (JConnection)_connectionManager.allocateConnection(_mcf,null);
				connection = new CCIJConnection(sourceConnection);
			}
			catch (ResourceException re) {
				// Logged at FINEST only and rethrown unchanged, so the caller gets the manager's
				// own exception.
				logger.log(Level.FINEST,"Allocating connection",re);
				throw re;
			}
		}
		else {
			logger.log(Level.FINEST,"Connection manager not available, cannot create unmanaged connection");
			throw new ResourceException("Connection manager not available, cannot create unmanaged connection");
		}
		return connection;
	}

	public ResourceAdapterMetaData getMetaData() throws ResourceException {
		return null;
	}

	public RecordFactory getRecordFactory() throws ResourceException {
		// The same record factory instance is returned on every call and shared by all callers.
		return _recordFactory;
	}

	//###########################################################################################
	// Reference Implementation Methods
	//###########################################################################################
	// --------------------------------------------------------------------------------------------
	// Methods of Interface : Referenceable
	// --------------------------------------------------------------------------------------------
	/**
	 * Implemented method from the <code>Referenceable</code> interface to allow an external manager
	 * to set the JNDI reference to this connector.
	 */
	public void setReference(Reference ref) {
		this._reference = ref;
	}

	// --------------------------------------------------------------------------------------------
	// Methods of Interface : javax.naming.Referenceable
	// --------------------------------------------------------------------------------------------
	/**
	 * Implemented method from the <code>Referenceable</code> interface to allow an external manager
	 * to get the JNDI reference to this connector.
	 */
	public Reference getReference() throws NamingException {
		// Null until setReference has been called.
		return _reference;
	}

}
