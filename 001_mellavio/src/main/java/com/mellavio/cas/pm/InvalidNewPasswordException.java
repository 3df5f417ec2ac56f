/*
 * Unchecked exception with no added state; its constructors pass a message, a cause, or both to
 * RuntimeException, so callers need not declare it.
 */
package com.mellavio.cas.pm;

public class InvalidNewPasswordException extends RuntimeException {
	private static final long serialVersionUID = 1L;

		public InvalidNewPasswordException(String message) {
                super(message);
        }

        public InvalidNewPasswordException(String message, Throwable cause) {
                super(message, cause);
        }

        public InvalidNewPasswordException(Throwable cause) {
                super(cause);
        }
}
