package com.belrevan.jremote.examples;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * The container's part in the resource adapter's example: a connection manager that keeps a pool
 * of managed connections. A handle's close event returns its managed connection to the pool, an
 * error event destroys it, and the next allocation matches an idle one before making a new one.
 */
public class PoolingConnectionManager implements ConnectionManager, ConnectionEventListener {

    private static final long serialVersionUID = 1L;

    private final Set<ManagedConnection> idle = new HashSet<ManagedConnection>();
    private final Map<Object, ManagedConnection> handles = new IdentityHashMap<Object, ManagedConnection>();

    @Override
    public synchronized Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info)
            throws ResourceException {
        ManagedConnection managed = idle.isEmpty() ? null : mcf.matchManagedConnections(new HashSet<ManagedConnection>(idle), null, info);
        if (managed != null) {
            idle.remove(managed);
        } else {
            managed = mcf.createManagedConnection(null, info);
            managed.addConnectionEventListener(this);
        }
        Object handle = managed.getConnection(null, info);
        handles.put(handle, managed);
        return handle;
    }

    /** The managed connection behind a handle, as the container knows it. */
    public synchronized ManagedConnection getManagedConnection(Object handle) {
        return handles.get(handle);
    }

    /** The idle managed connections of the pool. */
    public synchronized Set<ManagedConnection> getIdleConnections() {
        return new HashSet<ManagedConnection>(idle);
    }

    @Override
    public synchronized void connectionClosed(ConnectionEvent event) {
        ManagedConnection managed = handles.remove(event.getConnectionHandle());
        if (managed != null && !handles.containsValue(managed)) {
            try {
                managed.cleanup();
                idle.add(managed);
            } catch (ResourceException e) {
                destroy(managed);
            }
        }
    }

    @Override
    public synchronized void connectionErrorOccurred(ConnectionEvent event) {
        destroy((ManagedConnection) event.getSource());
    }

    private void destroy(ManagedConnection managed) {
        idle.remove(managed);
        handles.values().removeIf(m -> m == managed);
        try {
            managed.destroy();
        } catch (ResourceException e) {
            // already gone
        }
    }

    @Override
    public void localTransactionStarted(ConnectionEvent event) {
    }

    @Override
    public void localTransactionCommitted(ConnectionEvent event) {
    }

    @Override
    public void localTransactionRolledback(ConnectionEvent event) {
    }
}
