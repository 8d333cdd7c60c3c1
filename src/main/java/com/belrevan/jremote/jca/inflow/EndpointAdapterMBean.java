package com.belrevan.jremote.jca.inflow;

/**
 * What an endpoint adapter shows to monitoring.
 */
public interface EndpointAdapterMBean {

	long getTotalActivations();
}
