package com.belrevan.jremote;

import java.io.Writer;
import java.nio.charset.Charset;

/**
 *
 * The prime factory for database commands.
 *
 */
public interface JConnection {

    /**
     * A standard charset name that every Java platform must support, so Charset.forName with it
     * does not throw.
     */
    public static final String JBASE_DEFAULT_ENCODING = "UTF-8";

    /**
     * Redirect the terminal output from jsh
     * to an explicit java.io.Writer instance.
     * @param writer A Writer with which to redirect terminal output.
     */
    public void setTerminalOutputWriter(Writer writer);

    /**
     * Factory to create a new JDynArray instance.
     * @return A freshly minted JDynArray instance.
     */
    public JDynArray newJDynArray();

    /**
     * Factory to create a new JDynArray instance from a value.
     * @return A freshly minted JDynArray instance.
     */
    public JDynArray newJDynArray(String value);

    /**
     * Method to retrieve the Charset set during connection setup
     * @return Charset
     */
    public Charset getCharset();

    /**
     * Method to switch the connection to another account.
     *
     * @return boolean to indicate success in switching the account
     *
     * @throws JRemoteException
     */
    public boolean switchAccount(String accountName, String user, String password)
        throws JRemoteException ;

    /**
     * Be a good citizen and close the connection to the jremote system
     * @throws JRemoteException
     */
    public void close() throws JRemoteException;

    /**
     * Method to retrieve the file from the jremote database system.
     * <br>
     * sample :-
     * JFile file open("VOC")
     *
     * @param filename - Name of the file to be loaded
     * @return JFile a valid JFile instance
     *
     * @throws JRemoteException
     */
    public JFile open(String filename) throws JRemoteException;

    /**
     * Method to call a database jsh subroutine.
     *
     * @param subName - Name of the program to run
     * @param jsp - Input parameters to be passed to the program
     * @return JSubroutineParameters Output parameters from the executed subroutine
     *
     * @throws JSubroutineNotFoundException
     * @throws JRemoteException
     */
    public JSubroutineParameters call(String subName, JSubroutineParameters jsp)
        throws JSubroutineNotFoundException, JRemoteException;

    /**
     * Method to run a terminal level command from the TCL shell
     * <br>
     * sample :-
     * <code>
     * session.execute("cp aremaillist aremaillist.bak");
     * </code>
     *
     * @param command - Command to execute in the TCL shell.
     * @return JExecuteResults output parameter collection
     * @throws JRemoteException
     */
    public JExecuteResults execute(String command) throws JRemoteException;

    /**
     * Method to run a terminal level command from the TCL shell, with a selectlist
     * <br>
     * sample :-
     * <code>
     * session.execute("ED aremailist",sel);
     * </code>
     *
     * @param command - Command to execute in the TCL shell.
     * @param jsl - JSelectList to be be passed with the command
     * @return JExecuteResults output parameter collection
     * @throws JRemoteException
     */
    public JExecuteResults execute(String command,JSelectList jsl) throws JRemoteException;

    /**
     * Method to start a jBASE transaction.
     * @throws JRemoteException.
     */
    public void begin() throws JRemoteException;

    /**
     * Method to commit a jBASE transaction.
     * @throws JRemoteException.
     */
    public void commit() throws JRemoteException;

    /**
     * Method to rollback/abort a jBASE transaction.
     * @throws JRemoteException.
     */
    public void rollback() throws JRemoteException;

    /**
     * Returns the date for the connection as an int. Like time(), it is a remote call and can fail
     * with JRemoteException, so do not treat it as a cheap local lookup.
     */
    public int date() throws JRemoteException;

    /**
     * Method to return the time for the connection.
     * @return time
     *
     * @throws JRemoteException
     */
    public int time() throws JRemoteException;

    /**
     * Method to return the configured port
     * @return int port
     */
    public int getPort() throws JRemoteException;

    /**
     * Method to retrieve the jbase session common
     * @param name - key used to store the common
     * @return Common
     * @throws JRemoteException
     */
    public JDynArray getCommon(String name) throws JRemoteException;

    /**
     * Returns the metadata repository for this connection. It is declared as a remote operation
     * that may throw JRemoteException, so callers should not assume it is available offline or
     * after close().
     */
    public EISMetaDataRepository getMetaData() throws JRemoteException;

    /**
     * Transform a data type to an internal or display representation.
     * @param conversion The jBASE conversion directive, e.g. <code>"D2/"</code>.
     * @param data the data to translate.
     * @throws JRemoteException.
     */
    public String iconv(String conversion, String data) throws JRemoteException;

    /**
     * Transform a data type to an external presentation.
     * @param conversion The jBASE conversion directive, e.g. <code>"D2/"</code>.
     * @param data the data to translate.
     * @throws JRemoteException.
     */
    public String oconv(String conversion, String data) throws JRemoteException;

    /**
     * Create a JStatement.
     * @return JStatement.
     * @throws JRemoteException.
     */
    public JStatement createStatement() throws JRemoteException;

    /**
     * Create a JSelectList.
     * @param list the <code>JDynArray</code> used to specify the select list.
     * @return JSelectList.
     * @throws JRemoteException.
     */
    public JSelectList createSelectList( JDynArray list ) throws JRemoteException;

    /**
     * Switch terminal echo on or off.
     * @param value 1 for on, 0 for off
     * @throws JRemoteException.
     */
    public boolean echo(int value) throws JRemoteException;

    /**
     * Takes a command string and returns the string reply. Like the other remote operations it can
     * throw JRemoteException, so callers must handle a failed exchange.
     */
    public String monitoring(String command) throws JRemoteException;
}
