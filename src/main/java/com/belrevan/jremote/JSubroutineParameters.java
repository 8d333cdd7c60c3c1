/*
 * Serializes a list of JDynArray parameters as a count, then two zero ints and the object for each
 * entry. readObject consumes the same layout, drops the two ints and rebuilds the list from
 * scratch.
 */
package com.belrevan.jremote;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;

import java.io.IOException;
import java.util.ArrayList;

public class JSubroutineParameters extends ArrayList<JDynArray> implements JBaseSerializable {

	@Override
	public int getType() {
		return TYPE.ParameterList;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
		writer.writeInt(this.size());
		for (int i = 0; i < this.size(); i++) {
			JDynArray da = this.get(i);
			writer.writeInt(0); // empty Id
			writer.writeInt(0); // empty PosID
			writer.writeObject(da);
		}
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
		int size = reader.readInt();
		this.clear();
		for (int i = 0; i < size; i++) {
			// Both ints are read and dropped so that the next read starts on the array object.
			reader.readInt();
			reader.readInt();
			JDynArray da = new JDynArray();
			reader.readObject(da);
			this.add(i, da);
		}
	}

}
