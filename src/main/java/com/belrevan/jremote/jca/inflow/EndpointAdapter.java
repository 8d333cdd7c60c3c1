/*
 * Wraps one message endpoint factory and its activation spec so an inbound message can be routed
 * to that endpoint. process matches the activation name against the spec's handler prefix, borrows
 * an endpoint, hands the body to it as a JDynArray and returns the reply's bytes. ActivationWork
 * tries its adapters in turn and keeps the first non-null result. A counter of completed
 * deliveries is exposed through the MBean interface. equals and hashCode compare the two wrapped
 * objects by identity.
 */
package com.belrevan.jremote.jca.inflow;

import com.belrevan.jremote.JDynArray;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.ActivationSpec;
import javax.resource.spi.UnavailableException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;

/**
 * Simplifies endpoint processing
 * 
 */
public class EndpointAdapter implements EndpointAdapterMBean
{
	private static final Logger logger = Logger.getLogger(EndpointAdapter.class.getName());
	
	private MessageEndpointFactory _meFactory = null;
	private ActivationSpec _activationSpec = null;
	
	/**
	 * AtomicLong lets concurrent calls to process update the count without a lock.
	 */
	private AtomicLong _totalActivations = new AtomicLong();
	
	public EndpointAdapter(MessageEndpointFactory meFactory, ActivationSpec aSpec)
	{
		_meFactory = meFactory;
		_activationSpec = aSpec;
	}
	
	public byte[] process(String activation, byte[] body)
	{
		JDynArray response = null;
		
		try 
		{
			String handler = getHandler();
			
			// Prefix match: a handler "ORDERS" accepts "ORDERS.NEW" and also "ORDERSX". A null
			// activation never matches, and the method then returns null.
			if(activation != null && activation.startsWith(handler))
			{
				MessageEndpoint mep = _meFactory.createEndpoint(null); // no XAResource
				try
				{
					// The endpoint created by the factory must implement JRemoteMessageListener,
					// or this cast fails.
					JRemoteMessageListener messageListener = (JRemoteMessageListener)mep;
					response = messageListener.onMessage(new JDynArray(body));
					// Counted only after onMessage returns normally, so a delivery that throws is
					// not counted.
					_totalActivations.incrementAndGet();
				}
				finally
				{
					// The endpoint goes back to the container after each delivery.
					mep.release();
				}
			}
		} 
		catch (UnavailableException e) 
		{
			logger.log(Level.SEVERE, "MessageEndpoint is not available", e);
		}
		
		// Null means no match, no available endpoint, or no reply from the listener, and
		// ActivationWork then moves on to the next adapter.
		return (response != null) ? response.getBytes() : null;
	}

	/**
	 * Two adapters are equal when they stand for the same endpoint factory and activation spec, so
	 * that deactivation finds the adapter that activation stored.
	 */
	@Override
	public boolean equals(Object other)
	{
		return other instanceof EndpointAdapter && ((EndpointAdapter)other)._meFactory == _meFactory
				&& ((EndpointAdapter)other)._activationSpec == _activationSpec;
	}

	@Override
	public int hashCode()
	{
		// Identity hashes agree with the == tests in equals, so equal adapters always hash alike.
		return System.identityHashCode(_meFactory) * 31 + System.identityHashCode(_activationSpec);
	}

	@Override
	public String toString()
	{
		if(_activationSpec != null)
		{
			// The spec's own text and the handler are joined with no separator.
			return (_activationSpec + ((JRemoteActivationSpec)_activationSpec).getHandler());
		}
		
		return "";
	}
	
	
	public String getHandler()
	{
		JRemoteActivationSpec jSpec = (JRemoteActivationSpec)_activationSpec;
		return jSpec.getHandler();
	}

	@Override
	public long getTotalActivations()
	{
		return _totalActivations.get();
	}
}
