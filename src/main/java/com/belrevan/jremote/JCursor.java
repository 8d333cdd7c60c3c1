package com.belrevan.jremote;

/**
 * A select list that also carries the records of its keys; a changed record is sent back by
 * update, or when the cursor closes.
 */
public interface JCursor extends JSelectList {

    JDynArray getRecord();

    void setRecord(JDynArray record);

    void update() throws JRemoteException;
}
