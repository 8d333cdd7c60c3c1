/*
 * Adapts the project's Logger interface to log4j, mapping info and warn to the log4j methods of
 * the same name.
 */
package com.fendenor.t24.commons.logging.impl;

import com.fendenor.t24.commons.logging.Logger;

/**
 * com.fendenor.t24.commons.logging.Logger over log4j 1.2.
 */
public class Log4jLogger implements Logger {

    private final org.apache.log4j.Logger logger;

    public Log4jLogger(String namespace) {
        logger = org.apache.log4j.Logger.getLogger(namespace);
    }

    @Override
    public void info(Object message) {
        // Unlike JavaLogger, this passes the message object on without converting it to a String
        // first.
        logger.info(message);
    }

    @Override
    public void warn(Object message) {
        logger.warn(message);
    }
}
