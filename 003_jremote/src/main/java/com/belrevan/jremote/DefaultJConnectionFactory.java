package com.belrevan.jremote;

import com.belrevan.jremote.io.AbstractJRemoteConnection;
import com.belrevan.jremote.io.JConnectionImpl;
import com.belrevan.jremote.io.JRemoteSocketConnection;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default <code>JConnectionFactory</code> implementation.
 *
 */
public class DefaultJConnectionFactory implements JConnectionFactory {

    // -----------------------------------------------------------------
    // Class data
    // -----------------------------------------------------------------

    private static Logger logger =
        Logger.getLogger( DefaultJConnectionFactory.class.getName() );

    /**
     * The default jBASE TCP/IP server port
     */
    final static public int DEFAULT_PORT = 20002;

    /**
     * The default SSL setting of <code>false</code>
     */
    final static public boolean DEFAULT_ENABLE_SSL = false;

    /**
     * The naive trust manager default setting of <code>false</code>
     */
    final static public boolean DEFAULT_ENABLE_NAIVETRUSTMANAGER = false;

    /**
     * The default compression setting of <code>false</code>
     */
    final static public boolean DEFAULT_ENABLE_COMPRESSION = false;

    /**
     * The default jBASE jsh action timeout of 30
     */
    final static public int DEFAULT_ACTION_TIMEOUT = 30;

    // -----------------------------------------------------------------
    // Instance data
    // -----------------------------------------------------------------

    /**
     * Host to connect to
     */
    private String _host = null;

    /**
     * Port to connect to
     */
    private int _port = DEFAULT_PORT;

    /**
     * SSL flag switch
     */
    private boolean _enableSSL =  DEFAULT_ENABLE_SSL;

    /**
     * Naive trust manager flag switch
     */
    private boolean _enableNaiveTrustManager =  DEFAULT_ENABLE_NAIVETRUSTMANAGER;

    /**
     * Compression flag switch
     */
    private boolean _enableCompression =  DEFAULT_ENABLE_COMPRESSION;

    /**
     * Character set
     */
    private String  _charSet = null;

    /**
     * jBASE jsh action timeout
     */
    private Integer _actionTimeout = null;

    // -----------------------------------------------------------------
    // Interface methods
    // -----------------------------------------------------------------

    /**
     * @see com.belrevan.jremote.JConnectionFactory#getConnection()
     */
    public JConnection getConnection()
        throws JRemoteException {
        // Delegates with a null user and password and no caller properties, so authentication is
        // attempted without credentials.
        return getConnection(null,null);
    }

    /**
     * @see com.belrevan.jremote.JConnectionFactory#getConnection(String,String)
     */
    public JConnection getConnection(String user, String password)
        throws JRemoteException {
        // The cast picks the Properties overload; a bare null would match both the Properties and
        // the String account overloads and would not compile.
        return getConnection(user,password,(Properties)null);
    }

    /**
     * @see com.belrevan.jremote.JConnectionFactory#getConnection(String,String,Properties)
     */
    public JConnection getConnection( String user, String password, Properties props )
        throws JRemoteException {

        AbstractJRemoteConnection connection = null;
        Properties processedProperties = null;

        // Authentication failures are caught first and rethrown unchanged so callers can tell bad
        // credentials from transport problems. Any other JRemoteException is logged and replaced
        // by one that carries only the message.
        try {
            // Setup functional information for connection as necessary
            processedProperties = getConnectionProperties(props);

            // Setup connection based on properties
            connection = new JRemoteSocketConnection( _host, _port, processedProperties );

            // Log in the user
            connection.authenticate( user, password );

            // Update the connection with the properties
            if ( processedProperties != null )
                connection.setProperties( processedProperties );

            // Need a connection to build
            return new JConnectionImpl( connection, processedProperties );

        } catch ( JAuthenticationException e ) {
            // Need to know about authentication issues
            abandon( connection );
            throw e;

        } catch( JRemoteException e ) {
            abandon( connection );
            // Host and port go into the FINE log here because the replacement exception keeps only
            // the original message.
            logger.log(Level.FINE,
                "Failed to connect to host ["+_host+"], port ["+_port+"]", e);

            // Rethrowing this way loses the stacktrace
            throw new JRemoteException(e.getMessage());
        }
    }

    /**
     * @see com.belrevan.jremote.JConnectionFactory#getConnection(String,String,String)
     */
    public JConnection getConnection( String user, String password, String account )
        throws JRemoteException {

        AbstractJRemoteConnection connection = null;
        Properties processedProperties = null;

        // Unlike the Properties variant, this path passes no caller properties, so only the
        // factory's own settings reach the connection.
        try {
            // Setup functional information for connection as necessary
            processedProperties = getConnectionProperties();

            // Setup connection based on properties
            connection = new JRemoteSocketConnection( _host, _port, processedProperties );

            // Log in the user with an account
            connection.authenticate( user, password, account );

            // Update the connection with the properties
            if ( processedProperties != null )
                connection.setProperties( processedProperties );

            // Need a connection to build
            return new JConnectionImpl( connection, processedProperties );

        } catch ( JAuthenticationException e ) {
            // Need to know about authentication issues
            abandon( connection );
            throw e;

        } catch( JRemoteException e ) {
            abandon( connection );
            logger.log(Level.FINE,
                "Failed to connect to host ["+_host+"], port ["+_port+"]", e);

            // Rethrowing this way loses the stacktrace
            throw new JRemoteException(e.getMessage());
        }
    }

