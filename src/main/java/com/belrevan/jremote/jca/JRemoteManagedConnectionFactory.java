/*
 * Builds, authenticates and pools remote connections for a resource adapter, using parallel host
 * and port lists, credentials and a map of extra connection properties. Each connection factory it
 * creates is given this object. createManagedConnection opens a socket connection through
 * connect(), which tries the servers round-robin from a preferred index until one authenticates.
 * It then runs the request's callback handler and, when a debug controller exists, registers the
 * result with it. matchManagedConnections reuses pooled connections by subject and callback
 * outcome, and getInvalidConnections reports those no longer alive. Most setters either fill
 * fields or add entries to the property map, which is passed to every new connection and also
 * feeds toString.
 */
package com.belrevan.jremote.jca;

import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.JConnectionCallbackHandler;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.io.AbstractJRemoteConnection;
import com.belrevan.jremote.io.JConnectionImpl;
import com.belrevan.jremote.io.JRemoteSocketConnection;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ValidatingManagedConnectionFactory;
import javax.security.auth.Subject;

public class JRemoteManagedConnectionFactory implements ManagedConnectionFactory, ValidatingManagedConnectionFactory 
{
    private static Logger logger = Logger.getLogger(JRemoteManagedConnectionFactory.class.getName());

    public static final int DEFAULT_PORT = 20002;

    /**
     * Prefix that marks property-map keys holding environment variables; setEnv and
     * setEnvVariables add it, getEnvironments and getEnvVariables strip it.
     */
    private static final String PROPERTY_ENVIROMENT_VAR_PREFIX = "env.";

    /**
     * Keys used by getConnectionProperties for the settings that live in fields rather than in the
     * property map.
     */
    public static final String HOSTS        = "HOSTS";
    public static final String PORTS        = "PORTS";
    public static final String LOAD_BALANCING = "LOAD_BALANCING";
    public static final String USER         = "USER";
    public static final String ACCOUNT      = "ACCOUNT";
    public static final String DEBUG_PORT   = "DEBUG_PORT";

    private static final long serialVersionUID = -8171506165317120871L;

    /**
     * Parallel lists: the host at index i is reached on the port at index i, and connect() refuses
     * to run unless both are non-empty and of the same length.
     */
    private List<String> _hosts = new ArrayList<String>();
    private List<Integer> _ports = new ArrayList<Integer>();
    private String _user;
    private String _password;
    private String _account = null;
    private boolean _allowInput = false;
    /**
     * Extra settings handed to every new connection. The flag setters add or remove keys here, so
     * the presence of a key, not its value, decides getSSL, getCompression and
     * getNaiveTrustManager.
     */
    private HashMap<String, String> _properties = new HashMap<String, String>();
    /**
     * Serves both as the log writer and, when input is not allowed, as the terminal output writer
     * of every new connection.
     */
    private PrintWriter _writer;
    /**
     * A value of zero or below means no debug controller is created, which is the case for the
     * default -1.
     */
    private int _debugPort = -1;
    private DebugController _debugController = null;
    private boolean _loadBalancing = false;

    private boolean _singleSignOn = false;

    /**
     * Index into _hosts where the next connect() starts. It is read and updated only inside the
     * synchronized block of connect(), and advanced only when load balancing is on.
     */
    private int _preferredServer = 0;

    /**
     * Get a connection factory instance
     * @param cm the connection manager requesting the connection factory
     * @return the connection factory instance
     * @exception ResourceException generic exception
     */
    @Override
    public Object createConnectionFactory(ConnectionManager cm)
            throws ResourceException 
    {
        // Create the debug controller if configured
        this.createDebugController(_debugPort);

        // Return the connection factory instance
        return new JRemoteConnectionFactoryImpl(this, cm);
    }

    /**
     * Get a connection factory instance
     * @return the connection factory instance
     * @exception ResourceException generic exception
     */
    @Override
    public Object createConnectionFactory()
            throws ResourceException 
    {
        // Unlike the variant taking a ConnectionManager, this one creates no debug controller, so
        // its connections are registered only if a controller was made earlier.
        return new JRemoteConnectionFactoryImpl(this);
    }

