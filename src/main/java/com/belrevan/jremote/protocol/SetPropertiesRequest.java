/*
 * Carries a set of properties to the peer as a SetPropertiesRequest message: writeObject sends a
 * count and then each key and its value as string objects, in the order of the Properties key set.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class SetPropertiesRequest extends JRemoteRequest {

	private Properties	_props	= null;

	public SetPropertiesRequest(Properties props) {
		_props = props;
	}

	@Override
	public int getType() {
		return TYPE.SetPropertiesRequest;
	}

	public void writeObject(JBaseObjectWriter writer, int version) throws IOException {
		// A null Properties is sent as count 0 with no entries, so the peer sees an empty set.
		writer.writeInt(_props != null ? _props.size() : 0);
		if (_props != null) {
			Iterator<Object> it = _props.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				writer.writeObject(key);
				writer.writeObject(_props.getProperty(key));
			}
		}
	}

	public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException {
	}
}
