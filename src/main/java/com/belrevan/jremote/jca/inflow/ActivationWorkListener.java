package com.belrevan.jremote.jca.inflow;

import com.belrevan.jremote.jca.inflow.protocol.ActivationRequest;

import java.util.logging.Logger;

import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkListener;

/**
 * Implements the WorkManager callback to process work completions.
 * The adapter receives incoming JRemote request no 201 - ActivationRequest
 * and dispatch appropriate MDBs. When the work is done, we receive a completion
 * event along with the response information. We use this to trigger a reply
 * using the original TCP/IP connection.
 *
 */
public class ActivationWorkListener implements WorkListener
{
	private static final Logger logger = Logger.getLogger(ActivationWorkListener.class.getName());
	
	@Override
	public void workAccepted(WorkEvent event)
	{
		logger.fine("[workAccepted]");
		// Only ActivationRequest work may be submitted with this listener; any other Work type
		// fails this cast.
		ActivationRequest work = (ActivationRequest)event.getWork();
		work.notifyWorkScheduled();
	}

	@Override
	public void workCompleted(WorkEvent event) 
	{
		logger.fine("[workCompleted]");
		ActivationRequest work = (ActivationRequest)event.getWork();
		// The reply goes back on the request's original connection only once the work has
		// finished.
		work.sendReply();
	}

	@Override
	public void workRejected(WorkEvent event) 
	{
		// Rejected work only gets logged here; no reply is sent.
		logger.fine("[workRejected]");	
	}

	@Override
	public void workStarted(WorkEvent event) 
	{
		logger.fine("[workStarted]");
	}
}
