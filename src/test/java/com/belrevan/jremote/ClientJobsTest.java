/*
 * Runs the client jobs C1 to C9 end to end against the single server that StandIn starts once per
 * run and shares across all tests. Each test opens its own connections through StandIn, creates
 * its own file through newFile under a name no other test uses so records never collide, and
 * closes what it opened. Assertions follow the order a caller would use: connect, work on files,
 * lists, subroutines or transactions, then close.
 */
package com.belrevan.jremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrevan.jremote.io.JConnectionImpl;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

/** The client library's jobs (C1 to C9) through the stand-in server. */
public class ClientJobsTest {

    static JFile newFile(JConnection connection, String name, int records) throws Exception {
        connection.execute("CREATE-FILE " + name);
        JFile file = connection.open(name);
        for (int i = 1; i <= records; i++) {
            file.write("K" + i, connection.newJDynArray("Name" + i + "\uF8FE" + i));
        }
        return file;
    }

    @Test
    public void c1ConnectAuthenticateSwitchAccount() throws Exception {
        // Each test takes a fresh factory, so settings such as compression made here do not leak
        // into other tests.
        DefaultJConnectionFactory factory = StandIn.factory();
        JConnection plain = factory.getConnection("alice", "secret");
        JConnection withAccount = factory.getConnection("bob", "SALES", "pw");
        // The two logins are separate connections, and the test tells them apart by their ports.
        assertNotEquals(plain.getPort(), withAccount.getPort());
        assertTrue(plain.switchAccount("bob", "SALES", "pw"));
        // A wrong password makes switchAccount return false instead of throwing.
        assertFalse(plain.switchAccount("bob", "SALES", "wrong"));
        // After the switch, the monitoring detail lists this connection's port with the new user
        // and account.
        assertTrue(plain.monitoring("detail").contains(plain.getPort() + " bob SALES"));
        // Compression and the charset are factory settings, so they apply only to connections the
        // factory makes afterwards.
        factory.enableCompression();
        factory.setCharSet("ISO-8859-1");
        JConnection compressed = factory.getConnection("alice", "secret");
        JFile file = newFile(compressed, "C1", 0);
        file.write("é", compressed.newJDynArray("Zoë\uF8FEstraße"));
        // Attribute numbers are 1-based, so get(2) is the text after the first mark. The non-ASCII
        // key and values must survive compression and the ISO-8859-1 charset.
        assertEquals("straße", file.read("é").get(2));
        for (JConnection connection : new JConnection[] {plain, withAccount, compressed}) {
            connection.close();
        }
    }

    @Test
    public void c2RecordsAndLocks() throws Exception {
        JConnection connection = StandIn.connect();
        JFile file = newFile(connection, "C2", 2);
        // Opening a file that does not exist returns null rather than throwing.
        assertNull(connection.open("NOFILE"));
        assertTrue(file.exists("K1"));
        assertEquals("Name1", file.read("K1").get(1));
        // readU with true takes the record's lock, as the next line confirms.
        JDynArray record = file.readU("K2", true);
        assertTrue(file.hasLock("K2"));
        record.replace("Changed", 1);
        assertTrue(file.writeU("K2", record, true));
        assertTrue(file.writeU("K2", record, false));
        // Neither writeU call, with true or with false, drops the lock here; only releaseLock
        // does.
        assertTrue(file.hasLock("K2"));
        assertTrue(file.releaseLock("K2"));
        assertFalse(file.hasLock("K2"));
        assertEquals("Changed", file.read("K2").get(1));
        assertEquals("2", file.status().get(2));
        assertTrue(file.delete("K1"));
        assertFalse(file.exists("K1"));
        // clear empties the file but keeps it open, so close still returns true.
        assertTrue(file.clear());
        assertFalse(file.exists("K2"));
        assertTrue(file.close());
        connection.close();
    }

