package com.belrevan.jremote.jca.inflow;

import com.belrevan.jremote.jca.inflow.protocol.ActivationRequest;

import java.util.logging.Logger;

import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkListener;

/**
 * Implementation of the WorkListener interface to receive the callback information regarding a
 * running work instance in the allocated thread.
 * When the work is accepted the activation request is notified that it has been scheduled, and
 * when the work completes the activation request sends its reply.
 */
public class ActivationWorkListener implements WorkListener {
    //#############################################################################################
    // Static Member Variables
    //#############################################################################################
    private static final Logger logger = Logger.getLogger(ActivationWorkListener.class.getName());
    
	//#############################################################################################
	// WorkListener Interface Methods
	//#############################################################################################
	public void workAccepted(WorkEvent event) {
        logger.fine("[workAccepted]");
		// Work submitted with this listener must be an ActivationRequest. Any other Work fails
		// here with a ClassCastException.
		ActivationRequest activationRequest = (ActivationRequest)event.getWork();
		// Marks the request as scheduled as soon as the work manager accepts it, before it starts
		// running.
		activationRequest.notifyWorkScheduled();
	}

	public void workCompleted(WorkEvent event) {
        logger.fine("[workCompleted]");

		ActivationRequest activationRequest = (ActivationRequest)event.getWork();
		// The reply goes out only after the work has run, so it follows endpoint processing.
		activationRequest.sendReply();
	}

	public void workRejected(WorkEvent event) {
        logger.fine("[workRejected]");
	}

	public void workStarted(WorkEvent event) {
        logger.fine("[workStarted]");
	}

}
