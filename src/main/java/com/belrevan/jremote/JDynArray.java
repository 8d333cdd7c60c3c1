package com.belrevan.jremote;

import com.belrevan.jremote.io.IByteObject;
import com.belrevan.jremote.io.charset.JbasePrivateUseCharset;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * jBASE dynamic array.
 *
 * This class handles a jBASE dynamic array exactly in the same way as a jBASE 
 * dynamic array is handled under jBASE.
 * 
 */
public class JDynArray implements IByteObject {
	/**
	 * Data occupies bytes 0 to _length - 1 of _dynArray. The cursor runs from _startIndex
	 * inclusive to _endIndex exclusive. Nearly every method resets and moves it, including reads
	 * and toString, so no public call depends on where an earlier one left it. Concurrent use of
	 * one instance, even read-only, needs outside locking.
	 */
	private static final Logger logger = Logger.getLogger(JDynArray.class.getName());

	// jBASE attribute marker
	private static final byte AM = (byte)0xFE;
	// jBASE value marker
	private static final byte VM = (byte)0xFD;
	// jBASE sub value marker
	private static final byte SVM = (byte)0xFC;
	// Empty byte array
	private static final byte[] EMPTY_ARRAY = new byte[]{};
 	// Byte array output stream buffer size.
 	private static final int BUFFER_INCREMENT = 64;
 	
	// The internal data buffer used to store the dynamic array data
	private ByteBuffer _dynArray = ByteBuffer.allocate(BUFFER_INCREMENT);
	
	// The encoder used for converting Strings to bytes
	private CharsetEncoder _encoder = (new JbasePrivateUseCharset()).newEncoder();
	
	// The decoder used for converting bytes to Strings
	private CharsetDecoder _decoder = (new JbasePrivateUseCharset()).newDecoder();
	
	// The length of the data held by this class
	private int _length = -1;
	
	// The starting index of the current element the class is accessing. In jBASE terms,
	// this is a reference to the cursor.
	private int _startIndex = -1;
	// The end index of the current element the class is accessing. In jBASE terms,
	// this is a reference to the cursor.
	private int _endIndex = -1;
 	
 	/**
 	 * Create a new dynamic array with no initial data.
 	 */
 	public JDynArray() {
  		// Every constructor starts from zero length rather than the -1 field default. With -1,
  		// getBytes() would try to allocate a negative-size array.
  		_length = 0;
 		stringRepr = null;
 	}
 	
 	/**
 	 * Load this dynamic array with the byte data passed in.
 	 * 
 	 * @param dynArray The byte[] of data to load this dynamic 
 	 * array with.
 	 */
 	public JDynArray(byte[] dynArray) {
 		_length = 0;
 		if (dynArray != null) {
 	 		// Grows the buffer first when the data exceeds the initial 64 bytes. put copies the
 	 		// bytes, so later changes to the caller's array do not reach this object.
 	 		checkBuffer(dynArray.length);
 			_length = dynArray.length;
 			// Get rid of anything that may be in the buffer
 			_dynArray.clear();
 			// This leaves the buffer position at the data length, the same convention
 			// setByteBuffer reads back as the length.
 			_dynArray.put(dynArray);
 		}
 		stringRepr = null;
 	 }
 	
  	/**
 	 * Load this dynamic array with the String passed in.
 	 * 
 	 * @param strElement The String to load this dynamic 
 	 * array with.
 	 */
 	public JDynArray(String strElement) {
 		// Null coders keep the default jBASE encoder and decoder. The encoded string is stored as
 		// one block, so any marker bytes it encodes to split it into attributes, values and sub
 		// values.
 		this(null, null, strElement);
 	 }
 	
   	/**
 	 * Load this dynamic array with the String passed in.
   	 * 
  	 * @param cs The charset to use for character encoding
  	 * @param strElement The String to load this dynamic 
 	 * array with.
 	 */
 	public JDynArray(Charset cs, String strElement) {
 		this();
 		// Setup the encoder and decoder based on the given charset
 		setCharset(cs);
 		// On an empty array, replacing attribute 1 writes the encoded string at offset 0. A null
 		// string leaves the array empty.
 		replace(strElement, 1);
 	}

 	/**
 	 * Load this dynamic array with the String passed in.
 	 * 
 	 * @param encoder 
 	 * @param decoder
 	 * @param strElement The String to load this dynamic 
	 * array with.
	 */
	public JDynArray(CharsetEncoder encoder, CharsetDecoder decoder, String strElement) {
		this();
		if (encoder != null) {
			_encoder = encoder;
		}
		if (decoder != null) {
			_decoder = decoder;
		}
		
		// A null string leaves the array empty.
		if (strElement != null) {
			try {
				resetCursor();
				// encode returns a buffer positioned at 0 with its limit at the encoded length, so
				// limit() sizes the copy.
				ByteBuffer buf = _encoder.encode(CharBuffer.wrap(strElement));
				byte[] newBytes = new byte[buf.limit()];
				buf.get(newBytes);
				// After resetCursor on an empty array the cursor is 0..0, so the bytes land at
				// offset 0.
				insertBytes(newBytes);
			} catch (CharacterCodingException e) {
				// With assertions disabled the failure is only logged, and the array stays empty.
				logger.log(Level.SEVERE, "Problem with encoder", e);
				assert(false);
			}
		}
		stringRepr = null;
	}
	
	/**
	 * Set the character set used for this arrays encoder and decoder
	 * @param charset
	 */
	public void setCharset(Charset charset) {
		if (charset != null) {
			// The given charset becomes the base of a new JbasePrivateUseCharset. A null charset
			// leaves both coders unchanged.
			Charset jb = new JbasePrivateUseCharset(charset);
			_encoder = jb.newEncoder();
			_decoder = jb.newDecoder();
		}
	}
	
	/**
	 * Set the CharSet encoder
	 * @param encoder
	 */
	public void setCharsetEncoder(CharsetEncoder encoder) {
		// A null encoder is ignored and the current one kept.
		if (encoder != null) {
			_encoder = encoder;
		}
	}

