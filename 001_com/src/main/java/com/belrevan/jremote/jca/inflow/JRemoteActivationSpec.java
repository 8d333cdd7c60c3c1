package com.belrevan.jremote.jca.inflow;

import java.io.Serializable;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

/**
 * The JRemoteActivationSpec implements the ActivationSpec.
 */
public class JRemoteActivationSpec implements ActivationSpec, Serializable {

	//#############################################################################################
	// Static Member Variables
	//#############################################################################################
	private static final Logger logger = Logger.getLogger(JRemoteActivationSpec.class.getName());
	
	//#############################################################################################
	// Constants
	//#############################################################################################
	/**
	 * Specified version Id for the current class.
	 */
	private static final long serialVersionUID = -4157087648190409776L;
	
	//#############################################################################################
	// Member Variables
	//#############################################################################################
	private ResourceAdapter _resourceAdapter = null;

	/**
	 * Required: validate rejects the spec while this is null.
	 */
	private String _handler = null;
        
        
	// --------------------------------------------------------------------------------------------
	// Methods of Interface : ActivationSpec
	// --------------------------------------------------------------------------------------------
	/**
	 * Method used to allow the system to validate the <code>ActivationSpec</code> that is
	 * being deployed. An invalid mapping, such as missing a mandatory attribute, or inconsistency
	 * of two or more attributes could be validated by this method.
	 */
	public void validate() throws InvalidPropertyException {
		// Only null is rejected. An empty or blank handler string passes validation.
		if (_handler == null) {
			throw new InvalidPropertyException("No handler specification supplied, required to route JRemote request to message endpoint.");
		}
		// Logged at INFO on every successful validation, including the handler value.
		logger.info("Validated JRemoteActivationSpec:\n\thandler = [" + _handler + "]");
	}

	/**
	 * The method getResourceAdapter is required by the ActivationSpec interface. The resource 
	 * adapter instance used in the current deployment of this activation specification.
	 */
	public ResourceAdapter getResourceAdapter() {
		return _resourceAdapter;
	}

	/**
	 * This method sets the resource adapter used in the current deployment of this activation
	 * specification.
	 * @param resourceAdapter The resource adapter for this endpoints activation.
	 */
	public void setResourceAdapter(ResourceAdapter resourceAdapter) throws ResourceException {
		// Set by the application server when the endpoint is activated; null until then.
		this._resourceAdapter = resourceAdapter; 
	}
	
	// --------------------------------------------------------------------------------------------
	// Methods of Interface : Getter / Setter Methods
	// --------------------------------------------------------------------------------------------
	/**
	 * This method retrieves the currently assigned handler value.
	 * @return The currently assigned handler for this activation, or <code>null</code> if none.
	 */
	public String getHandler() {
		return _handler;
	}

	/**
	 * This method sets the handler value to use for the message endpoint.
	 * @param handler The handler used to route requests to the message endpoint.
	 */
	public void setHandler(String handler) {
		// Not checked here. A null handler is only caught by validate.
		_handler = handler;
	}
}
