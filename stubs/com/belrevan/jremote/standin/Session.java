/*
 * Stand-in for the multi-value database server (test host, not a product part): one client
 * connection, answering each request from what it was sent and what the server holds.
 */
package com.belrevan.jremote.standin;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JSubroutineParameters;
import com.belrevan.jremote.io.IOJBaseObjectReader;
import com.belrevan.jremote.io.IOJBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;
import com.belrevan.jremote.io.SQLError;
import com.belrevan.jremote.io.charset.JbasePrivateUseCharset;
import com.belrevan.jremote.standin.Server.ListState;
import com.belrevan.jremote.standin.Server.Tx;
import com.belrevan.jremote.standin.Server.User;
import com.belrevan.jremote.standin.Wire.Message;
import com.belrevan.jremote.standin.Wire.Reply;
import com.belrevan.jremote.standin.Wire.SelectList;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

class Session implements Runnable {

    private final Server server;
    private final Socket socket;
    final int port;
    private IOJBaseObjectReader reader;
    private IOJBaseObjectWriter writer;
    private Charset charset = new JbasePrivateUseCharset();
    private boolean allowInput;
    String user;
    String account = "";
    private final Map<String, String> commons = new HashMap<String, String>();
    /** The local or XA transaction whose writes are held, or null. */
    private Tx tx;

    Session(Server server, Socket socket, int port) throws IOException {
        this.server = server;
        this.socket = socket;
        this.port = port;
        open("UTF-8", false);
    }

