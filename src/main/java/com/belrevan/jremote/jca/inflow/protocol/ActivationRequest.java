/*
 * Carries an activation name, a message body and an optional transaction id from a client, and
 * delivers the message to the inbound endpoints. execute copies the handler's endpoints and keeps
 * the handler and client handle in fields. It then either hands itself to the container's
 * WorkManager or, when there is none, calls run and sendReply on the calling thread. run offers
 * the message to each endpoint in turn and keeps the first non-null result in _response. sendReply
 * reads _response to choose the reply and writes it through the stored handler, so execute must
 * run before either reply method.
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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;

public class ActivationRequest implements InboundRequest, Work
{
        private static final Logger logger = Logger.getLogger(ActivationRequest.class.getName());
        /**
         * Milliseconds given to WorkManager.startWork as the start timeout, so 20000 allows the
         * container 20 seconds to begin the work.
         */
        public static final long WORK_START_TIMEOUT = 20000L;
        /**
         * Filled by execute and read by run; while it is still null, run does nothing.
         */
        List<EndpointAdapter> _endpoints = null;

        private String _activation = null;
        private byte[] _message = null;
        /**
         * First non-null endpoint result; while it stays null, sendReply sends the not-processed
         * reply.
         */
        private byte[] _response = null;
        private String _transactionId = null;
        /**
         * Kept by execute so that replies can be written later, possibly from a worker thread.
         */
        private RequestHandler _handler = null;
        private ClientHandle _clientHandle = null;

        public ActivationRequest()
        {
                super();
        }

        protected ActivationRequest(String activation, byte[] message, String transactionId)
        {
                _activation = activation;
                // Copies the caller's array, so later changes to it do not alter the message; a
                // null message throws NullPointerException here.
                _message = new byte[message.length];
                System.arraycopy(message, 0, _message, 0, _message.length);
                _transactionId = transactionId;
        }

        public int getType()
        {
                // Type code of this request; the requests in this package use 201 to 204 and the
                // responses 301 to 304.
                return 201;
        }

        public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException
        {
                // Fields are read in the order writeObject writes them: activation name, message
                // body, transaction id.
                _activation = reader.readString();
                Object o = reader.readObject();
                if (o != null) {
                        IByteObject bo = (IByteObject)o;
                        // A null body object leaves _message null.
                        _message = bo.getBytes();
                }
                _transactionId = reader.readString();
        }

        public void writeObject(JBaseObjectWriter writer, int version) throws IOException
        {
                writer.writeObject(_activation);
                writer.writeObject(new JDynArray(_message));
                writer.writeObject(_transactionId);
        }

        public String getActivation()
        {
                return _activation;
        }

        public byte[] getMessage()
        {
                return _message;
        }

        public String getTransactionId()
        {
                return _transactionId;
        }

        public JBaseSerializable execute(ClientHandle handle, RequestHandler handler)
        {
            // Always returns null, because the reply goes to the client through
            // handler.handleResponse. After a WorkException nothing is sent from here and the
            // activation counter is not incremented.
            logger.fine("ActivationRequest [execute]");

            JBaseSerializable response = null;

            try
            {
                RequestListenerService ls = handler.getListenerService();

                // Copied, so endpoints added or removed afterwards leave the list run iterates
                // unchanged; a handler that is not an InboundRequestHandler throws
                // ClassCastException.
                _endpoints = new ArrayList<EndpointAdapter>(((InboundRequestHandler) handler).getEndpoints());

                _handler = handler;
                _clientHandle = handle;

                if (ls.getWorkManager() != null)
                {
                    ExecutionContext ec = null;

                    // Only a request with a transaction id runs inside the session's
                    // ExecutionContext, the one StartTransactionRequest stored under the same
                    // session id; otherwise the work gets none.
                    if (_transactionId != null)
                    {
                            ec = ls.getExecutionContext(handle.getSessionId());
                    }

                    logger.log(Level.FINE, "Performing work with ExecutionContext " + ec);

                    WorkManager wm = ls.getWorkManager();
        
                    WorkListener wl = getWorkListener();
                    // startWork blocks until the work starts or the timeout passes; on this path
                    // this method sends no reply itself.
                    wm.startWork(this, WORK_START_TIMEOUT, ec, wl);
                }
                else
                {
                    /*
                     * No WorkManager so run work sequentially and return response
                     */
                    run();
                    // Must follow run, since sendReply reads the _response that run leaves.
                    sendReply();
                }
                // Counted on both paths, but only when no WorkException was thrown.
                ls.incrementActivationCount(new JRemoteStatisticsCounter(JRemoteStatisticsCounter.Types.ACTIVATIION_REQUEST));
            }
            catch (WorkException e)
            {
                logger.log(Level.SEVERE, "An exception occurred while performing work", e);
            }

            return response;
        }

        protected WorkListener getWorkListener()
        {
            // Protected, so a subclass can supply a different listener.
            return new ActivationWorkListener();
        }

        public void release()
        {
			logger.fine("[release]");
        }

        // work
        public void run()
        {
            try
            {
				// Runs on a WorkManager thread or directly from execute; an exception from an
				// endpoint is logged and ends the loop, so no later endpoint is tried.
				logger.fine("[run]");
				if (_endpoints != null)
				{
					for (EndpointAdapter adapter : _endpoints)
					{
						/*
						* Note:
						*
						* If a response is received (not null) from one of the Endpoints then the
						* for loop is exited. If a null response is received it means that either an
						* adapter couldn't process the message or it decided to not process it.
						*
						* This currently means that only one adapter (endpoint) can process any given message.
						*/
						_response = adapter.process(_activation, _message);
						if (_response != null)
						{
							logger.fine(adapter + " - Endpoint processed request.");
							break;
						}
						logger.fine(adapter + " - Endpoint could not process request.");
					}
				}
            }
            catch (Exception e)
            {
                    logger.log(Level.SEVERE, "Exception in processing request", e);
            }
        }

        public void notifyWorkScheduled()
        {
            try
            {
                // Sends a WorkScheduledResponse through the handler and handle stored by execute;
                // write failures are logged, not rethrown.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                JBaseObjectWriter writer = new IOJBaseObjectWriter(bos);
                writer.writeRootObject(new WorkScheduledResponse());
                _handler.handleResponse(_clientHandle, bos.toByteArray());
            }
            catch (RequestHandlerException e)
            {
                logger.log(Level.WARNING, "Unable to write response, client may have closed connection", e);
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING, "Unable to write response, client may have closed connection", e);
            }
        }

        public void sendReply()
        {
            JBaseSerializable reply = null;

            // Example: an endpoint returning three bytes yields an ActivationResponse with those
            // bytes; if every endpoint returned null, or there were none, the not-processed reply
            // goes out.
            if (_response != null)
            {
                reply = new ActivationResponse(_response);
            }
            else
            {
                reply = new NoEndpointActivatedResponse("NOT PROCESSED");
            }

            try
            {
                // The reply is serialised whole into memory and handed over as one byte array;
                // failures are logged, not rethrown.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                JBaseObjectWriter writer = new IOJBaseObjectWriter(bos);
                writer.writeRootObject(reply);
                _handler.handleResponse(_clientHandle, bos.toByteArray());
            }
            catch (RequestHandlerException e)
            {
                logger.log(Level.WARNING, "Unable to write response, client may have closed connection", e);
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING, "Unable to write response, client may have closed connection", e);
            }
        }

        public int getVersion()
        {
                return 0;
        }

}
