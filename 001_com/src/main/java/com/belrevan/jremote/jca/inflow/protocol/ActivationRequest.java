/*
 * Handles an inbound activation request: the client's activation name, message bytes and optional
 * transaction id are serialized in a fixed order and offered to endpoint adapters in turn. execute
 * copies the handler's endpoints and keeps the handler and client handle, then either submits this
 * object as JCA Work to the listener service's work manager or runs it inline and replies at once.
 * run stores the first non-null endpoint result in _response, and sendReply turns that result, or
 * its absence, into a response written back through the handler. execute must come before run,
 * sendReply or notifyWorkScheduled, since it sets the state they read.
 */
package com.belrevan.jremote.jca.inflow.protocol;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.io.IByteObject;
import com.belrevan.jremote.io.IOJBaseObjectWriter;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;
import com.belrevan.jremote.io.inflow.ClientHandle;
import com.belrevan.jremote.io.inflow.RequestHandler;
import com.belrevan.jremote.io.inflow.RequestHandlerException;
import com.belrevan.jremote.io.inflow.RequestListenerService;
import com.belrevan.jremote.jca.inflow.ActivationWorkListener;
import com.belrevan.jremote.jca.inflow.EndpointAdapter;
import com.belrevan.jremote.jca.inflow.InboundRequestHandler;
import com.belrevan.jremote.jca.mbean.JRemoteStatisticsCounter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;

