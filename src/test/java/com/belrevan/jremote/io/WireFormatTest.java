/*
 * Checks the client's wire format without a server. roundTrip writes a message as a root-object
 * frame into memory, checks the frame's 4-byte length prefix and optional GZIP marker, and reads
 * it back through a JRemoteObjectFactory. The tests cover a JEDI reply carrying a record, the
 * charset that encodes the dynamic-array marks, and an error response turned into a
 * JRemoteException. TestReply writes a reply's fields in the order JediResponse reads them.
 */
package com.belrevan.jremote.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.io.charset.JbasePrivateUseCharset;
import com.belrevan.jremote.protocol.JediResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Frames, charsets and errors as the client reads and writes them. */
public class WireFormatTest {

    private static JBaseSerializable roundTrip(JBaseSerializable message, boolean compressed) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new IOJBaseObjectWriter(out, compressed, 0).writeRootObject(message);
        byte[] frame = out.toByteArray();
        // The prefix holds the length of what follows it, so the frame length minus 4.
        assertEquals(frame.length - 4, ByteTools.readInt(frame));
        // Only compressed frames start their body with "[GZIP", so this checks the flag reached
        // the wire.
        assertEquals(compressed, new String(frame, 4, 5, StandardCharsets.ISO_8859_1).equals("[GZIP"));
        return new IOJBaseObjectReader(new JRemoteObjectFactory(), new ByteArrayInputStream(frame)).readRootObject();
    }

    @Test
    public void recordFrameWithAndWithoutGzip() throws Exception {
        // Attribute 3 holds chars outside ISO-8859-1 (€), so the record must round-trip through
        // the charset as well as through compression.
        JDynArray record = new JDynArray("name\uF8FEstreet\uF8FDtown\uF8FEü€");
        // reading a field moves the array's internal cursor; the whole record must still be sent
        assertEquals("street", record.get(2, 1));
        for (boolean compressed : new boolean[] {false, true}) {
            JediResponse reply = (JediResponse) roundTrip(new TestReply(record), compressed);
            // 7 is the status TestReply writes, and it comes back through both framings.
            assertEquals(7, reply.getStatus());
            assertEquals(record, reply.getData(null, null));
        }
        // The record sent stays usable afterwards, and inserting a fourth attribute still works on
        // it.
        record.insert("x", 4);
        assertEquals("x", record.get(4));
    }

    @Test
    public void markRoundTripOverBaseCharsets() throws Exception {
        String text = "a\uF8FEé\uF8FDb\uF8FCc";
        for (Charset base : new Charset[] {StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1}) {
            Charset charset = new JbasePrivateUseCharset(base);
            byte[] bytes = text.getBytes(charset);
            assertEquals((byte) 0xFE, bytes[1]);
            assertEquals(text, new String(bytes, charset));
        }
        byte[] utf8 = text.getBytes(new JbasePrivateUseCharset());
        // The no-argument charset encodes é in two bytes and each mark in one: a, mark, é (2),
        // mark, b, mark and c make 8 bytes.
        assertEquals(8, utf8.length);
    }

    @Test
    public void errorResponseBecomesTheExceptionMessage() throws Exception {
        JBaseSerializable error = new JBaseSerializable() {
            public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
                // The body is an SQLError and the declared type is ErrorResponse, so the reader
                // builds an ErrorResponse from it.
                writer.writeObject(new SQLError("File FOO not found", "42", "000"));
            }
            public void readObject(JBaseObjectReader reader, int version) {
            }
            public int getType() {
                return TYPE.ErrorResponse;
            }
            public int getVersion() {
                return 0;
            }
        };
        ErrorResponse response = (ErrorResponse) roundTrip(error, false);
        JRemoteException e = new JRemoteException(response);
        // The JRemoteException takes its message from the SQLError text, and getError gives -1 for
        // this response.
        assertEquals("File FOO not found", e.getMessage());
        assertEquals(-1, e.getError());
        // A compressed OKResponse reads back as an OKResponse.
        assertTrue(roundTrip(new OKResponse(), true) instanceof OKResponse);
    }

    /** A JEDI reply as the server writes it: status, record, no list. */
    static class TestReply extends JediResponse {
        private final JDynArray record;

        TestReply(JDynArray record) {
            this.record = record;
        }

        @Override
        public void writeObject(JBaseObjectWriter out, int version) throws IOException {
            out.writeInt(7);
            out.writeObject(record);
            // The cast gives the null a type so that the JBaseSerializable form of writeObject is
            // called. The empty list goes last, after status and record.
            out.writeObject((JBaseSerializable) null);
        }
    }
}
