/*
 * A checked exception with only a message; JLoginDAO.delayAttempt declares it.
 */
package com.mellavio.cas.pm.exception;

public class UserIdException extends Exception {
	private static final long serialVersionUID = 1L;

	public UserIdException(String message) {
		super(message);
	}
}
