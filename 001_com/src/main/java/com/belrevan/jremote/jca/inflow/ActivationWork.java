package com.belrevan.jremote.jca.inflow;

import java.util.List;
import java.util.logging.Logger;

import javax.resource.spi.work.Work;

/**
 * The ActivationWork instance contains the information relating to an activation into this
 * resource adapter. It hands the request to each endpoint adapter in turn until one of them
 * produces a response.
 */
public class ActivationWork implements Work {

	//#######################################################################################
	// Static Member Variables
	//#######################################################################################
	private final static Logger logger = Logger.getLogger(ActivationWork.class.getName());
	
	//#######################################################################################
	// Member Variables
	//#######################################################################################
	private List<EndpointAdapter> _endpoints = null;
	private String _activation = null;
	private byte[] _message = null;
	private byte[] _response = null;
	
	//#######################################################################################
	// Constructors
	//#######################################################################################
	public ActivationWork(List<EndpointAdapter> endpoints, String activation, byte[] message) {
		_endpoints = endpoints;
		_activation = activation;
		if (message != null) {
			// Copied so later changes to the caller's array do not affect this request. A null
			// message stays null and is passed to the endpoints as null.
			_message = new byte[message.length];
			System.arraycopy(message,0,_message,0,_message.length);
		}
	}
    
	/**
	 * The first non-null response of an endpoint, to be sent back to the requester; null until
	 * run has finished, or when every endpoint declined.
	 */
	public byte[] getResponse() {
		return _response;
	}

	//#######################################################################################
	// Work Interface Methods
	//#######################################################################################
	public void release() {
		logger.info("ActivationWork [release]");		
	}

	public void run() {
		logger.info("ActivationWork [run]");
		// With no endpoint list the work finishes without a response.
		if (_endpoints == null) return;
		// Endpoints are tried in list order and the first non-null response wins. The response is
		// overwritten on each attempt, so it stays null if every endpoint declines.
		for (EndpointAdapter adapter : _endpoints) {
			_response = adapter.process(this._activation,this._message);
			if (_response != null) {
				logger.fine(adapter + " - Endpoint processed request.");
				break;
			}
			logger.fine(adapter + " - Endpoint could not process request.");			
		}
	}
}
