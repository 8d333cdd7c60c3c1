package com.belrevan.jremote;

import com.belrevan.jremote.standin.Server;

/** Starts the stand-in database server in-process on a free loopback port, once per test run. */
public final class StandIn {

    private static Server server;

    private StandIn() {
    }

    public static synchronized Server server() throws Exception {
        if (server == null) {
            server = new Server(0, null).addUser("alice", "secret", "ACCOUNTS").addUser("bob", "pw", "SALES")
                    .createFile("CUSTOMERS").start();
        }
        return server;
    }

    public static DefaultJConnectionFactory factory() throws Exception {
        DefaultJConnectionFactory factory = new DefaultJConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(server().getPort());
        return factory;
    }

    public static JConnection connect() throws Exception {
        return factory().getConnection("alice", "secret");
    }

    /** The server's count of connections, once it is at most the given one or two seconds have passed. */
    public static int connectionsFallenTo(JConnection watcher, int expected) throws Exception {
        int count = Integer.MAX_VALUE;
        for (int i = 0; i < 100 && count > expected; i++) {
            Thread.sleep(20);
            count = Integer.parseInt(watcher.monitoring("total"));
        }
        return count;
    }
}
