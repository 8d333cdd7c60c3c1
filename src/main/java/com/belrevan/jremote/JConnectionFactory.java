package com.belrevan.jremote;

import java.util.Properties;

/**
 * Factory of JConnection objects.
 */
public interface JConnectionFactory
{

  /**
   * Create a JConnection object without supplying credentials.
   * 
   * @return JConnection for communication to the server.
   * 
   * @throws JRemoteException
   */
  public JConnection getConnection() throws JRemoteException;

  /**
   * Authenticate to the server using the default account then return a JConnection.
   * 
   * @param user      - user name
   * @param password  - plain text password
   * 
   * @return JConnection for communication to the server.
   * 
   * @throws JAuthenticationException, JRemoteException
   */
  public JConnection getConnection(String user, String password) throws JRemoteException;

  /**
   * Authenticate to the server with additional connection properties then return a JConnection.
   * 
   * @param user        - user name
   * @param password    - plain text password
   * @param connProps   - additional connection properties
   * 
   * @return JConnection for communication to the server.
   * 
   * @throws JAuthenticationException, JRemoteException
   */
  public JConnection getConnection(String user, String password, Properties connProps) throws JRemoteException;

  /**
   * Authenticate to the server for a particular account then return a JConnection.
   * 
   * @param user      - user name
   * @param password  - plain text password
   * @param account   - Account name
   * 
   * @return JConnection for communication to the server.
   * 
   * @throws JAuthenticationException, JRemoteException
   */
  public JConnection getConnection(String user, String password, String account) throws JRemoteException;

  /**
   * Obtain a JConnection using a callback handler.
   * 
   * @param cbh - JConnectionCallbackHandler, this is not supported in an unmanaged environment
   * 
   * @return JConnection for communication to the server.
   * 
   * @throws JRemoteException
   */
  public JConnection getConnection(JConnectionCallbackHandler cbh) throws JRemoteException;

  /**
   * Obtain the ConnectionProperties currently set.
   */
  public Properties getConnectionProperties();

}