	/**
	 * Set the CharSet decoder
	 * @param decoder
	 */
	public void setCharsetDecoder(CharsetDecoder decoder) {
		// A null decoder is ignored and the current one kept.
		if (decoder != null) {
			_decoder = decoder;
		}
	}
	
	/**
	 * Get the start index of this dynamic array.
	 * 
	 * @return The start index of this dynamic array.
	 */
	protected int getStartIndex() {
		return _startIndex;
	}
	
	/**
	 * Get the end index of this dynamic array.
	 * 
	 * @return The end index of this dynamic array.
	 */
	protected int getEndIndex() {
		return _endIndex;
	}
	
	/**
	 * Set the start index.
	 * 
	 * @param idx The start index position
	 */
	protected void setStartIndex(int idx) {
		_startIndex = idx;
	}
	
	/**
	 * Set the end index.
	 * 
	 * @param idx The end index position
	 */
	protected void setEndIndex(int idx) {
		_endIndex = idx;
	}
 	
	/**
 	 * Get the entire contents of this dynamic array as a byte[].
 	 * 
 	 * @return The byte[] representation of this dynamic array
 	 */
	@Override
 	public byte[] getBytes() {
 		// Copies all stored bytes regardless of the cursor. The buffer position ends at _length.
 		byte[] buf = new byte[_length];
 		_dynArray.rewind();
 		_dynArray.get(buf);
 		return buf;
	}
	
	/**
	 * (Internal use only) Get the data held in this dynamic array as a ByteBuffer.
	 * 
	 * @return The ByteBuffer containing the dynamic array data
	 * @exception java.io.IOException
	 */
	@Override
	public ByteBuffer getByteBuffer() throws IOException {
		// This is the live internal buffer, not a copy. Writes through it change this array, and
		// its position is whatever the last operation left.
		return _dynArray;
	}
	
	/**
	 * (Internal use only) Initialise this class with data held in a {@link java.nio.ByteBuffer}.
	 * 
	 * @param byteBuffer The dynamic array stored in a ByteBuffer
	 * @exception java.io.IOException
	 */
	@Override
	public void setByteBuffer(ByteBuffer byteBuffer) throws IOException {
		// The caller's buffer becomes the storage itself, and its current position is taken as the
		// data length. It must therefore be handed over after writing and before any flip; a
		// flipped buffer reads as empty.
		_dynArray = byteBuffer;
		_length = _dynArray.position();
	}
 	
 	/**
 	 * Cached result of toString. The insert, replace and delete paths set it back to null so the
 	 * next toString rebuilds it.
 	 */
 	private String stringRepr = null;
 	
	/**
	 * Get the entire contents of this dynamic array as a String, including attribute, 
 	 * values and sub value markers where necessary.
	 * <br><br>
	 * Each attribute is prefixed with &lt;a&gt;, each value with &lt;a,v&gt; and each 
	 * sub value with &lt;a,v,s&gt; where there is more than one of them.<br><br>
	 * <em>NOTE:</em> The dynamic characters used to distinguish between attribure, value and 
	 * sub value are not part of this string.
	 * 
	 * @return The String representation of the dynamic array
	 */
	@Override
 	public String toString() {
 		if (stringRepr != null) {
 			return stringRepr;
 		}
 		
 		// Labels appear only where an attribute has more than one value, or a value more than one
 		// sub value. "A" VM "B" gives "<1><1,1>A<1,2>B", and an empty array gives "".
 		StringBuilder str = new StringBuilder();
 		for (int a = 1; a <= getNumberOfAttributes(); a++) {
 			str.append("<").append(a).append(">");
 			for (int v = 1; v <= getNumberOfValues(a); v++) {
 				// Append value marker if necessary
 				if (getNumberOfValues(a) > 1) {
 					str.append("<").append(a).append(",").append(v).append(">");
 				}
 				for (int s = 1; s <= getNumberOfSubValues(a, v); s++) {
 					// Append sub value marker if necessary
 					if (getNumberOfSubValues(a, v) > 1) {
 	 					str.append("<").append(a).append(",").append(v).append(",").append(s).append(">");
 					}
 					str.append(get(a, v, s));
 				}
 			}
 		}
 		
 		return stringRepr = str.toString();
 	}
  	
	/**
	 * Return the no of attributes this dynamic array holds.
 	 * 
	 * @return Returns the no of attributes this dynamic array holds.
	 */
	public int getNumberOfAttributes() {
		// Counts over the whole array, so an empty array reports 0, not 1.
		resetCursor();
		return dcount(_dynArray, AM, _startIndex, _endIndex);
	}
 	
	/**
	 * Return the no of values this dynamic array holds for a specific 
 	 * attribute.
	 * 
	 * @param attribute The attribute number to retrieve the no of values for.
	 * @return The no of values in the specified attribute 
	 */
	public int getNumberOfValues(int attribute) {
		resetCursor();
		// Attribute 0 leaves the cursor over the whole array, so value marks in every attribute
		// are counted. A missing attribute leaves an empty range and a count of 0.
		moveCursorToElement(AM, attribute);
		return dcount(_dynArray, VM, _startIndex, _endIndex);
	}
	
	/**
	 * Return the no of sub values this dynamic array holds for a specific 
 	 * attribute.
	 * 
	 * @param attribute The attribute number to retrieve the no of values for.
 	 * @param value The value number to retrieve the no of sub values for.
	 * @return The no of sub values in the specified attribute and value 
	 */
	public int getNumberOfSubValues(int attribute, int value) {
		resetCursor();
		moveCursorToElement(AM, attribute);
		moveCursorToElement(VM, value);
		return dcount(_dynArray, SVM, _startIndex, _endIndex);
	}
 	
	/**
	 * Retrieve element from the dynamic array given just the attribute 
	 * position. 
 	 * 
	 * @param attribute The attribute number to retrieve.
	 * @return A string representing the element at the given location 
	 * or null if the attribute is 0. 
	 */
	public String get(int attribute) {
		// Only 0 yields null. A negative position reaches getBytes, which returns an empty array,
		// so the result is "" instead.
		if (attribute == 0) {
			return null;
		}
		return getString(attribute, 0, 0);
	}
	
