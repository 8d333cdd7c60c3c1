package com.belrevan.jremote;

import javax.security.auth.Subject;

/**
 * Implemented by the library's caller to prepare a connection for a subject: when it is made
 * (initialise), handed out again to the same subject (reuse) or switched to another subject
 * (reinitialise). Each returns false when the connection cannot be used.
 */
public interface JConnectionCallbackHandler {

    boolean initialise(Subject subject, JConnection connection);

    boolean reuse(Subject subject, JConnection connection);

    boolean reinitialise(Subject subject, JConnection connection);
}
