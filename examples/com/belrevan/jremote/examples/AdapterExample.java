/*
 * Runs five jobs in turn against a running server, each doing the container's part for the
 * resource adapter and returning a one-line summary that main prints with its label. Each job gets
 * its own configured managed connection factory, and every job after the first also gets a new
 * PoolingConnectionManager, so no pool is shared between jobs. The jobs create the files they use
 * with CREATE-FILE. The CCI job first reruns the non-managed job so that the record it reads
 * exists.
 */
package com.belrevan.jremote.examples;

import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.JConnectionFactory;
import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JFile;
import com.belrevan.jremote.JSubroutineParameters;
import com.belrevan.jremote.jca.JRemoteManagedConnectionFactory;
import com.belrevan.jremote.jca.cci.CCIJRemoteConnectionFactory;
import com.belrevan.jremote.jca.cci.SubroutineInteractionSpec;
import com.belrevan.jremote.jca.spring.JConnectionFactoryUtils;
import com.belrevan.jremote.jca.spring.JRemoteLocalTransactionManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.Socket;
import java.util.List;

import javax.resource.cci.Connection;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.springframework.transaction.support.TransactionTemplate;

/**
 * The resource adapter's example, doing the container's part: the outbound jobs against a running
 * database server, each printing what it returned.
 *
 * Arguments: [host] [port] [user] [password] [debug port]; defaults 127.0.0.1 20002 alice secret
 * 20100.
 */
public class AdapterExample {

    public static void main(String[] args) throws Exception {
        // Arguments are positional, so a port can be given only together with a host; each missing
        // one falls back to its default.
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        String port = args.length > 1 ? args[1] : "20002";
        String user = args.length > 2 ? args[2] : "alice";
        String password = args.length > 3 ? args[3] : "secret";
        // Only the debug port is parsed here; a non-numeric value throws NumberFormatException
        // before any job runs.
        int debugPort = args.length > 4 ? Integer.parseInt(args[4]) : 20100;
        // A fresh factory per job keeps one job's settings and connections out of the next.
        System.out.println("J1 " + nonManaged(factory(host, port, user, password)));
        System.out.println("J2 " + pooled(factory(host, port, user, password), new PoolingConnectionManager()));
        System.out.println("J3 " + cci(factory(host, port, user, password), new PoolingConnectionManager()));
        System.out.println("J4 " + spring(factory(host, port, user, password), new PoolingConnectionManager()));
        System.out.println("J6 " + debugConsole(factory(host, port, user, password), new PoolingConnectionManager(), debugPort));
        // Ends the JVM even if the PROMPT caller thread of the debug job is still alive after its
        // timed join.
        System.exit(0);
    }

    /** A managed connection factory configured by its setters. */
    public static JRemoteManagedConnectionFactory factory(String host, String port, String user, String password) {
        JRemoteManagedConnectionFactory mcf = new JRemoteManagedConnectionFactory();
        mcf.setHosts(host);
        mcf.setPorts(port);
        mcf.setUser(user);
        mcf.setPassword(password);
        return mcf;
    }

    static JSubroutineParameters params(JConnection connection, String... values) {
        // Each value becomes one JDynArray made by the connection, in argument order, so a
        // trailing "" adds an empty last parameter.
        JSubroutineParameters params = new JSubroutineParameters();
        for (String value : values) {
            params.add(connection.newJDynArray(value));
        }
        return params;
    }

    /** J1: the factory's own connection manager, a record written and read, a routine called. */
    public static String nonManaged(JRemoteManagedConnectionFactory mcf) throws Exception {
        // No PoolingConnectionManager is passed here, so this handle is not tracked in any pool.
        JConnectionFactory factory = (JConnectionFactory) mcf.createConnectionFactory();
        JConnection connection = factory.getConnection();
        try {
            connection.execute("CREATE-FILE ADAPTER");
            JFile file = connection.open("ADAPTER");
            file.write("J1", connection.newJDynArray("written\uF8FEthrough J1"));
            // GET.FIELD is given the file, the key, "2" and an empty fourth value; the result is
            // taken from index 3 of what the call returns, then its field 1.
            String field = connection.call("GET.FIELD", params(connection, "ADAPTER", "J1", "2", "")).get(3).get(1);
            return "read " + file.read("J1").get(1) + ", GET.FIELD " + field;
        } finally {
            // Closing in finally releases the connection even when a write or the call fails.
            connection.close();
        }
    }

