/*
 * A checked exception that carries only a message, with no cause.
 */
package com.mellavio.cas.pm;

public class UserLockedOutException extends Exception {
	private static final long serialVersionUID = 1L;

	public UserLockedOutException(String message) {
		super(message);
	}
}
