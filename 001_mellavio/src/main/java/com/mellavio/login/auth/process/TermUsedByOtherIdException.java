/*
 * Authentication failure raised when a client address already has a session for a different user
 * id.
 */
package com.mellavio.login.auth.process;

import org.jasig.cas.authentication.AuthenticationException;

public class TermUsedByOtherIdException extends AuthenticationException {
    private static final long serialVersionUID = 7487835035108753209L;
}
