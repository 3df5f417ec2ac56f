/*
 * Login exception that the authentication handler throws while an id is still inside its
 * post-failure delay window.
 */
package com.mellavio.login.auth.process;

import javax.security.auth.login.LoginException;

public class LoginDelayException  extends LoginException {

    private static final long serialVersionUID = 7487835035108753209L;
    
    public LoginDelayException() {
    }

    public LoginDelayException(String msg) {
        super(msg);
    }

}
