/*
 * Serves requests from a listener connection. handleRequest decodes the bytes into an
 * InboundRequest, lets that request execute against this handler, and encodes whatever it returns.
 * handleResponse writes the encoded bytes through the listener service's channel or, when there is
 * no channel, through a buffered stream on the raw socket. handleClose rolls back the session's
 * execution context through the XATerminator and closes that stream. The handler also keeps its
 * own map of contexts by session, guarded by locking on the map.
 */
package com.belrevan.jremote.jca.inflow;

import com.belrevan.jremote.io.IOJBaseObjectReader;
import com.belrevan.jremote.io.IOJBaseObjectWriter;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;
import com.belrevan.jremote.io.ObjectFactory;
import com.belrevan.jremote.io.inflow.ClientHandle;
import com.belrevan.jremote.io.inflow.RequestHandler;
import com.belrevan.jremote.io.inflow.RequestHandlerException;
import com.belrevan.jremote.io.inflow.RequestListenerService;
import com.belrevan.jremote.jca.inflow.protocol.InboundRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.work.ExecutionContext;
import javax.transaction.xa.XAException;

/**
 * Implements the RequestHandler interface. This provides the listener service with a mechanism to detect and respond
 * to JRemote events. Incoming requests are read, executed and their response written back. Requests 202-204 are
 * used to manage the associated XA transaction.
 *
 */
public class InboundRequestHandler implements RequestHandler
{
	private static final Logger logger = Logger.getLogger(InboundRequestHandler.class.getName());
			
	private RequestListenerService _listenerService = null;
	private List<EndpointAdapter> _endpoints = null;
	private ObjectFactory _factory = new InboundObjectFactory();
	/**
	 * A HashMap holds one context per session id, and each access is wrapped in a synchronized
	 * block on the map.
	 */
	private Map<String, ExecutionContext> _executionContexts = new HashMap<String, ExecutionContext>();
	/**
	 * Created lazily under this handler's lock in handleResponse, reused for every later socket
	 * reply, and closed in handleClose.
	 */
	private OutputStream _socketOutputStream = null;
	
	public InboundRequestHandler(List<EndpointAdapter> endpoints, RequestListenerService service)
	{
		_endpoints = endpoints;
		_listenerService = service;
	}
	
	public List<EndpointAdapter> getEndpoints()
	{
		return _endpoints;
	}
	
	@Override
	public RequestListenerService getListenerService()
	{
		return _listenerService;
	}
	
	@Override
	public void handleClose(ClientHandle handle)
	{
		logger.fine("handleClose()");
		
		// If there was transaction operation then it must now be cleaned up...
		logger.fine("Cleaning up ExecutionContext");
		
		String sessionId = handle.getSessionId();
		
		ExecutionContext ec = _listenerService.getExecutionContext(sessionId);
		
		if(ec != null)
		{
			try 
			{
				// Rollback ends any transaction still open for the departed session. An
				// XAException is only logged, so the context is still removed below.
				if(_listenerService.getXATerminator() != null)
				{
					_listenerService.getXATerminator().rollback(ec.getXid());
				}
			}
			catch (XAException e) 
			{
				logger.log(Level.WARNING, "Exception whilst cleaning up execution context", e);
			}
			
			_listenerService.removeExecutionContext(sessionId);
		}
		
		try
		{
			// Stays null when no reply ever went through the socket path.
			if(_socketOutputStream != null)
			{
				_socketOutputStream.close();
			}
		}
		catch (IOException e) 
		{
			logger.log(Level.WARNING, "An error occurred closing client output stream", e);
		}
	}

	@Override
	public void handleTimeout(ClientHandle handle)
	{
		logger.fine("handleTimeout()");
	}