    /** J2: pooling through connection events, container local transactions, XA. */
    public static String pooled(JRemoteManagedConnectionFactory mcf, PoolingConnectionManager cm) throws Exception {
        JConnectionFactory factory = (JConnectionFactory) mcf.createConnectionFactory(cm);
        JConnection first = factory.getConnection();
        // The managed connection is looked up while the handle is still open, because the close
        // event below removes the handle from the manager's map.
        ManagedConnection managed = cm.getManagedConnection(first);
        first.execute("CREATE-FILE POOLED");
        // Closing the only handle fires the close event, so the manager cleans up the managed
        // connection and adds it to its idle set.
        first.close();
        JConnection second = factory.getConnection();
        // True only when allocation matched the idle connection instead of creating a new one; ==
        // compares identity.
        boolean reused = cm.getManagedConnection(second) == managed;

        JFile file = second.open("POOLED");
        // The transaction is driven on the managed connection, as a container would, not through
        // the handle.
        javax.resource.spi.LocalTransaction local = managed.getLocalTransaction();
        local.begin();
        file.write("COMMITTED", second.newJDynArray("kept"));
        local.commit();
        local.begin();
        file.write("ROLLED.BACK", second.newJDynArray("dropped"));
        // After this rollback, the !file.exists check below reports true when the record was
        // dropped.
        local.rollback();

        XAResource xa = managed.getXAResource();
        // The same Xid object is passed to every XA call of this branch.
        Xid xid = new ExampleXid(new byte[] {7}, new byte[] {1});
        xa.start(xid, XAResource.TMNOFLAGS);
        file.write("XA", second.newJDynArray("in a branch"));
        xa.end(xid, XAResource.TMSUCCESS);
        int vote = xa.prepare(xid);
        // false selects two-phase commit, matching the prepare step just before it.
        xa.commit(xid, false);
        // Built before close because the reads need the open handle; any vote other than XA_OK is
        // printed as its number.
        String result = "reused " + reused + ", committed " + file.exists("COMMITTED") + ", rolled back "
                + !file.exists("ROLLED.BACK") + ", XA prepare " + (vote == XAResource.XA_OK ? "ok" : vote)
                + ", XA record " + file.read("XA").get(1);
        // Closing returns the managed connection to the pool.
        second.close();
        return result;
    }

    /** J3: a routine called through a CCI interaction, inside a CCI local transaction. */
    @SuppressWarnings("unchecked")
    public static String cci(JRemoteManagedConnectionFactory mcf, PoolingConnectionManager cm) throws Exception {
        // Runs J1 first so that record J1 in file ADAPTER exists for the GET.FIELD call below.
        nonManaged(mcf);
        CCIJRemoteConnectionFactory factory = new CCIJRemoteConnectionFactory(mcf, cm);
        Connection connection = factory.getConnection();
        try {
            LocalTransaction local = connection.getLocalTransaction();
            local.begin();
            Interaction interaction = connection.createInteraction();
            // The four values are built directly as JDynArray objects, since no JConnection is at
            // hand to make them.
            IndexedRecord input = factory.getRecordFactory().createIndexedRecord("SubroutineParameters");
            for (String value : new String[] {"ADAPTER", "J1", "1", ""}) {
                input.add(new JDynArray(value));
            }
            // The output is a List, so get(3) is its fourth element, the slot passed in as "".
            List<JDynArray> output = (List<JDynArray>) interaction.execute(new SubroutineInteractionSpec("GET.FIELD"), input);
            // Commits only after the call returns; if it throws, finally closes the connection
            // without a commit.
            local.commit();
            return "GET.FIELD " + output.get(3).get(1);
        } finally {
            connection.close();
        }
    }

