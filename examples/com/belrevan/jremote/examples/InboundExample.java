package com.belrevan.jremote.examples;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.jca.JRemoteResourceAdapter;
import com.belrevan.jremote.jca.inflow.JRemoteActivationSpec;
import com.belrevan.jremote.jca.inflow.JRemoteMessageListener;

import java.util.ArrayList;
import java.util.List;

import javax.resource.spi.XATerminator;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkAdapter;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.transaction.xa.Xid;

import org.springframework.jca.endpoint.GenericMessageEndpointFactory;
import org.springframework.jca.endpoint.GenericMessageEndpointManager;
import org.springframework.jca.support.SimpleBootstrapContext;
import org.springframework.jca.work.SimpleTaskWorkManager;

/**
 * The resource adapter's inbound example, doing the container's part with Spring's JCA support:
 * it starts the adapter's listener and activates an endpoint whose handler is ORDERS, which
 * answers "ACCEPTED " and the body of each activation.
 *
 * Arguments: [listen port] [worker|selector]; defaults 55000 selector.
 */
public class InboundExample {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 55000;
        boolean workerPerClient = args.length > 1 && args[1].equals("worker");
        JRemoteResourceAdapter adapter = start(port, workerPerClient, new RecordingXATerminator());
        activate(adapter, "ORDERS", message -> new JDynArray("ACCEPTED " + message.get(1)));
        System.out.println("Listening on port " + port + (workerPerClient ? " with a worker per client" : " with a selector"));
        Thread.currentThread().join();
    }

    /** Starts the adapter with a bootstrap context holding the work manager and the terminator. */
    public static JRemoteResourceAdapter start(int port, boolean workerPerClient, RecordingXATerminator terminator)
            throws Exception {
        JRemoteResourceAdapter adapter = new JRemoteResourceAdapter();
        adapter.setListenPort(port);
        adapter.setCreateWorkerPerClient(workerPerClient);
        adapter.start(new SimpleBootstrapContext(new ImportingWorkManager(terminator), terminator));
        return adapter;
    }

    /** Activates an endpoint for the handler, served by the listener object. */
    public static GenericMessageEndpointManager activate(JRemoteResourceAdapter adapter, String handler,
            JRemoteMessageListener listener) throws Exception {
        JRemoteActivationSpec spec = new JRemoteActivationSpec();
        spec.setHandler(handler);
        GenericMessageEndpointFactory endpointFactory = new GenericMessageEndpointFactory();
        endpointFactory.setMessageListener(listener);
        GenericMessageEndpointManager manager = new GenericMessageEndpointManager();
        manager.setResourceAdapter(adapter);
        manager.setActivationSpec(spec);
        manager.setMessageEndpointFactory(endpointFactory);
        manager.afterPropertiesSet();
        manager.start();
        return manager;
    }

    /** A transaction manager's side of imported transactions: it notes what reaches it. */
    public static class RecordingXATerminator implements XATerminator {
        public final List<String> events = new ArrayList<String>();

        synchronized void imported(Xid xid) {
            events.add("start " + new String(xid.getGlobalTransactionId()));
        }

        public synchronized void commit(Xid xid, boolean onePhase) {
            events.add("commit " + new String(xid.getGlobalTransactionId()));
        }

        public synchronized void rollback(Xid xid) {
            events.add("rollback " + new String(xid.getGlobalTransactionId()));
        }

        public void forget(Xid xid) {
        }

        public int prepare(Xid xid) {
            return javax.transaction.xa.XAResource.XA_OK;
        }

        public Xid[] recover(int flag) {
            return new Xid[0];
        }
    }

    /** Spring's work manager, importing the transaction of an execution context first. */
    public static class ImportingWorkManager extends SimpleTaskWorkManager {
        private final RecordingXATerminator terminator;

        ImportingWorkManager(RecordingXATerminator terminator) {
            this.terminator = terminator;
        }

        @Override
        public long startWork(Work work, long startTimeout, ExecutionContext context, final WorkListener listener)
                throws WorkException {
            if (context != null && context.getXid() != null) {
                terminator.imported(context.getXid());
            }
            if (listener == null) {
                return super.startWork(work, startTimeout, null, null);
            }
            // Spring reports the work accepted only after handing it to its thread; reported first
            // here, so that the adapter's "work scheduled" reply goes before the work's result.
            listener.workAccepted(new WorkEvent(this, WorkEvent.WORK_ACCEPTED, work, null));
            return super.startWork(work, startTimeout, null, new WorkAdapter() {
                @Override
                public void workStarted(WorkEvent event) {
                    listener.workStarted(event);
                }

                @Override
                public void workCompleted(WorkEvent event) {
                    listener.workCompleted(event);
                }

                @Override
                public void workRejected(WorkEvent event) {
                    listener.workRejected(event);
                }
            });
        }
    }
}
