package com.belrevan.jremote;

import java.io.Writer;
import java.nio.charset.Charset;

/**
 * The default factory returns instances of JConnectionImpl wrapping an authenticated socket
 * connection. Most methods declare JRemoteException for server-side failures.
 */
public interface JConnection
{
  /** Java supported minimum encoding */
  public static final String JBASE_DEFAULT_ENCODING = "UTF-8";

  /**
   * Set the terminal output writer.
   * 
   * @param out - Writer
   */
  public void setTerminalOutputWriter(Writer out);

  /**
   * Return a new instance of JDynArray.
   * 
   * @return JDynArray instance
   */
  public JDynArray newJDynArray();

  /**
   * Return a new instance of JDynArray initialised with the supplied data.
   * 
   * @param data - initial contents of the JDynArray
   * 
   * @return JDynArray instance
   */
  public JDynArray newJDynArray(String data);

  /**
   * Get the character set associated with this JConnection
   * 
   * @return the character set.
   */
  public Charset getCharset();

  /**
   * Change the current account during an active connection.
   * 
   * @param user      - user name
   * @param password  - plain text password
   * @param account   - Account name
   * 
   * @return boolean indicating success
   * 
   * @throws JRemoteException
   */
  public boolean switchAccount(String user, String password, String account) throws JRemoteException;

  /**
   * close declares JRemoteException, so a failure while closing reaches the caller instead of
   * being ignored.
   */
  public void close() throws JRemoteException;

  public JFile open(String fileName) throws JRemoteException;

  /**
   * The three subroutine exceptions are declared alongside JRemoteException, so callers can handle
   * a missing subroutine, a core dump and an input problem with separate catch blocks.
   */
  public JSubroutineParameters call(String subroutineName, JSubroutineParameters params)

  throws JSubroutineNotFoundException,
  JSubroutineCoreDumpException,
  JSubroutineInputException,
  JRemoteException;

  public JExecuteResults execute(String tclCommand) throws JRemoteException;

  /**
   * This overload takes a select list in addition to the TCL command. The list can be built with
   * createSelectList.
   */
  public JExecuteResults execute(String tclCommand, JSelectList selectList) throws JRemoteException;

  /**
   * begin, commit and rollback form the transaction calls on this connection, and each can fail
   * with JRemoteException.
   */
  public void begin() throws JRemoteException;

  public void commit() throws JRemoteException;

  public void rollback() throws JRemoteException;

  public int date() throws JRemoteException;

  public int time() throws JRemoteException;

  /**
   * Return the port used to the server that the client JConnection is associated with
   * 
   * @return currently connected port
   */
  public int getPort() throws JRemoteException;

  /**
   * The common block is looked up by name and returned as a JDynArray.
   */
  public JDynArray getCommon(String commonName) throws JRemoteException;

  public EISMetaDataRepository getMetaData() throws JRemoteException;

  /**
   * Call into jrIconv on the server side
   * 
   * @param conv  - iconv code to use
   * @param data  - string data
   * 
   * @return the converted string
   * 
   * @throws JRemoteException 
   */
  public String iconv(String conv, String data) throws JRemoteException;

  /**
   * Call into jrOconv on the server side
   * 
   * @param conv  - oconv code to use
   * @param data  - string data
   * 
   * @return the converted string
   * 
   * @throws JRemoteException 
   */
  public String oconv(String conv, String data) throws JRemoteException;

  /**
   * Creates a JStatement for use specifically to access the SELECT verb.
   * 
   * @return The new JStatement
   * 
   * @exception JRemoteException Indicates a failure to connect to the server.
   */
  public JStatement createStatement() throws JRemoteException;

  /**
   * Creates a JSelectList object.
   * 
   * @param selList  - JDynArray with the contents of a named select list
   * 
   * @return a new instance of JSelectList
   * 
   * @exception JRemoteException Indicates a failure to connect to the server. 
   */
  public JSelectList createSelectList(JDynArray selList) throws JRemoteException;

  /**
   * Issues a request to the server to change the mode of the output
   * that is returned from RPC() and EXECUTE() with ECHO ON and EXECUTE() with ECHO OFF.
   * 
   * @param mode  - Echo mode, 0 is suppress displaying server side terminal data. 
   *                            1 is enable displaying of server side terminal data to client.
   * 
   * @return
   * Past output echo mode, the value 1 represents that server side terminal data is being displayed to the client.
   * A value of 0 indicates that this is being suppressed. This value pertains to the statement immediately
   * preceding this call.
   * 
   * @exception JRemoteException Indicates a failure to connect to the server. 
   */
  public boolean echo(int mode) throws JRemoteException;

  /**
   * Issues a monitoring request to the server.
   * 
   * @param subcommand  - 'total' ... returns the total number of services, 'inuse' ... returns the number of services currently in use,
   *                    - 'detail' ... returns the no of connections in use and remaining
   *                      and the no of rpc's and daemon processes in use and remaining in TEXT format,
   *                    - 'summary' ... returns the no of connections in use and remaining in TEXT format
   * 
   * @return string with a representation of the requested subcommand
   * 
   * @throws JRemoteException - indicates a failure to connect to the server.
   */
  public String monitoring(String subcommand) throws JRemoteException;

}
