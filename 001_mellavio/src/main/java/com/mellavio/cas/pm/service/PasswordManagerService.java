package com.mellavio.cas.pm.service;

import com.mellavio.cas.pm.UserLockedOutException;
import com.mellavio.cas.pm.flow.SecurityChallenge;

/**
 * Service layer for pm operations.
 */
public interface PasswordManagerService {

    /**
     * Gets a user security challenge.
     * @param username user to look up
     * @param type (answer or password token)
     * @return user's sec challenge
     */
    SecurityChallenge getUserSecurityChallenge(String username, String type);

    /**
     * Sets a user's security challenge.
     * @param username user to set
     * @param securityChallenge security challenge to set on user
     */
    void setUserSecurityChallenge(String username, SecurityChallenge securityChallenge);

    /**
     * Returns default security challenge installed.
     * @param username user to look up
     * @return the default security challenge installed
     */
    SecurityChallenge getDefaultSecurityChallenge(final String username);

    /**
     * Sets a user's password.
     * @param username user to set
     * @param password password to set for user
     */
    void setUserPassword(String username, String password);

    /**
     * Sets a user's password via change with validation of current password.
     * @param username user to change pass
     * @param oldpass old password
     * @param newpass new password
     * @throws UserLockedOutException if excessive attempts made
     */
    void changeUserPassword(String username, String oldpass, String newpass) throws UserLockedOutException;
}
