package com.belrevan.jremote.jca.inflow;

import java.util.List;
import java.util.logging.Logger;

import javax.resource.spi.work.Work;

/**
 * Defines the work to be executed when JRemote inflow request is received
 * 
 */
public class ActivationWork implements Work
{
	private static final Logger logger = Logger.getLogger(ActivationWork.class.getName());
			
	private List<EndpointAdapter> _endpoints = null;
	private String _activation = null;
	private byte[] _message = null;
	private byte[] _response = null;
	
	/**
	 * The endpoint list is held by reference, not copied.
	 */
	public ActivationWork(List<EndpointAdapter> endpoints, String activation, byte[] message)
	{
		_endpoints = endpoints;
		_activation = activation;
		
		// The body is copied so later changes to the caller's array cannot alter this work; a null
		// body stays null.
		if(message != null)
		{
			_message = new byte[message.length];
			System.arraycopy(message, 0, _message, 0, _message.length);
		}
	}
	
	/**
	 * The first non-null response of an endpoint, to be sent back to the requester; null until
	 * run has finished, or when every endpoint declined.
	 */
	public byte[] getResponse()
	{
		return _response;
	}

	@Override
	public void release() 
	{
		logger.info("ActivationWork [release]");
    }

	@Override
	public void run() 
	{
		logger.info("ActivationWork [run]");
		
		if(_endpoints != null)
		{
			for(EndpointAdapter adapter : _endpoints)
			{
				// Each adapter decides for itself whether the activation is its own. _response is
				// null after the loop if none answered or there are no endpoints.
				_response = adapter.process(_activation, _message);
				
				// There may be multiple adapters; the first one that returns a response wins
				if(_response != null)
				{
					logger.fine(adapter + " - Endpoint processed request.");
					break; 
				}
				
				logger.fine(adapter + " - Endpoint could not process request.");
			}
		}
	}

}
