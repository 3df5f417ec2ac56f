/*
 * Checked exception with no added state; its constructors hand an optional message and cause to
 * Exception, so callers must catch or declare it.
 */
package com.mellavio.cas.pm;

public class InvalidIdentityException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidIdentityException() {
		super();
	}

	public InvalidIdentityException(String message) {
		super(message);
	}

	public InvalidIdentityException(String message, Throwable cause) {
		super(message, cause);
	}

	
}
