/*
 * Cursor over a list of keys with an optional parallel list of JDynArray records, serializable to
 * and from the stream. The position is 1-based, with 0 meaning before the first key, and getKey,
 * getRecord and setRecord all use index position - 1. setRecord marks positions in updatedRecords,
 * and the copy constructor can use that set to build a sparse copy holding only the changed
 * records. writeObject and readObject share one layout: the id, then keys, then records and
 * updated positions, which follow only when the id is non-negative and the record flag is set.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.JDynArray;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class JSelectListProt implements JBaseSerializable {
	
	/**
	 * Set to -1 by the no-argument constructor and 0 by the keys constructor; a negative id
	 * serializes as the id alone.
	 */
	protected int					id;
	protected int					position;
	protected boolean				hasRecords;
	protected List<String>			keys;
	protected List<JDynArray>		records;
	/**
	 * Holds the 1-based positions of records changed through setRecord; because it is a set,
	 * repeated updates to one position count once.
	 */
	protected HashSet<Integer>		updatedRecords;
	protected CharsetEncoder _encoder =null;
	protected CharsetDecoder _decoder =null;


	public JSelectListProt() {
		this.id = -1;
		this.position = 0;
		this.hasRecords = false;
		this.keys = new ArrayList<String>();
		this.records = new ArrayList<JDynArray>();
		this.updatedRecords = new HashSet<Integer>();

	}
	
	public JSelectListProt(JDynArray keys) {
		this.id = 0;
		this.position = 0;
		this.hasRecords = false;
		this.keys = listFromArray(keys);
		this.records = new ArrayList<JDynArray>();
		this.updatedRecords = new HashSet<Integer>();
	}

	
	/**
	 * Shares the keys list and the updatedRecords set with sl instead of copying them. With
	 * copyModifiedOnly, the records list gets one null slot per source record and only the updated
	 * positions are filled: for 3 records with record 2 updated, the copy holds [null, r2, null].
	 */
	public JSelectListProt(JSelectListProt sl, boolean copyModifiedOnly) {
		this.id = sl.id;
		this.position = sl.position;
		this.hasRecords = sl.hasRecords;
		this.keys = sl.keys;
		
		if (copyModifiedOnly) {
			this.records = new ArrayList<JDynArray>(sl.records.size());
			// Ensure all elements in the records list is initialized as null
			for (int i=0; i<sl.records.size(); i++) {
				this.records.add(null);
			}
			Iterator<Integer> itModified = sl.updatedRecords.iterator();
			while (itModified.hasNext()) {
				int pos = itModified.next();
				// List is 0-based but the update records hashset is 1-based
				this.records.set(pos-1, sl.records.get(pos-1));
			}
		} else {
			this.records = sl.records;
		}
		this.updatedRecords = sl.updatedRecords;

	}

	public void setCharsetEncoder(CharsetEncoder encoder) {
		_encoder = encoder;
	}
	public void setCharsetDecoder(CharsetDecoder decoder) {
		_decoder = decoder;
	}

	public int getId() {
		return this.id;
	}
	public int size() {
		return keys.size();
	}
	public boolean hasRecordData(){
		return this.hasRecords;
	}
	public void setHasRecordData(boolean hasRecords) {
		this.hasRecords = hasRecords;
	}
	public String getKey(){
		// Valid only after next or goToPosition has set position to 1 or more; at 0 the index is
		// -1 and ArrayList.get throws.
		return keys.get(position - 1);
	}
	
	/**
	 * Both plain constructors start with no records, so an entry here comes from readObject or a
	 * copy; a null slot from a sparse copy is returned without charsets being set.
	 */
	public JDynArray getRecord(){
		JDynArray data = records.get(position - 1);
		if (data != null) {
			data.setCharsetEncoder(_encoder);
			data.setCharsetDecoder(_decoder);
		}
		return data;
	}

	/**
	 * Replaces an existing slot instead of appending, so the list must already hold an entry at
	 * position - 1.
	 */
	public void setRecord(JDynArray record){
		records.set(position - 1, record);
		// positions in the update records hashset are 1-based
		if (!updatedRecords.contains(position)) {
			updatedRecords.add(position);
		}
	}
	public int getNumModified(){
		return updatedRecords.size();
	}

	/**
	 * Advances only while position is below the key count: with 3 keys, calls from 0 reach 1, 2
	 * and 3, and a fourth call returns false.
	 */
	public boolean next() throws JRemoteException{
		boolean moved = false;
		if (position < keys.size()) {
			position++;
			moved = true;
		}
		return moved;
	}

	public boolean previous() throws JRemoteException{
		boolean moved = false;
		if (position > 1) {
			position--;
			moved = true;
		}
		return moved;
	}
	
	public boolean hasNext() throws JRemoteException {
		return (position < keys.size());
	}

	public boolean hasPrevious() throws JRemoteException {
		return (position > 1);
	}

	public int  getPosition(){
		return position;
	}
	
	public void goToPosition(int position){
		this.position = position;
	}
	@Override
	public void writeObject(JBaseObjectWriter out, int version) throws IOException {
		out.writeInt(id);
		if (id >= 0) {
			//keys
			out.writeInt(keys.size());
			 ListIterator<String> itKeys = keys.listIterator();
			while(itKeys.hasNext()){
				out.writeObject(itKeys.next());
			}
			//records
			out.writeInt((hasRecords)? 1 : 0);
			if(hasRecords){
				out.writeInt(records.size());
				ListIterator<JDynArray> itRecords = records.listIterator();
				while(itRecords.hasNext()){
					out.writeObject(itRecords.next());
				}
				// update records numbers. Sparse list containing positions of updated records.
				out.writeInt(updatedRecords.size());
				Iterator<Integer> itUpdated = updatedRecords.iterator();
				while(itUpdated.hasNext()){
					out.writeInt(itUpdated.next());
				}

			}
		}
	}
	@Override
	public void readObject(JBaseObjectReader in, int version)
			throws IOException, ClassNotFoundException {
		id = in.readInt();
		if (id >= 0) {
			//keys
			int numKeys = in.readInt();
			keys.clear();
			((ArrayList<String>)keys).ensureCapacity(numKeys);
			for(int i = 0; i < numKeys; i++){
				keys.add(in.readString());
			}
			//records
			hasRecords = (in.readInt() == 1);
			if (hasRecords) {
				int numRecords = in.readInt();
				records.clear();
				((ArrayList<JDynArray>)records).ensureCapacity(numRecords);
				for(int i = 0; i < numRecords; i++){
					JDynArray jdRecord = new JDynArray();
					jdRecord =  (JDynArray)in.readObject(jdRecord);
					records.add(jdRecord);
				}
				// update records numbers
				int nUpdated = in.readInt();
				this.updatedRecords.clear();
				if (nUpdated > 0) {
					for (int i=0; i<nUpdated; i++) {
						this.updatedRecords.add(in.readInt());
					}
				}
			}
		}
		// Each read resets the cursor to before the first key, so next must be called before
		// getKey.
		position = 0;
	}
	/*
		PRIVATE METHODS
	*/
	private List<String> listFromArray(JDynArray keys){
		// Copies attributes 1 through n of the JDynArray, so the resulting list is 0-based while
		// the array is indexed from 1.
		int n = keys.getNumberOfAttributes();
		List<String> listOfKeys = new ArrayList<String>(n);
		for(int i = 1; i <= n; i++){
			listOfKeys.add(keys.get(i));
		}
		return listOfKeys;
	}
	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.SelectList;
	}
	@Override
	public int getVersion() {
		return 1;
	}
}