	/**
	 * Retrieve element from the dynamic array given just the attribute and
	 * value position.
 	 * 
 	 * @param attribute The attribute number to retrieve.
	 * @param value The value number to retrieve.
 	 *
	 * @return A string representing the element at the given location 
	 * or null if the attribute or value is 0. 
	 */
	public String get(int attribute, int value) {
		if (attribute == 0 || value == 0) {
			return null;
		}
		return getString(attribute, value, 0);
	}
	
	/**
	 * Retrieve element from the dynamic array given the attribute, value and 
	 * sub value position.
 	 * 
 	 * @param attribute The attribute  number to retrieve.
	 * @param value The value number to retrieve.
	 * @param subvalue The subvalue number to retrieve.
 	 *
	 * @return A string representing the element at the given location 
	 * or null if the attribute, value or sub value is 0. 
	 */
	public String get(int attribute, int value, int subvalue) {
		if (attribute == 0 || value == 0 || subvalue == 0) {
			return null;
		}
		return getString(attribute, value, subvalue);
	}

	private String getString(int attribute, int value, int subvalue) {
		String s = null;
		try {
			byte[] bytes = getBytes(attribute, value, subvalue);
			s = _decoder.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			// With assertions disabled, a decoding failure is logged and the getter returns null.
			logger.log(Level.SEVERE, "Problem with decoder", e);
			assert(false);
		}
		return s;
	}
	
	/**
	 * (Internal Use Only) Retrieve a byte[] element given just the 
 	 * attribute position.
	 * 
	 * @param attribute The attribute number to retrieve.
	 *
	 * @return A byte[] representing the element at the given location 
	 * or a zero length byte[] if the element could not be found. 
	 */
	protected byte[] getBytes(int attribute) {
		return getBytes(attribute, 0, 0);
	}
	
	/**
	 * (Internal Use Only) Retrieve a byte[] element given just the 
	 * attribute and value position.
 	 * 
 	 * @param attribute The attribute number to retrieve.
	 * @param value The value number to retrieve.
 	 * 
	 * @return A byte[] representing the element at the given location 
 	 * or a zero length byte[] if the element could not be found.
	 */
	protected byte[] getBytes(int attribute, int value) {
		return getBytes(attribute, value, 0);
	}
 	
	/**
 	 * (Internal Use Only) Retrieve a byte[] element given the 
	 * attribute, value and sub value position.
	 * 
 	 * @param attribute The attribute  number to retrieve.
 	 * @param value The value number to retrieve.
	 * @param subvalue The subvalue number to retrieve.
	 * 
 	 * @return A byte[] representing the element at the given location 
	 * or a zero length byte[] if the element could not be found.
	 */
 	protected byte[] getBytes(int attribute, int value, int subvalue) {
 		// Any negative position yields an empty array. A 0 position skips that level, so
 		// getBytes(2, 0, 0) returns all of attribute 2, including its value and sub value marks.
 		if (attribute < 0) {
			return EMPTY_ARRAY;
		}
		
		if (value < 0) {
			return EMPTY_ARRAY;
		}
		
		if (subvalue < 0) {
			return EMPTY_ARRAY;
		}
 		
		resetCursor();
		moveCursorToElement(AM, attribute);
		moveCursorToElement(VM, value);
		moveCursorToElement(SVM, subvalue);
		// A missing element leaves start equal to end, giving a zero-length result.
		byte[] buf = new byte[_endIndex - _startIndex];
		// Save processing time, location rewind mark if
 		// the start index is gt 0.
		if (_startIndex > 0) {
			// rewind() and position(0) reach the same place, so the read always starts at the
			// element's first byte.
			_dynArray.position(_startIndex);
		} else {
			_dynArray.rewind();
		}
		
		_dynArray.get(buf);
 		return buf;
 	}
 	
	/**
	 * Delete the specified attribute from the dynamic array.
	 * 
	 * @param attribute The attribute number to delete.
	 */
	public void delete(int attribute) {
		delete(attribute, 0, 0);
	}
	
	/**
	 * Delete the specified attribute and value from the dynamic array.
	 * 
	 * @param attribute The attribute  number to delete.
	 * @param value The value number to delete.
	 */
	public void delete(int attribute, int value) {
		delete(attribute, value, 0);
	}
 	
