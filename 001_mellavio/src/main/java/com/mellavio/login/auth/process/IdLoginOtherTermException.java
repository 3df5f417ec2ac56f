/*
 * Authentication failure raised when a user id already has a session from another client address.
 */
package com.mellavio.login.auth.process;

import org.jasig.cas.authentication.AuthenticationException;

public class IdLoginOtherTermException extends AuthenticationException {
	private static final long serialVersionUID = 7487835035108753209L;
}
