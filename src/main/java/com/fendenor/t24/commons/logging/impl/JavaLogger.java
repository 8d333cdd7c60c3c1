/*
 * Adapts the project's Logger interface to java.util.logging, mapping info to INFO and warn to
 * WARNING.
 */
package com.fendenor.t24.commons.logging.impl;

import com.fendenor.t24.commons.logging.Logger;

/**
 * com.fendenor.t24.commons.logging.Logger over java.util.logging.
 */
public class JavaLogger implements Logger {

    private final java.util.logging.Logger logger;

    public JavaLogger(String namespace) {
        logger = java.util.logging.Logger.getLogger(namespace);
    }

    @Override
    public void info(Object message) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        logger.info(String.valueOf(message));
    }

    @Override
    public void warn(Object message) {
        logger.warning(String.valueOf(message));
    }
}
