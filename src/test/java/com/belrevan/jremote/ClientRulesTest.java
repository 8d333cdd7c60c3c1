/*
 * Covers the rules and error paths the client jobs depend on, against StandIn's shared server:
 * refused logins, locks seen across connections, rollback, paging in both directions, failing
 * subroutine calls and TLS. Tests that need the server to notice a connection ending poll it
 * through StandIn.connectionsFallenTo or their own loop of up to 100 checks 20 ms apart, because
 * that ending is seen asynchronously. The TLS test runs its own server and closes it in a finally
 * block.
 */
package com.belrevan.jremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrevan.jremote.standin.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.Test;

/** The rules and error paths the client jobs rest on, through the stand-in server. */
public class ClientRulesTest {

    @Test
    public void wrongPasswordOrAccountIsRefused() throws Exception {
        DefaultJConnectionFactory factory = StandIn.factory();
        JConnection watcher = StandIn.connect();
        // The count before the attempts is the baseline that the refused connections must fall
        // back to.
        int before = Integer.parseInt(watcher.monitoring("total"));
        // The attempts are a wrong password, a valid password with an account that is not the
        // user's, and an unknown user. A null account selects the two-argument getConnection.
        String[][] attempts = {{"alice", null, "nope"}, {"alice", "SALES", "secret"}, {"nobody", null, "x"}};
        for (String[] attempt : attempts) {
            try {
                if (attempt[1] == null) {
                    factory.getConnection(attempt[0], attempt[2]);
                } else {
                    factory.getConnection(attempt[0], attempt[1], attempt[2]);
                }
                // Reached only if a login was wrongly accepted, and the message names the user.
                fail(attempt[0]);
            } catch (JAuthenticationException e) {
                assertEquals("Authentication failed", e.getMessage());
            }
        }
        // each refused connection is closed, once the server sees it end
        assertTrue(StandIn.connectionsFallenTo(watcher, before) <= before);
        watcher.close();
    }

    @Test
    public void lockHeldByOneConnectionIsSeenByAnother() throws Exception {
        JConnection first = StandIn.connect();
        JConnection second = StandIn.connect();
        JFile mine = ClientJobsTest.newFile(first, "LOCKS", 1);
        JFile theirs = second.open("LOCKS");
        mine.readU("K1", true);
        // hasLock reports a lock held by any connection, not just the caller's.
        assertTrue(theirs.hasLock("K1"));
        try {
            // A second connection cannot read the record for update while the first holds its
            // lock, and it fails with JRecordLockedException.
            theirs.readU("K1", false);
            fail();
        } catch (JRecordLockedException e) {
            // held by the first connection
        }
        try {
            theirs.writeU("K1", second.newJDynArray("x"), false);
            fail();
        } catch (JRecordLockedException e) {
            // held by the first connection
        }
        // A plain write by the lock holder releases its lock.
        mine.write("K1", first.newJDynArray("released"));
        assertFalse(theirs.hasLock("K1"));
        // This readU succeeds and leaves the second connection holding K1. The loop below then
        // waits for the close of the second connection to release it.
        assertEquals("released", theirs.readU("K1", false).get(1));
        second.close();
        // the end of a connection releases its locks, once the server sees it end
        boolean held = true;
        for (int i = 0; i < 100 && held; i++) {
            Thread.sleep(20);
            held = mine.hasLock("K1");
        }
        assertFalse(held);
        first.close();
    }

    @Test
    public void rollbackLeavesNoRecord() throws Exception {
        JConnection connection = StandIn.connect();
        JFile file = ClientJobsTest.newFile(connection, "ROLLBACK", 1);
        connection.begin();
        file.write("NEW", connection.newJDynArray("new"));
        // Both the new record and the delete of K1 sit inside the transaction, so rollback must
        // undo both.
        file.delete("K1");
        connection.rollback();
        assertFalse(file.exists("NEW"));
        assertTrue(file.exists("K1"));
        connection.close();
    }