	/**
	 * Delete the specified attribute, value and sub value from the 
	 * dynamic array.
	 * 
	 * @param attribute The attribute  number to delete.
	 * @param value The value number to delete.
	 * @param subvalue The subvalue number to delete.
	 */
	public void delete(int attribute, int value, int subvalue) {
 		// Removes the element and one adjoining separator. A non-empty element followed by its
 		// own-level separator loses that following separator; otherwise a matching separator just
 		// before it goes instead. With "A" AM "B" AM "C", delete(2) keeps offsets 0..1 and 4,
 		// giving "A" AM "C". delete(3) drops offsets 3..4, giving "A" AM "B".
 		stringRepr = null;
		
		// Initialise the cursor to the correct location
		resetCursor();
		moveCursorToElement(AM, attribute);
		moveCursorToElement(VM, value);
		moveCursorToElement(SVM, subvalue);
		
		// Determine which character is being deleted. Assume it
		// is AM until proven otherwise 
		byte prevChar = 0;
		// The byte after the element, or 0 when the element ends the data.
		byte separatorByte = _endIndex < _length ? _dynArray.get(_endIndex) : 0;
		byte separator = AM;
		boolean removePrecedingSeparator = false;
		
		// The preceding byte is read only when the element does not start the data; otherwise
		// prevChar stays 0 and matches no separator.
		if (_startIndex > 0) {
			prevChar = _dynArray.get(_startIndex - 1);
		}
		
		if (separator == prevChar) {
			removePrecedingSeparator = true;
		}

		// When deleting a value, a preceding sub value mark also counts as removable. The
		// following byte must still be a value mark.
		if (value > 0) {
			// Its not an attribute we are deleting
			removePrecedingSeparator = false;
			separator = VM;
			if (prevChar == VM || prevChar == SVM) {
				removePrecedingSeparator = true;
			}
		}
		
		// For a sub value, only sub value marks on either side qualify.
		if (subvalue > 0) {
			// Its not an attribute we are deleting
			removePrecedingSeparator = false;
			separator = SVM;
			if (prevChar == SVM) {
				removePrecedingSeparator = true;
			}
		}
			
		int separatorIndex = _endIndex;
		if (separatorByte == separator && _startIndex != _endIndex && _endIndex < _length) {
			// Remove the delimiting token
			separatorIndex++;
			removePrecedingSeparator = false;
		}
		
		// Copy the old memory
		ByteBuffer oldData = _dynArray.duplicate();
		oldData.rewind();
 		// Saved because _length is reset to 0 for the rebuild.
 		int savedLength = _length;
 		
 		_dynArray.clear();
 		_length = 0;
		// With length and end both 0, the first insertBytes writes at offset 0 and the second
		// appends right after it.
		_endIndex = 0;
		
		// Stepping the start back one drops the preceding separator from the kept prefix.
		if (removePrecedingSeparator && _startIndex > 0) {
			_startIndex--;
		}
		
		byte[] buf = new byte[_startIndex];
		oldData.get(buf);
		insertBytes(buf);
 		
		buf = new byte[savedLength - separatorIndex];
 		oldData.position(separatorIndex);
 		oldData.get(buf, 0, (savedLength - separatorIndex));
 		
 		insertBytes(buf);
	}	

	/**
	 * Insert a new value into the dynamic array at the given attribute marker.
	 * Any existing value/s at that attribute mark will be moved down 
	 * the dynamic hierarchy appropriately.
 	 * 
 	 * @param str The string to insert into this dynamic array
 	 * @param attribute The attribute number to insert the value into.
 	 */
	public void insert(String str, int attribute) {
		stringRepr = null;

 		try {
			if (str != null) {
 				ByteBuffer buf = _encoder.encode(CharBuffer.wrap(str));
 				byte[] newBytes = new byte[buf.limit()];
 				buf.get(newBytes);
 				insertBytes(newBytes, attribute);
 			}
 		} catch (CharacterCodingException e) {
 			logger.log(Level.SEVERE, "Problem with encoder", e);
 			assert(false);
		}
	}

 	/**
 	 * Insert a new value into the dynamic array at the given attribute
 	 * and value marker.
 	 * Any existing value/s at that attribute and value mark will be moved
 	 * down the dynamic array hierarchy appropriately.
 	 * 
	 * @param str The string to insert into this dynamic array
 	 * @param attribute The attribute number to insert the value into.
 	 * @param value 	The value number to insert the value into.
 	 */
	public void insert(String str, int attribute, int value) {
		stringRepr = null;

 		try {
			if (str != null) {
 				ByteBuffer buf = _encoder.encode(CharBuffer.wrap(str));
 				byte[] newBytes = new byte[buf.limit()];
 				buf.get(newBytes);
 				insertBytes(newBytes, attribute, value);
 			}
 		} catch (CharacterCodingException e) {
 			logger.log(Level.SEVERE, "Problem with encoder", e);
 			assert(false);
		}
	}

 	/**
 	 * Insert a new value into the dynamic array at the given attribute,
 	 * value and sub value marker.
 	 * Any existing value/s at that attribute, value and sub value mark
 	 * will be moved down the dynamic array hierarchy appropriately.
 	 * 
	 * @param str The string to insert into this dynamic array
 	 * @param attribute The attribute number to insert the value into.
 	 * @param value 	The value number to insert the value into.
 	 * @param subvalue 	The subvalue number to insert the value into.
 	 */
	public void insert(String str, int attribute, int value, int subvalue) {
		stringRepr = null;
		try {
			if (str != null) {
 				ByteBuffer buf = _encoder.encode(CharBuffer.wrap(str));
 				byte[] newBytes = new byte[buf.limit()];
 				buf.get(newBytes);
 				insertBytes(newBytes, attribute, value, subvalue);
 			}
 		} catch (CharacterCodingException e) {
 			logger.log(Level.SEVERE, "Problem with encoder", e);
 			assert(false);
		}
	}

 	/**
 	 * (Internal use only) Insert a new byte[] value into the dynamic 
 	 * array at the given attribute number.
 	 * Any existing value/s at that attribute mark will be moved down the
 	 * dynamic array hierarchy appropriately.
 	 * 
	 * @param b The byte[] to insert into this dynamic array
 	 * @param attribute The attribute number to insert the value into.
	 */
	protected void insertBytes(byte[] b, int attribute) {
		stringRepr = null;
 		resetCursor();
 		// An existing attribute is shifted down, not overwritten. Inserting "X" at attribute 2 of
 		// "A" AM "B" gives "A" AM "X" AM "B". Attribute 0 behaves like 1.
 		insertElement(AM, attribute);
		insertBytes(b);
	}
	

	 /**
 	 * (Internal use only)  Insert a new value into the dynamic array at the 
 	 * given attribute and value marker.
 	 * Any existing value/s at that attribute and value mark will be moved
 	 * down the dynamic array hierarchy appropriately.
 	 * 
	 * @param b The byte[] to insert into this dynamic array
 	 * @param attribute The attribute number to insert the value into.
 	 * @param value 	The value number to insert the value into.
	 */
	protected void insertBytes(byte[] b, int attribute, int value) {
		stringRepr = null;
 		resetCursor();

 		replaceElement(AM, attribute);
 		
 		// The attribute is located, or padded into existence, before a value slot is opened. With
 		// attribute 0 or negative, no value slot is opened and the bytes go at the cursor
 		// replaceElement left; for 0 that is the end of the array.
 		if (attribute > 0) {
			insertElement(VM, value);
 		}
 		insertBytes(b);
	}

