/*
 * A checked exception that carries only a message, with no cause.
 */
package com.mellavio.cas.pm.exception;

public class TokenException extends Exception {
	private static final long serialVersionUID = 1L;

	public TokenException(String message) {
		super(message);
	}
}
