/*
 * Stand-in for the multi-value database server (test host, not a product part): its inbound side,
 * which connects to the resource adapter's listener, sends an activation (alone, or inside an
 * imported transaction that it then commits or rolls back) and prints each reply.
 *
 * Start: Inbound HOST PORT SERVICE BODY [commit|rollback TXID]
 */
package com.belrevan.jremote.standin;

import com.belrevan.jremote.io.IOJBaseObjectReader;
import com.belrevan.jremote.io.IOJBaseObjectWriter;
import com.belrevan.jremote.standin.Wire.Message;
import com.belrevan.jremote.standin.Wire.Reply;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Inbound implements AutoCloseable {

    /** The adapter's replies. */
    private static final Map<Integer, String> REPLIES = Wire.layouts("301:O", "302:O", "303:IO", "304:");

    private final Socket socket;
    private final IOJBaseObjectReader reader;
    private final IOJBaseObjectWriter writer;

    public Inbound(String host, int port) throws Exception {
        socket = new Socket(host, port);
        reader = new IOJBaseObjectReader(Wire.factory(REPLIES), socket.getInputStream());
        writer = new IOJBaseObjectWriter(socket.getOutputStream());
    }

    /** Sends a request and reads the replies up to its final one. */
    private List<String> send(Reply request) throws Exception {
        writer.writeRootObject(request);
        List<String> replies = new ArrayList<String>();
        while (true) {
            Message reply = (Message) reader.readRootObject();
            if (reply == null) {
                throw new IllegalStateException("No reply");
            }
            if (reply.type == 304) {
                replies.add("work scheduled");
                continue;
            }
            if (reply.type == 301) {
                replies.add("no endpoint: " + reply.s(0));
            } else if (reply.type == 302) {
                replies.add("reply: " + reply.s(0));
            } else {
                replies.add("transaction " + reply.s(1) + (reply.i(0) == 1 ? " ok" : " failed"));
            }
            return replies;
        }
    }

    /** An activation of the service with the body, in transaction txid ("" for none). */
    public List<String> activate(String service, String body, String txid) throws Exception {
        return send(new Reply(201, 0, service, body.getBytes(Server.UTF8), txid));
    }

    /** Starts transaction txid. */
    public List<String> start(String txid) throws Exception {
        return send(new Reply(202, 0, txid));
    }

    /** Ends transaction txid with "commit" or "rollback". */
    public List<String> end(String outcome, String txid) throws Exception {
        return send(new Reply(outcome.equals("commit") ? 203 : 204, 0, txid));
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        try (Inbound inbound = new Inbound(args[0], Integer.parseInt(args[1]))) {
            boolean transaction = args.length > 5;
            List<String> replies = new ArrayList<String>();
            if (transaction) {
                replies.addAll(inbound.start(args[5]));
            }
            replies.addAll(inbound.activate(args[2], args[3], transaction ? args[5] : ""));
            if (transaction) {
                replies.addAll(inbound.end(args[4], args[5]));
            }
            for (String reply : replies) {
                System.out.println(reply);
            }
        }
    }
}