 	/**
 	 * (Internal use only)  Insert a new value into the dynamic array at the 
 	 * given attribute, value and sub value marker.
 	 * Any existing value/s at that attribute, value and sub value mark will 
 	 * be moved down the dynamic array hierarchy appropriately.
 	 * 
	 * @param b The byte[] to insert into this dynamic array
 	 * @param attribute The attribute number to insert the value into.
 	 * @param value 	The value number to insert the value into.
	 * @param subvalue 	The subvalue number to insert the value into.
 	 */
	protected void insertBytes(byte[] b, int attribute, int value, int subvalue) {
		stringRepr = null;
 		resetCursor();

 		replaceElement(AM, attribute);
 		
 		if (attribute > 0) {
			replaceElement(VM, value);
 		}
 		
 		// A sub value slot is opened only when both attribute and value are positive.
 		if (attribute > 0 && value > 0) {
			insertElement(SVM, subvalue);
 		}
 		
 		insertBytes(b);
	}

	/**
 	 * Insert a new value into the dynamic array at the current marker 
 	 * position.
 	 * 
 	 * @param newBytes The new byte[] element to insert into this dynamic array
 	 */
	protected void insertBytes(byte[] newBytes) {
		// Inserts at _endIndex, just after the current element, and shifts the tail right. _length
		// and _endIndex grow by the inserted size while _startIndex stays, so the cursor spans the
		// old element plus the new bytes.
		stringRepr = null;
 		checkBuffer(newBytes.length);
		
		byte[] dataAfter = new byte[_length - _endIndex];
 		
		if (_endIndex > 0) {
			_dynArray.position(_endIndex);
 		} else {
 			_dynArray.rewind();
 		}

		// Copy the existing data after the end of the inserted data
 		_dynArray.mark();
		// The tail is copied out before the put so the new bytes cannot overwrite it. reset
		// returns to _endIndex for the write.
		_dynArray.get(dataAfter);
 		
		_dynArray.reset();
		
		// Insert the new data
		_dynArray.put(newBytes);

		if (dataAfter != null) {
			_dynArray.put(dataAfter);
 		}
 		
		_length += newBytes.length;
		_endIndex += newBytes.length;
 	}
 	
	 
	/**
	 * Replace a string value in the dynamic array at the given 
	 * attribute marker.
 	 * Any existing value/s at that attribute mark will be moved 
	 * down the dynamic array hierarchy appropriately.
	 * 
	 * @param str The new String to replace in this dynamic array
	 * @param attribute The attribute number to replace the value into.
	 */
	public void replace(String str, int attribute) {
 		replace(str, attribute, 0, 0);
	}
	
 	 /**
	 * Replace a string value in the dynamic array at the given 
	 * value marker.
 	 * Any existing value/s at that value mark will be moved 
	 * down the dynamic array hierarchy appropriately.
	 * 
	 * @param str The new String to replace in this dynamic array.
 	 * @param attribute The attribute number to replace the value into.
 	 * @param value 	The value number to replace the value into.
	 */
	public void replace(String str, int attribute, int value) {
 		replace(str, attribute, value, 0);
 	}
	
	/**
	 * Replace a string value in the dynamic array at the given 
	 * sub value marker.
 	 * Any existing value/s at that sub value mark will be moved 
	 * down the dynamic array hierarchy appropriately.
	 * 
	 * @param str The new String to replace in this dynamic array.
 	 * @param attribute The attribute number to replace the value into.
 	 * @param value 	The value number to replace the value into.
 	 * @param subvalue 	The subvalue number to replace the value into.
	 */
  	 public void replace(String str, int attribute, int value, int subvalue) {
 		try {
 			if (str != null) {
				ByteBuffer buf = _encoder.encode(CharBuffer.wrap(str));
				byte[] newBytes = new byte[buf.limit()];
				buf.get(newBytes);
 				replaceBytes(newBytes, attribute, value, subvalue);
			}
		} catch (CharacterCodingException e) {
			logger.log(Level.SEVERE, "Problem with encoder", e);
			assert(false);
		}
	}
	  
 	/**
 	 * (Internal use only) Replace a byte[] value in the dynamic array at the given 
 	 * attribute marker.
 	 * Any existing value/s at that attribute mark will be moved 
	 * down the dynamic array hierarchy appropriately.
	 * 
	 * @param b The byte[] to replace in this dynamic array
	 * @param attribute The attribute number to replace the value into.
	 */
	protected void replaceBytes(byte[] b, int attribute) {
		replaceBytes(b, attribute, 0, 0);
	}
	
 	 /**
	 * (Internal use only) Replace a byte[] value in the dynamic array at the given 
	 * value marker.
 	 * Any existing value/s at that value mark will be moved 
	 * down the dynamic array hierarchy appropriately.
	 * 
	 * @param b The byte[] to replace in this dynamic array.
 	 * @param attribute The attribute number to replace the value into.
 	 * @param value 	The value number to replace the value into.
	 */
	protected void replaceBytes(byte[] b, int attribute, int value) {
 		replaceBytes(b, attribute, value, 0);
  	}
	
	/**
 	 * (Internal use only) Replace a byte[] value in the dynamic array at the given 
 	 * sub value marker.
 	 * Any existing value/s at that sub value mark will be moved 
	 * down the dynamic array hierarchy appropriately.
	 * 
	 * @param b The byte[] to replace in this dynamic array.
 	 * @param attribute The attribute number to replace the value into.
 	 * @param value 	The value number to replace the value into.
 	 * @param subvalue 	The subvalue number to replace the value into.
	 */
  	 protected void replaceBytes(byte[] b, int attribute, int value, int subvalue) {
 		// Missing levels are padded with separators: replacing attribute 3 of "A" with "X" gives
 		// "A" AM AM "X". A negative position appends a new element: attribute -1 of "A" AM "B"
 		// gives "A" AM "B" AM "X". A 0 position skips that level.
 		stringRepr = null;
 		
		resetCursor();
		replaceElement(AM, attribute);
		replaceElement(VM, value);
 		replaceElement(SVM, subvalue);
 		
 		// This is negative when the new bytes are shorter, in which case checkBuffer does not grow
 		// the buffer.
 		int currentElementLength = _endIndex - _startIndex;
 		checkBuffer(b.length - currentElementLength);
 
 		byte[] dataAfter = new byte[_length - _endIndex];
 		if (_endIndex > 0) {
			_dynArray.position(_endIndex);
 		} else {
 			_dynArray.rewind();
 		}
		
		// The tail is saved before b is written because a longer b would overrun it.
		_dynArray.get(dataAfter);
		
		if (_startIndex > 0) {
			_dynArray.position(_startIndex);
 		} else {
 			_dynArray.rewind();
 		}
		
		_dynArray.put(b);
		_dynArray.put(dataAfter);
		// Afterwards the cursor spans exactly the new bytes.
		_length = _length + b.length - currentElementLength;
		_endIndex = _endIndex + b.length - currentElementLength;
 	}
	 
