package com.belrevan.jremote.io;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.JSelectList;
import com.belrevan.jremote.protocol.JRemoteRequest;
import com.belrevan.jremote.protocol.JSelectListProt;
import com.belrevan.jremote.protocol.JediResponse;
import com.belrevan.jremote.protocol.SelectListCloseRequest;
import com.belrevan.jremote.protocol.SelectListFetchRequest;
import com.belrevan.jremote.protocol.SelectListFetchResponse;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 *
 * An implementation of the JSelectList interface
 */
public class JSelectListImpl implements JSelectList {
	
	protected AbstractJRemoteConnection connection = null;
	protected JSelectListProt data;
	protected int fetchSize = 1000;
	/**
	 * Zero means no page has been fetched yet, so the absolute start is unknown; the fetch and
	 * goToPosition code treat it as 1 once it matters.
	 */
	protected int cursorStartPos;  // Position of the first element in the current list
	
	protected final static int FETCH_FORWARD = 1;
	protected final static int FETCH_BACKWARD = 2;
	
	
	
	/**
	 * Constructor. The keys parameter must contain a dynamic array of keys, it is
	 * this data that this select list is populated with
	 * 
	 * @param connection
	 * @param keys
	 */
	public JSelectListImpl(AbstractJRemoteConnection connection, JDynArray keys) {
		this.connection = connection;
		this.data = new JSelectListProt(keys);
		this.cursorStartPos = 0;
	}
	
	
	
