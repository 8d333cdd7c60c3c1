/*
 * Base for a request/response connection. Subclasses supply send, receive and close, and the
 * helpers here build each exchange by sending one request and then waiting for the next response.
 * Authentication records the port number from a type-50 response. setCharset wraps the chosen
 * charset and caches its encoder and decoder for callers.
 */
package com.belrevan.jremote.io;

import com.belrevan.jremote.JAuthenticationException;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.io.charset.JbasePrivateUseCharset;
import com.belrevan.jremote.protocol.AccountAuthenticationRequest;
import com.belrevan.jremote.protocol.AuthenticationRequest;
import com.belrevan.jremote.protocol.AuthenticationResponse;
import com.belrevan.jremote.protocol.JRemoteRequest;
import com.belrevan.jremote.protocol.SetPropertiesRequest;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractJRemoteConnection {

	private static Logger logger = Logger.getLogger(AbstractJRemoteConnection.class.getName());
	private Charset _charset = null;
	private CharsetEncoder _charsetEncoder = null;
	private CharsetDecoder _charsetDecoder = null;
	/**
	 * Stays -1 until an authentication response of type 50 supplies a port.
	 */
	private int _portNumber = -1;
	
	public abstract void send(JRemoteRequest request) throws JRemoteException;
	
	public abstract Response receive() throws JRemoteException;	

	public abstract void close() throws JRemoteException;
	
	/**
	 * Blocks on receive after send, so the result is whatever response the subclass reads next.
	 */
	public Response sendWaitForResponse(JRemoteRequest request) throws JRemoteException {
		send(request);
		return receive();
	}
	
	
	public void authenticate(String user, String password) throws JRemoteException {		
		authenticate(new AuthenticationRequest(user, password));
	}

	public void authenticate(String user, String account, String password) throws JRemoteException {		
		authenticate(new AccountAuthenticationRequest(user, account, password));
	}

	/**
	 * Type 50 stores the response's port number, type 503 is accepted without touching the port,
	 * and any other type fails. Every JRemoteException from the exchange is logged at FINE and
	 * replaced by a generic JAuthenticationException.
	 */
	private void authenticate(JRemoteRequest req) throws JRemoteException {
		try{ 
			Response r = this.sendWaitForResponse(req);
			
			switch (r.getType()) {
				case 50:
				//was authenticating
				AuthenticationResponse authResponse=(AuthenticationResponse)r;
				_portNumber=authResponse.getPortNumber();
				break;
				
				case 503:
					break;

			default: throw new JAuthenticationException("Authentication failed");
			}
			
		}
		catch(JRemoteException e){
			logger.log(Level.FINE, "An error occurred while performing authentication", e);
			
			throw new JAuthenticationException("Authentication failed");
		}
	}
	
	/**
	 * The response is discarded, so only a failure thrown by send or receive reaches the caller.
	 */
	public void setProperties(Properties props) throws JRemoteException {		
		SetPropertiesRequest request = new SetPropertiesRequest(props);	
		sendWaitForResponse(request);
	}

	public Charset getCharset() {
		return _charset;
	}

	public CharsetEncoder getCharsetEncoder() {
		return _charsetEncoder;
	}
	
	public CharsetDecoder getCharsetDecoder() {
		return _charsetDecoder;
	}

	/**
	 * A null charset is ignored and leaves any earlier charset, encoder and decoder in place;
	 * otherwise all three are replaced together.
	 */
	public void setCharset(Charset charset) {
		if ( charset != null ) {
			logger.log(Level.FINE, "Setting connection charset to " + charset.displayName());

			_charset = new JbasePrivateUseCharset(charset); 
			_charsetEncoder = _charset.newEncoder();
			_charsetDecoder = _charset.newDecoder();
		}
	}

	public int getPortNumber() {
		return _portNumber;
	}

}