    /**
     * Create a new managed connection
     * @param subject the subject for the new connection
     * @param cxRequestInfo extra information required by the callback
     * @return the new managed connection
     * @exception ResourceException generic exception
     */
    public ManagedConnection createManagedConnection(Subject subject,
            ConnectionRequestInfo cxRequestInfo) throws ResourceException 
    {
        // The cast requires the request info to be a JRemoteConnectionRequestInfo or null. Null
        // leaves the callback handler null, so the connection is created without initialisation.
        JRemoteConnectionRequestInfo ourCXReqInfo = (JRemoteConnectionRequestInfo) cxRequestInfo;

        JConnectionCallbackHandler callbackHandler = null;

        if (ourCXReqInfo != null) 
        {
            callbackHandler = ourCXReqInfo.getCallbackHandler();
        }

        if (subject != null) 
        {
            logger.log(Level.FINE, "Creating new connection for subject [" + subject.toString() + "]");
        }

        return createConnection(subject, callbackHandler);

    }

    /**
     * Opens a connection, lets the callback handler initialise it for the subject, then registers
     * it with the debug controller if one exists. If either step fails, the fresh connection is
     * closed through abandon before the ResourceException is thrown, since no caller will ever
     * hold it.
     */
    protected ManagedConnection createConnection(Subject subject, JConnectionCallbackHandler callbackHandler) throws ResourceException
    {
        logger.log(Level.FINEST, "Creating new connection");

        JRemoteManagedConnection managedConnection = null;
        JConnection connection = connect();

        if (callbackHandler != null) 
        {
            if (!callbackHandler.initialise(subject, connection))
            {
                logger.log(Level.WARNING, "Callback initialise failed");
                abandon(connection);
                throw new ResourceException("Failed to initialise connection");
            }

            // Marking it initialised keeps matchManagedConnections from running initialise again
            // when the connection is later reused without a subject.
            JRemoteManagedConnection mc = new JRemoteManagedConnection(connection, subject);
            mc.setInitialised(true);
            managedConnection = mc;
        }
        else 
        {
            managedConnection = new JRemoteManagedConnection(connection, subject);
        }

        if (_debugController != null)
        {
            try
            {
                // Registration comes after the callback, so the controller only sees connections
                // that passed initialisation.
                _debugController.registerConnection(managedConnection);
            }
            catch (JRemoteException e)
            {
                abandon(connection);
                throw new ResourceException(
                        "Failed to register connection with debug controller", e);
            }
        }
        
        return managedConnection;
    }

    /**
     * Closes a new connection that is not handed out; a failure to close is only logged.
     */
    private void abandon(JConnection connection)
    {
        try
        {
            connection.close();
        }
        catch (JRemoteException e)
        {
            logger.log(Level.WARNING, "Could not close connection", e);
        }
    }

    /**
     * Precondition: at least one host and exactly one port per host. For example, hosts "a,b" with
     * ports "1" fails here before any socket is opened.
     */
    protected JConnection connect() throws ResourceException
    {
        JConnection jRemoteCon = null;

        if (!(_hosts.size() > 0 && _hosts.size() == _ports.size()))
            throw new ResourceException("Server name and port are not configured correctly. Please specify a comma-separated list of server names/ports.");

        // A property copy is made only when there are settings. Otherwise null is passed on, and
        // connect(host, port, props) then skips setProperties.
        Properties cxProps = null;
        if (_properties.size() > 0)
        {
            cxProps = new Properties();
            cxProps.putAll(_properties);
        }

        // Locking the factory stops concurrent callers from reading and advancing _preferredServer
        // at the same time. It also means connection attempts run one after another.
        synchronized (this)
        {
            int i = _preferredServer; // use it for the first connection
            while (jRemoteCon == null)
            {
                String host = _hosts.get(i);
                int port = _ports.get(i);

                try
                {
                    jRemoteCon = connect(host, port, cxProps);
                }
                catch (JRemoteException e)
                {
                    // Moves on to the next server with wrap-around. With 3 hosts and a preferred
                    // index of 1, the tries go 1, 2, 0; a third failure brings i back to 1 and
                    // throws with the full address list, chaining the last error.
                    i = (i + 1) % this._hosts.size();
                    jRemoteCon = null;
                    if (i == _preferredServer) // we tried all the ports
                        throw new ResourceException("Unable to connect to remote jAgent instances " + this.toStringServerAddress() + ".", e);
                    logger.warning("Could not connect to jAgent instance " + host + ":" + port + " - " + e.getMessage());
                }
            }
            // With load balancing on, the next call starts after the server that just answered:
            // success on index 2 of 3 sets the preferred index to 0. With it off, _preferredServer
            // is left unchanged.
            if (this._loadBalancing)
                _preferredServer = (i + 1) % _hosts.size(); // prepare the next connection
        }

        return jRemoteCon;
    }

