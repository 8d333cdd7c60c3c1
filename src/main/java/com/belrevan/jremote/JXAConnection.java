package com.belrevan.jremote;

import javax.transaction.xa.XAResource;

/**
 * A connection that is also the XA resource of its transactions on the server.
 */
public interface JXAConnection extends JConnection, XAResource {
}