    @Test
    public void c3SelectListsAndCursors() throws Exception {
        JConnection connection = StandIn.connect();
        JFile file = newFile(connection, "C3", 5);
        JSelectList list = file.select();
        // With a fetch size of 2, the five keys arrive in pages of 2, 2 and 1, and the iteration
        // must cross page boundaries without losing or repeating keys.
        list.setFetchSize(2);
        List<String> keys = new ArrayList<String>();
        for (String key : list) {
            keys.add(key);
            // The position is 1-based and equals the number of keys read so far.
            assertEquals(keys.size(), list.getPosition());
        }
        assertEquals("[K1, K2, K3, K4, K5]", keys.toString());
        list.close();

        // The cursor walks the records, and setRecord writes the changed record back under the
        // current key. That is why K5 reads back in upper case after the loop.
        JCursor cursor = file.getCursor();
        cursor.setFetchSize(2);
        while (cursor.next()) {
            JDynArray record = cursor.getRecord();
            record.replace(record.get(1).toUpperCase(), 1);
            cursor.setRecord(record);
        }
        cursor.close();
        assertEquals("NAME5", file.read("K5").get(1));

        // A local select list built from a dynamic array yields one key per attribute: "A" then
        // "B", and then next returns false.
        JSelectList local = connection.createSelectList(connection.newJDynArray("A\uF8FEB"));
        assertTrue(local.next());
        assertEquals("A", local.getKey());
        assertTrue(local.next());
        assertFalse(local.next());
        connection.close();
    }

    @Test
    public void c4CallSubroutine() throws Exception {
        JConnection connection = StandIn.connect();
        newFile(connection, "C4", 1);
        JSubroutineParameters params = new JSubroutineParameters();
        // The parameters are a file name, a key, "2" and an empty slot. GET.FIELD reads from
        // record K1, whose attribute 2 is "1".
        for (String value : new String[] {"C4", "K1", "2", ""}) {
            params.add(connection.newJDynArray(value));
        }
        assertEquals("1", connection.call("GET.FIELD", params).get(3).get(1));
        // The routine leaves its own name in the named common LAST.CALL, which getCommon reads
        // back on the same connection.
        assertEquals("GET.FIELD", connection.getCommon("LAST.CALL").get(1));
        connection.close();
    }

    @Test
    public void c5ExecuteCommand() throws Exception {
        JConnection connection = StandIn.connect();
        newFile(connection, "C5", 3);
        StringWriter terminal = new StringWriter();
        // Terminal output goes to the writer as the server sends it, newline included, while the
        // capturing variable holds the same line without it.
        connection.setTerminalOutputWriter(terminal);
        JExecuteResults results = connection.execute("SELECT C5");
        assertEquals("3 Records selected\n", terminal.toString());
        assertEquals("3 Records selected", results.getCapturingVar().get(1));
        // The setting variable carries the count of selected records, and the return list starts
        // at the first selected key.
        assertEquals("3", results.getSettingVar().get(1));
        JSelectList returned = results.getReturnList();
        assertTrue(returned.next());
        assertEquals("K1", returned.getKey());
        // A select list given to execute is the command's input: two keys, so COUNT sets 2.
        JExecuteResults counted = connection.execute("COUNT", connection.createSelectList(connection.newJDynArray("X\uF8FEY")));
        assertEquals("2", counted.getSettingVar().get(1));
        // An unknown verb does not throw; the error text comes back as the captured output.
        assertTrue(connection.execute("FROB C5").getCapturingVar().get(1).startsWith("[ERROR] Verb FROB"));
        connection.close();
    }

