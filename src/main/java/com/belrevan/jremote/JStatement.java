package com.belrevan.jremote;

/**
 * Runs queries on the server; each returns a result set fetched in pages of the fetch size.
 */
public interface JStatement {

    JResultSet execute(String query) throws JRemoteException;

    JResultSet execute(JDynArray queries) throws JRemoteException;

    JResultSet execute(String query, JSelectList selectList) throws JRemoteException;

    JResultSet execute(JDynArray queries, JSelectList selectList) throws JRemoteException;

    void setFetchSize(int rows);
}
