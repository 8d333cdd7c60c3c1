package com.belrevan.jremote;

import com.belrevan.jremote.io.AbstractJRemoteConnection;
import com.belrevan.jremote.io.JConnectionImpl;
import com.belrevan.jremote.io.JRemoteSocketConnection;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds host, port and option settings; each getConnection call builds a new socket connection
 * from them.
 */
public class DefaultJConnectionFactory implements JConnectionFactory
{
	private static Logger logger = Logger.getLogger(DefaultJConnectionFactory.class.getName());

	public static final int DEFAULT_PORT = 20002;
	public static final boolean DEFAULT_ENABLE_SSL = false;
	public static final boolean DEFAULT_ENABLE_NAIVETRUSTMANAGER = false;
	public static final boolean DEFAULT_ENABLE_COMPRESSION = false;
	public static final int DEFAULT_ACTION_TIMEOUT = 30;
	public static final boolean DEFAULT_ALLOW_INPUT = false;

	private String _host = null;
	private int _port = DEFAULT_PORT;
	private boolean _enableSSL = DEFAULT_ENABLE_SSL;
	private boolean _enableNaiveTrustManager = DEFAULT_ENABLE_NAIVETRUSTMANAGER;
	private boolean _enableCompression = DEFAULT_ENABLE_COMPRESSION;
	private String _charSet = null;
	/**
	 * Null means never set: getActionTimeout then reports 30, but no action_timeout property is
	 * sent.
	 */
	private Integer _actionTimeout = null;
	private boolean _allow_input = DEFAULT_ALLOW_INPUT;

	 /**
	   * Open a connection with default credentials; user=null,password=null.
	   * 
	   * @return	Connection the opened connection
	   * @throws	JRemoteException if the connection cannot be established
	   * 
	   */
	public JConnection getConnection() throws JRemoteException
	{
		return this.getConnection(null,null);
	}

	 /**
	   * Open a connection, supplying the credentials.
	   * 
	   * @param user	user name
	   * @param password	password
	   * @return	Connection
	   * 
	   * @throws	JRemoteException if the connection cannot be established
	   * @throws	JAuthenticationException if bad credentials are supplied
	   * 
	   */
	public JConnection getConnection(String user, String password) throws JRemoteException
	{
		return this.getConnection(user,password,(Properties)null);
	}
    
	 /**
	   * Open a connection, supplying the credentials.
	   * 
	   * @param user	user name
	   * @param password	password
	   * @param props	properties
	   * @return	Connection
	   * 
	   * @throws	JRemoteException if the connection cannot be established
	   * @throws	JAuthenticationException if bad credentials are supplied
	   * 
	   */
	public JConnection getConnection(String user, String password, Properties props) throws JRemoteException
	{
		AbstractJRemoteConnection ac = null;

		try
		{
		   Properties cxProps = this.getConnectionProperties(props);
		   ac = new JRemoteSocketConnection(_host, _port, cxProps);

		   // A failed login throws here, so properties are applied only to an authenticated
		   // connection.
		   ac.authenticate(user, password);

		   // Null when every setting is at its default, in which case the connection keeps what
		   // its constructor received.
		   if (cxProps != null)
		      ac.setProperties(cxProps);
        
            return new JConnectionImpl(ac, cxProps);
        }
        catch (JAuthenticationException e)
        {
            abandon(ac);
            throw e;
        }
        catch (JRemoteException e)
        {
            abandon(ac);
            logger.log(Level.FINE, "Failed to connect to host [" + _host + "], port [" + _port + "]", e);
            // Only the message is kept; the original cause is visible only in FINE logging.
            throw new JRemoteException(e.getMessage());
        }
	}
	
	 /**
	   * Open a connection, supplying the credentials.
	   * 
	   * @param user	user name
	   * @param account	account name
	   * @param password	password
	   * @return	Connection
	   * 
	   * @throws	JRemoteException if the connection cannot be established
	   * @throws	JAuthenticationException if bad credentials are supplied
	   */
	public JConnection getConnection(String user, String account, String password) throws JRemoteException
	{
		AbstractJRemoteConnection ac = null;

		try
		{
		   // This variant takes no caller properties; only the factory's own settings are sent.
		   Properties cxProps = this.getConnectionProperties();
		   ac = new JRemoteSocketConnection(_host, _port, cxProps);

		   ac.authenticate(user, account, password);

		   if (cxProps != null)
		      ac.setProperties(cxProps);
        
            return new JConnectionImpl(ac, cxProps);
        }
        catch (JAuthenticationException e)
        {
            abandon(ac);
            throw e;
        }
        catch (JRemoteException e)
        {
            abandon(ac);
            logger.log(Level.FINE, "Failed to connect to host [" + _host + "], port [" + _port + "]", e);
            throw new JRemoteException(e.getMessage());
        }
	}
    
