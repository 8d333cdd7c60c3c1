package com.belrevan.jremote.protocol;

/**
 * Type 219, with no fields of its own; answered by a DateTimeResponse.
 */
public class DateTimeRequest extends JRemoteRequest {

	@Override
	public int getType() {
		return 219;
	}
	
}
