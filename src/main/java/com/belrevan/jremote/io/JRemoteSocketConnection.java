/*
 * Opens a client socket to a host and port, plain or TLS as the connection Properties choose, and
 * exchanges request and response objects over it. Both constructors first fix the read and connect
 * timeouts from system properties or the action timeout, then call connect. connect builds the
 * socket, connects it, and wraps its streams in the writer and reader that later send and receive
 * calls use. For TLS, either a shared permissive factory cached in a static field is used, or an
 * SSLContext built from key and trust stores named in the Properties or in the standard
 * javax.net.ssl system properties. The Properties also choose compression, its threshold and the
 * character set given to the writer and reader.
 */
package com.belrevan.jremote.io;

import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.protocol.JRemoteRequest;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class JRemoteSocketConnection extends AbstractJRemoteConnection {
    private static Logger logger = Logger.getLogger(JRemoteSocketConnection.class.getName());

    //Connection options
    public static final String SSL_PROPERTY = "SSL"; // Flag to use SSL (true/false)

    //Use a naive trust manager just for encryption - no trusts or validation
    public static final String USE_NAIVE_TRUST_MANAGER_PROPERTY = "NaiveTrustManager"; //true/false

    //Key store
    public static final String KEYSTORE_TYPE = "KSTYPE";
    public static final String KEYSTORE_PATH = "KSPATH";
    public static final String KEYSTORE_PASSWORD = "KSPASSWORD";

    // Trust store
    public static final String TRUSTSTORE_TYPE = "TSTYPE";
    public static final String TRUSTSTORE_PATH = "TSPATH";
    public static final String TRUSTSTORE_PASSWORD = "TSPASSWORD";

    //How the client is authenticated by the server
    public static final String SSL_PEER_AUTH_MODE = "SSL_PEER_AUTH_MODE";

    //Transmit data in compressed form
    public static final String COMPRESSION_PROPERTY = "compression";

    //Size of message at which client/daemon will compress messages
    public static final String COMPRESSION_THRESHOLD_PROPERTY = "compression_threshold";

    //Allow daemon to be told that block is expecting a response - but not required
    public static final String ALLOW_INPUT = "allow_input";

    //Specified block/call character set.
    public static final String CHARSET = "charset";

    //The socket connect timeout value tuneable in seconds
    public static final String CONNECTION_TIMEOUT_SYS_PROPERTY = "outbound.socket.connect.timeout.secs";

    //Client time out
    public static final String ACTION_TIMEOUT_PROPERTY = "action_timeout";
    /**
     * Stays 0 unless the system property sets it, and Socket.connect treats 0 as waiting without
     * limit.
     */
    private int connectionTimeoutInSecs = 0;

    private static final String READ_TIMEOUT_SYS_PROPERTY = "outbound.socket.read.timeout.secs";
    private final int READ_TIMEOUT_DIVISOR = 3; //Divisor of the action timeout added on top of it to get the read timeout.
    /**
     * Stays 0 unless set by the system property or derived from the action timeout; 0 makes reads
     * block without limit.
     */
    private int readTimeoutInSecs = 0;

    //Single sign-on
    public static final String SINGLE_SIGN_ON = "singleSignOn"; //Single sign-on token

    private static final String PROTOCOL = "TLSv1.2";
    /**
     * Shared by every instance and filled once by getSSLSocketFactory, so all naive-mode
     * connections in the JVM reuse one factory.
     */
    private static SSLSocketFactory sslSocketFactory;  //Used for NaiveTrustManager

    /**
     * _socket, _writer and _reader are assigned only in connect, so send, receive and close need a
     * connect that got at least as far as creating the socket.
     */
    private Socket _socket = null;
    private JBaseObjectWriter _writer = null;
    private JBaseObjectReader _reader = null;

    private Properties _info;

    public JRemoteSocketConnection(String host, int port, Properties info)
            throws JRemoteException {
        // _info must be set before initTimeoutProperties, which reads the action timeout from it.
        _info = info;
        initTimeoutProperties();
        connect(host, port);
    }

    public JRemoteSocketConnection(String host, int port)
            throws JRemoteException {
        // _info is still null here, so only the system properties can set the timeouts; the empty
        // Properties assigned next would hold no action timeout either.
        initTimeoutProperties();
        _info = new Properties();
        connect(host, port);
    }

    private void initTimeoutProperties(){
        //If read timeout property is specified then use it
        // else use the action timeout value plus a third of it (if available) as the read timeout value
        String readTimeoutSysProperty = System.getProperty(READ_TIMEOUT_SYS_PROPERTY);
        // The system property takes precedence over the action timeout; text that is not an
        // integer throws NumberFormatException out of the constructor.
        if(readTimeoutSysProperty != null && !readTimeoutSysProperty.trim().isEmpty()) {
            readTimeoutInSecs = new Integer(readTimeoutSysProperty);
        }else if(readTimeoutInSecs <=0 ) {
            //If read timeout is not set explicitly, then we calculate the read timeout based on the action timeout value
            if(_info != null) {
                String actionTimeOut = _info.getProperty(ACTION_TIMEOUT_PROPERTY);
                if (actionTimeOut != null && !actionTimeOut.trim().isEmpty()) {
                    int acTimeoutInSecs = new Integer(actionTimeOut);
                    // Example: an action timeout of 30 gives 30 + 30/3 = 40 seconds, while 10
                    // gives 10 + 3 = 13 because the division truncates. Zero or a negative value
                    // leaves the read timeout at 0.
                    if (acTimeoutInSecs > 0) {
                        //Read timeout should be slightly greater than action timeout
                        readTimeoutInSecs = acTimeoutInSecs + (acTimeoutInSecs / READ_TIMEOUT_DIVISOR);
                    }
                }
            }
        }

        String connTimeOut = System.getProperty(CONNECTION_TIMEOUT_SYS_PROPERTY);
        if(connTimeOut != null && !connTimeOut.trim().isEmpty() ){
            connectionTimeoutInSecs = new Integer(connTimeOut);
        }
        logger.log(Level.FINE,"Socket Connection Timeout in secs : "+connectionTimeoutInSecs);
    }
    /**
     * Store problems surface as JRemoteException before any socket exists; after the socket is
     * created, any IOException closes it and is rethrown as a JRemoteException naming host and
     * port.
     */
    protected void connect(String host, int port)
            throws JRemoteException {
        InputStream in = null;
        OutputStream out = null;

        try {
            //Setup SSL or non-SSL connection as appropriate
            if (isEnabledSSL()) {
                SocketFactory ssf = null;

                // Naive trust manager: encryption only, no certificate validation
                if (isEnabledNaiveTrustManager()) {
                    ssf = JRemoteSocketConnection.getSSLSocketFactory();
                }
                else {
                    KeyManagerFactory kmf = getKeyManagerFactory();
                    TrustManagerFactory tmf = getTrustManagerFactory();

                    SSLContext ctx = null;
                    try {
                        ctx = SSLContext.getInstance(PROTOCOL);
                        // A null manager array passed to SSLContext.init makes it use its default
                        // key or trust managers for that side.
                        if (kmf != null && tmf != null) {
                            // use the key manager and the trust manager
                            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                        } else if(kmf == null && tmf != null){
                            //Only set the trust manager.
                            ctx.init(null, tmf.getTrustManagers(), null);
                        } else if(kmf != null && tmf == null) {
                            //Only set the key manager.
                            ctx.init(kmf.getKeyManagers(), null, null);
                        }
                        // When neither store was found, ctx is never initialized and is not used;
                        // the JVM default SSL socket factory is taken instead.
                        if(kmf == null && tmf == null) {
                            //No key or trust store specified, so use the default java settings
                            //to create the default secure socket factory
                            ssf = SSLSocketFactory.getDefault();
                        } else {
                            ssf = ctx.getSocketFactory();
                        }
                    } catch(NoSuchAlgorithmException nsa) {
                        logger.log(Level.SEVERE,"NoSuchAlgorithmException while initializing SSL Context ", nsa);
                        throw new JRemoteException("NoSuchAlgorithmException while initializing SSL Context ");
                    } catch(KeyManagementException ke) {
                        logger.log(Level.SEVERE,"KeyManagementException while initializing SSL Context ", ke);
                        throw new JRemoteException("KeyManagementException while initializing SSL Context");
                    }
                }
                // The socket is created unconnected so the connect timeout below can be applied;
                // every branch above yields an SSL socket factory, which is what lets the cast
                // hold.
                _socket = (SSLSocket)ssf.createSocket();
                ((SSLSocket)_socket).setUseClientMode(true);
                if (!isEnabledNaiveTrustManager()) {
                    // Verify that the server certificate matches the host name
                    SSLParameters sslParams = ((SSLSocket)_socket).getSSLParameters();
                    // With HTTPS endpoint identification the handshake fails when the server
                    // certificate does not name the host given to connect; naive mode does not set
                    // it.
                    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket)_socket).setSSLParameters(sslParams);
                }
            } else {
                _socket = new Socket();
            }
            InetSocketAddress sockaddr = new InetSocketAddress(host, port);
            // The timeout is in milliseconds, so 5 seconds becomes 5000 and 0 waits without limit.
            // A host that cannot be resolved fails here with an IOException, handled below.
            _socket.connect(sockaddr, connectionTimeoutInSecs*1000);

            in = _socket.getInputStream();
            out = _socket.getOutputStream();

            String charSet = getCharSet();

            // Writer and reader use the same character set, so text is encoded and decoded alike;
            // the compression flag and threshold go only to the writer.
            _writer = new IOJBaseObjectWriter(out, isEnabledCompression(), compressionThreshold(), charSet );
            _reader = new IOJBaseObjectReader(new JRemoteObjectFactory(), in, charSet );
            return;
        } catch (java.net.SocketTimeoutException t) {
            // SocketTimeoutException is a subclass of IOException, so it has to be caught first to
            // get its own message.
            logger.log(Level.FINE,"SocketConnectionTimeoutException. Failed to connect to host [" + host + "], port [" + port + "]", t);
            // A socket already made is closed; nobody else holds it.
            if (_socket != null) close();
            throw new JRemoteException("SocketConnectionTimeoutException. Failed to connect to host [" + host + "], port [" + port + "]");
        }catch (java.io.IOException e) {
            logger.log(Level.FINE,"Failed to connect to host [" + host + "], port [" + port + "]", e);
            if (_socket != null) close();
            throw new JRemoteException("Failed to connect to host [" + host + "], port [" + port + "]");
        }
    }

    @Override
    public void send(JRemoteRequest request) throws JRemoteException {
        try {
            // Relies on a successful connect, since _writer is only assigned there.
            _writer.writeRootObject(request);
        } catch (IOException e) {
            logger.log(Level.WARNING,"Failed to write message");
            // An IOException without a message is reported as a dropped connection.
            throw new JRemoteException("Failed to write message - " + (e.getMessage() == null ? "Connection dropped" : e.getMessage()));
        }
    }

    @Override
    public Response receive()  throws JRemoteException {
        JBaseSerializable ans = null;
        try {
            logger.log(Level.FINE,"Socket Read Timeout in secs : "+readTimeoutInSecs);
            // The timeout is applied before every read, so a value set through
            // setReadTimeoutInSecs takes effect on the next receive.
            _socket.setSoTimeout(readTimeoutInSecs*1000);
            ans = _reader.readRootObject();
            // An error reply from the server becomes a JRemoteException carrying that response;
            // any other object must be a Response, or the cast below throws ClassCastException,
            // handled at the end.
            if (ans instanceof ErrorResponse) {
                throw new JRemoteException((ErrorResponse) ans);
            }
            return (Response) ans;
        } catch (SocketTimeoutException e) {
            logger.log(Level.WARNING,"Socket read timed Out. Read timeout Value in secs = "+readTimeoutInSecs);
            throw new JRemoteException("Socket read timed Out. Read timeout Value in secs = "+readTimeoutInSecs + " - " + (e.getMessage() == null ? "Connection dropped" : e.getMessage()));
        }catch (IOException e) {
            logger.log(Level.WARNING,"Failed to receive message");
            throw new JRemoteException("Failed to receive message - " + (e.getMessage() == null ? "Connection dropped" : e.getMessage()));
        } catch (ClassNotFoundException e) {
            logger.log(Level.WARNING,"Failed to receive message");
            throw new JRemoteException("Failed to receive message - " + e.getMessage());
        } catch (ClassCastException e) {
            logger.log(Level.WARNING,"Internal Error (expected JRemoteResponse, got " + ans.getClass().getName());
            throw new JRemoteException("Internal Error - " + e.getMessage());
        }
    }

    @Override
    public void close()
            throws JRemoteException {
        try {
            // Failures while closing are only logged, so callers never see an IOException from
            // close; connect depends on this when it cleans up before rethrowing.
            _socket.close();
        } catch (IOException closeEx) {
            logger.log(Level.WARNING,"An error occurred whilst closing the connection");
        }
    }

    private final static SSLSocketFactory getSSLSocketFactory()
            throws IOException {
        if (sslSocketFactory == null) {
            try {
                TrustManager[] trustManagers = new TrustManager[]
                        { new NaiveTrustManager() };
                SSLContext context = SSLContext.getInstance(PROTOCOL);
                // The empty key-manager array offers no client certificate, and the only trust
                // manager is NaiveTrustManager.
                context.init(new KeyManager[0], trustManagers, new SecureRandom());
                sslSocketFactory = context.getSocketFactory();
            } catch (KeyManagementException ex) {
                throw new IOException("No SSL algorithm support: " + ex.getMessage());
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("Exception when setting up the Naive key management.");
            }
        }

        return sslSocketFactory;
    }

    public boolean isEnabledSSL() {
        boolean flag = false;
        if (_info != null) {
            String ssl = _info.getProperty(SSL_PROPERTY);
            // Only the text true, compared ignoring case, turns SSL on; a missing value or a null
            // _info gives false.
            flag = ssl != null && ssl.equalsIgnoreCase("true");
        }

        return flag;
    }

    public boolean isEnabledNaiveTrustManager() {
        boolean flag = false;
        if (_info != null) {
            String ssl = _info.getProperty(USE_NAIVE_TRUST_MANAGER_PROPERTY);
            // Same rule as isEnabledSSL: only true, ignoring case, enables it.
            flag = ssl != null && ssl.equalsIgnoreCase("true");
        }

        return flag;
    }

    public boolean isEnabledCompression() {
        boolean flag = false;
        if (_info != null) {
            String compress = _info.getProperty(COMPRESSION_PROPERTY);
            flag = compress != null && compress.equalsIgnoreCase("true");
        }

        return flag;
    }

    public int compressionThreshold() {
        int threshold = 0;
        if (_info != null) {
            try {
                // A missing property reaches parseInt as null, which throws NumberFormatException
                // just like non-numeric text, so both give a threshold of 0.
                threshold = Integer.parseInt(_info.getProperty(COMPRESSION_THRESHOLD_PROPERTY));
            } catch (NumberFormatException nfe) {
            }
        }

        return threshold;
    }

    public String getCharSet() {
        String charSet = "UTF-8";

        if (_info != null) {
            charSet = _info.getProperty(CHARSET);
            // A missing or empty charset falls back to UTF-8, the same result as a null _info.
            if ((charSet == null) || (charSet.equals("")))
                charSet = "UTF-8";
        }

        return charSet;
    }

    public int getConnectionTimeoutInSecs() {
        return connectionTimeoutInSecs;
    }

    public void setConnectionTimeoutInSecs(int connectionTimeoutInSecs) {
        // Has effect only if connect runs again, because the constructor has already connected.
        this.connectionTimeoutInSecs = connectionTimeoutInSecs;
    }

    public int getReadTimeoutInSecs() {
        return readTimeoutInSecs;
    }

    public void setReadTimeoutInSecs(int readTimeoutInSecs) {
        this.readTimeoutInSecs = readTimeoutInSecs;
    }

    private KeyManagerFactory getKeyManagerFactory() throws JRemoteException {
        KeyManagerFactory kmf = null;
        String kmfAlg = null;
        KeyStore ks = null;
        String keyStorePath = _info.getProperty(KEYSTORE_PATH);
        String keyStorePassword = _info.getProperty(KEYSTORE_PASSWORD);

        ks = getStore(keyStorePath, keyStorePassword, _info.getProperty(KEYSTORE_TYPE), false);
        // The store itself was loaded with the password from the Properties, or from the system
        // property when no path was given. Here a blank Properties password is replaced by
        // javax.net.ssl.keyStorePassword for KeyManagerFactory.init, which needs it to recover the
        // private keys.
        if (keyStorePassword == null || keyStorePassword.trim().isEmpty())
            keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword");

        // The algorithm comes from the java.security setting, and SunX509 is used when that
        // setting is absent.
        kmfAlg = Security.getProperty("ssl.KeyManagerFactory.algorithm");
        if (kmfAlg == null)
            kmfAlg = "SunX509";

        try {
            // No store means no factory: null is returned, and connect then leaves the key side to
            // the SSLContext default, or uses the default socket factory if there is no trust
            // store either.
            if (ks != null) {
                kmf = KeyManagerFactory.getInstance(kmfAlg);
                kmf.init(ks, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
            }
        } catch (UnrecoverableKeyException ure) {
            logger.log(Level.SEVERE,"UnrecoverableKeyException while initializing KMF ", ure);
            throw new JRemoteException("UnrecoverableKeyException while initializing KMF");
        } catch (NoSuchAlgorithmException nsa) {
            logger.log(Level.SEVERE,"NoSuchAlgorithmException while initializing KMF ", nsa);
            throw new JRemoteException("NoSuchAlgorithmException while initializing KMF");
        } catch (KeyStoreException kse) {
            logger.log(Level.SEVERE,"KeyStoreException while initializing KMF ", kse);
            throw new JRemoteException("KeyStoreException while initializing KMF");
        }

        return kmf;
    }

    private TrustManagerFactory getTrustManagerFactory() throws JRemoteException {
        TrustManagerFactory tmf = null;

        String tmfAlg = null;
        KeyStore ks = null;
        String trustStorePath = _info.getProperty(TRUSTSTORE_PATH);
        String trustStorePassword = _info.getProperty(TRUSTSTORE_PASSWORD);

        // The trust store password is only used to load the file; TrustManagerFactory.init takes
        // no password.
        ks = getStore(trustStorePath, trustStorePassword, _info.getProperty(TRUSTSTORE_TYPE), true);

        tmfAlg = Security.getProperty("ssl.TrustManagerFactory.algorithm");
        if (tmfAlg == null)
            tmfAlg = "SunX509";

        try {
            // As with the key store, a null store yields a null factory for connect to handle.
            if (ks != null) {
                tmf = TrustManagerFactory.getInstance(tmfAlg);
                tmf.init(ks);
            }
        } catch (NoSuchAlgorithmException nsa) {
            logger.log(Level.SEVERE,"NoSuchAlgorithmException while initializing TMF ", nsa);
            throw new JRemoteException("NoSuchAlgorithmException while initializing TMF");
        } catch (KeyStoreException kse) {
            logger.log(Level.SEVERE,"KeyStoreException while initializing TMF ", kse);
            throw new JRemoteException("KeyStoreException while initializing TMF");
        }

        return tmf;
    }

    private KeyStore getStore(String storePath, String storePassword, String type, boolean isTrustStore) throws JRemoteException {
        KeyStore ks = null;
        String store = null;
        try {
            String ksPath = storePath;
            String ksPassword = storePassword;
            String ksType = type;

            if (isTrustStore) {
                store ="TrustStore";
                // When no path is passed, path, password and type all come from the javax.net.ssl
                // system properties, replacing any password or type passed in.
                if (ksPath == null || ksPath.trim().isEmpty()) {
                    ksPath = System.getProperty("javax.net.ssl.trustStore");
                    ksPassword = System.getProperty("javax.net.ssl.trustStorePassword");
                    ksType = System.getProperty("javax.net.ssl.trustStoreType");
                }
            } else {
                store ="KeyStore";
                if (ksPath == null || ksPath.trim().isEmpty()) {
                    ksPath = System.getProperty("javax.net.ssl.keyStore");
                    ksPassword = System.getProperty("javax.net.ssl.keyStorePassword");
                    ksType = System.getProperty("javax.net.ssl.keyStoreType");
                }
            }

            // With no path from either source, null is returned, and both callers read that as no
            // store configured.
            if (ksPath != null && !ksPath.trim().isEmpty()) {
                // Without a type the platform's default store type is read.
                ks = KeyStore.getInstance(ksType != null ? ksType : KeyStore.getDefaultType());
                // Try-with-resources closes the file whether or not load succeeds; a null password
                // is passed to load unchanged.
                try (FileInputStream in = new FileInputStream(ksPath)) {
                    ks.load(in, ksPassword != null ? ksPassword.toCharArray() : null);
                }
            }
        } catch (KeyStoreException kse) {
            logger.log(Level.SEVERE,"KeyStoreException while initializing "+store, kse);
            throw new JRemoteException("KeyStoreException while initializing "+store);
        } catch (NoSuchAlgorithmException nsa) {
            logger.log(Level.SEVERE,"NoSuchAlgorithmException while initializing "+store, nsa);
            throw new JRemoteException("NoSuchAlgorithmException while initializing "+store);
        } catch (CertificateException ce) {
            logger.log(Level.SEVERE,"CertificateException while initializing "+store, ce);
            throw new JRemoteException("CertificateException while initializing "+store);
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException must be caught before its superclass IOException to keep its
            // own message.
            logger.log(Level.SEVERE,"FileNotFoundException while initializing "+store, fnfe);
            throw new JRemoteException("FileNotFoundException while initializing "+store);
        } catch (IOException ioe) {
            logger.log(Level.SEVERE,"IOException while initializing "+store, ioe);
            throw new JRemoteException("IOException while initializing "+store);
        }

        return ks;
    }
}
