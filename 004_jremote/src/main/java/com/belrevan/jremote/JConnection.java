package com.belrevan.jremote;

import com.belrevan.jremote.io.charset.JbasePrivateUseCharset;

import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * 
 * An interface for a connection.
 * 
 **/
public interface JConnection {

	/** Encoding used by JBASE */
	public static final String JBASE_DEFAULT_ENCODING = "UTF-8";

	/** Charset used by jBASE on all string-based data */
	public static final Charset DEFAULT_CHARSET = new JbasePrivateUseCharset();

	/** Encoder used by jBASE during string-based data operations */
	public static final CharsetEncoder DEFAULT_ENCODER = DEFAULT_CHARSET.newEncoder();

	/** Decoder used by jBASE during string-based data operations */
	public static final CharsetDecoder DEFAULT_DECODER = DEFAULT_CHARSET.newDecoder();


	/**
	 * Sets the writer receiving terminal output<BR>
	 * 
	 * @param w
	 */		
	public void setTerminalOutputWriter(Writer w);


	/**
	 * Creates a new JDynArray, ready to be used with the connection on the
	 * server.<BR>
	 * 
	 * @return The new blank instantiated dynamic array
	 */
	public JDynArray newJDynArray();


	/**
	 * Instantiates a new JDynArray from a string
	 * 
	 * @param data
	 * @return JDynArray
	 */
	public JDynArray newJDynArray(String data);

	
	/**
	 * Returns the character set of this connection
	 * 
	 * @return Charset
	 */
	public Charset getCharset();


	/**
	 * Switch account<BR>
	 * 
	 * @param user
	 * @param password
	 * @param newAccount
	 * @return boolean - true if successful, false if not
	 * @throws JRemoteException
	 */
	public boolean switchAccount(String user, String password, String newAccount)
			throws JRemoteException;


	/**
	 * Close this connection.
	 * 
	 * @throws JRemoteException
	 *                If there is a general JBASE error.
	 * */
	public void close() throws JRemoteException;


	/**
	 * Open a filehandle<BR>
	 * 
	 * @param path
	 * @return JFile the new filehandle object
	 * @throws JRemoteException
	 *                If there is a general JBASE error.
	 */
	public JFile open(String path) throws JRemoteException;


	/**
	 * Call a subroutine.
	 * 
	 * @param subroutineName
	 *            The name of the subroutine to call.
	 * 
	 * @param toJbase
	 *            Information to pass to the subroutine.
	 * 
	 * @throws JSubroutineNotFoundException
	 *                If the subroutine is not found.
	 * 
	 * @throws JRemoteException
	 *                If there is a general JBASE error.
	 */
	public JSubroutineParameters call(String subroutineName, JSubroutineParameters toJbase)
			throws JSubroutineNotFoundException, JRemoteException;


	/**
	 * Instantiates a jBASE statement to use.<BR>
	 * 
	 * @see JStatement
	 * @return JStatement
	 * @throws JRemoteException
	 */
	public JStatement createStatement() throws JRemoteException;


	/**
	 * Executes a jBASE command
	 * 
	 * @param command
	 * @return JExecuteResults
	 * @throws JRemoteException
	 */
	public JExecuteResults execute(String command) throws JRemoteException;


	/**
	 * Executes a jBASE command passing a select list object
	 * 
	 * @param command
	 *            A jBASE command
	 * @param sList
	 *            the select list
	 * @return JExecuteResults
	 * @throws JRemoteException
	 */
	public JExecuteResults execute(String command, JSelectList sList) throws JRemoteException;


	/**
	 * Begin a jBASE TRANSACTION<BR>
	 * 
	 * @throws JRemoteException
	 */
	public void begin() throws JRemoteException;


	/**
	 * Commit a jBASE TRANSACTION<BR>
	 * 
	 * @throws JRemoteException
	 */
	public void commit() throws JRemoteException;


	/**
	 * Rollback a jBASE TRANSACTION<BR>
	 * 
	 * @throws JRemoteException
	 */
	public void rollback() throws JRemoteException;


	/**
	 * Queries the server over this connection, so it can fail with JRemoteException like any
	 * remote call. The meaning of the returned int is defined by the server, not by this
	 * interface.
	 */
	public int date() throws JRemoteException;


	/**
	 * Like date(), this is a server round trip, and the int it returns is interpreted by the
	 * server. Since neither method sends arguments, both report the server's own view rather than
	 * the client's.
	 */
	public int time() throws JRemoteException;


	/**
	 * Get a Jbase common area.
	 * 
	 * @param commonName
	 *            The name of the common area.
	 * 
	 * @return The jBASE common object.
	 * 
	 * @throws JRemoteException
	 *                If there is a general JBASE error.
	 */
	public JDynArray getCommon(String commonName) throws JRemoteException;


	/**
	 * Creates a select list from the given dynamic array.
	 * 
	 * @param selectedArray
	 * @return JSelectList
	 */
	public JSelectList createSelectList(JDynArray selectedArray) throws JRemoteException;


	/**
	 * Get the jBASE EIS Meta Data Repository
	 * 
	 * @return Returns the jBASE EIS Meta Data repository.
	 */
	public EISMetaDataRepository getMetaData() throws JRemoteException;


	/**
	 * Input conversion.
	 * 
	 * @param conv
	 * @param data
	 * @return the converted data
	 */
	public String iconv(String conv, String data) throws JRemoteException;


	/**
	 * Output conversion.
	 * 
	 * @param conv
	 * @param data
	 * @return the converted data
	 */
	public String oconv(String conv, String data) throws JRemoteException;
	
	
	/**
	 * Echo with the given mode.
	 *        
	 * @param mode
	 * @return boolean
	 */
	public boolean echo(int mode) throws JRemoteException;


}
