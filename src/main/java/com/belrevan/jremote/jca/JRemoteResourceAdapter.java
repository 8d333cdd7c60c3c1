package com.belrevan.jremote.jca;

import com.belrevan.jremote.io.inflow.RequestListenerService;
import com.belrevan.jremote.jca.inflow.EndpointAdapter;
import com.belrevan.jremote.jca.inflow.JRemoteActivationSpec;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.XAResource;

/**
 * The JRemote implementation of the {@link javax.resource.spi.ResourceAdapter}
 * JCA class.
 */
@SuppressWarnings("serial")
public class JRemoteResourceAdapter implements ResourceAdapter, Serializable {
	private static final long serialVersionUID = -8171506165317123861L;

	/** Logger instance. */
	private static final Logger logger = Logger.getLogger(JRemoteResourceAdapter.class.getName());

	/** The Object name used to register the {@link RequestListenerService}. */
	private final static String REQUEST_LISTENER_OBJECT_NAME = "com.belrevan.jremote:name=RequestListener";
	
	/** The Object name used to register an {@link EndpointAdapter}. */
	private final static String ENDPOINT_ADAPTER_OBJECT_NAME = "com.belrevan.jremote:name=EndpointAdapter";
	
	/** A collection of {@link EndpointAdapter}. */
	private List<EndpointAdapter> _endpoints = new ArrayList<EndpointAdapter>();

	/**
	 * The {@link RequestListenerService} that listens for inflow connections from
	 * jBASE.
	 */
	private transient RequestListenerService _requestListener = null;

	/**
	 * Null or empty host appears as "all" in MBean names. Host, port and createWorkerPerClient are
	 * read only in start, so changes made later apply from the next start.
	 */
	private String _listenHost = null;
	/**
	 * Zero or a negative port turns off the listener and all of its MBean handling in both start
	 * and stop.
	 */
	private int _listenPort = 55000;
	private boolean _createWorkerPerClient = false;


	public JRemoteResourceAdapter() {
		
	}
	@Override
	public void start(BootstrapContext ctx) throws ResourceAdapterInternalException {
		if (_listenPort > 0) {
			WorkManager workManager = ctx.getWorkManager();
			_requestListener = new RequestListenerService(new JRemoteRequestProcessingFactory(_endpoints), ctx.getXATerminator(), workManager, _listenHost, _listenPort, _createWorkerPerClient);
			_requestListener.start();

			// MBean registration happens after the listener has started. Its failures are only
			// logged, so the adapter runs without monitoring rather than failing to start.
			MBeanServer mBServer = ManagementFactory.getPlatformMBeanServer();
			if (mBServer != null) {
				try {
					String hostPortStr = buildHostPortString();
					// Example: a null host and the default port give
					// com.belrevan.jremote:name=RequestListener_[host_all].[port_55000].
					mBServer.registerMBean(_requestListener, new ObjectName(REQUEST_LISTENER_OBJECT_NAME + "_" + hostPortStr));
				} catch (InstanceAlreadyExistsException e) {
					logger.log(Level.SEVERE, "Failed to register JRemote RequestListenerMBean.", e);
				} catch (MBeanRegistrationException e) {
					logger.log(Level.SEVERE, "Failed to register JRemote RequestListenerMBean.", e);
				} catch (NotCompliantMBeanException e) {
					logger.log(Level.SEVERE, "Failed to register JRemote RequestListenerMBean.", e);
				} catch (MalformedObjectNameException e) {
					logger.log(Level.SEVERE, "Failed to register JRemote RequestListenerMBean.", e);
				}
			} else {
				logger.log(Level.WARNING, "Unable to find MBeanServer, JRemote monitoring not available.");
			}
		}
	}

	@Override
	public void stop() {
		if (_listenPort > 0) {
			// Null if start never built the listener.
			if (_requestListener != null) _requestListener.setRunning(false);
			
			MBeanServer mBServer = ManagementFactory.getPlatformMBeanServer();
			if (mBServer != null) {
				try {
					// The name is rebuilt from the current host and port. It matches the name
					// registered in start only if neither changed in between; otherwise unregister
					// fails and the failure is logged.
					String hostPortStr = buildHostPortString();
					mBServer.unregisterMBean(new ObjectName(REQUEST_LISTENER_OBJECT_NAME + "_" + hostPortStr));
				} catch (InstanceNotFoundException e) {
					logger.log(Level.SEVERE, "Failed to unregister JRemote RequestListenerMBean.", e);
				} catch (MBeanRegistrationException e) {
					logger.log(Level.SEVERE, "Failed to unregister JRemote RequestListenerMBean.", e);
				} catch (MalformedObjectNameException e) {
					logger.log(Level.SEVERE, "Failed to unregister JRemote RequestListenerMBean.", e);
				}
			}
		}
	}

