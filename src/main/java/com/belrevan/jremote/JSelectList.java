package com.belrevan.jremote;

import java.util.Iterator;

/**
 * A list of line numbers or keys for JBase select list references. A select list can be filled by an 
 * execution, a result from an JBase/JNet TCL command, or a file select. A file select operations on the mainframe
 * is represented by the JFile. Once a list of objects is saved into an JSelectProt the elements from the list
 * are copied into an internal array. Once the list have been returned on the connection is closed.
 * <p>
 * The possibilities of clients to access the mainframe is growing, as some clients can access TCL commands, while
 * others can make a file select. To regulate when the connection hold a list to the mainframe depends on how the 
 * list gets made.
 * <p> 
 * This is how the select list gets closed with the different interactions:
 * <ul>
 * 	<li><code>JExecuteResults.getReturnList()</code> - Closes on execution of the next JConnection command.</li>
 * 	<li><code>JbasePool.getFile("VOC").getList("VOC")</code>  - Closes on completion of the creation of the Cursor object.</li>
 * </ul>
 *
 * @see JResultSet
 * @see JFile
 */
public interface JSelectList extends Iterable<String> {

    /**
     * Returns an iterator over the IDs in this list starting at its current position.
     * 
     * @see java.util.Iterator
     * @return an iterator over the IDs in this list
     */
    @Override
    Iterator<String> iterator();

    /**
     * Returns the active ID in the internal array. The ID is null if no value has been set.
     * 
     * @return the current key or null if no key
     */
    String getKey();

    /**
     * Returns the maximium number of records read from the mainframe on each fetch.
     * 
     * @return the maximum number of rows fetched
     */
    int getFetchSize();

    /**
     * Set the maximium number of records to read from the mainframe on each fetch.
     * 
     * @param fetchSize
     */
    void setFetchSize(int fetchSize);

    /**
     * Returns the next in the given select list. The method will also fetch more values when the buffer is exhausted. It will
     * return true whether or not we found another value. If there are no more values in the buffer, the method will indicate that.
     * 
     * @return true if list contains another element
     * @throws JRemoteException
     */
    boolean next() throws JRemoteException;

    /**
     * Returns the previous in the given select list. The method can only operate on the cached records.
     * 
     * @return true if list contains another element
     * @throws JRemoteException
     */
    boolean previous() throws JRemoteException;

    /**
     * Returns {@code true} if this list iterator has more elements when traversing the list in the forward direction. The method
     * will also check on the mainframe for more elements if we are at the end of the buffer.
     * 
     * @return true if the list iterator has more elements to read
     * @throws JRemoteException
     */
    boolean hasNext() throws JRemoteException;

    /**
     * Returns {@code true} if this list iterator has more elements when traversing the list in the reverse direction.
     * 
     * @return {@code true} if the list iterator has more elements when traversing the list in the reverse direction
     * @throws JRemoteException
     */
    boolean hasPrevious() throws JRemoteException;

    /**
     * Returns the index of the element that would be returned by a subsequent call to next. 
     * <br><br>
     * This may be a predicted index depending on how the list was created. In the case of a 
     * List made from a select where a fetch strategy have been applied the position does not 
     * get returned unless it have been fetched. Moving to an not fetched position will cause 
     * that section to get fetched.
     * 
     * @return the index of the element that would be returned by a subsequent call to next
     */
    int getPosition();

    /**
     * Positions the cursor at the given row.
     * 
     * @param row
     * @throws JRemoteException
     */
    void goToPosition(int row) throws JRemoteException;

    /**
     * Releases the backed select list object on the mainframe if it exists.
     * 
     * @throws JRemoteException
     */
    void close() throws JRemoteException;
}
