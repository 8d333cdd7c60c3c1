/*
 * Drives the resource adapter's inbound listener end to end. Each test starts an adapter on a free
 * local port through InboundExample and activates one or more message endpoints for a service
 * name. It then plays the server side with an Inbound client and checks the reply lists, where
 * "work scheduled" comes before the final answer: a reply text, a missing-endpoint notice or a
 * transaction outcome. The shared RecordingXATerminator records imported transaction events. The
 * adapter field set by start is what the @After method stops, so stop relies on each test calling
 * start first.
 */
package com.belrevan.jremote.jca.inflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.io.IOJBaseObjectReader;
import com.belrevan.jremote.io.IOJBaseObjectWriter;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;
import com.belrevan.jremote.examples.InboundExample;
import com.belrevan.jremote.examples.InboundExample.RecordingXATerminator;
import com.belrevan.jremote.jca.JRemoteResourceAdapter;
import com.belrevan.jremote.jca.inflow.protocol.ActivationResponse;
import com.belrevan.jremote.jca.inflow.protocol.WorkScheduledResponse;
import com.belrevan.jremote.standin.Inbound;

import java.lang.management.ManagementFactory;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;
import org.springframework.jca.endpoint.GenericMessageEndpointManager;

/** The inbound job (J5): the server's activations reach the endpoints through the adapter's listener. */
public class InboundJobsTest {

    /**
     * Expected replies when no endpoint answers: the work is still scheduled, and then the adapter
     * reports the request as not processed.
     */
    private static final List<String> NOT_PROCESSED = Arrays.asList("work scheduled", "no endpoint: NOT PROCESSED");

    /**
     * Lives for one test and is handed to the adapter at start;
     * importedTransactionsReachTheTerminator reads its events list to check the order of start,
     * commit and rollback calls.
     */
    private final RecordingXATerminator terminator = new RecordingXATerminator();
    private JRemoteResourceAdapter adapter;
    private int port;

    private JRemoteResourceAdapter start(boolean workerPerClient) throws Exception {
        // Binding port 0 lets the operating system pick a free port; the probe socket is closed
        // before the adapter starts so the adapter can bind that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        adapter = InboundExample.start(port, workerPerClient, terminator);
        return adapter;
    }

    @After
    public void stop() {
        adapter.stop();
    }

    /**
     * Expected replies for a served activation, e.g. reply("done") gives ["work scheduled",
     * "reply: done"].
     */
    private static List<String> reply(String text) {
        return Arrays.asList("work scheduled", "reply: " + text);
    }

    /**
     * The same checks run for both listener modes; the flag picks a worker per client (true) or
     * the selector (false), as the two test names show.
     */
    private void activationReachesEndpoint(boolean workerPerClient) throws Exception {
        // The endpoint answers "ACCEPTED " plus element 1 of the message, so body "widget" must
        // arrive at index 1 to give "ACCEPTED widget".
        InboundExample.activate(start(workerPerClient), "ORDERS", message -> new JDynArray("ACCEPTED " + message.get(1)));
        try (Inbound server = new Inbound("127.0.0.1", port)) {
            // "ORDERS.create" reaches the endpoint activated for "ORDERS", so a service matches
            // when it starts with the activated name.
            assertEquals(reply("ACCEPTED widget"), server.activate("ORDERS.create", "widget", ""));
            assertEquals(NOT_PROCESSED, server.activate("PAYMENTS", "x", ""));
            // The exact name matches as well, and the same connection still serves a request after
            // the unmatched "PAYMENTS" one.
            assertEquals(reply("ACCEPTED again"), server.activate("ORDERS", "again", ""));
        }
    }

    @Test
    public void j5WorkerPerClient() throws Exception {
        activationReachesEndpoint(true);
    }

    @Test
    public void j5Selector() throws Exception {
        activationReachesEndpoint(false);
    }

    @Test
    public void firstNonNullReplyWinsAndDeactivatedEndpointNoLongerReceives() throws Exception {
        start(false);
        // "ORD" also prefixes "ORDERS.create", but its endpoint returns null, so its turn yields
        // no reply and the next matching endpoint is asked.
        InboundExample.activate(adapter, "ORD", message -> null);
        GenericMessageEndpointManager first = InboundExample.activate(adapter, "ORDERS", message -> new JDynArray("first"));
        InboundExample.activate(adapter, "ORDERS.", message -> new JDynArray("second"));
        try (Inbound server = new Inbound("127.0.0.1", port)) {
            // Both "ORDERS" and "ORDERS." match, and the reply of "ORDERS", activated first, is
            // the one returned.
            assertEquals(reply("first"), server.activate("ORDERS.create", "", ""));
            // Stopping this manager deactivates its endpoint, so the same request now falls
            // through to the "ORDERS." endpoint.
            first.stop();
            assertEquals(reply("second"), server.activate("ORDERS.create", "", ""));
            // "ORDERS" does not start with "ORDERS.", and "ORD" only returns null, so a request
            // whose matches all return null counts as not processed.
            assertEquals(NOT_PROCESSED, server.activate("ORDERS", "", ""));
        }
    }

