/*
 * Fills the LdapServer contract without a directory: only the security-challenge lookup does real
 * work, by delegating to the injected JSecurityDAO. The modify, set-password and set-challenge
 * calls do nothing, password verification returns false, and the default challenge is null.
 */
package com.mellavio.cas.pm.service;

import com.mellavio.cas.pm.flow.SecurityChallenge;
import com.mellavio.cas.pm.ldap.LdapServer;
import com.mellavio.login.auth.object.JSecurityDAO;

import javax.naming.directory.ModificationItem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Non-ldap implementation of LdapServer that reads security challenges
 * through JSecurityDAO.
 */
public class EMLdapServer implements LdapServer {

    @Autowired
    @Qualifier("jsecurityDao")
    JSecurityDAO jsecurityDao;

    @Override
    public void ldapModify(String username, ModificationItem[] modificationItems) {
        // no implementation option
    }

    @Override
    public void setPassword(String username, String password) {
        // no implementation option
    }

    @Override
    public boolean verifyPassword(String username, String password) {
        // no implementation option
        return false;
    }

    @Override
    public SecurityChallenge getUserSecurityChallenge(String username, String tokenType) {
        // Username and token type pass through unchanged, and whatever the DAO returns, including
        // null, goes straight back to the caller.
        return jsecurityDao.getUserSecurityChallenge(username, tokenType);
    }

    @Override
    public void setUserSecurityChallenge(String username, SecurityChallenge securityChallenge) {
        // nothing to do here
    }

    @Override
    public SecurityChallenge getDefaultSecurityChallenge(String username) {
        // no implementation option
        return null;
    }

    @Override
    public String getDescription() {
        return "EM Ldap Server";
    }
}