    /**
     * Connect to server
     *
     * @param host   the host
     * @param port   the port
     * @param cxProps properties to for the connection
     * @return the newly created connection
     * @throws JRemoteException generic jRemote exception
     */
    protected JConnection connect(String host, int port, Properties cxProps) throws JRemoteException 
    {
        logger.log(Level.FINEST, "Connecting to " + host + ":" + port);
        // Opens the socket and authenticates before anything else. A JRemoteException from either
        // step propagates, so the caller moves on to the next server.
        AbstractJRemoteConnection ac = new JRemoteSocketConnection(host, port, cxProps);

        // A non-empty account selects the three-argument authenticate; a null or empty account
        // uses only user and password.
        if (_account != null && !(_account.equals("")))
        {
            ac.authenticate(_user, _account, _password);
        }
        else 
        {
            ac.authenticate(_user, _password);
        }

        // Set connection properties if we have any
        if (cxProps != null) 
        {
            ac.setProperties(cxProps);
        }

        // Create and return the JRemote connection
        JConnection jRemoteCon = new JConnectionImpl(ac,cxProps);
        
        // When input is allowed, setTerminalOutputWriter is not called, so the log writer is not
        // attached to the connection.
        if (!_allowInput)
        {
            jRemoteCon.setTerminalOutputWriter(this._writer);
        }
        
        return jRemoteCon;
    }

    /**
     * In case of pooled connections, this is used to match a managed connection to a subject.
     * This method operated in a similar manner to createManagedConnection.
     * @param connectionSet the set of available connections
     * @param subject the subject being requested
     * @param cxRequestInfo any extra information required by the callback
     * @return the matched managed connection
     * @exception ResourceException generic exception thrown
     */
    public ManagedConnection matchManagedConnections(Set connectionSet,
            Subject subject, ConnectionRequestInfo cxRequestInfo)
            throws ResourceException 
    {
        logger.log(Level.FINEST, "Matching managed connections");

        JRemoteConnectionRequestInfo ourCXReqInfo =
            (JRemoteConnectionRequestInfo) cxRequestInfo;

        JConnectionCallbackHandler callbackHandler = null;

        if (ourCXReqInfo != null) 
        {
            callbackHandler = ourCXReqInfo.getCallbackHandler();
        }

        if (subject != null) 
        {
            logger.log(Level.FINE, "Finding a connection for subject [" + subject.toString() + "]");
        }

        ManagedConnection match = null;

        // First pass: stops at the first usable connection. Every member of the raw set must be a
        // JRemoteManagedConnection, as the cast in next() requires.
        Iterator<JRemoteManagedConnection> iterator = connectionSet.iterator();
        while (iterator.hasNext() && match == null) 
        {
            JRemoteManagedConnection nextMatch = iterator.next();

            // An expired connection has its underlying connection closed but stays in the set; the
            // isAlive check below decides whether it can still match.
            if (nextMatch.isExpired()) 
            {
                closeBrokenConnection(nextMatch);
            }

            if (nextMatch.isAlive()) 
            {
                if (subject != null) 
                {
                    // With a subject, only a connection created for an equal subject qualifies,
                    // and only if a callback handler exists and its reuse accepts it. Without a
                    // handler such a connection is passed over; a refused reuse closes it.
                    if (nextMatch.getSubject() != null && subject.equals(nextMatch.getSubject())) 
                    {
                        logger.log(Level.FINE, "Found a connection for subject [" + subject.toString() + "]");
                        if (callbackHandler != null) 
                        {
                            if (callbackHandler.reuse(subject, nextMatch.getConnection())) 
                            {
                                match = nextMatch;
                            }
                            else 
                            {
                                logger.log(Level.WARNING, "Closing connection after callback reuse failed");
                                closeBrokenConnection(nextMatch);
                            }
                        }
                    }
                }
                else 
                {
                    // Without a subject, any live connection matches. A handler initialises it
                    // once, lazily; a failed initialise closes it and sets nextMatch to null, so
                    // the loop keeps looking.
                    if (callbackHandler != null && !nextMatch.isInitialised()) 
                    {
                            if (!callbackHandler.initialise(subject, nextMatch.getConnection())) 
                            {
                                logger.log(Level.WARNING, "Closing connection after callback initialise failed");
                                closeBrokenConnection(nextMatch);
                                nextMatch = null;
                            }
                            else
                            {
                                nextMatch.setInitialised(true);
                            }
                    }

                    match = nextMatch;
                }

            }
        }

        //If still no match and subject is not null, then this is a reauthentication
        if (subject != null && match == null) 
        {
            // Second pass, for a subject that found no match: only the first connection the set's
            // iterator yields is tried, so the result depends on the set's order.
            JRemoteManagedConnection switchConnection = null;

            Iterator<JRemoteManagedConnection> reInitIter = connectionSet.iterator();
            if (reInitIter.hasNext()) 
            {
                switchConnection = reInitIter.next();
            }

            // Needs a handler and a live connection. An uninitialised connection gets initialise
            // for the new subject and an initialised one gets reinitialise; failure of either
            // closes it and leaves match null.
            if (callbackHandler != null && switchConnection != null && switchConnection.isAlive()) 
            {
                if (!switchConnection.isInitialised()) 
                {
                        if (callbackHandler.initialise(subject, switchConnection.getConnection())) 
                        {
                            switchConnection.setInitialised(true);
                            match = switchConnection;
                        }
                        else 
                        {
                            logger.log(Level.WARNING, "Closing connection after callback initialise failed");
                            closeBrokenConnection(switchConnection);
                        }
                }
                else 
                {
                        if (callbackHandler.reinitialise(subject, switchConnection.getConnection())) 
                        {
                            match = switchConnection;
                        }
                        else 
                        {
                            logger.log(Level.WARNING, "Closing connection after callback reinitialise failed");
                            closeBrokenConnection(switchConnection);
                        }
                }
            }
        }

        return match;
    }