    @Test
    public void pagingBackAndForthAcrossPages() throws Exception {
        JConnection connection = StandIn.connect();
        ClientJobsTest.newFile(connection, "PAGES", 5);
        JSelectList list = connection.open("PAGES").select();
        // A fetch size of 2 makes walking five keys forward and back cross page boundaries in both
        // directions.
        list.setFetchSize(2);
        for (int i = 1; i <= 5; i++) {
            assertTrue(list.next());
            assertEquals("K" + i, list.getKey());
        }
        assertFalse(list.next());
        // After the failed next, the list still sits at K5, so previous steps back to K4. Each
        // position equals the key's number.
        for (int i = 4; i >= 1; i--) {
            assertTrue(list.hasPrevious());
            assertTrue(list.previous());
            assertEquals("K" + i, list.getKey());
            assertEquals(i, list.getPosition());
        }
        assertFalse(list.hasPrevious());
        list.goToPosition(5);
        assertEquals("K5", list.getKey());
        // Moving past the end, to 9 with five keys, leaves nothing for next.
        list.goToPosition(9);
        assertFalse(list.next());
        // The select list is made and then its connection is closed before iteration. The iterator
        // cannot throw a checked exception, so the failure reaches the loop as an
        // IllegalStateException whose cause is the JRemoteException.
        JSelectList broken = connection.open("PAGES").select();
        connection.close();
        try {
            for (String key : broken) {
                fail(key);
            }
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof JRemoteException);
        }
    }

    @Test
    public void callNotFoundCoreDumpAndRefusedInput() throws Exception {
        JConnection connection = StandIn.connect();
        try {
            // Null parameters are accepted; the failure comes only from the missing routine.
            connection.call("NO.SUCH.ROUTINE", null);
            fail();
        } catch (JSubroutineNotFoundException e) {
            assertEquals("The subroutine NO.SUCH.ROUTINE was not found in the configured environment", e.getMessage());
        }
        try {
            connection.call("CORE.DUMP", null);
            fail();
        } catch (JSubroutineCoreDumpException e) {
            assertTrue(e.getMessage().startsWith("The subroutine CORE.DUMP ended in a core dump"));
        }
        JSubroutineParameters params = new JSubroutineParameters();
        params.add(connection.newJDynArray("Continue?"));
        params.add(connection.newJDynArray(""));
        try {
            // The same PROMPT call that works in ClientJobsTest fails here, because this factory
            // never enabled input.
            connection.call("PROMPT", params);
            fail();
        } catch (JSubroutineInputException e) {
            assertEquals("Input is not allowed on this connection", e.getMessage());
        }
        // the connection is still in step
        assertTrue(connection.echo(10));
        connection.close();
    }

    @Test
    public void tlsWithNaiveTrustAndWithATrustStore() throws Exception {
        // The key store is the server's identity. The same word passed to the Server after the
        // colon loads the store below.
        String keystore = new File("stubs/standin.p12").getAbsolutePath();
        Server server = new Server(0, keystore + ":standin").addUser("alice", "secret", "ACCOUNTS").start();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, "standin".toCharArray());
            }
            // The trust store is built in memory with only the server's certificate, then saved to
            // a temporary file under its own password.
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", keys.getCertificate("standin"));
            File trustFile = File.createTempFile("trust", ".p12");
            try (OutputStream out = new FileOutputStream(trustFile)) {
                trust.store(out, "trust".toCharArray());
            }
            DefaultJConnectionFactory factory = new DefaultJConnectionFactory();
            factory.setHost("127.0.0.1");
            // This factory points at the TLS server started here, not at StandIn's shared one.
            factory.setPort(server.getPort());
            factory.enableSSL();
            // The naive trust manager lets the handshake pass with no trust store configured.
            factory.enableNaiveTrustManager();
            JConnection naive = factory.getConnection("alice", "secret");
            assertTrue(naive.echo(5));
            naive.close();

            // With naive trust off, the connection succeeds only because TSPATH and TSPASSWORD
            // point at the store holding the server's certificate.
            factory.disableNaiveTrustManager();
            Properties props = new Properties();
            props.setProperty("TSPATH", trustFile.getPath());
            props.setProperty("TSPASSWORD", "trust");
            // no TSTYPE: the platform's default store type (PKCS12) reads it
            JConnection trusted = factory.getConnection("alice", "secret", props);
            assertTrue(trusted.echo(5));
            trusted.close();
        } finally {
            server.close();
        }
    }
}
