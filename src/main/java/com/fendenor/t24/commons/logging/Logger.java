package com.fendenor.t24.commons.logging;

/**
 * A logger as LoggerFactory hands it out, over a concrete logging system.
 */
public interface Logger {

    void info(Object message);

    void warn(Object message);
}