    /**
     * get the connection properties
     * @return the connection properties
     */
    public Properties getConnectionProperties() 
    {
        // Starts from the property map, then overlays the field-backed settings under the fixed
        // keys. The password is never included, and user and account appear only when set. With no
        // debug port configured, DEBUG_PORT reads "-1".
        Properties cxProps = new Properties();
        Iterator<String> it = _properties.keySet().iterator();
        while (it.hasNext())
        {
            String key = it.next();
            cxProps.setProperty(key,_properties.get(key));
        }
        cxProps.setProperty(HOSTS,      getHosts());
        cxProps.setProperty(PORTS,      getPorts());
        cxProps.setProperty(LOAD_BALANCING, getLoadBalancing() ? "true" : "false");
        if (_user != null)
        {
            cxProps.setProperty(USER,       _user);
        }
        if (_account != null)
        {
            cxProps.setProperty(ACCOUNT,    _account);
        }
        cxProps.setProperty(DEBUG_PORT, Integer.valueOf(_debugPort).toString());

        return cxProps;
    }

    /**
     * Close broken connection
     *
     * @param mc the broken managed connection
     */
    private void closeBrokenConnection(JRemoteManagedConnection mc) 
    {
        try 
        {
            // Only the underlying connection is closed; the managed connection stays in whatever
            // set holds it. A close failure is only logged, so matching can continue.
            if ((mc.getConnection()) != null)
            {
                JConnection con = mc.getConnection();
                con.close();
            }
        } 
        catch (JRemoteException e) 
        {
            logger.log(Level.WARNING, "Unable to close connection",e);
        }
    }

    /**
     * Set the log writer -- log messages will be written to the writer
     *
     * @param writer the writer to log messages
     * @exception ResourceException generic exception
     */
    public void setLogWriter(PrintWriter writer) throws ResourceException 
    {
        _writer = writer;
    }

    /**
     * Get log writer
     * @return the log writer
     * @exception ResourceException generic exception
     */
    public PrintWriter getLogWriter() throws ResourceException 
    {
        return _writer;
    }