public class ActivationRequest
	implements InboundRequest, Work {

	private static final Logger logger = Logger.getLogger(ActivationRequest.class.getName());
	
	/**
	 * Start timeout for startWork, in milliseconds as JCA defines it: 20 * 1000 = 20000, so the
	 * work must begin within 20 seconds or a WorkException is raised.
	 */
	public static final long WORK_START_TIMEOUT = 20 * 1000;
	
	/**
	 * Set by execute; the list order is the order in which run tries the endpoints.
	 */
	List<EndpointAdapter> _endpoints = null;
	
	private String _activation = null;
	private byte[] _message = null;
	/**
	 * Written by run and read by sendReply; null means no endpoint produced a result.
	 */
	private byte[] _response = null;
	
	private String _transactionId = null;
	
	private RequestHandler _handler = null;
	private ClientHandle _clientHandle = null;
	
	public ActivationRequest() {
	}
	
	protected ActivationRequest (String activation, byte[] message, String transactionId) {
		_activation = activation;
		// The array is copied, so later changes to the caller's array do not alter this request; a
		// null message throws NullPointerException here.
		_message = new byte[message.length];
		System.arraycopy(message, 0, _message, 0, _message.length);
		_transactionId = transactionId;
	}

	@Override
	public int getType() {
		return 201;
	}

	@Override
	public void readObject(JBaseObjectReader infile, int version)
			throws IOException, ClassNotFoundException {
		_activation = infile.readString();
		// The message comes back as an object that must implement IByteObject; a null object
		// leaves _message unchanged.
		Object obj = infile.readObject();
		if (obj != null) {
			_message = ((IByteObject)obj).getBytes();
		}
		_transactionId = infile.readString();
	}

	@Override
	public void writeObject(JBaseObjectWriter outfile, int version)
			throws IOException {
		outfile.writeObject(_activation);
		// The write order (activation, message, transaction id) must match the read order in
		// readObject.
		outfile.writeObject(new JDynArray(_message));
		outfile.writeObject(_transactionId);
	}

	public String getActivation () {
		return _activation;
	}
	
	public byte[] getMessage() {
		return _message;
	}
	
	@Override
	public String getTransactionId() {
		return _transactionId;
	}
	
	@Override
	public JBaseSerializable execute(ClientHandle clientHandle,
			RequestHandler handler) {
		logger.fine("ActivationRequest [execute]");
		
		// Stays null on every path; the client gets its answer through handleResponse rather than
		// this return value.
		JBaseSerializable response = null;
		try {
			RequestListenerService listenerSvc = handler.getListenerService();
			// The new list copies the handler's endpoints, and the cast requires the handler to be
			// an InboundRequestHandler.
			_endpoints = new ArrayList<EndpointAdapter>(((InboundRequestHandler)handler).getEndpoints());
			_handler = handler;
			_clientHandle = clientHandle;
			
			if (listenerSvc.getWorkManager() != null) {
				ExecutionContext ec = null;
				// An execution context, looked up by the client's session id, is passed only when
				// a transaction id was sent; otherwise ec stays null.
				if (_transactionId != null) {
					ec = listenerSvc.getExecutionContext(clientHandle.getSessionId());
				}
				logger.log(Level.FINE, "Performing work with ExecutionContext " + ec);
				listenerSvc.getWorkManager().startWork(this, WORK_START_TIMEOUT, ec, getWorkListener());
			}
			else {
				// run must come first because sendReply reads the _response it sets.
				run();
				sendReply();
			}
			// Reached only when no WorkException was thrown, so a rejected or timed-out start is
			// not counted.
			listenerSvc.incrementActivationCount(new JRemoteStatisticsCounter(JRemoteStatisticsCounter.Types.ACTIVATIION_REQUEST));
		}
		catch (WorkException ex) {
			logger.log(Level.SEVERE, "An exception occurred while performing work", ex);
		}
		
		return response;
	}
	
	protected WorkListener getWorkListener() {
		return new ActivationWorkListener();
	}
	
	@Override
	public void release() {
		logger.fine("[release]");
	}

	@Override
	public void run() {
		try {
			logger.fine("[run]");
			// If run is called before execute, the list is null and _response stays null.
			if (_endpoints != null) {
				Iterator<EndpointAdapter> itr = _endpoints.iterator();
				EndpointAdapter adapter = null;
				// The first endpoint returning a response handles the request
				while (itr.hasNext()) {
					adapter = itr.next();
					// Each call overwrites _response: if A returns null and B returns bytes, B's
					// bytes are kept and C is never called.
					_response = adapter.process(_activation, _message);
					if (_response != null) {
						logger.fine(adapter + " - Endpoint processed request.");
						break;
					}
					else
						logger.fine(adapter + " - Endpoint could not process request.");
				}
			}
		}
		catch (Exception ex) {
			// An endpoint that throws ends the loop; _response still holds the null from the
			// previous endpoint, so sendReply reports that nothing was processed.
			logger.log(Level.SEVERE, "Exception in processing request", ex);
		}
	}
	
	public void notifyWorkScheduled() {
		try {
			JBaseSerializable response = new WorkScheduledResponse();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The response is serialized as a root object into memory, and the resulting byte
			// array is handed to the handler for this client.
			JBaseObjectWriter writer = new IOJBaseObjectWriter(baos);
			writer.writeRootObject(response);
			_handler.handleResponse(_clientHandle, baos.toByteArray());
		}
		catch (RequestHandlerException ex) {
			logger.log(Level.WARNING, "Unable to write response, client may have closed connection", ex);
		}
		catch (IOException ex) {
			logger.log(Level.WARNING, "Unable to write response, client may have closed connection", ex);
		}
	}
	
	public void sendReply() {
		JBaseSerializable response = null;
		// A null result becomes a NoEndpointActivatedResponse, so the client always receives a
		// reply.
		if (_response != null) {
			response = new ActivationResponse(_response);
		}
		else
			response = new NoEndpointActivatedResponse("NOT PROCESSED");

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			JBaseObjectWriter writer = new IOJBaseObjectWriter(baos);
			writer.writeRootObject(response);
			_handler.handleResponse(_clientHandle, baos.toByteArray());
		}
		catch (RequestHandlerException ex) {
			logger.log(Level.WARNING, "Unable to write response, client may have closed connection", ex);
		}
		catch (IOException ex) {
			logger.log(Level.WARNING, "Unable to write response, client may have closed connection", ex);
		}
	}
	
	@Override
	public int getVersion() {
		return 0;
	}
}
