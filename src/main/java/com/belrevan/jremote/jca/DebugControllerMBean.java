package com.belrevan.jremote.jca;

/**
 * MBean interface which exposes operations available to JMX management tools.
 */
public interface DebugControllerMBean {

	/**
	 * Causes a restart to take place for each active connection.
	 * 
	 * @return Number of restarted connections.
	 */
	public int restartAllConnections();
	
	/**
	 * Creates a list of the active connections.
	 * 
	 * @return Connection list.
	 */
	public String listAllConnections();
	
}
