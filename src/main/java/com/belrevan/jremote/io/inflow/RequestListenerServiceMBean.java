package com.belrevan.jremote.io.inflow;

/**
 * What the listener shows to monitoring.
 */
public interface RequestListenerServiceMBean {

	long getActivationCount();

	int getActiveConnections();
}
