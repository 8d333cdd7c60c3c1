/*
 * Holds the configuration the container applies to one endpoint activation, along with the owning
 * resource adapter. The handler string is the prefix that EndpointAdapter requires an incoming
 * activation name to start with. validate rejects a spec that has no handler.
 */
package com.belrevan.jremote.jca.inflow;

import java.io.Serializable;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

/**
 * Parameterises the listener service
 * 
 */
public class JRemoteActivationSpec implements ActivationSpec, Serializable
{
	private static final Logger logger = Logger.getLogger(JRemoteActivationSpec.class.getName());
	
	private static final long serialVersionUID = -4157087648190409776L;
	private ResourceAdapter _resourceAdapter = null;
	private String _handler = null;
	
	public JRemoteActivationSpec()
	{

	}
	
	public void validate() throws InvalidPropertyException 
	{
		// Only null is rejected here; the handler's content is not checked.
		if(_handler == null)
			throw new InvalidPropertyException("No handler specification supplied, required to route JRemote request to message endpoint.");			
			
		logger.info("Validated JRemoteActivationSpec:\n\thandler = [" + _handler + "]");
	}

	@Override
	public ResourceAdapter getResourceAdapter() 
	{
		return _resourceAdapter;
	}

	@Override
	public void setResourceAdapter(ResourceAdapter ra) throws ResourceException 
	{
		_resourceAdapter = ra;
	}
		
	public String getHandler() 
	{
		return _handler;
	}

	public void setHandler(String handler) 
	{
		_handler = handler;
	}
}