    /**
     * Closes a connection that failed before it was handed out; a failure to close is only logged.
     */
    private void abandon( AbstractJRemoteConnection con ) {
        if (con == null) return;
        try {
            con.close();
        } catch (JRemoteException e) {
            logger.log(Level.FINE, "Failed to close connection", e);
        }
    }

    /**
     * @see com.belrevan.jremote.JConnectionFactory#getConnection(JConnectionCallbackHandler)
     */
    public JConnection getConnection(JConnectionCallbackHandler connectionSpec )
        throws JRemoteException {
        // This factory always refuses callback-based connections; it only serves the unmanaged
        // user/password forms.
        throw new UnsupportedOperationException("Not available in an unmanaged environment");
    }

    /**
     * @see com.belrevan.jremote.JConnectionFactory#getConnectionProperties()
     */
    public Properties getConnectionProperties() {
        return this.getConnectionProperties(null);
    }

    /**
     * Method to process the properties passed into use
     * @param props Properties, usually null on the way into this call
     * @return Properties
     */
    protected Properties getConnectionProperties( Properties props ) {

        // No properties are needed if the toggles are all set to default AND
        // the properties are not passed in
        if ( props == null &&
             _enableSSL == false &&
             _enableNaiveTrustManager == false &&
             _enableCompression == false &&
             _charSet == null &&
             _actionTimeout == null ) {
            // With every setting at its default and no caller properties, null is returned rather
            // than an empty set, and callers skip setProperties.
            return null;
        }

        // Property construction, set the defaults no matter of how we leave
        // this method
        Properties properties = new Properties();
        // Once any setting differs from its default, all three flags are written explicitly, even
        // those still false. The result therefore always holds the SSL, NaiveTrustManager and
        // compression keys.
        properties.setProperty( "SSL", _enableSSL ? "true" : "false" );
        properties.setProperty( "NaiveTrustManager", _enableNaiveTrustManager ? "true" : "false" );
        properties.setProperty( "compression", _enableCompression ? "true" : "false"  );

        // Optional charset
        if ( _charSet != null )
            properties.setProperty("charset", _charSet);

        // Optional action timeout
        if ( _actionTimeout != null )
            properties.setProperty( "action_timeout", _actionTimeout.toString() );

        // Merge in the properties if passed in
        if ( props != null )
            for ( Iterator it = props.keySet().iterator(); it.hasNext(); ) {
                // Caller entries are applied last and override the factory's values for the same
                // key. For example, a caller "SSL"="true" wins over a factory with SSL disabled.
                // Only keys held directly in props are visited, not its defaults. A non-String key
                // throws ClassCastException.
                String key = (String)it.next();
                properties.setProperty( key, props.getProperty(key) );
            }

        return properties;
    }

    // -----------------------------------------------------------------
    // Instance methods
    // -----------------------------------------------------------------

    /**
     * Method to retrieve the host address
     * @return String
     */
    public String getHost() {
        return _host;
    }

    /**
     * Method to set the host address
     * @param host String
     */
    public void setHost(String host) {
        this._host = host;
    }

    /**
     * Method to retrieve the port number
     * @return int
     */
    public int getPort() {
        return _port;
    }

    /**
     * Method to set the port number
     * @param port int
     */
    public void setPort(int port) {
        // No range check is made; any int, including 0 or a negative value, is stored and used
        // when connecting.
        this._port = port;
    }

    /**
     * Enable SSL connectivity
     */
    public void enableSSL() {
        _enableSSL = true;
    }

    /**
     * Disable SSL connectivity
     */
    public void disableSSL() {
        _enableSSL = false;
    }

    /**
     * Method to determine if SSL is enabled
     * @return boolean, true for enabled, false otherwise
     */
    public boolean isEnabledSSL() {
        return _enableSSL;
    }

    /**
     * Enable the naive trust manager
     */
    public void enableNaiveTrustManager() {
        _enableNaiveTrustManager = true;
    }

    /**
     * Disable the naive trust manager
     */
    public void disableNaiveTrustManager() {
        _enableNaiveTrustManager = false;
    }

    /**
     * Method to determine if naive trust manager is enabled
     * @return boolean, true for enabled, false otherwise
     */
    public boolean isEnabledNaiveTrustManager() {
        return _enableNaiveTrustManager;
    }

    /**
     * Enable compression
     */
    public void enableCompression() {
        _enableCompression = true;
    }

    /**
     * Disable compression
     */
    public void disableCompression() {
        _enableCompression = false;
    }

    /**
     * Method to determine if compression is enabled
     * @return boolean, true for enabled, false otherwise
     */
    public boolean isEnabledCompression() {
        return _enableCompression;
    }

    /**
     * Method to retrieve the character set
     * @return String
     */
    public String getCharSet() {
        return _charSet;
    }

    /**
     * Method to set the character set
     * @param charSet character set
     */
    public void setCharSet( String charSet ) {
        // Setting null returns to the state where no charset property is produced.
        this._charSet = charSet;
    }

    /**
     * Method to retrieve the jBASE action timeout setting
     * @return int, the default timeout if none has been set
     */
    public int getActionTimeout() {
        // Reports 30 while unset, but that default is never sent as a property; only an explicitly
        // set value adds action_timeout.
        return _actionTimeout != null ? _actionTimeout : DEFAULT_ACTION_TIMEOUT;
    }

    /**
     * Method to set the jBASE action timeout setting
     * @param actionTimeout jBASE action timeout
     */
    public void setActionTimeout( int actionTimeout ) {
        // Any call, even with 30, marks the timeout as set, so properties are produced from then
        // on. There is no way to unset it again.
        this._actionTimeout = actionTimeout;
    }
}