    @Test
    public void c6TransactionsLocalAndXa() throws Exception {
        // StandIn's connections also implement JXAConnection, so one connection runs both the
        // local and the XA transaction here.
        JXAConnection connection = (JXAConnection) StandIn.connect();
        JFile file = newFile(connection, "C6", 0);
        JConnection other = StandIn.connect();
        connection.begin();
        file.write("T1", connection.newJDynArray("one"));
        assertTrue(file.exists("T1"));
        // Inside the local transaction, the write is visible to its own connection but not to a
        // second one until commit.
        assertFalse(other.open("C6").exists("T1"));
        connection.commit();
        assertTrue(other.open("C6").exists("T1"));

        // A fixed branch identity with format id 1; only its equality across start, end, prepare
        // and commit matters.
        Xid xid = new Xid() {
            public int getFormatId() {
                return 1;
            }
            public byte[] getGlobalTransactionId() {
                return new byte[] {1, 2};
            }
            public byte[] getBranchQualifier() {
                return new byte[] {3};
            }
        };
        connection.start(xid, XAResource.TMNOFLAGS);
        file.write("X1", connection.newJDynArray("xa"));
        connection.end(xid, XAResource.TMSUCCESS);
        // After end but before commit, the branch's write is still hidden from the other
        // connection.
        assertFalse(other.open("C6").exists("X1"));
        assertEquals(XAResource.XA_OK, connection.prepare(xid));
        // Passing false for onePhase completes the prepared branch as the second phase of a
        // two-phase commit.
        connection.commit(xid, false);
        assertTrue(other.open("C6").exists("X1"));
        connection.close();
        other.close();
    }

    @Test
    public void c7ServerServices() throws Exception {
        JConnection connection = StandIn.connect();
        int today = connection.date();
        assertTrue(today > 21000);
        assertTrue(connection.time() < 86400);
        // Converting today's day number out to D4/ text and back in must give the same number.
        String shown = connection.oconv(String.valueOf(today), "D4/");
        assertEquals(String.valueOf(today), connection.iconv(shown, "D4/"));
        // A fixed day number and its D-format text must convert both ways to each other.
        assertEquals("20820", connection.iconv("31 DEC 2024", "D"));
        assertEquals("31 DEC 2024", connection.oconv("20820", "D"));
        assertEquals("ABC", connection.oconv("abc", "MCU"));
        // The metadata repository reports the user this connection logged in as.
        assertEquals("alice", connection.getMetaData().getRepositoryEntry("USER_NAME").get(1));
        assertTrue(connection.echo(100));
        // The server's total counts at least this open connection.
        assertTrue(Integer.parseInt(connection.monitoring("total")) >= 1);
        connection.close();
    }

    @Test
    public void c8StatementPaging() throws Exception {
        JConnection connection = StandIn.connect();
        newFile(connection, "C8", 5);
        JStatement statement = connection.createStatement();
        // rows.getCachedRowCount never exceeds the fetch size of 2 while five rows are paged
        // through.
        statement.setFetchSize(2);
        JResultSet rows = statement.execute("SELECT C8");
        List<String> names = new ArrayList<String>();
        while (rows.next()) {
            names.add(rows.getRow().get(1));
            assertTrue(rows.getCachedRowCount() <= 2);
        }
        assertEquals("[Name1, Name2, Name3, Name4, Name5]", names.toString());
        connection.close();
    }

    @Test
    public void c9TerminalAndInputFromTheCaller() throws Exception {
        DefaultJConnectionFactory factory = StandIn.factory();
        // Input must be allowed on the factory before a routine may read from the caller; without
        // this, PROMPT fails, as ClientRulesTest shows.
        factory.enableAllowInput();
        JConnectionImpl connection = (JConnectionImpl) factory.getConnection("alice", "secret");
        StringWriter terminal = new StringWriter();
        connection.setTerminalOutputWriter(terminal);
        // Casting to JConnectionImpl gives access to the interceptor connection, whose input
        // stream supplies the answer the routine reads.
        connection.getInterceptorConnection().setInputStream(new ByteArrayInputStream("yes\n".getBytes("UTF-8")));
        JSubroutineParameters params = new JSubroutineParameters();
        params.add(connection.newJDynArray("Proceed?"));
        params.add(connection.newJDynArray(""));
        // PROMPT writes its first parameter to the terminal without a newline and returns the line
        // read, without its newline.
        assertEquals("yes", connection.call("PROMPT", params).get(1).get(1));
        assertEquals("Proceed?", terminal.toString());
        connection.close();
    }
}
