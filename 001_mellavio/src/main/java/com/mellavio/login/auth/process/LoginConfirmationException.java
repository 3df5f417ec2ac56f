/*
 * CAS authentication failure type with no fields or constructors of its own.
 */
package com.mellavio.login.auth.process;

import org.jasig.cas.authentication.AuthenticationException;

public class LoginConfirmationException extends AuthenticationException {
    private static final long serialVersionUID = 7487835035108753209L;
}
