package com.belrevan.jremote.jca;

import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.JConnectionCallbackHandler;
import com.belrevan.jremote.JConnectionFactory;
import com.belrevan.jremote.JRemoteException;

import java.io.Serializable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Acts as a factory class for obtaining JConnection instances.
 */
public class JRemoteConnectionFactoryImpl implements Referenceable, Serializable, JConnectionFactory {
	
	private static Logger logger = Logger.getLogger(JRemoteConnectionFactoryImpl.class.getName());
	
	private static final long serialVersionUID = 2912075034861013508L;

	/** Handle to the reference object */
	private Reference _reference = null;
	private ConnectionManager _connectionManager = null;
	private ManagedConnectionFactory _mcf = null;
	
	/**
	 * Default constructor for JRemoteConnectionFactoryImpl.
	 */
	public JRemoteConnectionFactoryImpl() {
		this(null, null);
	}
	
	/**
	 *  Constructor for setting the managed connection and setting the default
	 * connection manager.
	 * 
	 *  @param mcf the JRemoteManagedConnectionFactory
	 */
	public JRemoteConnectionFactoryImpl(ManagedConnectionFactory mcf){
		this(mcf, null);
	}

	/**
	 *  Constructor for the Connection Manager to define the connection manager
	 * to be used by the factory.
	 * 
	 * @param mcf the JRemoteManagedConnectionFactory
	 * @param cm the ConnectionManager to be associated to this factory implementation.
	 */
	public JRemoteConnectionFactoryImpl(ManagedConnectionFactory mcf, ConnectionManager cm){
		_mcf = mcf;
		if (cm == null)
			this._connectionManager = new DefaultConnectionManager();
		else 
			_connectionManager = cm;
	}

	@Override
	public JConnection getConnection() throws JRemoteException {
		return getConnection(null, null);
	}
	
	@Override
	public JConnection getConnection(String user, String password) throws JRemoteException {
		return getConnection(user, null, password, null);
	}
	
	@Override
	public JConnection getConnection(String user, String password, Properties props) throws JRemoteException {
		return getConnection(user, null, password, null);
	}
	
	@Override
	public JConnection getConnection(String user, String account, String password) throws JRemoteException {
		return getConnection(user, account, password, null);
	}
	
	@Override
	public JConnection getConnection(JConnectionCallbackHandler handler) throws JRemoteException {
		return getConnection(null, null, null, handler);
	}
	
	/**
	 * Protected Method to obtain a JConnection object from the connection manager.
	 * 
	 *  @param user the user name for the connection
	 *  @param account the jBase account name
	 *  @param password the user password
	 *  @param handler the connection handler callback.
	 *  @return a jConnection object
	 *  @throws JRemoteException Unable to obtain connection
	 */
	protected JConnection getConnection(String user, String account, String password, JConnectionCallbackHandler handler)
	throws JRemoteException{
		
		// Only managed connections are supported, therefore unmanaged
		// arguments are interpreted as unsupported.
		if (account != null){
			throw new JRemoteException("Managed connection does not support connection to jBase account.");
		}
		
		JConnection connection = null;
		if (_connectionManager != null){
			logger.log(Level.FINEST, "Doing call back to connection manager to create connection");
			try {
				ConnectionRequestInfo info = null; 
				if (handler != null){
					info = new JRemoteConnectionRequestInfo(handler);
				}
				connection = (JConnection) _connectionManager.allocateConnection(_mcf, info);
			}catch (ResourceException e){
				logger.log(Level.FINEST, "Allocating connection", e);
				throw new JRemoteException(e.getMessage());
			}
			
		} else {
			logger.log(Level.FINEST, "Connection manager not available, cannot create unmanaged connection");
			throw new JRemoteException("Connection manager not available, cannot create unmanaged connection");
		}
		return connection;
	}
	
	public Properties getConnectionProperties(){
		if (_mcf instanceof JRemoteManagedConnectionFactory){
			return ((JRemoteManagedConnectionFactory)_mcf).getConnectionProperties();
		} else {
			return null;
		}	
	}

	/**
	 * Set the reference for this JRemoteConnectionFactoryImpl
	 */
	public void setReference(Reference reference) {
		this._reference = reference;
	}

	public Reference getReference() throws NamingException {
		return _reference;
	}

}