 	/**
 	 * Count the appearances of token within the complete dynamic array.
 	 * 
 	 * @param token The token to be searched for and counted
 	 * @param attribute Start searching at the attribute position
 	 * @return The number of times the token occurs in the byte[]
 	 */
	public int count(String token, int attribute) {
		return count(token, attribute, 0);
	}
	
 	/**
 	 * Count the appearances of token within the complete dynamic array.
 	 * 
 	 * @param token The token to be searched for and counted
 	 * @param attribute Start searching at the attribute position
 	 * @param value Start searching at the value position
 	 * @return The number of times the token occurs in the byte[]
 	 */
	public int count(String token, int attribute, int value) {
		return count(token, attribute, value, 0);
	}
	
 	/**
 	 * Count the appearances of token within the complete dynamic array.
 	 * 
 	 * @param token The token to be searched for and counted
 	 * @param attribute Start searching at the attribute position
 	 * @param value Start searching at the value position
	 * @param subvalue Start searching at the subvalue position
 	 * @return The number of times the token occurs in the byte[]
 	 */
	public int count(String token, int attribute, int value, int subvalue) {
		// The token is encoded with this array's encoder, as the stored data is. A null token
		// throws NullPointerException.
		try {
			ByteBuffer buf = _encoder.encode(CharBuffer.wrap(token));
			byte[] tokenBytes = new byte[buf.limit()];
			buf.get(tokenBytes);
			return count(tokenBytes, attribute, value, subvalue);
		} catch (CharacterCodingException e) {
			logger.log(Level.SEVERE, "Problem with encoder", e);
			return 0;
		}
	}
	
  	/**
	 * Count the appearances of AM/VM/SVM within the complete dynamic array.
 	 * 
	 * @param token The token to be searched for and counted - either AM/VM/SVM
	 * @param attribute Start searching at the attribute position
 	 * @return The number of times the token occurs in the byte[]
 	 */
	protected int count(byte token, int attribute) {
		return count(token, attribute, 0);
	}
	
 	/**
	 * Count the appearances of AM/VM/SVM within the complete dynamic array.
 	 * 
	 * @param token The token to be searched for and counted - either AM/VM/SVM
	 * @param attribute Start searching at the attribute position
 	 * @param value Start searching at the value position
 	 * @return The number of times the token occurs in the byte[]
 	 */
	protected int count(byte token, int attribute, int value) {
		return count(token, attribute, value, 0);
	}
	
  	/**
	 * Count the appearances of AM/VM/SVM within the complete dynamic array.
 	 * 
	 * @param token The token to be searched for and counted - either AM/VM/SVM
	 * @param attribute Start searching at the attribute position
	 * @param value Start searching at the value position
	 * @param subvalue Start searching at the subvalue position
 	 * @return The number of times the token occurs in the byte[]
 	 */
	protected int count(byte token, int attribute, int value, int subvalue) {
		// Only the selected element's range is searched. 0 positions widen it to the enclosing
		// level, and a missing element gives 0.
		resetCursor();
		moveCursorToElement(AM, attribute);
		moveCursorToElement(VM, value);
		moveCursorToElement(SVM, subvalue);
		
		return count(_dynArray, token, _startIndex, _endIndex);
	}
	
  	/**
 	 * Count the appearances of token within the complete dynamic array.
 	 * 
 	 * @param token The token to be searched for and counted
 	 * @param attribute Start searching at the attribute position
 	 * @return The number of times the token occurs in the byte[]
 	 */
 	protected int count(byte[] token, int attribute) {
 		return count(token, attribute, 0);
 	}
 	
  	/**
 	 * Count the appearances of token within the complete dynamic array.
 	 * 
 	 * @param token The token to be searched for and counted
 	 * @param attribute Start searching at the attribute position
 	 * @param value Start searching at the value position
 	 * @return The number of times the token occurs in the byte[]
 	 */
 	protected int count(byte[] token, int attribute, int value) {
  		return count(token, attribute, value, 0);
  	}
  	
   	/**
 	 * Count the appearances of token within the complete dynamic array.
 	 * 
 	 * @param token The token to be searched for and counted
 	 * @param attribute Start searching at the attribute position
 	 * @param value Start searching at the value position
 	 * @param subvalue Start searching at the subvalue position
 	 * @return The number of times the token occurs in the byte[]
 	 */
  	 protected int count(byte[] token, int attribute, int value, int subvalue) {
		resetCursor();
		moveCursorToElement(AM, attribute);
		moveCursorToElement(VM, value);
		moveCursorToElement(SVM, subvalue);

		return count(_dynArray, token, _startIndex, _endIndex);
 	}	
	 