	/**
	 * Closes a connection that failed before it was handed out; a failure to close is only logged.
	 */
	private void abandon(AbstractJRemoteConnection con)
	{
		if (con == null) return;
		try
		{
			con.close();
		}
		catch (JRemoteException e)
		{
			logger.log(Level.FINE, "Failed to close connection", e);
		}
	}

	 /**
	   * Connecting through an external security mechanism is not supported here.
	   * 
	   * @param	handler	JConnectionCallbackHandler
	   * @throws	UnsupportedOperationException always
	   * 
	   */
	public JConnection getConnection(JConnectionCallbackHandler handler) throws JRemoteException
	{
        // Always throws; no connection is attempted.
        throw new UnsupportedOperationException("Not available in an unmanaged environment");
	}

    public Properties getConnectionProperties()
    {
        return getConnectionProperties(null);
    }
    
    // Returns null when no properties are supplied and all settings are at their defaults
    protected Properties getConnectionProperties(Properties props)
    {
        // Any caller properties or any non-default setting forces a full property set; otherwise
        // null is returned.
        if (props != null || _enableSSL != DEFAULT_ENABLE_SSL || _enableNaiveTrustManager != DEFAULT_ENABLE_NAIVETRUSTMANAGER ||
            _enableCompression != DEFAULT_ENABLE_COMPRESSION || _charSet != null || _actionTimeout != null ||
            _allow_input != DEFAULT_ALLOW_INPUT)
        {
            Properties cxProps = new Properties();
            cxProps.setProperty("SSL", (_enableSSL) ? "true" : "false");
            cxProps.setProperty("NaiveTrustManager", (_enableNaiveTrustManager) ? "true" : "false");
            cxProps.setProperty("compression", (_enableCompression) ? "true" : "false");
            cxProps.setProperty("allow_input", (_allow_input) ? "true" : "false");
            
            if (_charSet != null)
                cxProps.setProperty("charset", _charSet);
            
            if (_actionTimeout != null)
                cxProps.setProperty("action_timeout", _actionTimeout.toString());
            
            // Caller properties are copied last, so a matching key overrides the factory setting,
            // e.g. SSL=false wins over enableSSL().
            if (props != null)
            {
                // keySet skips any defaults chained into props, so those are not copied.
                Iterator<Object> it = props.keySet().iterator();
                
                while (it.hasNext())
                {
                    // Keys and values are expected to be Strings.
                    String key = (String)it.next();
                    cxProps.setProperty(key, props.getProperty(key));
                }
            }
            return cxProps;
        }
        else
            return null;
    }
    
	public String getHost()
    {
        return _host;
    }

	public void setHost(String host)
    {
        this._host = host;
    }

	public int getPort()
    {
        return _port;
    }

	public void setPort(int port)
    {
        this._port = port;
    }
    
    public void enableSSL()
    {
        _enableSSL = true;
    }
    
    public void disableSSL()
    {
        _enableSSL = false;
    }
    
    public boolean isEnabledSSL()
    {
        return _enableSSL;
    }
    
    public void enableNaiveTrustManager()
    {
        _enableNaiveTrustManager = true;
    }
    
    public void disableNaiveTrustManager()
    {
        _enableNaiveTrustManager = false;
    }
    
    public boolean isEnabledNaiveTrustManager()
    {
        return _enableNaiveTrustManager;
    }
    
    public void enableCompression()
    {
        _enableCompression = true;
    }
    
    public void disableCompression()
    {
        _enableCompression = false;
    }
    
    public boolean isEnabledCompression()
    {
        return _enableCompression;
    }
    
    public String getCharSet()
    {
        return _charSet;
    }
    
    public void setCharSet(String charSet)
    {
        _charSet = charSet;
    }
    
    /**
     * Returns 30 when unset, even though no timeout property is sent then.
     */
    public int getActionTimeout()
    {
        return (_actionTimeout != null) ? _actionTimeout : DEFAULT_ACTION_TIMEOUT;
    }
    
    public void setActionTimeout(int actionTimeout)
    {
        _actionTimeout = actionTimeout;
    }
    
    public boolean getAllowInput()
    {
        return _allow_input;
    }
    
    public void enableAllowInput()
    {
        _allow_input = true;
    }
    
    public void disableAllowInput()
    {
        _allow_input = false;
    }
}