    private void open(String charsetName, boolean compressed) throws IOException {
        reader = new IOJBaseObjectReader(Wire.factory(Wire.REQUESTS), socket.getInputStream(), charsetName);
        writer = new IOJBaseObjectWriter(socket.getOutputStream(), compressed, 0, charsetName);
        charset = new JbasePrivateUseCharset(Charset.forName(charsetName));
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                JBaseSerializable request = reader.readRootObject();
                Object reply;
                try {
                    reply = request == null ? error("Unknown request") : handle((Message) request);
                } catch (RuntimeException e) {
                    reply = error(e.getMessage());
                }
                writer.writeRootObject((JBaseSerializable) reply);
                if (request != null && ((Message) request).type == 229) {
                    Message props = (Message) request;
                    Map<String, String> values = new HashMap<String, String>();
                    for (int i = 0; i < props.fields.size(); i += 2) {
                        values.put(props.s(i), props.s(i + 1));
                    }
                    allowInput = "true".equalsIgnoreCase(values.get("allow_input"));
                    String charsetName = values.containsKey("charset") ? values.get("charset") : "UTF-8";
                    open(charsetName, "true".equalsIgnoreCase(values.get("compression")));
                }
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            synchronized (server) {
                server.locks.values().removeIf(holder -> holder == this);
                server.notifyAll();
            }
            server.sessions.remove(this);
            close();
        }
    }

    static Reply error(String message) {
        return new Reply(102, 0, new SQLError(message, "42", "000"));
    }

    private static Reply jedi(int status, byte[] data, JBaseSerializable list) {
        return new Reply(301, 0, status, data, list);
    }

    private String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, charset);
    }

    private byte[] bytes(String text) {
        return text.getBytes(charset);
    }

    private Object handle(Message m) throws Exception {
        if (user == null && m.type != 15) {
            return error("Not authenticated");
        }
        switch (m.type) {
        case 15:
        case 224:
            return authenticate(m);
        case 229:
            return new Reply(312, 0, 0);
        case 201:
            return read(m.i(0), m.s(1), m.s(2));
        case 202:
            return write(m.i(0), m.s(1), m.s(2), m.bytes(3));
        case 203:
            synchronized (server) {
                store(m.s(0), m.s(1), null);
                release(m.s(0), m.s(1));
            }
            return jedi(1, null, null);
        case 204:
            return jedi(visible(m.s(0), m.s(1)) == null ? 0 : 1, null, null);
        case 205:
            synchronized (server) {
                return jedi(server.files.containsKey(m.s(0)) ? 1 : 0, null, null);
            }
        case 206:
            return jedi(0, null, null);
        case 207:
            synchronized (server) {
                file(m.s(0)).clear();
            }
            return jedi(1, null, null);
        case 208:
            synchronized (server) {
                List<String> keys = new ArrayList<String>(file(m.s(0)).keySet());
                return jedi(1, null, new SelectList(newList(m.s(0), keys, 0, 0), new ArrayList<String>(), null));
            }
        case 209:
            return call(m.s(0), (JSubroutineParameters) m.fields.get(1));
        case 211:
            tx = new Tx();
            return new Reply(303, 0);
        case 212:
        case 213:
            if (tx != null && m.type == 212) {
                apply(tx);
            }
            tx = null;
            return new Reply(303, 0);
        case 214:
        case 215:
        case 216:
        case 217:
        case 218:
            return xa(m.type, (Message) m.fields.get(0));
        case 219:
            return new Reply(306, 0, Conversions.today(), java.time.LocalTime.now().toSecondOfDay());
        case 220:
            return execute(text(m.bytes(0)), (SelectList) m.fields.get(1));
        case 221:
            String value = commons.get(m.s(0));
            return new Reply(307, 0, bytes(value == null ? "" : value));
        case 222:
            synchronized (server) {
                return new Reply(313, 0, 4, "PRODUCT_NAME", bytes("Stand-in database server"), "PRODUCT_VERSION",
                        bytes("1.0"), "MAX_CONNECTIONS", bytes("50"), "USER_NAME", bytes(user));
            }
        case 223:
            return new Reply(308, 0, Conversions.convert(m.i(0) == 1, m.s(1), m.s(2)));
        case 225:
            synchronized (server) {
                if (m.i(0) == 1) {
                    Session holder = server.locks.get(lockKey(m.s(1), m.s(2)));
                    return jedi(holder == null ? 0 : 1, null, null);
                }
                if (m.s(2).isEmpty()) {
                    String prefix = lockKey(m.s(1), "");
                    server.locks.entrySet().removeIf(e -> e.getKey().startsWith(prefix) && e.getValue() == this);
                    server.notifyAll();
                } else {
                    release(m.s(1), m.s(2));
                }
                return jedi(1, null, null);
            }
        case 226:
            return query(text(m.bytes(0)));
        case 227:
            synchronized (server) {
                List<byte[]> rows = server.statements.get(m.i(0));
                JSubroutineParameters page = new JSubroutineParameters();
                for (Iterator<byte[]> it = rows.iterator(); it.hasNext() && page.size() < m.i(1);) {
                    page.add(new JDynArray(it.next()));
                    it.remove();
                }
                return new Reply(310, 0, 0, page);
            }
        case 228:
            return new Reply(311, 0, monitoring(m.s(0)));
        case 230:
            return fetch(m.i(0), m.i(1) == 1, m.i(2), m.i(3) == 1, (SelectList) m.fields.get(4));
        case 231:
            applyUpdates((SelectList) m.fields.get(0));
            return jedi(1, null, null);
        case 232:
            synchronized (server) {
                server.lists.remove(m.i(0));
            }
            return jedi(1, null, null);
        case 233:
            synchronized (server) {
                TreeMap<String, byte[]> file = file(m.s(0));
                return jedi(1, bytes(m.s(0) + "\uF8FE" + file.size()), null);
            }
        case 504:
            return new Reply(505, 0, m.bytes(0));
        default:
            return error("Unsupported request " + m.type);
        }
    }

    private Object authenticate(Message m) {
        String name;
        String password;
        String wantedAccount = null;
        if (m.type == 224) {
            name = m.s(0);
            wantedAccount = m.s(1);
            password = m.s(2);
        } else {
            Message credentials = (Message) m.fields.get(0);
            name = credentials.s(0);
            if (credentials.type == 112) {
                wantedAccount = credentials.s(1);
                password = credentials.s(2);
            } else {
                password = credentials.s(1);
            }
        }
        User known = server.users.get(name);
        boolean ok = known != null && known.password.equals(password)
                && (wantedAccount == null || wantedAccount.equals(known.account));
        if (m.type == 224) {
            if (ok) {
                user = name;
                account = wantedAccount;
            }
            return new Reply(309, 0, ok ? 1 : 0);
        }
        if (!ok) {
            return error("Invalid user name, password or account");
        }
        user = name;
        account = known.account;
        return new Reply(50, 0, port);
    }

    // ---- files and locks; callers hold the server's monitor where several steps must agree

    private TreeMap<String, byte[]> file(String name) {
        TreeMap<String, byte[]> file = server.files.get(name);
        if (file == null) {
            throw new IllegalArgumentException("File " + name + " not found");
        }
        return file;
    }

    private static String lockKey(String file, String key) {
        return file + "\u0000" + key;
    }

    /** The record as this session sees it: its own held writes first. */
    private byte[] visible(String fileName, String key) {
        synchronized (server) {
            TreeMap<String, byte[]> file = file(fileName);
            if (tx != null) {
                for (int i = tx.writes.size() - 1; i >= 0; i--) {
                    Object[] write = tx.writes.get(i);
                    if (write[0].equals(fileName) && write[1].equals(key)) {
                        return (byte[]) write[2];
                    }
                }
            }
            return file.get(key);
        }
    }

    /** Writes (or deletes, with null) now, or holds it in the transaction. */
    private void store(String fileName, String key, byte[] record) {
        file(fileName);
        if (tx != null) {
            tx.writes.add(new Object[] {fileName, key, record});
        } else if (record == null) {
            file(fileName).remove(key);
        } else {
            file(fileName).put(key, record);
        }
    }

    private void apply(Tx done) {
        synchronized (server) {
            for (Object[] write : done.writes) {
                TreeMap<String, byte[]> file = file((String) write[0]);
                if (write[2] == null) {
                    file.remove(write[1]);
                } else {
                    file.put((String) write[1], (byte[]) write[2]);
                }
            }
        }
    }

    /** Takes the lock, waiting for another holder when blocking; false when it is held. */
    private boolean lock(String file, String key, boolean blocking) throws InterruptedException {
        String lockKey = lockKey(file, key);
        Session holder;
        while ((holder = server.locks.get(lockKey)) != null && holder != this) {
            if (!blocking) {
                return false;
            }
            server.wait();
        }
        server.locks.put(lockKey, this);
        return true;
    }

    private void release(String file, String key) {
        if (server.locks.remove(lockKey(file, key), this)) {
            server.notifyAll();
        }
    }

    private Reply read(int mode, String fileName, String key) throws InterruptedException {
        synchronized (server) {
            file(fileName);
            if (mode != 1 && !lock(fileName, key, mode == 2)) {
                return jedi(2, null, null);
            }
            byte[] record = visible(fileName, key);
            return jedi(record == null ? 0 : 1, record, null);
        }
    }

    private Reply write(int mode, String fileName, String key, byte[] record) throws InterruptedException {
        synchronized (server) {
            file(fileName);
            if (!lock(fileName, key, mode != 3)) {
                return jedi(2, null, null);
            }
            store(fileName, key, record == null ? new byte[0] : record);
            if (mode == 1) {
                release(fileName, key);
            }
            return jedi(1, null, null);
        }
    }

    private Reply xa(int type, Message xid) {
        String id = xid.s(0) + "/" + xid.i(1);
        synchronized (server) {
            Tx branch = server.branches.get(id);
            if (type == 214) {
                if (branch == null) {
                    branch = new Tx();
                    server.branches.put(id, branch);
                }
                tx = branch;
            } else if (branch == null) {
                return error("Unknown transaction " + id);
            } else if (type == 215) {
                tx = null;
            } else if (type == 217 || type == 218) {
                server.branches.remove(id);
                if (type == 217) {
                    apply(branch);
                }
                if (tx == branch) {
                    tx = null;
                }
            }
        }
        return new Reply(303, 0);
    }

    // ---- select lists

    private int newList(String file, List<String> keys, int start, int size) {
        int id = server.nextId++;
        server.lists.put(id, new ListState(file, keys, start, size));
        return id;
    }

    private void applyUpdates(SelectList modified) {
        if (modified == null || modified.records == null) {
            return;
        }
        synchronized (server) {
            ListState list = server.lists.get(modified.id);
            if (list == null) {
                throw new IllegalArgumentException("Select list " + modified.id + " not found");
            }
            for (Integer position : modified.updated) {
                store(list.file, modified.keys.get(position - 1), modified.records.get(position - 1));
            }
        }
    }

    private Reply fetch(int listId, boolean forward, int size, boolean withRecords, SelectList modified) {
        applyUpdates(modified);
        synchronized (server) {
            // a list the client made itself (id 0) has no more pages here
            ListState list = server.lists.get(listId);
            if (list == null) {
                return new Reply(314, 0, (JBaseSerializable) null);
            }
            int start = forward ? list.start + list.size : Math.max(0, list.start - size);
            int end = forward ? Math.min(list.keys.size(), start + size) : list.start;
            if (start >= end) {
                return new Reply(314, 0, (JBaseSerializable) null);
            }
            list.start = start;
            list.size = end - start;
            List<String> keys = new ArrayList<String>(list.keys.subList(start, end));
            List<byte[]> records = null;
            if (withRecords) {
                records = new ArrayList<byte[]>();
                for (String key : keys) {
                    records.add(visible(list.file, key));
                }
            }
            return new Reply(314, 0, new SelectList(listId, keys, records));
        }
    }

    // ---- subroutines, commands, statements, monitoring

    private Object call(String name, JSubroutineParameters params) throws Exception {
        commons.put("LAST.CALL", name);
        if (name.equals("GET.FIELD")) {
            // GET.FIELD(file, key, attribute, value): the attribute of the stored record
            byte[] record = visible(text(params.get(0).getBytes()), text(params.get(1).getBytes()));
            String[] attributes = text(record).split("\uF8FE", -1);
            int attribute = Integer.parseInt(text(params.get(2).getBytes()));
            params.set(3, new JDynArray(bytes(attribute <= attributes.length ? attributes[attribute - 1] : "")));
        } else if (name.equals("PROMPT")) {
            // PROMPT(text, line): shows the text, asks for a line and hands it back
            if (!allowInput) {
                return new Reply(406, 0, "Input is not allowed on this connection");
            }
            writer.writeRootObject(new Reply(305, 0, 2, params.get(0).getBytes()));
            writer.writeRootObject(new Reply(305, 0, 1, params.get(0).getBytes()));
            Message input = (Message) reader.readRootObject();
            params.set(1, new JDynArray(bytes(input.s(0))));
        } else if (name.equals("CORE.DUMP")) {
            return new Reply(405, 0, UUID.randomUUID().toString());
        } else {
            return new Reply(304, 0, 1, params);
        }
        return new Reply(304, 0, 0, params);
    }

    private Object execute(String command, SelectList input) throws IOException {
        String[] words = command.trim().split("\\s+");
        String verb = words[0].toUpperCase();
        SelectList returned = new SelectList();
        String setting = "";
        String output;
        synchronized (server) {
            if (verb.equals("CREATE-FILE") && words.length == 2) {
                server.createFile(words[1]);
                output = "[417] File " + words[1] + " created.";
            } else if (verb.equals("SELECT") && words.length == 2) {
                List<String> keys = new ArrayList<String>(file(words[1]).keySet());
                returned = new SelectList(newList(words[1], keys, 0, keys.size()), keys, null);
                setting = String.valueOf(keys.size());
                output = keys.size() + " Records selected";
            } else if (verb.equals("COUNT") && (words.length == 2 || input != null && input.id >= 0)) {
                int count;
                if (words.length == 2) {
                    count = file(words[1]).size();
                } else {
                    ListState known = server.lists.get(input.id);
                    count = known != null ? known.keys.size() : input.keys.size();
                }
                setting = String.valueOf(count);
                output = count + " Records counted";
            } else {
                output = "[ERROR] Verb " + verb + " not found or incomplete";
            }
        }
        writer.writeRootObject(new Reply(305, 0, 2, bytes(output + "\n")));
        return new Reply(302, 1, returned, bytes(output), bytes(setting));
    }

    private Object query(String query) {
        String[] words = query.trim().split("\\s+");
        if (words.length != 2 || !words[0].equalsIgnoreCase("SELECT")) {
            return error("Unsupported query: " + query);
        }
        synchronized (server) {
            int id = server.nextId++;
            server.statements.put(id, new ArrayList<byte[]>(file(words[1]).values()));
            return jedi(id, null, null);
        }
    }

    private String monitoring(String command) {
        List<Session> live = server.sessions;
        if (command.equals("total") || command.equals("inuse")) {
            return String.valueOf(live.size());
        } else if (command.equals("detail")) {
            StringBuilder text = new StringBuilder();
            for (Session session : live) {
                text.append(session.port).append(' ').append(session.user).append(' ').append(session.account).append('\n');
            }
            return text.toString();
        } else if (command.equals("summary")) {
            synchronized (server) {
                return "connections=" + live.size() + " files=" + server.files.size() + " locks=" + server.locks.size();
            }
        }
        throw new IllegalArgumentException("Unknown monitoring command " + command);
    }
}