	/**
	 * Constructor. This constructor is used by extended classes to pass in a data structure
	 * 
	 * @param connection
	 * @param data
	 */
	public JSelectListImpl(AbstractJRemoteConnection connection, JSelectListProt data){
		this.connection = connection;
		this.data = data;
		this.cursorStartPos = 0;
	}
	
	
	public String getKey() {
		return data.getKey();
	}
	
	
	public int getFetchSize() {
		return fetchSize;
	}


	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}
	
	
	/**
	 * Allows the connection to be specified
	 * 
	 * @param connection
	 */
	public void setConnection(AbstractJRemoteConnection connection) {
		 this.connection = connection;	
	}
	
	
	/**
	 * Allows for access to the underlying select list data structure
	 * 
	 * @return the underlying select list data
	 */
	public JSelectListProt getData() {
		return data;
	}



	public boolean next() throws JRemoteException{
		return next(false);
	}
	
	
	public boolean previous() throws JRemoteException{
		return previous(false);
	}
	
	
	public boolean hasNext() throws JRemoteException{
		return hasNext(false);
	}
	
	
	public boolean hasPrevious() throws JRemoteException{
		return hasPrevious(false);
	}
	
	
	protected boolean next(boolean fetchData) throws JRemoteException {
		JSelectListProt sl = data;
		
		// The server is only contacted when the current page is used up. A null page (no
		// connection, or nothing returned) leaves data unchanged and reports false.
		if (!sl.hasNext()) {
			sl = fetchNext(fetchData);
		}
			
		if (sl == null)
			return false;
		
		// The old page is dropped here, which is why fetchNext and fetchPrevious send its modified
		// keys with the request.
		data = sl;
		return data.next();
	}
	
	
	protected boolean previous(boolean fetchData) throws JRemoteException {
		JSelectListProt sl = data;
		
		if (!sl.hasPrevious()) {
			sl = fetchPrevious(fetchData);
		}
		
		if (sl == null)
			return false;
		
		data = sl;
		return data.previous();
	}
	
	
	protected boolean hasNext(boolean fetchData) throws JRemoteException {
		JSelectListProt sl = data;
		
		if (!sl.hasNext()) {
			sl = fetchNext(fetchData);
		}
		
		if (sl == null)
			return false;
		
		data = sl;
		return data.hasNext();
	}
	
	
	protected boolean hasPrevious(boolean fetchData) throws JRemoteException {
		JSelectListProt sl = data;
		
		if (!sl.hasPrevious()) {
			sl = fetchPrevious(fetchData);
		}
		
		if (sl == null)
			return false;
		
		data = sl;
		return data.hasPrevious();
	}

	
	public int getPosition() {
		// Converts the 1-based position within the current page to an absolute one, e.g.
		// cursorStartPos 1001 and page position 5 give 1005.
		// Before the first fetch cursorStartPos is 0, and the first page starts at 1 all the same.
		return Math.max(cursorStartPos, 1) + data.getPosition() - 1;
	}



	public void goToPosition(int targetPos) throws JRemoteException {
		
		// If cursorStartPos is zero, set it to 1. This is because we are about to try
		// and position the cursor in the record set, we just don't know what the
		// cursorStartPos is at the moment. Setting it to 1 saves some complexity below
		// in the recursive method.
		if (cursorStartPos == 0 && data.size() > 0)
			cursorStartPos = 1;
		
		goToPositionHelper(targetPos, 0);
	}
	
	
	private void goToPositionHelper(int targetPos, int position) throws JRemoteException {
		
		// Are we in the current record set?
		int cursorEndPos = cursorStartPos + data.size() - 1;
		
		if (targetPos > cursorEndPos) {
			// Not in the current record set so move forward in the record set
			position = cursorEndPos;
			// Parks the page cursor on its last key so next() has to fetch the following page. The
			// recursion then checks again against the updated cursorStartPos.
			data.goToPosition(data.size());
			// Past the last key the cursor stays at the end.
			if (!next()) return;
			goToPositionHelper(targetPos, position);
			
		} else if (targetPos < cursorStartPos) {
			// Not in the current record set so move backward in the record set
			position = cursorStartPos;
			data.goToPosition(1);
			if (!previous()) return;
			goToPositionHelper(targetPos, position);
			
		} else {
			// Must be in the current record set
			position = targetPos - cursorStartPos + 1;		
			// Example: target 1500 with cursorStartPos 1001 gives page position 500.
			data.goToPosition(position);
		}
		
	}



	protected JSelectListProt fetchNext(boolean fetchData) throws JRemoteException {
		JSelectListProt newData;
		if (connection != null) {
			// If there are modified (deleted or inserted) keys, then we need to send these
			JSelectListProt modifiedSelectList = null;
			// Deleted or inserted keys travel with the fetch request because the current page is
			// discarded once the new one arrives.
			if (data.getNumModified() > 0)
				modifiedSelectList = new JSelectListProt(data, true);
				
			JRemoteRequest request = new SelectListFetchRequest(data.getId(), FETCH_FORWARD, fetchSize, fetchData, modifiedSelectList);
			SelectListFetchResponse response = (SelectListFetchResponse)connection.sendWaitForResponse(request);
			newData = response.getSelectList();
			
			if (newData != null) {
				// Update cursor position
				if (cursorStartPos == 0)
					cursorStartPos = 1;
				
				// Advances by the size of the page being left, not the new one, because data still
				// holds the old page here; e.g. start 1 with a 1000-key page becomes 1001.
				cursorStartPos += data.size();
			}
		}
		else
			newData = null;
		
		return newData;
	}

	
	
	protected JSelectListProt fetchPrevious(boolean fetchData) throws JRemoteException {
		JSelectListProt newData;
		if (connection != null) {
			// If there are modified (deleted or inserted) keys, then we need to send these
			JSelectListProt modifiedSelectList = null;
			if (data.getNumModified() > 0)
				modifiedSelectList = new JSelectListProt(data, true);
			
			JRemoteRequest request = new SelectListFetchRequest(data.getId(), FETCH_BACKWARD, fetchSize, fetchData, modifiedSelectList);
			SelectListFetchResponse response = (SelectListFetchResponse)connection.sendWaitForResponse(request);
			newData = response.getSelectList();
			
			if (newData != null) {
				// Update cursor position
				if (cursorStartPos == 0)
					cursorStartPos = 1;
				
				// Moving back subtracts the size of the incoming page, e.g. start 1001 with a
				// 1000-key previous page becomes 1.
				cursorStartPos -= newData.size();
				// The page is entered from its end, so previous() lands on its last key.
				newData.goToPosition(newData.size() + 1);
			}
		}
		else
			newData = null;
	
		return newData;
	}

	
	public void close() throws JRemoteException {
		JRemoteRequest request = new SelectListCloseRequest(data.getId());
		JediResponse response = (JediResponse)connection.sendWaitForResponse(request);
		int status = response.getStatus();
			
		// A status of 1 is the only value accepted as a successful close.
		if (status != 1) {
			throw new JRemoteException("Select list could not be closed.");
		}
	}


	
	public Iterator<String> iterator() {
		return new SelectListKeysIterator();
	}

	

	
	/**
	 * An Iterator over the keys in the data structure
	 */
	private class SelectListKeysIterator implements ListIterator<String>{

		/**
		 * The iterator has no cursor of its own. It moves the enclosing select list, so all
		 * iterators and direct next()/previous() calls share one position.
		 */
		SelectListKeysIterator(){}
		
		public String next() {
			try {
				if (JSelectListImpl.this.next())
					return getKey();
				else
					throw new NoSuchElementException();
			}
			catch (JRemoteException e) {
				// Iterator methods cannot throw the checked JRemoteException, so a remote failure
				// looks like the end of the list, and the cause is not attached.
				throw new NoSuchElementException();
			}	
		}

		
		public String previous() {
			try {
				if (JSelectListImpl.this.previous())
					return getKey();
				else
					throw new NoSuchElementException();
			}
			catch (JRemoteException e) {
				throw new NoSuchElementException();
			}
		}


		public boolean hasNext() {
			try {
				return JSelectListImpl.this.hasNext();
			}
			catch (JRemoteException e) {
				// A remote failure is no end of the list: the loop stops with the cause.
				throw new IllegalStateException(e);
			}	
		}

		
		public boolean hasPrevious(){
			try {
				return JSelectListImpl.this.hasPrevious();
			}
			catch (JRemoteException e) {
				throw new IllegalStateException(e);
			}	
		}
		
		
		public int nextIndex(){
			return JSelectListImpl.this.getPosition();
		}
		
		
		public int previousIndex(){
			return JSelectListImpl.this.getPosition() - 2;
		}


		public void set(String o){
			throw new UnsupportedOperationException();
		}


		public void add(String o){
			throw new UnsupportedOperationException();
		}


		public void remove(){
			throw new UnsupportedOperationException();
		}
	}
}
