package com.telvinix;

/**
 * Failure of a module's set-up, such as a bad game.xml section or a tool that could not be built.
 */
public class TelvinixException extends Exception {
	private static final long serialVersionUID = 1L;

	public TelvinixException() {
		super();
	}
}
