package com.belrevan.jremote.jca.spring;

import com.belrevan.jremote.JConnection;

import org.springframework.transaction.support.ResourceHolderSupport;

/**
 * Holds the connection of a transaction, bound to the thread under its connection factory.
 */
public class ConnectionHolder extends ResourceHolderSupport {

    private final JConnection connection;

    public ConnectionHolder(JConnection connection) {
        this.connection = connection;
    }

    public JConnection getJConnection() {
        return connection;
    }
}
