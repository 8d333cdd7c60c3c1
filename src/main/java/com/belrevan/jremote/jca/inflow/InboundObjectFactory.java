/*
 * Maps the numeric type code read from the wire to a new, empty protocol object for the reader to
 * fill. Codes 201 to 204 are the inbound activation and transaction-control requests, and 301 to
 * 304 are the responses.
 */
package com.belrevan.jremote.jca.inflow;

import com.belrevan.jremote.io.JBaseSerializable;
import com.belrevan.jremote.io.ObjectFactory;
import com.belrevan.jremote.io.exception.UnknownTypeException;
import com.belrevan.jremote.jca.inflow.protocol.ActivationRequest;
import com.belrevan.jremote.jca.inflow.protocol.ActivationResponse;
import com.belrevan.jremote.jca.inflow.protocol.CommitTransactionRequest;
import com.belrevan.jremote.jca.inflow.protocol.NoEndpointActivatedResponse;
import com.belrevan.jremote.jca.inflow.protocol.RollbackTransactionRequest;
import com.belrevan.jremote.jca.inflow.protocol.StartTransactionRequest;
import com.belrevan.jremote.jca.inflow.protocol.TransactionOperation;
import com.belrevan.jremote.jca.inflow.protocol.WorkScheduledResponse;

/**
 * Creates and returns the allocated inbound JRemote request
 * 
 */
public class InboundObjectFactory extends ObjectFactory 
{
	@Override
	public JBaseSerializable createObject(int type) throws UnknownTypeException 
	{
		switch(type)
		{
			// Inbound requests
			case 201:
				return new ActivationRequest();
				
			case 202:
				return new StartTransactionRequest();
				
			case 203:
				return new CommitTransactionRequest();
				
			case 204:
				return new RollbackTransactionRequest();
				
			// Outbound response
			case 301:
				return new NoEndpointActivatedResponse();	
				
			case 302:
				return new ActivationResponse();
				
			case 303:
				return new TransactionOperation();	
				
			case 304:
				return new WorkScheduledResponse();
				
			default:
				// An unknown code returns null rather than throwing UnknownTypeException, so
				// callers of createObject get null back.
				return null;
		}
	}
}
