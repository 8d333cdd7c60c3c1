/*
 * Holds the subroutine name given at construction; with no setter, that name is fixed for the
 * spec's lifetime.
 */
package com.belrevan.jremote.jca.cci;

import javax.resource.cci.InteractionSpec;

/**
 * An interaction that calls the named subroutine.
 */
public class SubroutineInteractionSpec implements InteractionSpec {

	private static final long serialVersionUID = 1L;

	private String _subroutineName;

	public SubroutineInteractionSpec(String subroutineName) {
		_subroutineName = subroutineName;
	}

	public String getSubroutineName() {
		return _subroutineName;
	}
}