    /**
     * return a set of invalid connections
     *
     * @param connections a set of connections that should be checked
     * @return the invalid connections.
     */
    public Set getInvalidConnections(Set connections) 
    {
        logger.log(Level.FINEST, "A check for invalid connections has been requested");

        // Each member must be a JRemoteManagedConnection. Dead ones are collected, and an empty
        // set is returned when all are alive.
        Set<ManagedConnection> invalidConnections = new HashSet<ManagedConnection>();

        for (Object connection : connections) 
        {
            JRemoteManagedConnection managedConnection = (JRemoteManagedConnection)connection;
            if (!managedConnection.isAlive())
            {
                invalidConnections.add(managedConnection);
            }
        }

        if (invalidConnections.size() > 0) 
        {
            logger.log(Level.FINEST, "Invalid connections have been found");
        }
        
        return invalidConnections;        
    }

    @Override
    public boolean equals(Object other)
    {
        // Equality rests only on the joined host and port strings, such as "a,b" and "1,2", so
        // list order matters. User, account and the property map are ignored.
        if (other instanceof JRemoteManagedConnectionFactory)
        {
            JRemoteManagedConnectionFactory otherFactory = (JRemoteManagedConnectionFactory)other;

            String hosts = getHosts();
            String ports = getPorts();
            String otherHosts = otherFactory.getHosts();
            String otherPorts = otherFactory.getPorts();
            if (hosts != null && otherHosts == null || hosts == null && otherHosts != null)
                return false;
            else if (hosts != null && !hosts.equals(otherHosts))
                return false;
            if (ports != null && !ports.equals(otherPorts))
                return false;

            return true;
        }
        else
            return false;

    }

    @Override
    public int hashCode()
    {
        // Mixes the same two strings as equals onto a fixed string seed with factor 37, so equal
        // factories hash alike.
        int result = "jBASE".hashCode();
        String hosts = getHosts();
        String ports = getPorts();
        result = 37 * result + ((hosts != null) ? hosts.hashCode() : 0);
        result = 37 * result + ((ports != null) ? ports.hashCode() : 0);
        return result;
    }    

    protected void createDebugController(int debugPort) throws ResourceException
    {

        // A debug port of zero or below means no controller. Otherwise the controller is started
        // and then registered as an MBean named by its port. A JMException, such as a second
        // registration under the same name, becomes a ResourceException.
        if (debugPort > 0)
        {
            logger.log(Level.FINEST, "Creating debug controller");
            _debugController = new DebugController(debugPort);
            _debugController.start();
            try
            {
                ManagementFactory.getPlatformMBeanServer().registerMBean(_debugController,
                        new ObjectName("com.belrevan.jremote.jca:type=DebugController,port=" + debugPort));
            }
            catch (JMException e)
            {
                throw new ResourceException("Failed to register the debug controller MBean", e);
            }
        }
    }

    /**
     * @param hosts comma-separated list of hosts to set
     */
    public void setHosts(String hosts) 
    {
        // Replaces the list rather than appending; null leaves it empty, and " a , b " becomes [a,
        // b]. An empty string still yields one empty host, because split returns one element.
        _hosts.clear();
        if (hosts != null)
        {
            hosts = hosts.trim();
            String[] hostList = hosts.split(",");
            for (String host : hostList) 
            {
                _hosts.add(host.trim());
            }
        }
    }

    /**
     * @return the _hosts
     */
    public String getHosts()
    {
        // Joins the list with commas; an empty list gives an empty string, never null.
        String strHosts = "";
        for (String host : _hosts) 
        {
            if (!strHosts.equals(""))
                strHosts += ",";
            strHosts += host;
        }

        return strHosts;
    }

    /**
     * @param ports comma-separated list of ports to set
     */
    public void setPorts(String ports) 
    {
        // Parses like setHosts, but each entry must be a number. A non-numeric entry, or an empty
        // string, throws NumberFormatException after the earlier entries were already added.
        _ports.clear();
        if (ports != null)
        {
            ports = ports.trim();
            String[] portList = ports.split(",");
            for (String port : portList) 
            {
                _ports.add(new Integer(port.trim()));
            }
        }
    }

    /**
     * @return the _ports
     */
    public String getPorts() 
    {
        String strPorts = "";
        for (Integer port : _ports) 
        {
            if (!strPorts.equals(""))
                strPorts += ",";
            strPorts += port;
        }

        return strPorts;
    }
    /**
     * if enabled load balancing of the servers
     * @return false = first server always, true = server changed at every request
     */
    public Boolean getLoadBalancing()
    {
        return _loadBalancing;
    }
    public void setLoadBalancing(Boolean lb)
    {
        // Unboxes lb, so it must not be null.
        _loadBalancing = lb;
    }