    /** J4: Spring's TransactionTemplate over JRemoteLocalTransactionManager. */
    public static String spring(JRemoteManagedConnectionFactory mcf, PoolingConnectionManager cm) throws Exception {
        final JConnectionFactory factory = (JConnectionFactory) mcf.createConnectionFactory(cm);
        JRemoteLocalTransactionManager manager = new JRemoteLocalTransactionManager();
        manager.setConnectionFactory(factory);
        manager.afterPropertiesSet();
        TransactionTemplate template = new TransactionTemplate(manager);
        StringBuilder result = new StringBuilder();
        for (final String key : new String[] {"COMMIT", "ROLLBACK", "SECOND"}) {
            // Each key runs in its own transaction; the callback cannot throw checked exceptions,
            // so they are wrapped in IllegalStateException, a runtime exception that makes the
            // template roll back.
            template.execute(status -> {
                try {
                    // The connection comes through JConnectionFactoryUtils with the same factory
                    // the manager holds, not from factory.getConnection.
                    JConnection connection = JConnectionFactoryUtils.getConnection(factory);
                    // CREATE-FILE runs in every iteration, so the file exists whichever key comes
                    // first.
                    connection.execute("CREATE-FILE SPRING");
                    connection.open("SPRING").write(key, connection.newJDynArray(key));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                if (key.equals("ROLLBACK")) {
                    // Marks the transaction rollback-only, so the template rolls it back instead
                    // of committing when the callback returns.
                    status.setRollbackOnly();
                }
                return null;
            });
        }
        // Checked on a plain connection after all three transactions have ended.
        JConnection check = factory.getConnection();
        for (String key : new String[] {"COMMIT", "ROLLBACK", "SECOND"}) {
            result.append(key).append(' ').append(check.open("SPRING").exists(key) ? "stored" : "absent").append(", ");
        }
        check.close();
        // Drops the trailing ", " left by the loop, giving for example "COMMIT stored, ROLLBACK
        // absent, SECOND stored".
        return result.substring(0, result.length() - 2);
    }

    /** J6: the debug console lists the connections, sends a line to one at a prompt, restarts them. */
    public static String debugConsole(JRemoteManagedConnectionFactory mcf, PoolingConnectionManager cm, int debugPort)
            throws Exception {
        // Both settings go on the factory before any connection is created from it.
        mcf.setDebugPort(debugPort);
        mcf.setAllowInput(true);
        JConnectionFactory factory = (JConnectionFactory) mcf.createConnectionFactory(cm);
        final JConnection connection = factory.getConnection();
        // A one-slot array lets the thread hand back its answer, because a lambda can capture only
        // effectively final locals.
        final String[] answer = new String[1];
        Thread caller = new Thread(() -> {
            try {
                // PROMPT is called on its own thread because it waits for input, which the console
                // session below sends.
                answer[0] = connection.call("PROMPT", params(connection, "Name?", "")).get(1).get(1);
            } catch (Exception e) {
                answer[0] = e.toString();
            }
        });
        caller.start();
        StringBuilder transcript = new StringBuilder();
        try (Socket console = new Socket("127.0.0.1", debugPort)) {
            Reader in = new BufferedReader(new InputStreamReader(console.getInputStream(), "UTF-8"));
            PrintStream out = new PrintStream(console.getOutputStream(), true, "UTF-8");
            // Discards the console's output up to its first prompt.
            readToPrompt(in);
            String list = "";
            // Polls at most 100 times, 50 ms apart (about 5 seconds), until the list output
            // contains "Waiting".
            for (int i = 0; i < 100 && !list.contains("Waiting"); i++) {
                Thread.sleep(50);
                out.println("list");
                list = readToPrompt(in);
            }
            transcript.append("list: ").append(list.trim());
            // attached and detached again before any command, the connection still waits
            out.println("attach " + connection.getPort());
            // The pause gives the attach time to take effect before detach is sent.
            Thread.sleep(200);
            out.println("detach");
            transcript.append("; ").append(readToPrompt(in).trim());
            out.println("list");
            transcript.append("; list: ").append(readToPrompt(in).trim());
            // The bracketed port addresses the line to this connection; Ada is the text sent to
            // it.
            out.println("[" + connection.getPort() + "] Ada");
            transcript.append("; command: ").append(readToPrompt(in).trim());
            // Waits at most 10 seconds; if the thread has not finished by then, answer[0] may
            // still be null and is appended as "null".
            caller.join(10000);
            transcript.append("; routine got: ").append(answer[0]);
            out.println("restart");
            // The socket is closed by try-with-resources after restart's output is read.
            transcript.append("; restart: ").append(readToPrompt(in).trim());
        }
        return transcript.toString();
    }

    /** Reads the console up to its prompt. */
    static String readToPrompt(Reader in) throws Exception {
        StringBuilder text = new StringBuilder();
        // Reads one character at a time until the text ends with the prompt or the stream ends.
        while (!text.toString().endsWith("(TAFC) ")) {
            int c = in.read();
            if (c < 0) {
                break;
            }
            text.append((char) c);
        }
        // Cuts the prompt's length off the end; Math.max keeps the end index at 0 when fewer
        // characters than that were read.
        return text.substring(0, Math.max(0, text.length() - "(TAFC) ".length()));
    }

    /** A transaction branch identifier, as a transaction manager would make it. */
    static class ExampleXid implements Xid {
        /**
         * The arrays are kept as passed in and returned as they are by the getters.
         */
        private final byte[] global;
        private final byte[] branch;

        ExampleXid(byte[] global, byte[] branch) {
            this.global = global;
            this.branch = branch;
        }

        public int getFormatId() {
            // Every instance reports format id 1.
            return 1;
        }

        public byte[] getGlobalTransactionId() {
            return global;
        }

        public byte[] getBranchQualifier() {
            return branch;
        }
    }
}
