/*
 * Marks rejected credentials; the connection factory rethrows it unchanged, while it rewraps other
 * connection failures.
 */
package com.belrevan.jremote;

public class JAuthenticationException extends JRemoteException
{
    public JAuthenticationException()
    {
        super();
    }

    public JAuthenticationException(String reason)
    {
        super(reason);
    }
}
