package com.fendenor.t24.commons.logging.impl;

import com.fendenor.t24.commons.logging.Logger;
import com.fendenor.t24.commons.logging.LoggerFactory;

/**
 * Resource based implentation of com.fendenor.t24.commons.logging.LoggerFactory
 *
 * Based upon the java.util.logging system.
 *
 */

public class JavaLoggerFactory extends LoggerFactory
{
    @Override
    protected final Logger createLogger(String namespace)
    {
        return new JavaLogger(namespace);
    }

}
