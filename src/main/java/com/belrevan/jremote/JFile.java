package com.belrevan.jremote;

/**
 * The JFile interface provides access to the JBase file connection represented by an <code>JbaseAccessPoint</code>. An
 * application obtains file connections using the method <code>getFile(String filename)</code> in <code>JbaseAccessPoint</code>.
 * <p>
 * The files that can be accessed are prestructured in key, value, value1..valueN pairs, like a map.
 * 
 * 
 */
public interface JFile {

    /**
     * Returns whether a record with the given record id exists.
     * 
     * @param id the ID of the record to check for existence
     * @return whether a record with the given id exists
     * @throws JRemoteException
     */
    boolean exists(String id) throws JRemoteException;

    /**
     * Reads and returns a record that matches with the specified record id.
     * 
     * @param id ID of the record to read
     * @return a dynamic array representing the record
     * @throws JRecordNotFoundException if the record could not be found
     * @throws JRemoteException if a system error could not be resolved
     */
    JDynArray read(String id) throws JRecordNotFoundException, JRemoteException;

    /**
     * Reads and returns a record matching with the specified record id and optionally locks the record on the mainframe if the
     * <i>lock</i> property is <code>true</code>.
     * 
     * @param id ID of the record to read
     * @param lock boolean specifying whether the record should be locked
     * @return a dynamic array representing the record
     * @throws JRecordNotFoundException if the record could not be found
     * @throws JRecordLockedException if the record is currently locked on the mainframe
     * @throws JRemoteException if a system error could not be resolved
     */
    JDynArray readU(String id, boolean lock) throws JRecordNotFoundException, JRecordLockedException, JRemoteException;

    /**
     * Writes a record with the given record id.
     * 
     * @param id ID of the record to write
     * @param record the record to write to
     * @return whether the operation was successful
     * @throws JRemoteException if a system error could not be resolved
     */
    boolean write(String id, JDynArray record) throws JRemoteException;

    /**
     * Writes a record with the given record id and optionally unlocks the currently locked record.
     * 
     * @param id ID of the record to write and unlock
     * @param record the record to write to
     * @param unlock specifies whether the previously locked record is to be unlocked
     * @return whether the operation was successful
     * @throws JRecordLockedException if the record is currently locked on the mainframe
     * @throws JRemoteException if a system error could not be resolved
     */
    boolean writeU(String id, JDynArray record, boolean unlock) throws JRecordLockedException, JRemoteException;

    /**
     * Releases a lock on the specified record.
     * 
     * @param id ID of the record to release a lock on
     * @return true whether the operation was successful
     * @throws JRemoteException if a system error could not be resolved
     */
    boolean releaseLock(String id) throws JRemoteException;

    /**
     * Releases all locks for the <code>JbaseAccessPoint</code> this <code>JFile</code> belong to.
     * 
     * @return whether the operation returned a true result from at least one file
     * @throws JRemoteException if a system error could not be resolved
     */
    boolean releaseLocks() throws JRemoteException;

    /**
     * Returns whether the current wrapped <code>JbaseAccessPoint</code> has a lock on a specific record.
     * 
     * @param id ID of the record to check for a lock on
     * @return whether there is a lock on the specified record id
     * @throws JRemoteException if a system error could not be resolved
     */
    boolean hasLock(String id) throws JRemoteException;

    /**
     * Deletes the record with the given record id.
     * 
     * @param id ID of the record to delete
     * @return whether the operation was successful
     * @throws JRemoteException if a system error could not be resolved
     */
    boolean delete(String id) throws JRemoteException;

    /**
     * Frees resources in a file for reuse, and stores the file buffer.
     * 
     * @return whether the operation was successful
     * @throws JRemoteException if a system error could not be resolved
     */
    boolean close() throws JRemoteException;

    /**
     * Returns a SelectList containing all or a subset of the IDs of a file with no search criteria.
     * 
     * @return a select list of the file
     * @throws JRemoteException if a system error could not be resolved
     */
    JSelectList select() throws JRemoteException;

    /**
     * Returns a Cursor to iterate through all records in a file.
     * 
     * @return a cursor to iterate through all records in a file
     * @throws JRemoteException if a system error could not be resolved
     */
    JCursor getCursor() throws JRemoteException;

    /**
     * Removes the complete content of the file. Use with caution!!!
     * 
     * @return true if the contents are removed successfully
     */
    boolean clear() throws JRemoteException;

    /**
     * Returns status information of the file.
     * 
     * @return a dynamic array with status information
     * @throws JRemoteException if a system error could not be resolved
     */
    JDynArray status() throws JRemoteException;
}
