package com.belrevan.jremote.io;

import com.belrevan.jremote.JCursor;
import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.protocol.JRemoteRequest;
import com.belrevan.jremote.protocol.JSelectListProt;
import com.belrevan.jremote.protocol.JediResponse;
import com.belrevan.jremote.protocol.SelectListCommitRequest;

/**
 * Cursor implementation.<br> For now it's a simple extension of the select list impl since 
 * this is quite volatile.
 */
public class JCursorImpl extends JSelectListImpl 
implements JCursor {
	
	/**
	 * This is set by setRecord. While it is true, update and close send the cursor data back to
	 * the server.
	 */
	private boolean isModified = false;
	
	/**
	 * Constructor.
	 */
	public JCursorImpl(AbstractJRemoteConnection connection, JSelectListProt data) {
		super(connection, data);
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JCursor#next()
	 */
	public boolean next() 
	throws JRemoteException {
		return next(true);
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JCursor#previous()
	 */
	public boolean previous() 
	throws JRemoteException {
		return previous(true);
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JCursor#hasNext()
	 */
	public boolean hasNext() 
	throws JRemoteException {
		return hasNext(true);
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JCursor#hasPrevious()
	 */
	public boolean hasPrevious() 
	throws JRemoteException {
		return hasPrevious(true);
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JCursor#getRecord()
	 */
	public JDynArray getRecord() {
		return data.getRecord();
	}
	
	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JCursor#setRecord()
	 */
	public void setRecord(JDynArray record) {
		data.setRecord(record);
		isModified = true;
	}

	/* (non-Javadoc)
	 * @see com.belrevan.jremote.JCursor#close()
	 */
	public void close() 
	throws JRemoteException {
		try {
			if(isModified) {
				// Changes are sent before the list is closed. If the update throws, the list is
				// closed all the same and the failure passed on.
				update();
			}
		} finally {
			super.close();
		}
	}

	/**
	 * Updates all the changes to the cursor in course.
	 * 
	 * @throws JRemoteException
	 */
	public void update() throws JRemoteException {
		
		// Without a connection nothing is sent and no error is raised.
		// JConnectionImpl.executeCommand sets the connection on the cursors it returns.
		if((connection!=null) && isModified) {
			// Create a modified list out of the cursor so that the default
			// serialization won't work here and make an endless recursion 
			JSelectListProt modifiedSelectList = new JSelectListProt(data, true);
			
			// Create request
			JRemoteRequest request = new SelectListCommitRequest(modifiedSelectList);
			
			// Send request and wait for response
			JediResponse response = (JediResponse)connection.sendWaitForResponse(request);
			
			// Get results
			int status = response.getStatus();
					
			// Only status 1 means the changes were applied. Any other status throws.
			if(status!=1) {
				throw new JRemoteException("An error has ocurred while applying the changes to the select list.");
			}
			// Applied: a later update or close does not send them again.
			isModified = false;
		}
	}
	
}
