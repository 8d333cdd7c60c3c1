package com.belrevan.jremote;

import com.belrevan.jremote.io.AbstractJRemoteConnection;
import com.belrevan.jremote.io.JConnectionImpl;
import com.belrevan.jremote.io.JRemoteSocketConnection;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * A {@link JConnection} factory for JRemote mode.
 * 
 **/
public class DefaultJConnectionFactory implements JConnectionFactory {


	private static Logger logger = Logger.getLogger(DefaultJConnectionFactory.class.getName());

	/** The Default Port for connecting to jremote */
	public static final int DEFAULT_PORT = 20002;

	/** SSL is disabled by default */
	public static final boolean DEFAULT_ENABLE_SSL = false;

	/**
	 * The SSL Naive Trust Manager is disabled by default - when enabled it
	 * allows any (invalid, expired) certificate to be accepted by the client in
	 * SSL mode - highly insecure, only for testing
	 */
	public static final boolean DEFAULT_ENABLE_NAIVETRUSTMANAGER = false;

	/** Data compression is disabled by default */
	public static final boolean DEFAULT_ENABLE_COMPRESSION = false;


	/** The host by default */
	private String _host = null;

	/** The port by default */
	private int _port = DEFAULT_PORT;

	/** The enable flag of ssl by default */
	private boolean _enableSSL = DEFAULT_ENABLE_SSL;

	/**
	 * The enable flag of the SSL NaiveTrustManager by default (a security
	 * hazard)
	 */
	private boolean _enableNaiveTrustManager = DEFAULT_ENABLE_NAIVETRUSTMANAGER;


	//Data compression - default is off
	private boolean _enableCompression = DEFAULT_ENABLE_COMPRESSION;