    /**
     * @param u the _user to set
     */
    public void setUser(String u)
    {
        _user = u;
    }
    /**
     * @return the _user
     */
    public String getUser()
    {
        return _user;
    }
    /**
     * @param p the _password to set
     */
    public void setPassword(String p)
    {
        _password = p;
    }
    /**
     * @return the _password
     */
    public String getPassword()
    {
        return _password;
    }
    /**
     * @param a the _account to set
     */
    public void setAccount(String a)
    {
        _account = a;
    }
    /**
     * @return the _account
     */
    public String getAccount()
    {
        return _account;
    }
    /**
     * @param ai the _allowInput to set
     */
    public void setAllowInput(Boolean ai)
    {
        // Besides deciding the terminal writer in connect(host, port, props), the flag is copied
        // into the property map as allow_input, so every connection receives it too.
        _allowInput = ai;
        _properties.put("allow_input",_allowInput ? "true" : "false");
    }
    /**
     * @return the _allowInput
     */
    public Boolean getAllowInput()
    {
        return _allowInput;
    }

    /**
     * @return the _singleSignOn
     */
    public Boolean getSingleSignOn()
    {
        return _singleSignOn;
    }

    /**
     * @param sso the _singleSignOn to set
     */
    public void setSingleSignOn(Boolean sso)
    {
        // The flag reaches connections only through the singleSignOn entry in the property map.
        _singleSignOn = sso;
        _properties.put("singleSignOn", _singleSignOn ? "true" : "false");
    }

    /**
     * @return the _debugPort
     */
    public Integer getDebugPort()
    {
        return _debugPort;
    }
    public void setDebugPort(Integer port)
    {
        _debugPort = port;
    }
    public void setDebugPort(int port)
    {
        _debugPort = port;
    }

    /**
     * Returns the name of the character set to be used for jBASE commands
     * @return character set name
     */
    public String getCharset() 
    {
        return _properties.get("charset");
    }

    public void setCharset(String charset)
    {
        // Null removes the entry, so getCharset returns null and no charset is sent.
        if (charset != null)
            _properties.put("charset", charset);
        else
            _properties.remove("charset");
    }
    /**
     * @return if SSL is enabled
     */
    public Boolean getSSL() 
    {
        return _properties.containsKey("SSL");
    }

    public void setSSL(Boolean ssl)
    {
        // False removes the key rather than storing "false"; a null argument fails on unboxing.
        if (ssl)
            _properties.put("SSL", "true");
        else
            _properties.remove("SSL");
    }

    /**
     * @return if a naive trust manager is used for SSL
     */
    public Boolean getNaiveTrustManager()
    {
        return _properties.containsKey("NaiveTrustManager");
    }

    public void setNaiveTrustManager(Boolean ntm)
    {
        if (ntm)
            _properties.put("NaiveTrustManager", "true");
        else
            _properties.remove("NaiveTrustManager");

    }

    /**
     * @return if data compression on Tcp/Ip is used
     */
    public Boolean getCompression()
    {
        return _properties.containsKey("compression");
    }

    public void setCompression(Boolean compression)
    {
        if (compression)
            _properties.put("compression", "true");
        else
            _properties.remove("compression");

    }

    /**
     * Get the minimum number of bytes from which we compress the data
     * @return the compression threshold, 1024 if not set
     */
    public Integer getCompressionThreshold()
    {
        String threshold = _properties.get("compression_threshold");
        // Falls back to 1024 bytes when unset; the stored text is parsed again on each call.
        return (threshold != null ) ? Integer.valueOf(threshold) : Integer.valueOf(1024);
    }

    public void setCompressionThreshold(Integer i)
    {
        // Stored as text in the property map; a null argument throws on toString.
        _properties.put("compression_threshold", i.toString());
    }

    /**
     * Get the number of milliseconds the client waits for the response to a
     * command.
     * 
     * @return timeout in msec, 0 if not set
     */
    public Integer getActionTimeout()
    {
        String timeout = _properties.get("action_timeout");
        // Zero when unset.
        return (timeout != null) ? Integer.valueOf(timeout) : Integer.valueOf(0);
    }