	@Override
	public void endpointActivation(MessageEndpointFactory messageEndpointFactory, ActivationSpec activationSpec) throws ResourceException {
		logger.info("endPointActivation: " + messageEndpointFactory + "," + activationSpec);
		// Activation specs of any other type are ignored, and no endpoint is added or registered.
		if (activationSpec instanceof JRemoteActivationSpec) {
			EndpointAdapter ea = new EndpointAdapter(messageEndpointFactory, activationSpec);
			_endpoints.add(ea);
			MBeanServer mBServer = ManagementFactory.getPlatformMBeanServer();
			if (mBServer != null) {
				try {
					logger.log(Level.FINEST, "Registering MBean for handler [" + ea.getHandler() + "]");
					String hostPortStr = buildHostPortString();
					// The handler is appended with no separator, so handler Orders gives
					// com.belrevan.jremote:name=EndpointAdapterOrders_[host_all].[port_55000]. Two
					// endpoints with the same handler share a name, so the second registration
					// fails and is logged, but both stay in _endpoints.
					mBServer.registerMBean(ea, new ObjectName(ENDPOINT_ADAPTER_OBJECT_NAME + ea.getHandler() + "_" + hostPortStr));
				} catch (InstanceAlreadyExistsException e) {
					logger.log(Level.SEVERE, "Failed to register JRemote EndpointAdapterMBean.", e);
				} catch (MBeanRegistrationException e) {
					logger.log(Level.SEVERE, "Failed to register JRemote EndpointAdapterMBean.", e);
				} catch (NotCompliantMBeanException e) {
					logger.log(Level.SEVERE, "Failed to register JRemote EndpointAdapterMBean.", e);
				} catch (MalformedObjectNameException e) {
					logger.log(Level.SEVERE, "Failed to register JRemote EndpointAdapterMBean.", e);
				}
			} else {
				logger.log(Level.WARNING, "Unable to find MBeanServer, JRemote monitoring not available.");
			}
		}
	}

	@Override
	public void endpointDeactivation(MessageEndpointFactory messageEndpointFactory, ActivationSpec activationSpec) {
		logger.info("endPointActivation: " + messageEndpointFactory + "," + activationSpec);
		if (activationSpec instanceof JRemoteActivationSpec) {
			EndpointAdapter ea = new EndpointAdapter(messageEndpointFactory, activationSpec);
			// A fresh adapter is built here; EndpointAdapter equality matches the stored one on the
			// same factory and spec, so List.remove drops it.
			_endpoints.remove(ea);
			MBeanServer mBServer = ManagementFactory.getPlatformMBeanServer();
			if (mBServer != null) {
				try {
					String hostPortStr = buildHostPortString();
					mBServer.unregisterMBean(new ObjectName(ENDPOINT_ADAPTER_OBJECT_NAME + ea.getHandler() + "_" + hostPortStr));
				} catch (InstanceNotFoundException e) {
					logger.log(Level.SEVERE, "Failed to unregister JRemote EndpointAdapterMBean.", e);
				} catch (MBeanRegistrationException e) {
					logger.log(Level.SEVERE, "Failed to unregister JRemote EndpointAdapterMBean.", e);
				} catch (MalformedObjectNameException e) {
					logger.log(Level.SEVERE, "Failed to unregister JRemote EndpointAdapterMBean.", e);
				}
			}
		} 
	}

	@Override
	public XAResource[] getXAResources(ActivationSpec[] activationSpecs) throws ResourceException {
		return null;
	}

	/**
	 * Gets the createWorkerPerClient setting for inbound messages.
	 * @return createWorkerPerClient setting for inbound messages.
	 */
	public Boolean getCreateWorkerPerClient() {
		return _createWorkerPerClient;
	}

	/**
	 * Sets the createWorkerPerClient setting for inbound messages.
	 * @param clientWorkers - createWorkerPerClient setting for inbound messages.
	 */
	public void setCreateWorkerPerClient(Boolean clientWorkers) {
		// Null leaves the current value, which is false by default.
		if (clientWorkers != null) _createWorkerPerClient = clientWorkers;
	}



	/**
	 * Gets the RequestListner's listenHost.
	 * @return listenHost for the RequestListner.
	 */
	public String getListenHost() {
		return _listenHost;
	}


	/**
	 * Sets the RequestListner's listenHost.
	 * @param host - listenHost for the RequestListner.
	 */
	public void setListenHost(String host) {
		_listenHost = host;
	}


	/**
	 * Gets the RequestListner's listenPort.
	 * @return listenPort for the RequestListner.
	 */
	public Integer getListenPort() {
		return _listenPort;
	}

	/**
	 * Sets the RequestListner's listenPort.
	 * @param port - listenPort for the RequestListner.
	 */
	public void setListenPort(Integer port) {
		// Null leaves the current port, which is 55000 by default.
		if (port != null) _listenPort = port;
	}

	private String buildHostPortString() {
		return "[host_" + ((_listenHost == null || _listenHost.equals(""))?"all":_listenHost) + "].[port_" + _listenPort + "]";
	}
}