  	 /**
	 * Insert an element into the dynamic array. An element may consist of an
	 * attribute, value or sub value. The exact element type is dictated by the 
	 * token parameter passed in.
	 *  
	 */
	protected void insertElement(byte token, int newIndex) {
		// Opens a slot at newIndex within the cursor range and leaves an empty cursor on it. An
		// existing position gets a new separator at its start, shifting it and later elements
		// along. A position past the end is padded with separators, and a negative position
		// appends one. An empty range gets no separator, since its first element needs none.
		stringRepr = null;
		
		boolean cursorBefore = false;
		byte[] newTokens = EMPTY_ARRAY;
		
		int insPos = _endIndex;
		
		if (newIndex < 0) {
			if (_endIndex - _startIndex > 0) {
				newTokens = dups(-1, token);
			}
		} else {
			int currentTokens = count(_dynArray, token, _startIndex, _endIndex);
			int currentElements = currentTokens + 1;
			
			if (newIndex <= currentElements) {
				if (_endIndex - _startIndex > 0) {
					newTokens = dups(-1, token);
				}
				
				moveCursorToElement(token, newIndex);
				insPos = _startIndex;
 				cursorBefore = true;
			} else {
				int newQty = newIndex - currentElements;
				newTokens = dups(newQty, token);
			}
		}
		
		if (newTokens.length > 0) {
			_endIndex = insPos;
 			insertBytes(newTokens);
			// The cursor sits before the new separator, so the caller's bytes fill the freed slot
			// ahead of the shifted element.
			if (cursorBefore) {
				// If the cursor was moved to before the inserted tokens
				_endIndex = insPos;
			} else {
				_endIndex = insPos + newTokens.length;
			}
			_startIndex = _endIndex;
		}
	}
	
	/**
	 * Replace an element in the dynamic array. An element may consist of an
	 * attribute, value or sub value. The exact element type is dictated by the 
	 * token parameter passed in.
	 *  
	 */
	protected void replaceElement(byte token, int newIndex) {
		// Like insertElement, except that an existing position is only navigated to and never
		// shifted.
		stringRepr = null;
		byte[] newTokens = EMPTY_ARRAY;
		
		int insPos = _endIndex;
		
		if (newIndex < 0) {
			if (_endIndex - _startIndex > 0) {
				newTokens = dups(-1, token);
			}
		} else {
			int currentTokens = count(_dynArray, token, _startIndex, _endIndex);
			int currentElements = currentTokens + 1;
			
			if (newIndex <= currentElements) {
				moveCursorToElement(token, newIndex);
			} else {
				int newQty = newIndex - currentElements;
				newTokens = dups(newQty, token);
			}
		}
		
		if (newTokens.length > 0) {
			_endIndex = insPos;
 			insertBytes(newTokens);
  			_endIndex = insPos + newTokens.length;
			_startIndex = _endIndex;
		}
	}
	
	 /**
	 * Builds a block of byte tokens.
	 * 
	 * @param size Size of block to create. If this is <=-1 then only one token is created
	 * @param token The token to be placed in a block
	 * @return A byte[] consisting of a block of token of up to size long.
	 */
	protected static byte[] dups(int size, byte token) {
		// A negative size gives a single token, used for the -1 append position. A size of 0 gives
		// an empty array.
		byte[] b = EMPTY_ARRAY;
		if (size < 0) {
			b = new byte[1];
			b[0] = token;
			return b;
		}
		
		b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = token;
		}
		