	/**
	 * Default constructor
	 * 
	 */
	public DefaultJConnectionFactory() {}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#getConnection()
	 */
	public JConnection getConnection() throws JRemoteException {
		return getConnection(null, null);
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#getConnection(java.lang.String, java.lang.String)
	 */
	public JConnection getConnection(String username, String password) throws JRemoteException {
		return getConnection(username, password, (Properties) null);
	}


	/**
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JConnectionFactory#getConnection(java.lang.String,
	 *      java.lang.String,
	 *      java.util.Properties)
	 */
	public JConnection getConnection(String username, String password, Properties props)
			throws JRemoteException {

		AbstractJRemoteConnection con = null;

		// The order matters. Properties are needed to open the socket, authentication runs on the
		// open socket, and the properties are pushed to the connection only after authentication
		// succeeds.
		try {
			//Get the connection properties
			props = getConnectionProperties(props);

			//Open a socket connection
			con = new JRemoteSocketConnection(_host, _port, props);

			//Authenticate
			con.authenticate(username, password);

			//Add properties to the jremote connection
			if (props != null) {
				// The properties are null only when getConnectionProperties found nothing to send.
				// In that case the connection keeps its own settings.
				con.setProperties(props);
			}

			return new JConnectionImpl(con, props);

		} catch (JAuthenticationException ex) {

			// Authentication failures are rethrown unchanged, so the general handler below does
			// not rewrap them and callers can still tell them apart.
			abandon(con);
			throw ex;

		} catch (JRemoteException ex) {

			abandon(con);

			// This check avoids building the message string when FINE logging is off.
			if (logger.isLoggable(Level.FINE)) {

				logger.log(Level.FINE,
						"Failed to connect to host [" + _host + "], port [" + _port + "]", ex);
			}

			// Only the message is kept. The cause and any subclass type are dropped, so the stack
			// trace is seen only through the FINE log above.
			throw new JRemoteException(ex.getMessage());
		}
	}


	/**
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JConnectionFactory#getConnection(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public JConnection getConnection(String username, String password, String account)
			throws JRemoteException {

		AbstractJRemoteConnection con = null;

		// Unlike the Properties variant, this path takes no caller properties. Only the factory's
		// SSL, trust manager and compression flags are sent.
		try {

			//Get the connection properties
			Properties props = getConnectionProperties();

			//Open a socket connection
			con = new JRemoteSocketConnection(_host, _port, props);

			//Authenticate
			con.authenticate(username, password, account);

			//Add properties to the jremote connection
			if (props != null) {
				con.setProperties(props);
			}

			return new JConnectionImpl(con, props);

		} catch (JAuthenticationException ex) {

			abandon(con);
			throw ex;

		} catch (JRemoteException ex) {

			abandon(con);

			if (logger.isLoggable(Level.FINE)) {

				logger.log(Level.FINE,
						"Failed to connect to host [" + _host + "], port [" + _port + "]", ex);
			}

			throw new JRemoteException(ex.getMessage());
		}
	}


	/**
	 * Closes a connection that failed before it was handed out; a failure to close is only logged.
	 */
	private void abandon(AbstractJRemoteConnection con) {
		if (con == null) return;
		try {
			con.close();
		} catch (JRemoteException e) {
			logger.log(Level.FINE, "Failed to close connection", e);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.JConnectionFactory#getConnection(com.belrevan.jremote
	 *      .JConnectionCallbackHandler)
	 */
	public JConnection getConnection(JConnectionCallbackHandler handler) throws JRemoteException {

		// This throws an unchecked exception, not the declared JRemoteException.
		throw new UnsupportedOperationException("Not available in an unmanaged environment");
	}


	/**
	 * Get the connection properties
	 * 
	 * @return Properties A properties object
	 */
	protected Properties getConnectionProperties() {
		return getConnectionProperties(null);
	}


	/**
	 * Get the connection properties
	 * 
	 * @param props
	 * @return Properties A properties object, or null if nothing is set
	 */
	protected Properties getConnectionProperties(Properties props) {

		// Returns null only when the caller passed no properties and all three flags are off.
		// Otherwise the three flags are always written.
		if (props == null && !_enableSSL && !_enableNaiveTrustManager && !_enableCompression) {

			return null;
		}

		Properties connProps = new Properties();

		connProps.setProperty("SSL", (_enableSSL) ? "true" : "false");
		// This is written whether or not SSL is enabled.
		connProps.setProperty("NaiveTrustManager", (_enableNaiveTrustManager) ? "true" : "false");
		connProps.setProperty("compression", (_enableCompression) ? "true" : "false");

		// Caller properties are copied after the flags, so they override them. For example, if
		// props holds SSL=true and _enableSSL is false, the result holds SSL=true.
		if (props != null) {

			//Add properties
			for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {

				// Keys are expected to be Strings.
				String key = (String) iter.next();

				connProps.setProperty(key, props.getProperty(key));
			}
		}

		return connProps;
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#getHost()
	 */
	public String getHost() {
		return _host;
	}


	/**
	 * Host starts as null and is passed as is to the socket connection.
	 */
	public void setHost(String host) {
		_host = host;
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#getPort()
	 */
	public int getPort() {
		return _port;
	}


	public void setPort(int port) {
		_port = port;
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#enableSSL()
	 */
	public void enableSSL() {
		_enableSSL = true;
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#disableSSL()
	 */
	public void disableSSL() {
		_enableSSL = false;
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#isEnabledSSL()
	 */
	public boolean isEnabledSSL() {
		return _enableSSL;
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#enableNaiveTrustManager()
	 */
	public void enableNaiveTrustManager() {
		_enableNaiveTrustManager = true;
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#disableNaiveTrustManager()
	 */
	public void disableNaiveTrustManager() {
		_enableNaiveTrustManager = false;
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#isEnabledNaiveTrustManager()
	 */
	public boolean isEnabledNaiveTrustManager() {
		return _enableNaiveTrustManager;
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#enableCompression()
	 */
	public void enableCompression() {
		_enableCompression = true;
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#disableCompression()
	 */
	public void disableCompression() {
		_enableCompression = false;
	}


	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JConnectionFactory#isEnabledCompression()
	 */
	public boolean isEnabledCompression() {
		return _enableCompression;
	}
}
