package com.fendenor.t24.commons.logging.impl;

import com.fendenor.t24.commons.logging.Logger;
import com.fendenor.t24.commons.logging.LoggerFactory;

/**
 * Resource based implementation of com.fendenor.t24.commons.logging.LoggerFactory
 *
 * Based upon the log4j logging system.
 *
 */
public class Log4jLoggerFactory extends LoggerFactory
{

    @Override
    protected final Logger createLogger(String namespace)
    {
        return new Log4jLogger(namespace);
    }

}
