package com.belrevan.jremote;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JCursorImpl;
import com.belrevan.jremote.io.JRemoteObjectFactory;
import com.belrevan.jremote.io.JSelectListImpl;
import com.belrevan.jremote.protocol.JRemoteResponse;
import com.belrevan.jremote.protocol.JSelectListProt;

import java.io.IOException;

/**
 * This class holds the results of executing BASIC. 
 *
 */
public class JExecuteResults extends JRemoteResponse {
 	private JSelectListProt _selectListProt = null;
	private JDynArray _capturingVar = null;
	private JDynArray _settingVar = null;
	
	private JSelectListImpl selectList = null;
	private JCursor cursor = null;
	
	public JExecuteResults() {
	}
	
	public JExecuteResults(JSelectListProt selectListProt, JDynArray capturingVar, JDynArray settingVar) {
 		_selectListProt = selectListProt;
 		_capturingVar = capturingVar;
 		_settingVar = settingVar;
  }
	
	/**
	 * Get the jBASE object type
	 * @return jBASE object type.
	 */
	@Override
	public int getType() {
		return JRemoteObjectFactory.TYPE.RemoteExecuteResponse;
	}

	/**
	 * Get the jBASE object version
	 * @return jBASE object version.
	 */
	@Override
	public int getVersion() {
		return 0;
	}
	
	/**
	 * Write this objects byte data to the stream passed in
	 * @param buf The output byte stream
	 * @param version The JRemote protocol version number
	 * @exception java.io.IOException
	 */
	@Override
	public void writeObject(JBaseObjectWriter buf, final int version) throws IOException {
		// Field order must match readObject: select list, then CAPTURING, then SETTING.
		buf.writeObject(_selectListProt);
		buf.writeObject(_capturingVar);
 		buf.writeObject(_settingVar);
	}
	
	/**
	 * Read a byte stream from the input buffer and initialise this object.
	 * @param buf The input byte stream
	  * @param version The JRemote protocol version number
	 * @exception java.io.IOException
	 * @exception java.lang.ClassNotFoundException
	*/
	@Override
	public void readObject(JBaseObjectReader buf, final int version) throws IOException, ClassNotFoundException {
 		_selectListProt = (JSelectListProt)buf.readObject();

 		// Fresh arrays are filled here, so arrays returned to callers from earlier reads are left
 		// untouched.
 		_capturingVar = new JDynArray();
 		buf.readObject(_capturingVar);
 		
 		_settingVar = new JDynArray();
 		buf.readObject(_settingVar);
  	}
	
	/**
	 * Return the select list object 
	 * @return A reference to the results select list
	 */
	public JSelectList getReturnList() {
		// Built on the first call and reused afterwards. getCursor likewise builds its own
		// separate wrapper over the same list.
		if (selectList == null) {
 			selectList = new JSelectListImpl(null, _selectListProt);
		}
		
		return selectList;
	}

	/**
	 *
	 * @return The cursor used in this result set 
	 */
	public JCursor getCursor() {
 		if (cursor == null) {
 			cursor = new JCursorImpl(null, _selectListProt);
   		}
 		return cursor;
  	}
 	
 
	/**
	 * The data that will be returned to the SETTING variable if it has been used.
	 * @return The resultant SETTTING variable value returned from the invoked BASIC program
 	 */
	public JDynArray getSettingVar() {
  		// Null for an object made with the no-argument constructor and never read, or one built
  		// with a null SETTING array.
  		return _settingVar;
	}
	 	
	/**
	 * The data that will be returned to the CAPTURING variable if it has been used.
	 * @return The resultant CAPTURING variable value returned from the invoked BASIC program
	 */
 	public JDynArray getCapturingVar() {
		return _capturingVar;
	}

}