	@Override
	public byte[] handleRequest(ClientHandle handle, byte[] requestBytes)
	{
		logger.fine("handleInput()");
		
		try
		{
			JBaseObjectReader reader = new IOJBaseObjectReader(_factory, requestBytes);
			
			// Yields null when the class for the type code cannot be found. An IOException
			// propagates to the catches below.
			InboundRequest request = readRequest(reader);
			
			JBaseSerializable response = null;
			
			// A null request leaves response null, and writeResponse then writes no object.
			if(request != null)
			{
				response = request.execute(handle, this);
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			JBaseObjectWriter writer = new IOJBaseObjectWriter(bos);
			writeResponse(writer, response);
			return bos.toByteArray();
		}	
		catch (ClosedByInterruptException ie)
		{
			// ClosedByInterruptException extends IOException, so its catch must come before the
			// IOException one or it would never be reached.
			logger.log(Level.SEVERE, "An error occurred handling request, likely a transaction timed out", ie);
		} 
		catch (IOException ioe)
		{
			logger.log(Level.SEVERE, "An error occurred handling request", ioe);
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "An error occurred handling request", e);
		}
		
		// Every failure is logged and turned into a null result instead of being propagated.
		return null;
	}
	
	/**
	 * Responses are sent back either by the original channel or the socket,
	 * therefore both scenarios are handled.
	 */
	@Override
	public void handleResponse(ClientHandle handle, byte[] responseBytes) throws RequestHandlerException
	{
		SocketChannel channel = handle.getChannel();
		
		// The socket path is used only when the handle has no channel.
		if(channel == null && handle.getSocket() != null)
		{
			try 
			{
				// Locking on the handler makes the lazy stream creation atomic, and also the write
				// and flush, so concurrent replies cannot interleave their bytes.
				synchronized(this)
				{
					if(_socketOutputStream == null)
					{
						Socket socket = handle.getSocket();
						OutputStream os = socket.getOutputStream();
						_socketOutputStream = new BufferedOutputStream(os);
					}
					
					_socketOutputStream.write(responseBytes);
					// BufferedOutputStream holds bytes until its buffer fills, so the flush is
					// what sends the reply at once.
					_socketOutputStream.flush();
				}
			} 
			catch (IOException e) 
			{
				throw new RequestHandlerException("An error occurred while handling response");
			}
		}
		else
		{
			// Neither a socket nor a channel is available
			if(channel == null)
			{
				throw new RequestHandlerException("No socket channel available, queued write not possible");
			}
			
			// Writing to the channel is left to the listener service.
			_listenerService.send(channel, responseBytes);
		}
	}
	
	protected InboundRequest readRequest(JBaseObjectReader reader) throws IOException
	{
		InboundRequest request = null;
		
		try
		{
			// A root object that is not an InboundRequest, such as a 301 to 304 response, causes a
			// ClassCastException. The generic catch in handleRequest handles it.
			request = (InboundRequest)reader.readRootObject();
		}
		catch (IOException e) 
		{
			logger.log(Level.SEVERE, "Error reading request", e);
			// Rethrown so handleRequest returns null. A ClassNotFoundException is only logged, and
			// the method returns null.
			throw e;
		} 
		catch (ClassNotFoundException e)
		{
			logger.log(Level.SEVERE, "Error reading request", e);
		}
		
		return request;
	}
	
	protected void writeResponse(JBaseObjectWriter writer, JBaseSerializable response) throws IOException
	{
		if(response != null)
		{
			writer.writeRootObject(response);
		}
	}

	public ExecutionContext getExecutionContext(String sessionId)
	{
		synchronized (_executionContexts) 
		{
			return _executionContexts.get(sessionId);
		}
	}

	public ExecutionContext removeExecutionContext(String sessionId)
	{
		synchronized (_executionContexts) 
		{	
			return _executionContexts.remove(sessionId);
		}
	}

	public void setExecutionContext(String sessionId, ExecutionContext ec)
	{
		synchronized (_executionContexts) 
		{		
			_executionContexts.put(sessionId, ec);
		}
	}
	
	/**
	 * Counts the sessions that currently hold a context in this handler's map.
	 */
	public int getActiveTransactions()
	{
		synchronized (_executionContexts) 
		{
			return _executionContexts.size();
		}
	}
}
