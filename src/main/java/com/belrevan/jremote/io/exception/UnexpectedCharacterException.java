package com.belrevan.jremote.io.exception;

import java.io.IOException;

/**
 * The stream holds another character than the one its format calls for.
 */
public class UnexpectedCharacterException extends IOException {

	public UnexpectedCharacterException(char character) {
		super("Unexpected character: '" + character + "'");
	}
}
