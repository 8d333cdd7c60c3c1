/*
 * Runs the resource adapter's outbound jobs through AdapterExample and compares each scenario's
 * summary string. It also checks the adapter's rules for closed handles, refused callbacks,
 * container transactions, cleanup and invalid pooled connections. Every managed connection factory
 * points at StandIn's shared server. Most tests pair it with a fresh PoolingConnectionManager, and
 * that manager also maps a handle back to its ManagedConnection.
 */
package com.belrevan.jremote.jca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.JConnectionCallbackHandler;
import com.belrevan.jremote.JConnectionFactory;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.StandIn;
import com.belrevan.jremote.examples.AdapterExample;
import com.belrevan.jremote.examples.PoolingConnectionManager;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

import org.junit.Test;

/** The resource adapter's outbound jobs (J1 to J4, J6) through the example's container part. */
public class AdapterJobsTest {

    /**
     * Builds a new managed connection factory on each call, always aimed at the same shared
     * server.
     */
    static JRemoteManagedConnectionFactory factory() throws Exception {
        return AdapterExample.factory("127.0.0.1", String.valueOf(StandIn.server().getPort()), "alice", "secret");
    }

    @Test
    public void j1NonManagedConnection() throws Exception {
        assertEquals("read written, GET.FIELD through J1", AdapterExample.nonManaged(factory()));
    }

    @Test
    public void j2PoolingLocalAndXaTransactions() throws Exception {
        assertEquals("reused true, committed true, rolled back true, XA prepare ok, XA record in a branch",
                AdapterExample.pooled(factory(), new PoolingConnectionManager()));
    }

    @Test
    public void j3CciInteraction() throws Exception {
        assertEquals("GET.FIELD written", AdapterExample.cci(factory(), new PoolingConnectionManager()));
    }

    @Test
    public void j4SpringTransactions() throws Exception {
        assertEquals("COMMIT stored, ROLLBACK absent, SECOND stored",
                AdapterExample.spring(factory(), new PoolingConnectionManager()));
    }

    @Test
    public void j6DebugConsole() throws Exception {
        // Opening a socket on port 0 lets the OS pick a free port, and closing it hands that
        // number to the debug console.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String transcript = AdapterExample.debugConsole(factory(), new PoolingConnectionManager(), port);
        // The transcript records the console listing a waiting connection, a prompt and its
        // disconnect, a second listing, a command and its reply, the routine's answer, and a
        // restart. Port and connection numbers vary, so they are matched as digits.
        assertTrue(transcript, transcript.matches("list: \\[\\d+\\] Waiting for debugger\\.\\.\\.; Name\\?Disconnected from port \\d+; "
                + "list: \\[\\d+\\] Waiting for debugger\\.\\.\\.; command: \\[\\d+\\]\\[\\]; "
                + "routine got: Ada; restart: OK"));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The debug controller is registered as a platform MBean named after its port, and
        // listAllConnections answers with bracketed text.
        ObjectName name = new ObjectName("com.belrevan.jremote.jca:type=DebugController,port=" + port);
        assertTrue(((String) server.invoke(name, "listAllConnections", null, null)).startsWith("["));
    }

    @Test
    public void handleUsedAfterCloseIsRefused() throws Exception {
        JConnectionFactory factory = (JConnectionFactory) factory().createConnectionFactory(new PoolingConnectionManager());
        JConnection handle = factory.getConnection("alice", "secret");
        handle.close();
        try {
            // A closed handle refuses server calls with JRemoteException. Local helpers such as
            // newJDynArray throw IllegalStateException with the same message instead.
            handle.date();
            fail();
        } catch (JRemoteException e) {
            assertEquals("Connection handle has been closed and no longer usable", e.getMessage());
        }
        try {
            handle.newJDynArray();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Connection handle has been closed and no longer usable", e.getMessage());
        }
    }

    @Test
    public void connectionRefusedByItsCallbackIsClosed() throws Exception {
        JConnection watcher = StandIn.connect();
        // The baseline count lets the test confirm that the connection opened for the refused
        // callback is closed again.
        int before = Integer.parseInt(watcher.monitoring("total"));
        // Refusing in initialise is what fails the creation; the other two callbacks also refuse,
        // so none can let it through.
        JConnectionCallbackHandler refusing = new JConnectionCallbackHandler() {
            public boolean initialise(Subject subject, JConnection connection) {
                return false;
            }
            public boolean reuse(Subject subject, JConnection connection) {
                return false;
            }
            public boolean reinitialise(Subject subject, JConnection connection) {
                return false;
            }
        };
        try {
            // No Subject is given, so the factory's own credentials open the connection that the
            // callback refuses.
            factory().createManagedConnection(null, new JRemoteConnectionRequestInfo(refusing));
            fail();
        } catch (ResourceException e) {
            assertEquals("Failed to initialise connection", e.getMessage());
        }
        assertTrue(StandIn.connectionsFallenTo(watcher, before) <= before);
        watcher.close();
    }

    @Test
    public void handleBeginRefusedDuringContainerTransaction() throws Exception {
        PoolingConnectionManager cm = new PoolingConnectionManager();
        // getConnection with no arguments logs in with the factory's credentials, which the
        // metadata check at the end confirms.
        JConnection handle = ((JConnectionFactory) factory().createConnectionFactory(cm)).getConnection();
        ManagedConnection managed = cm.getManagedConnection(handle);
        // A container-level local transaction is started on the managed connection, so
        // handle.begin must be refused until it ends.
        managed.getLocalTransaction().begin();
        try {
            handle.begin();
            fail();
        } catch (JRemoteException e) {
            assertEquals("You cannot use transaction begin during a managed transaction.", e.getMessage());
        }
        managed.getLocalTransaction().rollback();
        // Once the container transaction has rolled back, the handle may run its own.
        handle.begin();
        handle.rollback();
        assertEquals("alice", managed.getMetaData().getUserName());
        handle.close();
    }

    @Test
    public void cleanupClosesEveryHandleAndClosedPooledConnectionIsInvalid() throws Exception {
        JRemoteManagedConnectionFactory mcf = factory();
        PoolingConnectionManager cm = new PoolingConnectionManager();
        JConnectionFactory factory = (JConnectionFactory) mcf.createConnectionFactory(cm);
        JConnection handle = factory.getConnection();
        JRemoteManagedConnection managed = (JRemoteManagedConnection) cm.getManagedConnection(handle);
        // A second handle on the same managed connection, taken with null Subject and request
        // info.
        JConnection second = (JConnection) managed.getConnection(null, null);
        // cleanup closes every handle, including ones taken outside the connection manager such as
        // this second one.
        managed.cleanup();
        try {
            second.time();
            fail();
        } catch (JRemoteException e) {
            // closed by cleanup
        }
        Set<?> pooled = Collections.singleton(managed);
        // While the physical connection is open, the pooled managed connection is not reported
        // invalid.
        assertTrue(mcf.getInvalidConnections(pooled).isEmpty());
        // The no-argument getConnection gives the connection whose close makes the managed
        // connection show up as invalid.
        managed.getConnection().close();
        assertEquals(pooled, mcf.getInvalidConnections(pooled));
    }

    @Test
    public void consoleCommandWithLeadingBlanks() {
        DebugClient client = new DebugClient(new DebugController(), null);
        // A known command with leading blanks returns an empty string, while an unknown command
        // returns non-empty text.
        assertEquals("", client.performDebuggerCommand("   list"));
        assertFalse(client.performDebuggerCommand("frob").isEmpty());
    }
}
