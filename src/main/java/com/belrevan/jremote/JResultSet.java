/*
 * Interface for a result set whose rows are returned as JDynArray values, with a count of cached
 * rows.
 */
package com.belrevan.jremote;

public interface JResultSet {

    boolean next() throws JRemoteException;

    JDynArray getRow();

    int getCachedRowCount();
}
