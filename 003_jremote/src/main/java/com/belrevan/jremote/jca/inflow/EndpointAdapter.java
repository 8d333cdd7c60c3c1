/*
 * Routes inbound requests to a message-driven endpoint. process checks the service id against the
 * activation spec's handler prefix, gets an endpoint from the factory, and passes it the input
 * wrapped in a JDynArray. It returns the reply's bytes and counts each successful delivery for the
 * MBean.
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

public class EndpointAdapter implements EndpointAdapterMBean{

	private static final Logger logger = Logger.getLogger(EndpointAdapter.class.getName());

	private MessageEndpointFactory _meFactory = null;
	private ActivationSpec _activationSpec = null;
	/**
	 * AtomicLong keeps increments from concurrent process calls from being lost.
	 */
	private AtomicLong _totalActivations = new AtomicLong();

	public EndpointAdapter(MessageEndpointFactory meFactory, ActivationSpec activationSpec) {
		_meFactory = meFactory;
		_activationSpec = activationSpec;
	}

	public byte[] process(String serviceId, byte[] inputDynArr) {
		JDynArray outputDynArr = null;
		try {
			String handler = getHandler();
			// A null id or a non-matching prefix skips delivery and returns null; for example,
			// handler "ORD" matches "ORDER.GET".
			if (serviceId != null && serviceId.startsWith(handler)) {
				MessageEndpoint mep = _meFactory.createEndpoint(null);
				try {
					JRemoteMessageListener ml = (JRemoteMessageListener)mep;
					outputDynArr = ml.onMessage(new JDynArray(inputDynArr));
					// Counted only when onMessage returns without throwing.
					_totalActivations.incrementAndGet();
				} finally {
					// The endpoint goes back to the container after each delivery.
					mep.release();
				}
			}
		} catch (UnavailableException ex) {
			// A failure to create the endpoint is logged, and the caller gets null instead of an
			// exception.
			logger.log(Level.SEVERE, "MessageEndpoint is not available", ex);
		}
		return outputDynArr != null ? outputDynArr.getBytes() : null;
	}

	@Override
	public String toString() {
		return _activationSpec != null ? _activationSpec + "" + ((JRemoteActivationSpec) _activationSpec).getHandler() : "";
	}

	public String getHandler(){
		// Throws ClassCastException unless the spec is a JRemoteActivationSpec.
		return ((JRemoteActivationSpec) _activationSpec).getHandler();
	}
	
	@Override
	public long getTotalActivations() {
		return _totalActivations.get();
	}
}
