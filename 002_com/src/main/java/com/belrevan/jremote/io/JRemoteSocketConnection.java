package com.belrevan.jremote.io;

import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.protocol.JRemoteRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * J/Remote network implementation of connection interface.
 * 
 */
public class JRemoteSocketConnection extends AbstractJRemoteConnection {

	/** Logger */
	private static Logger			logger							= Logger.getLogger(JRemoteSocketConnection.class.getName());

	/** Property used to enable SSL */
	public static final String	SSL_PROPERTY					= "SSL";
	
	/** Property used to enable the shared SSL socket factory */
	public static final String	USE_NAIVE_TRUST_MANAGER_PROPERTY		= "NaiveTrustManager";
	
	/** Property used by client to enable compression */
	public static final String	COMPRESSION_PROPERTY			= "compression";
	
	/** Property used by client to specify compression threshold */
	public static final String	COMPRESSION_THRESHOLD_PROPERTY	= "compression_threshold";

	/** Property used by client to allow input */
	public static final String ALLOW_INPUT = "allow_input";
	
	/** Property used by client to pass the JBase server the charset the client is using */
	public static final String CHARSET = "charset";
	
	/** Property used to specify the action timeout */
	public static final String ACTION_TIMEOUT_PROPERTY = "action_timeout";

	/** Property used to enable single sign-on */
	public static final String SINGLE_SIGN_ON = "singleSignOn";

	/** Socket instance */
	private Socket						_socket							= null;

	/** Protocol writer */
	private JBaseObjectWriter		_writer							= null;

	/** Protocol reader */
	private JBaseObjectReader		_reader							= null;

	/** connection properties */
	private Properties				_info;

	/**
	 * Constructor.
	 * 
	 * @param host
	 *           the J/Remote host
	 * @param port
	 *           the port/service on which J/Remote is running
	 * @param info
	 *           connection properties
	 * 
	 * @throws JRemoteException
	 */
	public JRemoteSocketConnection(String host, int port, Properties info) throws JRemoteException {

		// _info must be set before connect, which reads the SSL, compression, threshold and
		// charset properties from it.
		_info = info;
		connect(host, port);
	}

	/**
	 * Constructor.
	 * 
	 * @param host
	 *           the J/Remote host
	 * @param port
	 *           the port/service on which J/Remote is running
	 * 
	 * @throws JRemoteException
	 */
	public JRemoteSocketConnection(String host, int port) throws JRemoteException {

		// Empty properties mean a plain socket, no compression, a threshold of 0 and UTF-8.
		_info = new Properties();
		connect(host, port);
	}

