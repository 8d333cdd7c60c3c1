/*
 * Stand-in for the multi-value database server (test host, not a product part). It keeps named
 * in-memory files of key -> record shared by all connections, record locks, select lists,
 * statements and XA branches, and serves each connection on its own thread (Session).
 *
 * Start: Server [--port N] [--user NAME:PASSWORD[:ACCOUNT]]... [--file NAME]...
 *               [--keystore PATH:PASSWORD]
 * Default port 20002, loopback only.
 */
package com.belrevan.jremote.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

    static final Charset UTF8 = Charset.forName("UTF-8");

    /** A user: password and account. */
    static class User {
        final String password;
        final String account;

        User(String password, String account) {
            this.password = password;
            this.account = account;
        }
    }

    /** Writes and deletes held until commit; a null record is a delete. */
    static class Tx {
        final List<Object[]> writes = new ArrayList<Object[]>();
    }

    /** A select list: its file, its keys and the window of the page the client holds. */
    static class ListState {
        final String file;
        final List<String> keys;
        int start;
        int size;

        ListState(String file, List<String> keys, int start, int size) {
            this.file = file;
            this.keys = keys;
            this.start = start;
            this.size = size;
        }
    }

    final Map<String, User> users = new HashMap<String, User>();
    final Map<String, TreeMap<String, byte[]>> files = new HashMap<String, TreeMap<String, byte[]>>();
    /** (file, key) -> the session holding its lock. */
    final Map<String, Session> locks = new HashMap<String, Session>();
    final Map<Integer, ListState> lists = new HashMap<Integer, ListState>();
    final Map<Integer, List<byte[]>> statements = new HashMap<Integer, List<byte[]>>();
    final Map<String, Tx> branches = new HashMap<String, Tx>();
    final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    int nextId = 1;

    private final ServerSocket serverSocket;

    public Server(int port, String keystore) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (keystore == null) {
            serverSocket = new ServerSocket(port, 50, loopback);
        } else {
            String[] pathAndPassword = keystore.split(":", 2);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(pathAndPassword[0])) {
                store.load(in, pathAndPassword[1].toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pathAndPassword[1].toCharArray());
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(kmf.getKeyManagers(), null, null);
            serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, loopback);
        }
    }

    public Server addUser(String name, String password, String account) {
        users.put(name, new User(password, account));
        return this;
    }

    public synchronized Server createFile(String name) {
        if (!files.containsKey(name)) {
            files.put(name, new TreeMap<String, byte[]>());
        }
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts connections on a daemon thread until close. */
    public Server start() {
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                int number = 1;
                while (!serverSocket.isClosed()) {
                    try {
                        Socket socket = serverSocket.accept();
                        Session session = new Session(Server.this, socket, 30000 + number++);
                        sessions.add(session);
                        Thread thread = new Thread(session, "standin-session-" + session.port);
                        thread.setDaemon(true);
                        thread.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "standin-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void close() throws IOException {
        serverSocket.close();
        for (Session session : sessions) {
            session.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 20002;
        String keystore = null;
        List<String[]> userArgs = new ArrayList<String[]>();
        List<String> fileArgs = new ArrayList<String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--user")) {
                userArgs.add(args[i + 1].split(":", 3));
            } else if (args[i].equals("--file")) {
                fileArgs.add(args[i + 1]);
            } else if (args[i].equals("--keystore")) {
                keystore = args[i + 1];
            } else {
                throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Server server = new Server(port, keystore);
        for (String[] user : userArgs) {
            server.addUser(user[0], user[1], user.length > 2 ? user[2] : "");
        }
        for (String file : fileArgs) {
            server.createFile(file);
        }
        server.start();
        System.out.println("Stand-in database server on 127.0.0.1:" + server.getPort() + (keystore == null ? "" : " (TLS)"));
        Thread.currentThread().join();
    }
}
