/*
 * Supplies inbound request handlers: each createRequestHandler call builds a new
 * InboundRequestHandler from the listener service passed in and the endpoint adapter list given at
 * construction, so all handlers share that one list.
 */
package com.belrevan.jremote.jca;

import com.belrevan.jremote.io.inflow.RequestHandler;
import com.belrevan.jremote.io.inflow.RequestListenerService;
import com.belrevan.jremote.io.inflow.RequestProcessingAbstractFactory;
import com.belrevan.jremote.jca.inflow.EndpointAdapter;
import com.belrevan.jremote.jca.inflow.InboundRequestHandler;

import java.util.List;

public class JRemoteRequestProcessingFactory implements RequestProcessingAbstractFactory
{
    private List<EndpointAdapter> _endpoints = null;
    
    public JRemoteRequestProcessingFactory(List<EndpointAdapter> eps)
    {
        _endpoints = eps;
    }
    
    @Override
    public RequestHandler createRequestHandler(RequestListenerService rls)
    {
        return new InboundRequestHandler(_endpoints, rls);
    }

}