    /**
     * Set the timeout value in msec
     * 
     * @param i timeout in msec
     */
    public void setActionTimeout(Integer i)
    {
        _properties.put("action_timeout", i.toString());
    }

    public void setEnv(String env)
    {
        if (env != null)
        {
            // Splits at the first '=', so "PATH=/x=y" stores env.PATH with value /x=y. Input with
            // no '=' or with an empty name is ignored, and a repeated name overwrites the earlier
            // value.
            int eqIndex = env.indexOf("=");
            if (eqIndex > 0)
            {
                String envName = env.substring(0, eqIndex);
                String envValue = env.substring(eqIndex + 1);
                this._properties.put(PROPERTY_ENVIROMENT_VAR_PREFIX + envName, envValue);
            }
        }
    }

    protected Map<String, String> getEnvironments()
    {
        Map<String,String> env = new HashMap<String, String>();
        // Strips the prefix, so key env.PATH becomes PATH; all other property keys are left out.
        for (String e : _properties.keySet())
        {
            if (e != null && e.startsWith(PROPERTY_ENVIROMENT_VAR_PREFIX))
                env.put(e.substring(PROPERTY_ENVIROMENT_VAR_PREFIX.length()), _properties.get(e));
        }
        return env;
    }

    public PrintWriter getWriter()
    {
        return _writer;
    }

    public void setWriter(PrintWriter writer)
    {
        this._writer = writer;
    }

    // Semicolon-separated list of NAME=VALUE environment variables
    public void setEnvVariables(String envString)
    {
        if (envString != null)
        {
            // Adds each NAME=VALUE part by the same rule as setEnv, without clearing earlier
            // entries; "A=1;B;=2" stores only env.A.
            String[] envVars = envString.split(";");
            for (int i = 0; i < envVars.length; i++)
            {
                String env = envVars[i];
                int eqIndex = env.indexOf("=");
                if (eqIndex > 0)
                {
                    String envName = env.substring(0, eqIndex);
                    String envValue = env.substring(eqIndex + 1);
                    this._properties.put(PROPERTY_ENVIROMENT_VAR_PREFIX + envName, envValue);
                }

            }

        }
    }

    public String getEnvVariables()
    {
        String envString = "";
        // Rebuilds the semicolon-separated string; its order follows the hash map's iteration, not
        // the order the variables were set.
        for (String e : _properties.keySet())
        {
            if (e != null && e.startsWith(PROPERTY_ENVIROMENT_VAR_PREFIX))
            {
                if (!envString.equals("")) envString += ";";
                envString += e.substring(PROPERTY_ENVIROMENT_VAR_PREFIX.length());
                envString += "=";
                envString += _properties.get(e);
            }
        }
        return envString;
    }

    @Override
    public String toString()
    {
        // Builds host:port pairs joined by underscores, then an underscore and the properties
        // sorted by key as key[value]. Hosts a,b, ports 1,2 and charset utf8 give
        // a:1_b:2_charset[utf8]; with no properties the string ends in a bare underscore.
        StringBuffer sb = new StringBuffer();
        Set<String> keys = _properties.keySet();
        List<String> sortedList = new ArrayList<String>();
        sortedList.addAll(keys);
        Collections.sort(sortedList);

        boolean firstValue = true;
        for (String s : sortedList) {
            if (!firstValue)
                sb.append("_");
            else
                firstValue = false;
            sb.append(s).append("[").append(_properties.get(s)).append("]");
        }

        String str = "";
        for (int i=0; i < _hosts.size(); i++) 
        {
            if (!str.equals(""))
            {
                str += "_";
            }
            
            str += _hosts.get(i);

            // A host with no matching port is printed without one, since list lengths are not
            // checked here.
            if (i < _ports.size())
            {
                str += ":" + _ports.get(i);
            }
        }
        str += "_" + sb.toString();

        return str;
    }

    public String toStringServerAddress()
    {

        // Same pairing as toString but comma-separated and without properties; connect() uses it
        // in the message when no server can be reached.
        String str = "";
        for (int i=0; i < _hosts.size(); i++) 
        {
            if (!str.equals(""))
            {
                str += ",";
            }

            str += _hosts.get(i);

            if (i < _ports.size())
            {
                str += ":" + _ports.get(i);
            }
        }
        return str;
    }

}
