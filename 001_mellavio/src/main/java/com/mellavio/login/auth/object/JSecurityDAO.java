/*
 * Contract for building the security challenge a user must answer for a given token type.
 */
package com.mellavio.login.auth.object;

import com.mellavio.cas.pm.flow.SecurityChallenge;

public interface JSecurityDAO {
    public SecurityChallenge getUserSecurityChallenge(final String username, final String tokenType);
}