		return b;
	}
	
 	/**
	 * Resets the cursor to the start of the dynamic array
	 */
	protected void resetCursor() {
		_startIndex = 0;
		_endIndex = _length;
	}
	
	/**
	 * Copy the buffer and increase its size if necessary.
	 * 
 	 * @param newDataLength The size of new data to be copied into the buffer
 	 *
 	 */
 	private void checkBuffer(int newDataLength) {
  	 	// Growth adds the old capacity, rounded down to a multiple of 64, on top of the required
  	 	// size. Capacity 64, length 60 and 10 new bytes give 134.
  	 	if (newDataLength + _length > _dynArray.capacity()) {
 	 		// The data is bytes 0 to _length, wherever the last read left the position.
 	 		ByteBuffer buf = _dynArray.duplicate();
 	 		buf.limit(_length).rewind();
	 		
	 		int bufferIncrement = ((_dynArray.capacity() / BUFFER_INCREMENT) * BUFFER_INCREMENT);
	 		_dynArray = ByteBuffer.allocate(newDataLength + _length + bufferIncrement);
	 		_dynArray.put(buf);
   	 	}
   	}
	
	/**
	 * (Internal Use Only) Moves the cursor to the specifed element. An element can be one of
	 * attribute, value or sub value, depending on the token passed in.
	 * 
	 * @param token
	 * @param element
	 * 
	 * @return True if the cursor was moved to the correct position otherwise false.
	 */
 	protected boolean moveCursorToElement(byte token, int element) {
		// Narrows the cursor to the element-th piece of the current range split by token; 0 or
		// negative leaves it unchanged. With "A" AM "B" AM "C", element 2 gives 2..3 and element 3
		// gives 4..5. Beyond the last element the cursor collapses to an empty range at the end
		// and false is returned, a result callers in this class ignore.
		if (element > 0) {
			int savedEndIndex = _endIndex;
			_endIndex = index(_dynArray, token, element, _startIndex, _endIndex);
			
			if (_endIndex < 0) {
				_endIndex = savedEndIndex;
				// Item no longer present. Locate the last item in the hierarchy
 				if (element > 1 && index(_dynArray, token, element - 1, _startIndex, _endIndex) == -1) {
					// Our parent attribute no longer exists, therefore we cannot move there
					_startIndex = _endIndex;
					return false;
				}
			}
			
			// lastIndex returns _startIndex - 1 when no token precedes _endIndex, so adding 1
			// keeps the first element's start unchanged.
			_startIndex = lastIndex(_dynArray, token, _startIndex, _endIndex) + 1;
		}
		
		return true;
	}

	/**
	 * Search bArray from the start index to the end index for the token location.
	 * If token is found, the index will be set to the token else -1 is returned.
	 * 
	 * @param bArray
	 * @param token
	 * @param nth
	 * @param startIndex 
	 * @param endIndex
	 * @return Returns the index of the token given.
	 */
	public static int index(ByteBuffer bArray, byte token, int nth, int startIndex, int endIndex) {
		// nth 0 returns startIndex, and a negative nth finds the first token. The result is -1
		// when the range holds fewer than nth tokens.
		if (nth == 0) {
			return startIndex;
		}
		
		int index = -1;
		int indices = 0;
		
		for (int idx = startIndex; idx < endIndex; idx++) {
			if (bArray.get(idx) == token) {
				indices++;
				if (nth < 0 || indices >= nth) {
					index = idx;
					break;
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Search bArray from the start index to the end index for the token location.
	 * If token is found, the index will be set to the token else -1 is returned.
	 * 
	 * @param bArray
	 * @param token
	 * @param nth
	 * @param startIndex 
	 * @param endIndex
	 * @return Returns the index of the token given.
	 */
	public static int index(ByteBuffer bArray, byte[] token, int nth, int startIndex, int endIndex) {
		// A negative nth finds the first match. The result is -1 when the token is empty, the
		// range is shorter than the token or holds fewer than nth matches.
		if (nth == 0) {
			return startIndex;
		}
		
		int index = -1;
			
		int tokenSize = token.length;

		// An empty token is never found.
		if (tokenSize == 0 || (endIndex - startIndex) < tokenSize) {
			return -1;
		}
		
		int i = 0;
		int j = startIndex;
		int tokenCount = 0;
		
		int maxIndexPos = endIndex - tokenSize + 1;
 		while (j < maxIndexPos && index == -1) {
 			// Search starting from j boundry position
			while (i < tokenSize && j < endIndex - tokenSize + 1) {
				i = 0;
 				// Check if the element matching what is being searched for starts at j
				while (i < tokenSize && bArray.get(j + i) == token[i]) {
					i++;
				}
 				if (i < tokenSize) {
					j++;
				} else if (i == tokenSize) {
	 				tokenCount++;
 					if (nth >= 0 && tokenCount < nth) {
  						j++;
  						i = 0;
  					} else {
 	 					index = j;
	 					break;
	 				}
				}
			}
		}

		return index;
	}
	
	 /**
	 * Search bArray from the end to the start for the token location.
	 * If token is found, the index will be set to the token. If not found the
	 * index before minIndex is returned.
	 * 
	 * @param bArray
	 * @param token
	 * @param minIndex The oldest value token can be
	 * @param fromIndex Starting point
	 * 
	 * @return Returns the last index of the token found or the index before minIndex if it was not found
	 */
	protected static int lastIndex(ByteBuffer bArray, byte token, int minIndex, int fromIndex) {
		// Scans backwards from fromIndex - 1 to minIndex. When nothing is found it returns
		// minIndex - 1.
		int idx = fromIndex;
		while (idx-- > 0 && idx >= minIndex) {
			if (bArray.get(idx) == token) {
				return idx;
			}
		}

		// Token not found
		return idx;
	}

 	/**
	 * Counts the occurance of a token within a given buffer
	 * 
	 * @param bArray Buffer of bytes
	 * @param token  The byte to be searched from
	 * @param startIndex Start searching from this index
	 * @param endIndex Stop searching at this index - 1
	 * 
	 * @return The number of occurances of the provided token value in bArray
	 */
 	protected static int count(ByteBuffer bArray, byte token, int startIndex, int endIndex) {
		int tokenCount = 0;
		for (int idx = startIndex; idx < endIndex; idx++) {
			if (bArray.get(idx) == token) {
				tokenCount++;
			}
		}
		
		return tokenCount;
	}

   	/**
	 * Counts the occurance of a token within a given array
	 * 
	 * @param bArray Buffer of bytes
	 * @param token  The byte to be searched from
	 * @param startIndex Start searching from this index
	 * @param endIndex End searching at this index
 	 * 
 	 * @return The number of occurances of the provided token value in bArray
 	 */
	protected static int count(ByteBuffer bArray, byte[] token, int startIndex, int endIndex) {
		int tokenCount = 0;
 		int idx = startIndex;
  		// Restarting one byte after each match start counts overlapping matches: "aa" in "aaa"
  		// counts 2.
  		while ((idx = index(bArray, token, 1, idx, endIndex)) >= 0) {
 			tokenCount++;
  			idx++;
 		}
 		
 		return tokenCount;
 	}
	
   	/**
   	 * The dynamic byte array equivalent of DCOUNT
	 * 
	 * @param bArray Buffer of bytes
	 * @param token The token to be searched for and counted
	 * @param startIndex 
	 * @param endIndex 
	 * 
 	 * @return The number of elements delimited by the provided token value in bArray
 	 */
	protected static int dcount(ByteBuffer bArray, byte token, int startIndex, int endIndex) {
		// The element count is separators plus one for a non-empty range, and 0 for an empty one.
		// "A" VM "B" gives 2, and so does a lone separator.
		int cnt = count(bArray, token, startIndex, endIndex);
		if (endIndex - startIndex > 0) {
			cnt++;
		}
		
		return cnt;
	}

   	/**
	 * The dynamic byte array equivalent of DCOUNT
	 * 
	 * @param bArray Buffer of bytes
	 * @param token The token to be searched for and counted
	 * @param startIndex 
	 * @param endIndex 
	 * 
 	 * @return The number of elements delimited by the provided token value in bArray
 	 */
	protected static int dcount(ByteBuffer bArray, byte[] token, int startIndex, int endIndex) {
		int cnt = count(bArray, token, startIndex, endIndex);
		if (endIndex - startIndex > 0) {
			cnt++;
		}
		
		return cnt;
	}
	
 	 /**
 	 * Compare this object for equality with another object. 
 	 * @param other The object to be compared to this object
 	 * @return True if the objects are equal otherwise false
 	 */
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		
		if (other instanceof JDynArray) {
			// Equality compares toString output, so arrays with the same decoded text and layout
			// are equal even under different charsets. hashCode hashes the same text to stay
			// consistent. Both calls move the cursors of both arrays.
			return toString().equals(((JDynArray)other).toString());
		}
 		
		return false;
	}
	
	@Override
 	public int hashCode() {
		return toString().hashCode();
	}
 }