    @Test
    public void importedTransactionsReachTheTerminator() throws Exception {
        InboundExample.activate(start(false), "ORDERS", message -> new JDynArray("done"));
        String session;
        try (Inbound server = new Inbound("127.0.0.1", port)) {
            assertEquals(Arrays.asList("transaction T1 ok"), server.start("T1"));
            assertEquals(reply("done"), server.activate("ORDERS", "", "T1"));
            assertEquals(Arrays.asList("transaction T1 ok"), server.end("commit", "T1"));
            // The terminator's first event is "start T1" followed by a session suffix; the suffix
            // is cut off here so every later expected event can carry the same suffix.
            session = terminator.events.get(0).substring("start T1".length());
            // the finished transaction is not imported again
            assertEquals(reply("done"), server.activate("ORDERS", "", ""));
            server.start("T2");
            server.activate("ORDERS", "", "T2");
            assertEquals(Arrays.asList("transaction T2 ok"), server.end("rollback", "T2"));
            // T3 was never started, so ending it fails and leaves no event.
            assertEquals(Arrays.asList("transaction T3 failed"), server.end("commit", "T3"));
            // T4 is started and used but never ended before the connection closes.
            server.start("T4");
            server.activate("ORDERS", "", "T4");
        }
        // a connection that closes rolls back its open transaction
        for (int i = 0; i < 100 && terminator.events.size() < 6; i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("start T1" + session, "commit T1" + session, "start T2" + session,
                "rollback T2" + session, "start T4" + session, "rollback T4" + session), terminator.events);
    }

    @Test
    public void mbeansRegisteredAndActivationsCounted() throws Exception {
        // Worker-per-client mode; MBeans are read from the platform server after the connection
        // closes.
        start(true);
        InboundExample.activate(adapter, "COUNTED", message -> new JDynArray("ok"));
        try (Inbound server = new Inbound("127.0.0.1", port)) {
            // Two requests match "COUNTED" by prefix; "OTHER" matches nothing.
            server.activate("COUNTED", "", "");
            server.activate("COUNTED.again", "", "");
            server.activate("OTHER", "", "");
        }
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        // The MBean names end with a suffix built from the port, so adapters started on different
        // ports register under different names.
        String hostPort = "_[host_all].[port_" + port + "]";
        // The endpoint counts only the 2 activations it received, while the listener below counts
        // all 3 requests, including the unmatched one.
        assertEquals(2L, mbeans.getAttribute(new ObjectName("com.belrevan.jremote:name=EndpointAdapterCOUNTED" + hostPort), "TotalActivations"));
        assertEquals(3L, mbeans.getAttribute(new ObjectName("com.belrevan.jremote:name=RequestListener" + hostPort), "ActivationCount"));
    }

    /** A request of the given type, with the fields an activation has. */
    private static JBaseSerializable request(final int type) {
        // Writes the fields of an activation in order (service, body, txid) under any type code,
        // so a request can differ from a real activation only by its type.
        return new JBaseSerializable() {
            public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
                writer.writeObject("ORDERS");
                writer.writeObject(new JDynArray("body"));
                writer.writeObject("");
            }
            // Left empty because these requests are only written, never read back.
            public void readObject(JBaseObjectReader reader, int version) {
            }
            public int getType() {
                return type;
            }
            public int getVersion() {
                return 0;
            }
        };
    }

    @Test
    public void failedRequestGetsNoReplyAndTheConnectionStays() throws Exception {
        InboundExample.activate(start(true), "ORDERS", message -> new JDynArray("ok"));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            IOJBaseObjectWriter writer = new IOJBaseObjectWriter(socket.getOutputStream());
            // Type 299 is sent first, and the adapter fails to handle it; 201 is an activation for
            // the "ORDERS" endpoint.
            writer.writeRootObject(request(299));
            writer.writeRootObject(request(201));
            // InboundObjectFactory decodes the adapter's reply types; the reader is created after
            // both writes and reads the replies in order.
            IOJBaseObjectReader reader = new IOJBaseObjectReader(new InboundObjectFactory(), socket.getInputStream());
            // The first reply read already belongs to the 201 request, so the 299 request got no
            // reply and the connection stayed open.
            assertTrue(reader.readRootObject() instanceof WorkScheduledResponse);
            assertTrue(reader.readRootObject() instanceof ActivationResponse);
        }
    }
}