	/**
	 * Opens the socket (plain or SSL) and sets up the protocol reader and writer.
	 */
	protected void connect(String host, int port) throws JRemoteException {

		InputStream in = null;
		OutputStream out = null;
		try {
			if (isEnabledSSL()) {
				// Create the factory.
				SocketFactory client = null;
				// When NaiveTrustManager is true, one lazily built TLS factory is shared by all
				// connections. Otherwise the platform default SSL factory is used.
				if (isEnabledNaiveTrustManager()) {
					client = getSSLSocketFactory();
				} else {
					client = SSLSocketFactory.getDefault();
				}
				_socket = (SSLSocket) client.createSocket();
				SocketAddress sa = new InetSocketAddress(host, port);
				// Connecting with no timeout argument waits with no time limit.
				_socket.connect(sa);
			} else {
				_socket = new Socket(host, port);
			}
			in = _socket.getInputStream();
			out = _socket.getOutputStream();
			String charset = getCharSet();
			// The writer and reader use the same charset. Compression settings are passed only to
			// the writer.
			_writer = new IOJBaseObjectWriter(out, isEnabledCompression(), compressionThreshold(), charset);
			_reader = new IOJBaseObjectReader(new JRemoteObjectFactory(), in, charset);
		} catch (IOException e) {
			logger.log(Level.FINE, "Failed to connect to host [" + host + "], port [" + port + "]", e);
			// A socket already made is closed; nobody else holds it.
			if (_socket != null) close();
			throw new JRemoteException("Failed to connect to host [" + host + "], port [" + port + "]");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.io.AbstractJRemoteConnection#send(com.belrevan.jremote.protocol.JRemoteRequest)
	 */
	@Override
	public void send(JRemoteRequest request) throws JRemoteException {
		try {
			_writer.writeRootObject(request);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed to write message");
			// An IOException without a message is reported as a dropped connection.
			throw new JRemoteException("Failed to write message - " + ((e.getMessage() == null) ? "Connection dropped" : e.getMessage()));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrevan.jremote.io.AbstractJRemoteConnection#receive()
	 */
	@Override
	public Response receive() throws JRemoteException {
		JBaseSerializable o = null;
		Response response = null;

		try {
			o = _reader.readRootObject();

			// Server errors arrive as ErrorResponse objects and are rethrown. Callers therefore
			// get either a Response or an exception.
			if (o instanceof ErrorResponse) {
				throw new JRemoteException((ErrorResponse) o);
			}

			// Any other object that is not a Response ends in a ClassCastException, which is
			// reported as an internal error.
			response = (Response) o;
		} catch (java.io.IOException e) {
			logger.log(Level.WARNING, "Failed to receive message");
			throw new JRemoteException("Failed to receive message - " + ((e.getMessage() == null) ? "Connection dropped" : e.getMessage()));
		} catch (ClassNotFoundException cnfe) {
			logger.log(Level.WARNING, "Failed to receive message");
			throw new JRemoteException("Failed to receive message - " + cnfe.getMessage());
		} catch (ClassCastException cce) {
			logger.log(Level.WARNING, "Internal Error (expected JRemoteResponse, got " + o.getClass().getName());
			throw new JRemoteException("Internal Error - " + cce.getMessage());
		}
		return response;
	}

	/** Lazily created SSL socket factory using the platform's default trust managers */
	private static SSLSocketFactory	sslSocketFactory	= null;

	private static final SSLSocketFactory getSSLSocketFactory() throws java.io.IOException {
		// The factory is built once and then cached in a static field. A null trust manager array
		// makes the context use the default trust managers, and the empty key manager array
		// presents no client certificate.
		if (sslSocketFactory == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(new KeyManager[0], null, new SecureRandom());

				sslSocketFactory = context.getSocketFactory();

			} catch (KeyManagementException e) {
				throw new java.io.IOException("No SSL algorithm support: " + e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				throw new java.io.IOException("Exception when setting up the SSL key management.");
			}
		}
		return sslSocketFactory;
	}

	/**
	 * @see com.belrevan.jremote.io.AbstractJRemoteConnection#close()
	 */
	@Override
	public void close() throws JRemoteException {
		try {
			// A failure while closing is logged and not rethrown.
			_socket.close();
		} catch (IOException e) {
			logger.log(Level.WARNING, "An error occurred whilst closing the connection");
		}
	}

	/**
	 * @return true, if is SSL is enabled
	 */
	public boolean isEnabledSSL() {
		boolean enabled = false;
		if (_info != null) {
			String prop = _info.getProperty(SSL_PROPERTY);
			// Only the value "true", in any case, enables SSL; any other value or a missing
			// property counts as false.
			enabled = (prop != null && prop.equalsIgnoreCase("true"));
		}
		return enabled;
	}

	/**
	 * @return true, if Use Naive Trust Manager is enabled
	 */
	public boolean isEnabledNaiveTrustManager() {
		boolean enabled = false;
		if (_info != null) {
			String prop = _info.getProperty(USE_NAIVE_TRUST_MANAGER_PROPERTY);
			enabled = (prop != null && prop.equalsIgnoreCase("true"));
		}
		return enabled;
	}

	/**
	 * @return true, if is enabled compression
	 */
	public boolean isEnabledCompression() {
		boolean enabled = false;
		if (_info != null) {
			String prop = _info.getProperty(COMPRESSION_PROPERTY);
			enabled = (prop != null && prop.equalsIgnoreCase("true"));
		}
		return enabled;
	}

	/**
	 * @return int, the compression threshold
	 */
	public int compressionThreshold() {
		int threshold = 0;
		if (_info != null) {
			try {
				// A missing property makes parseInt throw NumberFormatException, which is caught.
				// For example, "abc" or an absent value leaves the threshold at 0.
				threshold = Integer.parseInt(_info.getProperty(COMPRESSION_THRESHOLD_PROPERTY));
			} catch (NumberFormatException e) {
			}
		}
		return threshold;
	}

	/**
	 * @return java.lang.String, the charset to be used to encode/decode Strings
	 */
	public String getCharSet() {
		String charset = "UTF-8";
		if (_info != null) {
			// A missing or empty charset falls back to UTF-8.
			charset = _info.getProperty(CHARSET);
			if (charset == null || charset.equals("")) {
				charset = "UTF-8";
			}
		}
		return charset;
	}
}
